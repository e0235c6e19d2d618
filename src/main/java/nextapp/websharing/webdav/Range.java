/*
 * Parses a Content-Range header of the form "bytes start-end/length" into three longs. A missing
 * header yields null, and a malformed or inconsistent header throws IOException.
 */
package nextapp.websharing.webdav;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class Range {

    public static Range forRequest( HttpServletRequest req ) throws IOException {
        
        String rangeSpecifier = req.getHeader("Content-Range");
        
        if (rangeSpecifier == null) {
            return null;
        }

        Range range;
        
        if (!rangeSpecifier.startsWith("bytes")) {
            throw new IOException("Cannot create range.");
        }

        // Skips "bytes" and the space after it. For example, "bytes 0-99/200" becomes "0-99/200",
        // and "bytes" alone becomes "", which fails below as a missing dash.
        rangeSpecifier = rangeSpecifier.substring(5).trim();

        int dashPos = rangeSpecifier.indexOf('-');
        int slashPos = rangeSpecifier.indexOf('/');

        // Both separators must appear, so a header such as "bytes 0-99" without a total length is
        // refused.
        if (dashPos == -1) {
            throw new IOException("Cannot create range.");
        }
        if (slashPos == -1) {
            throw new IOException("Cannot create range.");
        }
        
        range = new Range();

        try {
            // "0-99/200" gives start 0, end 99 and length 200. A non-numeric part such as "*", or
            // an empty part, throws NumberFormatException, which is rethrown as IOException.
            range.start = Long.parseLong(rangeSpecifier.substring(0, dashPos));
            range.end = Long.parseLong(rangeSpecifier.substring(dashPos + 1, slashPos));
            range.length = Long.parseLong(rangeSpecifier.substring(slashPos + 1, rangeSpecifier.length()));
        } catch (NumberFormatException ex) {
            throw new IOException("Cannot create range: " + ex);
        }

        if (!range.validate()) {
            throw new IOException("Range invalid.");
        }
        
        return range;
    }

    private long start;
    private long end;
    private long length;

    private Range(){};
    
    public long getEnd() {
        return end;
    }

    public long getLength() {
        return length;
    }

    public long getStart() {
        return start;
    }

    public void recycle() {
        start = 0;
        end = 0;
        length = 0;
    }

    /**
     * Clamps end to the last byte before checking and keeps the clamped value, so "0-250/200"
     * becomes end 199 and passes. A start past the clamped end, or a zero length, fails.
     */
    public boolean validate() {
        if (end >= length) {
            end = length - 1;
        }
        return ((start >= 0) && (end >= 0) && (start <= end) && (length > 0));
    }
}
