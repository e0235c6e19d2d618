/*
 * Key naming one content item by storage base and numeric id. equals and hashCode both use both
 * fields, so instances with the same pair match in hash maps and sets.
 */
package nextapp.websharing.hostimpl;

import nextapp.websharing.host.StorageBase;

/**
 * <p>An id for a particular content item (video, photo, etc.)</p>
 */
public class ContentId {

    private StorageBase storageBase;
    private int id;
    
    public ContentId(StorageBase storageBase, int id) {
        this.storageBase = storageBase;
        this.id = id;
    }

    @Override
    public int hashCode() {
        // Integer.valueOf(id).hashCode() is the id itself, so this is the enum's hash XOR the id.
        // storageBase must be non-null here.
        return storageBase.hashCode() ^ Integer.valueOf(id).hashCode();
    }
    
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ContentId)) {
            return false;
        }
        ContentId that = (ContentId) object;
        return this.id == that.id && this.storageBase == that.storageBase; 
    }

    public StorageBase getStorageBase() {
        return storageBase;
    }
    
    public int getId() {
        return id;
    }
    
    @Override
    public String toString() {
        // Prints as EXTERNAL/42 for id 42 on external storage.
        return storageBase + "/" + id;
    }
}
