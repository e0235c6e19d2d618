package nextapp.websharing.host;

/**
 * One folder (media bucket) of images; the id is the key of ImageQuery.forFolderId.
 */
public class ImageFolder {
    private int id;
    private String name;
    
    public ImageFolder(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
