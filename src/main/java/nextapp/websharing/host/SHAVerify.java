/*
 * Checks client-supplied Base64 hashes against values computed on the host. Every input is first
 * encoded as big-endian UTF-16 with no byte order mark, so the bytes are the same whichever byte
 * order the platform's encoder picks. testPassword compares a SHA-256 digest of the password
 * followed by the host uid. testData compares an HMAC-SHA256 signature of request data, keyed with
 * the password and uid, and is skipped when the configuration turns hash verification off.
 */
package nextapp.websharing.host;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import nextapp.websharing.util.Base64;

public class SHAVerify {

    private static final boolean DEBUG = false;

    private static final String UTF_16 = "UTF-16";

    private static byte[] getUnicodeBigUnmarkedBytes(String s)
    throws UnsupportedEncodingException {
        // Java's UTF-16 encoder writes a two-byte byte order mark first, which is dropped below.
        // An empty string encodes to no bytes at all, with no mark.
        byte[] b = s.getBytes(UTF_16);
        if (b.length == 0) {
            return b;
        }
        byte[] ret = new byte[b.length - 2];
        System.arraycopy(b, 2, ret, 0, ret.length);
        // A leading 0xFF means the mark was FF FE, which is little-endian. For "A" that gives FF
        // FE 41 00, trimmed to 41 00 and swapped to 00 41, the same bytes as the big-endian FE FF
        // 00 41 once trimmed.
        if (b[0] == (byte) 0xff) {
            // Swap each byte pair to produce big-endian output.
            for (int x = 0; x < ret.length; x += 2) {
                byte t = ret[x];
                ret[x] = ret[x + 1];
                ret[x + 1] = t;
            }
        }
        return ret;
    }

    public static boolean testPassword(Host host, String passwordAttempt, String authAttempt) throws HostException {
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] digest = digester.digest(getUnicodeBigUnmarkedBytes(passwordAttempt + host.getUid()));
            String hash = new String(Base64.encode(digest));
            // A null authAttempt compares unequal and gives false rather than an exception.
            return hash.equals(authAttempt);
        } catch (NoSuchAlgorithmException e) {
            throw new HostException("SHA-256 not supported.", e);
        } catch (UnsupportedEncodingException e) {
            throw new HostException("UTF-16 not supported.", e);
        }
    }

    public static boolean testData(Host host, String password, String attempt, String data) throws HostException {
        if (!host.getConfiguration().isHashVerificationEnabled()) {
            return true;
        }
        try {
            String key = "HMAC:" + password + host.getUid();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(getUnicodeBigUnmarkedBytes(key), "HmacSHA256"));
            // Trimming means leading or trailing whitespace in the data does not change the
            // signature.
            byte[] signature = mac.doFinal(getUnicodeBigUnmarkedBytes(data.trim()));
            String hash = new String(Base64.encode(signature));
            return attempt.equals(hash);
        } catch (InvalidKeyException e) {
            throw new HostException("Invalid key.", e);
        } catch (NoSuchAlgorithmException e) {
            throw new HostException("SHA-256 not supported.", e);
        } catch (UnsupportedEncodingException e) {
            throw new HostException("UTF-16 not supported.", e);
        }
    }
}
