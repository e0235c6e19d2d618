/*
 * Performs file manager actions on a host's storage: copy, move, make folder, delete and rename.
 * Each returns one of the STATUS_ codes for expected failures and wraps IOExceptions in
 * HostException. Client paths become files through Host.getUserPath. Copy and move canonicalize
 * both folders and use isDirectChild to require that each name resolves to an entry directly
 * inside its folder. They run verifyRelocate only after every name passes, so a batch with a bad
 * name, an existing target or a folder nested in itself is rejected before any file is touched.
 */
package nextapp.websharing.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Comparator;

import nextapp.websharing.util.FileUtil;

public class FileOperations {
    public static final int STATUS_ERROR = 1;
    public static final int STATUS_ERROR_DOES_NOT_EXIST = 2;
    public static final int STATUS_ERROR_EXISTS = 2;
    public static final int STATUS_ERROR_SOURCE_TARGET_NESTING = 3;
    public static final int STATUS_OK = 0;

    /**
     * Puts folders before files, then orders by lower-cased name; for example, folder "b" comes
     * before file "A", and file "apple" comes before "Banana".
     */
    public static final Comparator<File> fileSortComparator = new Comparator<File>() {
        public int compare(File o1, File o2) {
            return o1.isDirectory() && !o2.isDirectory() ? -1 : !o1.isDirectory() && o2.isDirectory() ? 1
                    : o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        }
    };
    
