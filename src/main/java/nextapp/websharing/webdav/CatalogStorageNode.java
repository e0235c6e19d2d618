/*
 * Represents a named catalog as a WebDAV collection that always exists and has no content. Its
 * path is built from the name alone, size and dates are zero, and content type and ETag are null.
 */
package nextapp.websharing.webdav;

import java.io.IOException;
import java.io.OutputStream;

public class CatalogStorageNode implements StorageNode {

    private String name;
    private Path path;

    public CatalogStorageNode(String name) {
        super();
        this.name = name;
        this.path = new Path(name);
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public long getCreationDate() {
        return 0;
    }

    @Override
    public String getETag() {
        return null;
    }

    @Override
    public long getLastModifiedDate() {
        return 0;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public boolean isCollection() {
        return true;
    }

    @Override
    public boolean isExistent() {
        return true;
    }

    /**
     * Collections have no body to stream, so any attempt to write content throws.
     */
    @Override
    public void write(OutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }
}
