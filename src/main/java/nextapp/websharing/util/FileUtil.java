/*
 * Provides file name and path helpers for placing a file under a base directory without
 * overwriting anything. safeMove chains them: it keeps only the last name part of the target,
 * forces the result inside the base directory with encloseFile, picks a free name with
 * resolveNameConflict, and then renames. Canonical paths are taken through a synchronized retry
 * wrapper.
 */
package nextapp.websharing.util;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtil {
    
    private static final String illegalCharacters = "<|>|:|\"|\\\\|\\?|\\*";
    private static final Pattern baseNameVersionPattern = Pattern.compile("(.*)\\((\\d+)\\)");
    
    /**
     * Walks up the canonical file's parents, looking for the canonical container. If the container
     * is not an ancestor, only the file's name is kept, placed directly under the container: with
     * container /data, "/data/../etc/x" resolves to /etc/x and becomes /data/x.
     */
    public static File encloseFile(File container, File file) throws IOException {
        File canonicalContainer = getCanonicalFile(container);
        File canonicalFile = getCanonicalFile(file);
        File testFile = canonicalFile;
        while (testFile != null && !testFile.equals(canonicalContainer)) {
            testFile = testFile.getParentFile();
        }
        return testFile == null ? new File(canonicalContainer, canonicalFile.getName()) : canonicalFile;
    }

    /**
     * Retries up to three times when getCanonicalFile throws NoSuchElementException; a fourth
     * attempt lets that exception reach the caller.
     */
    public static synchronized File getCanonicalFile(File file) throws IOException {
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                return file.getCanonicalFile();
            } catch (NoSuchElementException t) {
                continue;
            }
        }
        return file.getCanonicalFile();
    }
    
    public static String getFileName(String filePath) {
        File file = new File(filePath);
        return file.getName();
    }
    
    /**
     * Appends or increments a "(n)" before the last extension: "photo.jpg" gives "photo(1).jpg",
     * "photo(1).jpg" gives "photo(2).jpg", and "a.tar.gz" gives "a.tar(1).gz". A digit run too
     * large for an int makes parseInt throw NumberFormatException.
     */
    public static File createFileNameVariant(File file) {
        File directory = file.getParentFile();
        String name = file.getName();
        int lastDot = name.lastIndexOf(".");
        String baseName = lastDot == -1 ? name : name.substring(0, lastDot);
        String extension = lastDot == -1 ? null : name.substring(lastDot + 1);
        
        File variant;

        Matcher matcher = baseNameVersionPattern.matcher(baseName);
        // The match is greedy, so the last "(digits)" group is the one incremented. It must end
        // the base name, so "a(2)b" becomes "a(2)b(1)".
        if (matcher.matches()) {
            String preVersionBaseName = matcher.group(1);
            int version = Integer.parseInt(matcher.group(2), 10) + 1;
            variant = new File(directory, preVersionBaseName + "(" + version + ")" + (extension == null ? "" : "." + extension));
        } else {
            variant = new File(directory, baseName + "(1)" + (extension == null ? "" : "." + extension));
        }
        
        return variant;
    }
    
    /**
     * Recurses through the variants until one does not exist, so if "x.txt" and "x(1).txt" are
     * both present, the result is "x(2).txt".
     */
    public static File resolveNameConflict(File file) {
        return (! file.exists()) ? file : resolveNameConflict(createFileNameVariant(file));
    }
    
    public static File safeMove(File basePath, File source, String targetPath, String targetName) throws IOException {
        String fileName = getFileName(targetName);
        File target = new File(targetPath, fileName);
        target = resolveNameConflict(encloseFile(basePath, target));
        if (!source.renameTo(target)) {
            throw new IOException("Cannot move " + source + " to " + target);
        }
        return target;
    }
    
    /**
     * After the StringUtil.toAscii conversion, removes every < > : " \ ? * character.
     */
    public static String toAsciiPath(String path) {
        return StringUtil.toAscii(path).replaceAll(illegalCharacters, "");
    }
}
