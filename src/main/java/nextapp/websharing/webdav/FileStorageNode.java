/*
 * Maps a file-catalog path onto a file under a base folder and exposes that file's metadata and
 * content as a WebDAV node. The constructor refuses non-catalog paths, resolves and canonicalizes
 * the file, and refuses any file that falls outside the canonical base. It then takes a snapshot
 * of length, date, existence, kind and name through update. The getters return that snapshot until
 * update runs again.
 */
package nextapp.websharing.webdav;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import nextapp.websharing.util.ContentTypes;
import nextapp.websharing.util.FileUtil;
import nextapp.websharing.util.IOUtil;

public class FileStorageNode implements StorageNode {

    private boolean collection;
    private boolean existent;
    private long lastModifiedDate;
    private String name;
    private long size;
    private Path path;
    private File file;

    public FileStorageNode(File baseLocation, Path path) throws IOException {
        super();

        if (!StorageModel.isInFileCatalog(path)) {
            throw new IllegalArgumentException("Cannot create file storage node which is not in a files catalog: " + path);
        }

        this.path = path;

        // The subpath from index 1 onward is resolved against the base folder. Canonicalizing both
        // sides resolves dot-dot segments and links before the containment check.
        Path filePath = path.subpath(1);
        file = FileUtil.getCanonicalFile(new File(baseLocation, filePath.toString()));
        if (!isWithin(FileUtil.getCanonicalFile(baseLocation), file)) {
            throw new IOException("Path is outside of storage base: " + path);
        }

        update();
    }

    private static boolean isWithin(File base, File file) {
        if (file.equals(base)) {
            return true;
        }
        String basePath = base.getPath();
        // The separator is appended so that a sibling sharing a prefix is not accepted. With base
        // /sd/share, the file /sd/share/x passes while /sd/shared/x fails.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getPath().startsWith(basePath);
    }

    public String getETag() {
        // Builds a weak tag from size and modification time, such as W/"1024-5000" for 1024 bytes
        // modified at 5000 ms, so it changes whenever either value changes.
        return "W/\"" + size + "-" + lastModifiedDate + "\"";
    }

    public boolean isExistent() {
        return existent;
    }

    public long getCreationDate() {
        // java.io.File exposes no creation time, so the modification time is reported instead.
        return lastModifiedDate;
    }

    public String getContentType() {
        return ContentTypes.getContentType(name);
    }

    public File getFile() {
        return file;
    }

    public long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public String getName() {
        return name;
    }

    public Path getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public boolean isCollection() {
        return collection;
    }

    public void update() {
        // For a file that does not exist, length and lastModified are both 0, and exists and
        // isDirectory are false.
        size = file.length();
        lastModifiedDate = file.lastModified();
        existent = file.exists();
        collection = file.isDirectory();
        name = file.getName();
    }

    public void write(OutputStream out) throws IOException {
        IOUtil.pipe(new FileInputStream(file), out);
    }
}
