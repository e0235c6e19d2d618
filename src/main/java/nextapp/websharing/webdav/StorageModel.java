/*
 * Maps request paths onto storage. The first path element names a catalog, which selects a storage
 * base whose user directory on the host holds that catalog's files. The catalog table is fixed
 * when the class loads: it holds InternalStorage and MediaCard when internal storage is available,
 * and only Files otherwise. An empty path stands for the root that lists the catalogs, a catalog
 * path becomes a FileStorageNode, and any other path has no node.
 */
package nextapp.websharing.webdav;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nextapp.websharing.Storage;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.StorageBase;

public class StorageModel {

    private static final Map<String, StorageBase> FILE_CATALOGS;

    static {
        Map<String, StorageBase> catalogs = new HashMap<String, StorageBase>();

        if (Storage.isAvailable(StorageBase.INTERNAL)) {
            catalogs.put("InternalStorage", StorageBase.INTERNAL);
            catalogs.put("MediaCard", StorageBase.EXTERNAL);
        } else {
            catalogs.put("Files", StorageBase.EXTERNAL);
        }

        FILE_CATALOGS = Collections.unmodifiableMap(catalogs);
    }

    public static boolean isInFileCatalog(Path path) {
        // An empty path has a null catalog, which is never a key in this map, so such a path is
        // not in a catalog.
        return FILE_CATALOGS.containsKey(path.getCatalog());
    }
    private StorageNode rootNode;
    private Host host;

    public StorageModel(Host host) {
        this.host = host;
    }

    /**
     * Created once per model on first use; the lock keeps concurrent callers from building two
     * roots.
     */
    private synchronized StorageNode getRootNode() {
        if (rootNode == null) {
            rootNode = new CatalogStorageNode("/");
        }
        return rootNode;
    }

    private synchronized File getBase(String catalogName) throws IOException {

        StorageBase storageBase = FILE_CATALOGS.get(catalogName);

        // An unknown catalog name is logged and yields null rather than an exception, while a host
        // failure is rethrown as IOException.
        if (storageBase == null) {
            Log.e("WebSharing", "No StorageBase for catalog name: " + catalogName);
            return null;
        } else {
            try {
                return host.getUserPath(storageBase, "/");
            } catch (HostException ex) {
                throw new IOException("Failed to retrieve user path: " + ex);
            }
        }
    }

    public StorageBase getStorageBase(Path path) {
        return FILE_CATALOGS.get(path.getCatalog());
    }

    public StorageNode getStorageNode(Path path) throws IOException {
        if (path.length() == 0) {
            return getRootNode();
        }

        if (isInFileCatalog(path)) {
            return new FileStorageNode(getBase(path.getCatalog()), path);
        } else {
            return null;
        }
    }

    public StorageNode[] getChildStorageNodes(Path path) throws IOException {
        StorageNode[] catalogNodes;
        if (path.length() == 0) {
            // Catalog nodes come out in the HashMap's iteration order, which is not necessarily
            // the order they were added.
            catalogNodes = new StorageNode[FILE_CATALOGS.size()];
            int i = 0;
            for (String fileCatalogName : FILE_CATALOGS.keySet()) {
                catalogNodes[i] = new CatalogStorageNode(fileCatalogName);
                i++;
            }
        } else if (isInFileCatalog(path)) {
            FileStorageNode fsn = new FileStorageNode(getBase(path.getCatalog()), path);
            File file = fsn.getFile();

            if (file.exists()) {
                File[] childFiles = file.listFiles();
                // Not a directory, or not readable.
                if (childFiles == null) {
                    return new FileStorageNode[0];
                }
                StorageNode[] children = new StorageNode[childFiles.length];
                for (int i = 0; i < childFiles.length; i++) {
                    // Each child's path is this path plus the file name, resolved against the same
                    // catalog base, which is looked up again for every child.
                    Path childPath = new Path(path, childFiles[i].getName());
                    children[i] = new FileStorageNode(getBase(path.getCatalog()), childPath);
                }
                return children;
            } else {
                // A missing path and a directory whose listing is unavailable both give an empty
                // array rather than null.
                return new FileStorageNode[0];
            }
        } else {
            return new StorageNode[0];
        }


        return catalogNodes;
    }
}
