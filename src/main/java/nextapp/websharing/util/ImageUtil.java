/*
 * Serves a fixed 82-byte table, WHITE_PNG, as a fresh input stream on each call. The table is
 * filled once in a static initializer, and the shown code never changes it afterwards.
 */
package nextapp.websharing.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ImageUtil {

    /**
     * Only the nonzero bytes are assigned; the other positions, such as 8 to 10, keep the zero
     * that Java gives every element of a new byte array. The (byte) casts are needed for values
     * above 0x7f, which do not fit a signed byte without explicit narrowing.
     */
    private static final byte[] WHITE_PNG;
    static {
        WHITE_PNG = new byte[82];
        WHITE_PNG[0] =  (byte) 0x89;
        WHITE_PNG[1] =  (byte) 0x50;
        WHITE_PNG[2] =  (byte) 0x4e;
        WHITE_PNG[3] =  (byte) 0x47;
        WHITE_PNG[4] =  (byte) 0x0d;
        WHITE_PNG[5] =  (byte) 0x0a;
        WHITE_PNG[6] =  (byte) 0x1a;
        WHITE_PNG[7] =  (byte) 0x0a;
        WHITE_PNG[11] = (byte) 0x0d;
        WHITE_PNG[12] = (byte) 0x49;
        WHITE_PNG[13] = (byte) 0x48;
        WHITE_PNG[14] = (byte) 0x44;
        WHITE_PNG[15] = (byte) 0x52;
        WHITE_PNG[19] = (byte) 0x01;
        WHITE_PNG[23] = (byte) 0x01;
        WHITE_PNG[24] = (byte) 0x08;
        WHITE_PNG[25] = (byte) 0x02;
        WHITE_PNG[29] = (byte) 0x90;
        WHITE_PNG[30] = (byte) 0x77;
        WHITE_PNG[31] = (byte) 0x53;
        WHITE_PNG[32] = (byte) 0xde;
        WHITE_PNG[36] = (byte) 0x01;
        WHITE_PNG[37] = (byte) 0x73;
        WHITE_PNG[38] = (byte) 0x52;
        WHITE_PNG[39] = (byte) 0x47;
        WHITE_PNG[40] = (byte) 0x42;
        WHITE_PNG[42] = (byte) 0xae;
        WHITE_PNG[43] = (byte) 0xce;
        WHITE_PNG[44] = (byte) 0x1c;
        WHITE_PNG[45] = (byte) 0xe9;
        WHITE_PNG[49] = (byte) 0x0c;
        WHITE_PNG[50] = (byte) 0x49;
        WHITE_PNG[51] = (byte) 0x44;
        WHITE_PNG[52] = (byte) 0x41;
        WHITE_PNG[53] = (byte) 0x54;
        WHITE_PNG[54] = (byte) 0x08;
        WHITE_PNG[55] = (byte) 0xd7;
        WHITE_PNG[56] = (byte) 0x63;
        WHITE_PNG[57] = (byte) 0xf8;
        WHITE_PNG[58] = (byte) 0xff;
        WHITE_PNG[59] = (byte) 0xff;
        WHITE_PNG[60] = (byte) 0x3f;
        WHITE_PNG[62] = (byte) 0x05;
        WHITE_PNG[63] = (byte) 0xfe;
        WHITE_PNG[64] = (byte) 0x02;
        WHITE_PNG[65] = (byte) 0xfe;
        WHITE_PNG[66] = (byte) 0xdc;
        WHITE_PNG[67] = (byte) 0xcc;
        WHITE_PNG[68] = (byte) 0x59;
        WHITE_PNG[69] = (byte) 0xe7;
        WHITE_PNG[74] = (byte) 0x49;
        WHITE_PNG[75] = (byte) 0x45;
        WHITE_PNG[76] = (byte) 0x4e;
        WHITE_PNG[77] = (byte) 0x44;
        WHITE_PNG[78] = (byte) 0xae;
        WHITE_PNG[79] = (byte) 0x42;
        WHITE_PNG[80] = (byte) 0x60;
        WHITE_PNG[81] = (byte) 0x82;
    }
    
    /**
     * Each call creates a new stream with its own read position, so several callers can read the
     * bytes at once, and closing one stream does not affect the others.
     */
    public static InputStream getWhitePng() {
        return new ByteArrayInputStream(WHITE_PNG);
    }
}
