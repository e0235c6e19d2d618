/*
 * Maps a file name to a MIME content type by its extension, using a fixed table built once in a
 * static initializer. The table is wrapped unmodifiable after it is filled, so getContentType only
 * reads it, and any lookup that misses falls back to the generic binary type.
 */
package nextapp.websharing.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ContentTypes {
    
    /**
     * Keys are lowercase extensions without the dot, and several keys may share one value: "jpg",
     * "jpeg" and "jpe" all give "image/jpeg".
     */
    private static final Map<String,String> extensionToContentType;

    static {
        MultiHashMap<String,String> m = new MultiHashMap<String,String>();
        m.mput(new String[]{"3gp", "3gpp"}, "video/3gpp");
        m.mput(new String[]{"bmp"}, "image/bmp");
        m.mput(new String[]{"doc", "dot", "docx"}, "application/msword");
        m.mput(new String[]{"gif"}, "image/gif");
        m.mput(new String[]{"gz","gzip"}, "application/x-gzip");
        m.mput(new String[]{"html", "htm"}, "text/html");
        m.mput(new String[]{"ico"}, "image/x-icon");
        m.mput(new String[]{"jpeg", "jpg", "jpe"}, "image/jpeg");
        m.mput(new String[]{"js"}, "text/javascript");
        m.mput(new String[]{"mkv"}, "video/x-matroska");
        m.mput(new String[]{"mp3"}, "audio/mpeg");
        m.mput(new String[]{"mp4"}, "video/mp4");
        m.mput(new String[]{"mpeg", "mp2", "mpa", "mpe", "mpg", "mpv2"}, "video/mpeg");
        m.mput(new String[]{"ogv"}, "video/ogg");
        m.mput(new String[]{"pdf"}, "application/pdf");
        m.mput(new String[]{"png"}, "image/png");
        m.mput(new String[]{"ppt", "pot", "pps", "pptx"}, "application/vnd.ms-powerpoint");
        m.mput(new String[]{"rtf"}, "application/rtf");
        m.mput(new String[]{"svg"}, "image/svg+xml");
        m.mput(new String[]{"tgz"}, "application/x-compressed");
        m.mput(new String[]{"tiff", "tif"}, "image/tiff");
        m.mput(new String[]{"txt", "text", "c", "h", "java"}, "text/plain");
        m.mput(new String[]{"wav"}, "audio/wav");
        m.mput(new String[]{"wma"}, "audio/x-ms-wma");
        m.mput(new String[]{"wmv"}, "video/x-ms-wmv");
        m.mput(new String[]{"xls", "xla", "xlc", "xlm", "xlt", "xlw", "xlsx"}, "application/vnd.ms-excel");
        m.mput(new String[]{"z"}, "application/x-compress");
        m.mput(new String[]{"zip"}, "application/zip");
        extensionToContentType = Collections.unmodifiableMap(m);
    }
    
    /**
     * Takes the text after the last dot, or the whole string when there is no dot, so "ZIP" gives
     * "application/zip" and "notes.tar.gz" gives "application/x-gzip". A dot in a directory name
     * also counts: "dir.v2/readme" yields the extension "v2/readme", which misses the table and
     * gives "application/octet-stream". A null argument throws NullPointerException.
     */
    public static String getContentType(String file) {
        String extension;
        int lastDot = file.lastIndexOf(".");
        if (lastDot == -1) {
            extension = file;
        } else {
            extension = file.substring(lastDot + 1);
        }
        extension = extension.toLowerCase();
        String contentType = extensionToContentType.get(extension);
        return contentType == null ? "application/octet-stream" : contentType;
    }
    
    private static class MultiHashMap<K,V> extends HashMap<K,V> {
        
        /**
         * Puts each key with the same value; a key that is given again later replaces the earlier
         * value.
         */
        public void mput(K[] keys, V value) {
            for (int i = 0; i < keys.length; i++) {
                put(keys[i], value);
            }
        }
    }
}
