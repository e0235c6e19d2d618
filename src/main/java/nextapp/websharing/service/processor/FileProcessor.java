package nextapp.websharing.service.processor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nextapp.echo.filetransfer.model.Upload;
import nextapp.echo.filetransfer.model.UploadProcess;
import nextapp.echo.filetransfer.receiver.UploadProcessManager;
import nextapp.websharing.host.FileOperations;
import nextapp.websharing.host.Host;
import nextapp.websharing.host.HostException;
import nextapp.websharing.host.Security;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.service.AccessDeniedException;
import nextapp.websharing.service.Context;
import nextapp.websharing.service.Processor;
import nextapp.websharing.service.ProcessorFactory;
import nextapp.websharing.service.Synchronizer;
import nextapp.websharing.util.DomUtil;
import nextapp.websharing.util.FileUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles the "file" directive by passing each child element to the nested processor whose name
 * matches: listing a folder, and the update actions make-folder, rename, delete, copy, move and
 * storing finished uploads. Paths are relative to the user's home on the storage named by the
 * "base" attribute; names are given as "name" child elements.
 */
public class FileProcessor implements Processor {

    /**
     * Holds the nested processors by getName; each child element of the directive is handed to the
     * one of the same name.
     */
    private ProcessorFactory processorFactory = new ProcessorFactory();

    public FileProcessor() {
        // Registers list, the five update actions and upload-store. The five UpdateProcessor
        // instances differ only in their name.
        processorFactory.register(new ListProcessor());
        processorFactory.register(new UpdateProcessor("mkdir"));
        processorFactory.register(new UpdateProcessor("rename"));
        processorFactory.register(new UpdateProcessor("delete"));
        processorFactory.register(new UpdateProcessor("copy"));
        processorFactory.register(new UpdateProcessor("move"));
        processorFactory.register(new UploadStoreProcessor());
    }

    public String getName() {
        return "file";
    }

    public void process(Context context, Element dir)
    throws AccessDeniedException, HostException {
        processorFactory.processContent(context, dir);
    }

    public int getPermissions() {
        // Base permission mask for all file requests: authenticated, with file access.
        return PERMISSION_AUTHENTICATED | PERMISSION_FILE_ACCESS;
    }