    /**
     * Copies depth first: a folder is created with mkdirs and each child is copied into it under
     * the same name; anything else goes to copyFile.
     */
    private static void copy(File source, File target)
            throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            File[] sourceChildren = source.listFiles();
            File targetChild;
            for (int i = 0; i < sourceChildren.length; i++) {
                targetChild = new File(target, sourceChildren[i].getName());
                copy(sourceChildren[i], targetChild);
            }
        } else {
            copyFile(source, target);
        }
    }

    /**
     * Copies one file's whole contents with a single channel transfer from position 0 up to the
     * source size; opening the output stream creates or truncates the target.
     */
    private static void copyFile(File source, File target)
            throws IOException {
        // Both channels are closed, whether or not the transfer succeeds.
        FileChannel sourceChannel = new FileInputStream(source).getChannel();
        try {
            FileChannel targetChannel = new FileOutputStream(target).getChannel();
            try {
                targetChannel.transferFrom(sourceChannel, 0L, sourceChannel.size());
            } finally {
                targetChannel.close();
            }
        } finally {
            sourceChannel.close();
        }
    }

    /**
     * Copies each named entry from sourcePath to targetPath, which may be on different storage
     * bases. All names and collisions are checked before the first copy, but an IOException part
     * way through can leave earlier entries already copied.
     */
    public static int copy(Host host, StorageBase sourceBase, String sourcePath, String[] fileNames,
            StorageBase targetBase, String targetPath)
            throws HostException {
        try {
            File sourceFolder = FileUtil.getCanonicalFile(host.getUserPath(sourceBase, sourcePath));
            File targetFolder = FileUtil.getCanonicalFile(host.getUserPath(targetBase, targetPath));
            File[] sourceFiles = new File[fileNames.length];
            File[] targetFiles = new File[fileNames.length];
            int i;
            int relocationStatus;
            for (i = 0; i < fileNames.length; i++) {
                // The same name is joined to both folders, so it must be a direct child of each;
                // for example, "../x" or "a/b" resolves to another parent and rejects the whole
                // batch.
                if (!isDirectChild(sourceFolder, fileNames[i]) || !isDirectChild(targetFolder, fileNames[i]))
                    return STATUS_ERROR;
                sourceFiles[i] = FileUtil.getCanonicalFile(new File(sourceFolder, fileNames[i]));
                targetFiles[i] = FileUtil.getCanonicalFile(new File(targetFolder, fileNames[i]));
                // An existing target stops the batch, so nothing is overwritten.
                if (targetFiles[i].exists())
                    return STATUS_ERROR_EXISTS;
            }
            // Runs after every name passes, so nesting is checked against the final list of
            // canonical sources.
            relocationStatus = verifyRelocate(sourceFolder, sourceFiles, targetFolder);
            if (relocationStatus != STATUS_OK)
                return relocationStatus;
            for (i = 0; i < sourceFiles.length; i++) {
                copy(sourceFiles[i], targetFiles[i]);
            }

            return STATUS_OK;
        } catch (IOException ex) {
            throw new HostException("Error moving files", ex);
        }
    }

    /**
     * True only when the name joined to folder has a canonical parent equal to folder, so folder
     * must already be canonical for equals to match. "." and ".." are rejected by name because
     * their parent is the folder itself and would otherwise pass.
     */
    private static boolean isDirectChild(File folder, String name)
            throws IOException {
        if (name == null)
            return false;
        File file = new File(folder, name);
        String fileName = file.getName();
        if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName))
            return false;
        File parent = file.getParentFile();
        return parent != null && FileUtil.getCanonicalFile(parent).equals(folder);
    }

    /**
     * Walks child up through getParentFile until it equals parent or runs out, so a file counts as
     * its own ancestor; paths are compared as written, so both must be in the same canonical form.
     */
    private static boolean isAncestorOf(File parent, File child) {
        while (child != null) {
            if (child.equals(parent))
                return true;
            child = child.getParentFile();
        }

        return false;
    }

    /**
     * Creates one folder inside parent after dropping a leading slash from parent. A blank or
     * invalid name gives STATUS_ERROR and an existing entry gives STATUS_ERROR_EXISTS; mkdir makes
     * only this one level, so a missing parent also ends in STATUS_ERROR.
     */
    public static int makeDirectory(Host host, StorageBase storageBase, String parent, String folderName)
            throws HostException {
        if (parent.startsWith("/"))
            parent = parent.substring(1);
        if (folderName == null || folderName.trim().length() == 0)
            return STATUS_ERROR;
        if (!validateName(folderName))
            return STATUS_ERROR;
        File folder = new File(host.getUserPath(storageBase, parent), folderName);
        if (folder.exists())
            return STATUS_ERROR_EXISTS;
        return folder.mkdir() ? STATUS_OK : STATUS_ERROR;
    }

    /**
     * Moves with renameTo, so both sides must be the same base object (compared by reference);
     * otherwise it returns STATUS_ERROR before any checks.
     */
    public static int move(Host host, StorageBase sourceBase, String sourcePath, String[] fileNames,
            StorageBase targetBase, String targetPath)
            throws HostException {
        if (sourceBase != targetBase)
            return STATUS_ERROR;
        try {
            File sourceFolder = FileUtil.getCanonicalFile(host.getUserPath(sourceBase, sourcePath));
            File targetFolder = FileUtil.getCanonicalFile(host.getUserPath(targetBase, targetPath));
            File[] sourceFiles = new File[fileNames.length];
            File[] targetFiles = new File[fileNames.length];
            int i;
            for (i = 0; i < fileNames.length; i++) {
                if (!isDirectChild(sourceFolder, fileNames[i]) || !isDirectChild(targetFolder, fileNames[i]))
                    return STATUS_ERROR;
                sourceFiles[i] = FileUtil.getCanonicalFile(new File(sourceFolder, fileNames[i]));
                targetFiles[i] = FileUtil.getCanonicalFile(new File(targetFolder, fileNames[i]));
                if (targetFiles[i].exists())
                    return STATUS_ERROR_EXISTS;
            }
            int relocationStatus = verifyRelocate(sourceFolder, sourceFiles, targetFolder);
            if (relocationStatus != STATUS_OK)
                return relocationStatus;
            // Renaming continues after a failure; the result is STATUS_ERROR if any rename failed,
            // while the others stay moved.
            int returnValue = STATUS_OK;
            for (i = 0; i < sourceFiles.length; i++) {
                if (!sourceFiles[i].renameTo(targetFiles[i]))
                    returnValue = STATUS_ERROR;
            }
            return returnValue;
        } catch (IOException ex) {
            throw new HostException("Error moving files", ex);
        }
    }

    /**
     * Deletes a file or a whole tree. A missing target gives STATUS_ERROR_DOES_NOT_EXIST and an
     * unwritable one gives STATUS_ERROR. Only when removeRecurse deletes everything is
     * host.scanMediaDelete called with the top entry. A failure part way leaves the entries
     * already deleted gone.
     */
    public static int remove(Host host, StorageBase storageBase, String path, String name)
            throws HostException {
        int status;
        try {
            File targetFile = FileUtil.getCanonicalFile(new File(host.getUserPath(storageBase, path), name));
            if (!targetFile.exists()) {
                status = STATUS_ERROR_DOES_NOT_EXIST;
            } else if (!targetFile.canWrite()) {
                status = STATUS_ERROR;
            } else {
                // The canonical target path becomes the root that every descendant must stay
                // under.
                String rootPath = FileUtil.getCanonicalFile(targetFile).getPath();
                if (removeRecurse(host, rootPath, targetFile)) {
                    host.scanMediaDelete(new File[] { targetFile });
                    status = STATUS_OK;
                } else {
                    status = STATUS_ERROR;
                }
            }
        } catch (IOException ex) {
            throw new HostException("Error attempting to delete file.", ex);
        }

        return status;
    }

    /**
     * Re-canonicalizes each entry, so an entry whose real path is outside rootPath stops the walk;
     * for example, with root "/s/a", an entry resolving to "/s/b/x" returns false.
     * Security.canAccess must allow each entry. Children go first because File.delete fails on a
     * non-empty folder.
     */
    private static boolean removeRecurse(Host host, String rootPath, File file)
            throws HostException, IOException {
        File canonicalFile = FileUtil.getCanonicalFile(file);
        if (!canonicalFile.getPath().startsWith(rootPath))
            return false;
        if (!Security.canAccess(host, canonicalFile))
            return false;
        if (canonicalFile.isDirectory()) {
            File files[] = canonicalFile.listFiles();
            for (File element : files) {
                if (!removeRecurse(host, rootPath, element))
                    return false;
            }
        }
        if (!canonicalFile.canWrite())
            return false;
        return canonicalFile.delete();
    }

    /**
     * Renames the entry at path to newName within the same folder. Unlike copy and move, path is
     * not canonicalized; access, existence, name validity and an unchanged parent are checked
     * before renaming.
     */
    public static int rename(Host host, StorageBase storageBase, String path, String newName)
            throws HostException {
        File oldFile = host.getUserPath(storageBase, path);
        if (!Security.canAccess(host, oldFile))
            return STATUS_ERROR;
        if (!oldFile.exists())
            return STATUS_ERROR;
        if (!validateName(newName))
            return STATUS_ERROR;
        File newFile = new File(oldFile.getParentFile(), newName);
        if (!newFile.getParentFile().equals(oldFile.getParentFile()))
            return STATUS_ERROR;
        if (newFile.exists())
            return STATUS_ERROR_EXISTS;
        return oldFile.renameTo(newFile) ? STATUS_OK : STATUS_ERROR;
    }

    /**
     * After trimming, the name must not be empty, ".", "..", start with "...", or contain a double
     * quote, asterisk, colon, angle bracket, question mark, slash, semicolon, backslash or pipe;
     * for example, "notes.txt" passes and "a:b" fails.
     */
    private static boolean validateName(String name) {
        if (name == null)
            return false;
        String s = name.trim();
        if (s.length() == 0)
            return false;
        if (".".equals(s))
            return false;
        if ("..".equals(s))
            return false;
        if (s.startsWith("..."))
            return false;
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"':
                case '*':
                case ':':
                case '<':
                case '>':
                case '?':
                case '/':
                case ';':
                case '\\':
                case '|':
                    return false;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Gives STATUS_ERROR_EXISTS when both folders are the same, and gives
     * STATUS_ERROR_SOURCE_TARGET_NESTING when a folder being relocated is the target or above it;
     * for example, relocating "/photos" into "/photos/old" returns 3.
     */
    private static int verifyRelocate(File source, File files[], File target) {
        if (source.equals(target))
            return STATUS_ERROR_EXISTS;
        for (File file : files) {
            if (file.isDirectory() && isAncestorOf(file, target))
                return STATUS_ERROR_SOURCE_TARGET_NESTING;
        }

        return STATUS_OK;
    }


}
