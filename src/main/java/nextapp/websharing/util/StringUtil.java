/*
 * Static string helpers: a seconds formatter, a separator joiner, and an escaper that
 * percent-encodes each byte of characters outside the printable range.
 */
package nextapp.websharing.util;

import java.util.Collection;
import java.util.Iterator;

public class StringUtil {

	public static String formatHMS(int seconds) {
	    StringBuffer out = new StringBuffer();
	    
	    // Hours appear only from 3600 and minutes only from 60: 3725 gives "1h 2m 5s", 3600 gives
	    // "1h 0m 0s", 59 gives "59s".
	    if (seconds >= 60) {
	        if (seconds >= 3600) {
	            out.append(seconds / 3600);
	            out.append("h ");
	        }
	        out.append((seconds / 60) % 60);
	        out.append("m ");
	    }
	    out.append(seconds % 60);
	    out.append("s");
	    
	    return out.toString();
	}

	/**
	 * An empty collection gives an empty string; null elements append as "null".
	 */
	public static String join(Collection<?> col, String separator) {
		StringBuffer out = new StringBuffer();
		boolean first = true;
		for (Iterator<?> i = col.iterator(); i.hasNext();) {
			if (first) {
				first = false;
			} else {
				out.append(separator);
			}
			Object o = i.next();
			out.append(o);
		}
		return out.toString();		
	}

	/**
     * Escapes characters outside the printable ASCII range as percent-encoded bytes.
     */
    public static final String toAscii(String in) {
        StringBuffer out = new StringBuffer();
        int length = in.length();
        for (int i = 0; i < length; ++i) {
            char c = in.charAt(i);
            if (c >= ' ' && c <= 127) {
                out.append(c);
            } else {
                // High and low bytes become two-digit lowercase hex, the high byte only when
                // nonzero: newline gives %0a and U+20AC gives %20%ac.
                int low = c & 0xff;
                int high = c >>> 8;
                if (high != 0) {
                    out.append("%");
                    if (high < 16) {
                        out.append("0");
                    }
                    out.append(Integer.toString(high, 16));
                }
                out.append("%");
                if (low < 16) {
                    out.append("0");
                }
                out.append(Integer.toString(low, 16));
            }
        }
        
        return out.toString();
    }
}
