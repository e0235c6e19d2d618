package nextapp.websharing.webdav;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One resource at a Path as WebDAV handlers see it: either a collection or a file. Times are UTC
 * milliseconds since the epoch.
 */
public interface StorageNode {

    /**
     * 
     * @return True if the resource exists.
     */
    public boolean isExistent();
    
    /**
     * Get the path to this node.
     * 
     * @return The path.
     */
    public Path getPath();
    
    /**
     * Get the name of this node.
     * 
     * @return The name of this node.
     */
    public String getName();
    
    /**
     * 
     * @return True if this node is a collection.
     */
    public boolean isCollection();

    /**
     * 
     * @return The creation date in UTC milliseconds from start of epoch.
     */
    public long getCreationDate();
    
    /**
     * @return The last modified date in UTC milliseconds from start of epoch.
     */
    public long getLastModifiedDate();
    
    /**
     * 
     * @return The size in bytes.
     */
    public long getSize();
    
    /**
     * 
     * @return The content type.
     */
    public String getContentType();
    
    /**
     * 
     * @return An ETag.
     */
    public String getETag();

    /**
     * Write the contents of this node to an output stream.
     * Only applicable to non-collection stores.
     * 
     * @param out The output stream.
     * @throws IOException on input/output error.
     */
    public void write(OutputStream out) throws IOException;
    
}
