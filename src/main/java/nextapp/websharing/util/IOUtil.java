/*
 * Stream helpers that read a whole stream into a string or copy one stream to another, closing the
 * streams when done even if reading fails.
 */
package nextapp.websharing.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class IOUtil {
    
    /**
     * Decodes the bytes as UTF-8 in chunks of 1024 characters until the end of the stream; an
     * empty stream gives "".
     */
    public static String toString(InputStream in) throws IOException {
        StringBuffer out = new StringBuffer();
        try {
            char[] chBuffer = new char[1024];
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            int chCount;
            while (true) {
                chCount = isr.read(chBuffer);
                if (chCount == -1) {
                    return out.toString();
                }
                out.append(chBuffer, 0, chCount);
            }
        } finally {
            in.close();
        }
    }
    
    /**
     * Copies in 4096-byte chunks until read returns -1, then closes both the input and the output.
     */
    public static void pipe(InputStream in, OutputStream out) throws IOException {
        try {
            byte buffer[] = new byte[4096];

            while (true)
            {
                int n = in.read(buffer);
                if (-1 == n)
                    break;
                out.write(buffer, 0, n);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