    /**
     * Returns the text of every child element with the given name, in document order.
     */
    private static String[] getPropertyElementValues(Element parent, String name) {
        // One value for each matching child, in document order; no match gives an empty array.
        List<String> values = new ArrayList<String>();
        for (Element child : DomUtil.getChildElements(parent)) {
            if (name.equals(child.getNodeName())) {
                values.add(child.getTextContent());
            }
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * Lists the folder given by "path": folders first, then files, by name.
     */
    private class ListProcessor implements Processor {

        public String getName() {
            return "list";
        }

        public int getPermissions() {
            return FileProcessor.this.getPermissions();
        }

        public void process(Context context, Element list)
        throws AccessDeniedException, HostException {
            Host host = context.getHost();
            String path = DomUtil.getPropertyElementValue(list, "path");
            File folder = host.getUserPath(Synchronizer.getStorageBase(list), path);
            // A path that climbs out of the user's home is a violation.
            if (!Security.canAccess(host, folder)) {
                throw new AccessDeniedException(true);
            }
            File[] files = folder.listFiles();

            Element response = context.addResponseElement();
            Document document = response.getOwnerDocument();
            Element fileList = document.createElement("file-list");
            // A missing path is reported as "/".
            fileList.setAttribute("path", path == null ? "/" : path);
            if (files == null) {
                // Not a folder, or not readable.
                fileList.setAttribute("error", "1");
                // An empty array still yields a file-list element, now carrying the error flag.
                files = new File[0];
            }
            Arrays.sort(files, FileOperations.fileSortComparator);
            for (File file : files) {
                Element item = document.createElement("item");
                DomUtil.setPropertyElementValue(item, "name", file.getName());
                // For a folder, File.length gives an unspecified value.
                DomUtil.setPropertyElementValue(item, "size", Long.toString(file.length()));
                // Milliseconds since the epoch, 0 when unknown.
                DomUtil.setPropertyElementValue(item, "date", Long.toString(file.lastModified()));
                // Folders get "1". Files get an empty folder element, because a null value still
                // adds the element.
                DomUtil.setPropertyElementValue(item, "folder", file.isDirectory() ? "1" : null);
                fileList.appendChild(item);
            }
            response.appendChild(fileList);
        }
    }

    /**
     * Runs one FileOperations action and answers with its STATUS_ code in a "status" element.
     */
    private class UpdateProcessor implements Processor {

        private String name;

        private UpdateProcessor(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getPermissions() {
            // Changing files needs the file update bit as well.
            return FileProcessor.this.getPermissions() | PERMISSION_FILE_UPDATE;
        }

        public void process(Context context, Element action)
        throws AccessDeniedException, HostException {
            Host host = context.getHost();
            StorageBase base = Synchronizer.getStorageBase(action);
            String path = DomUtil.getPropertyElementValue(action, "path");
            String[] names = getPropertyElementValues(action, "name");
            int status;
            if ("mkdir".equals(name)) {
                // mkdir and rename use only the first name; with no names they get null.
                status = FileOperations.makeDirectory(host, base, path, names.length == 0 ? null : names[0]);
            } else if ("rename".equals(name)) {
                status = FileOperations.rename(host, base, path, names.length == 0 ? null : names[0]);
            } else if ("delete".equals(name)) {
                // Each name is tried; the first failure's status is reported.
                status = FileOperations.STATUS_OK;
                for (String fileName : names) {
                    int nameStatus = FileOperations.remove(host, base, path, fileName);
                    // Later results never replace an earlier failure. For example, results OK, 3,
                    // 5 report 3.
                    if (status == FileOperations.STATUS_OK) {
                        status = nameStatus;
                    }
                }
            } else {
                // The target storage is named by its own attribute, so it may differ from the
                // source base.
                StorageBase targetBase = Synchronizer.getStorageBase(action, "target-base");
                String target = DomUtil.getPropertyElementValue(action, "target");
                status = "copy".equals(name) 
                        ? FileOperations.copy(host, base, path, names, targetBase, target)
                        : FileOperations.move(host, base, path, names, targetBase, target);
            }
            Element response = context.addResponseElement();
            // The status code is sent as a decimal number.
            DomUtil.setPropertyElementValue(response, "status", Integer.toString(status));
        }
    }

    /**
     * Moves the files of a finished upload into the folder given by "path", renaming any that
     * clash with existing files, and asks the host to scan them as media.
     */
    private class UploadStoreProcessor implements Processor {

        public String getName() {
            return "upload-store";
        }

        public int getPermissions() {
            return FileProcessor.this.getPermissions() | PERMISSION_FILE_UPDATE;
        }

        public void process(Context context, Element uploadStore)
        throws AccessDeniedException, HostException {
            // Added first, so both the error and the ok answer fill the same element.
            Element response = context.addResponseElement();
            Host host = context.getHost();
            String uploadId = DomUtil.getPropertyElementValue(uploadStore, "upload-id");
            // With create false, an unknown id or a missing session gives null instead of a new
            // process.
            UploadProcess uploadProcess = UploadProcessManager.get(context.getConnection().getRequest(), uploadId, false);
            if (uploadProcess == null) {
                DomUtil.setElementText(response, "error");
                return;
            }
            StorageBase base = Synchronizer.getStorageBase(uploadStore);
            // The user's home is passed to safeMove along with the target folder.
            File home = host.getUserPath(base, null);
            File folder = host.getUserPath(base, DomUtil.getPropertyElementValue(uploadStore, "path"));
            // Only completed uploads are stored; canceled or unfinished ones are skipped.
            Upload[] uploads = uploadProcess.getUploads();
            File[] storedFiles = new File[uploads.length];
            try {
                // If one move fails, files already moved stay moved, the rest stay put, and
                // nothing is scanned.
                for (int i = 0; i < uploads.length; ++i) {
                    storedFiles[i] = FileUtil.safeMove(home, uploads[i].getFile(), folder.getPath(), 
                            uploads[i].getFileName());
                }
            } catch (IOException ex) {
                throw new HostException("Failed to store upload.", ex);
            }
            // Scanning runs only after every move succeeded.
            host.scanMedia(storedFiles);
            DomUtil.setElementText(response, "ok");
        }
    }
}
