/*
 * Contract for the image library of a storage base: delete by id or by files, get file, folder and
 * thumbnail names by id, and list folders or images by range, with images filtered through an
 * ImageQuery.
 */
package nextapp.websharing.host;

import java.io.File;

public interface ImageManager {
    void delete(StorageBase base, int id);
    
    void delete(File[] files);
    
    String getImageFileName(StorageBase base, int id);
    
    String getImageFolderName(StorageBase base, int id);
    
    QueryResult<ImageFolder> getImageFolders(StorageBase base, int startIndex, int endIndex);
    
    QueryResult<Image> getImages(StorageBase fileStorage, int startIndex, int endIndex, ImageQuery query);
    
    String getThumbnailFileName(StorageBase base, int id);
}
