/*
 * Plays the browser page's part against the server. send() makes one HttpURLConnection exchange,
 * keeps the session cookie from any Set-Cookie reply, and captures the code, body, content type
 * and disposition. login() loads a uid and sends a SHA-256 hash of the password plus that uid; it
 * must come before any signed call, because sign() keys its HMAC with both. post() wraps
 * directives in an r element with the next request id, and get() builds a servlet query. Both add
 * an "a" parameter holding the signature, while upload() sends an unsigned multipart body that
 * still carries the cookie.
 */
package nextapp.websharing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * A client of the sharing server, as the browser page is: one session (cookie) and client id,
 * growing request ids, and requests signed with the password as the protocol says.
 */
public class ServiceClient {

    /** A response: status code, body, and the headers asked about. */
    public static class Response {
        /**
         * The status from getResponseCode; body is empty when the connection gives no stream.
         */
        public int code;
        public byte[] body;
        public String contentType;
        public String disposition;

        public String text() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }

        public Document xml() throws Exception {
            // Parses the body as XML, so an empty or non-XML body throws.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
        }
    }

    private final String base;
    /**
     * Only the cookie's name=value part, with its attributes dropped; null until the first
     * Set-Cookie arrives.
     */
    private String cookie;
    private String password;
    private String uid;
    /**
     * The last request id used. post() increments it before use, so login's load request is 1 and
     * its login request 2.
     */
    private int requestId = 0;

    public ServiceClient(String base) {
        this.base = base;
    }

    private static byte[] utf16be(String s) {
        // UTF-16 big-endian with no byte-order mark, the encoding both the hash and the HMAC are
        // computed over.
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
    }

    private String sign(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is "HMAC:" plus password plus uid, and the message is the trimmed text. The
        // result is standard Base64 with padding.
        mac.init(new SecretKeySpec(utf16be("HMAC:" + password + uid), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(utf16be(text.trim())));
    }

    /** Loads the session uid and logs in; returns the login status ("accept", "decline"...). */
    public String login(String password) throws Exception {
        this.password = password;
        // The load request goes unsigned, since no uid exists yet; the uid is the text of the
        // first uid element in the answer.
        uid = post("<auth id=\"1\"><load/></auth>", false).xml().getElementsByTagName("uid").item(0).getTextContent();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(utf16be(password + uid));
        String passHash = Base64.getEncoder().encodeToString(hash);
        Document d = post("<auth id=\"2\"><login><passhash>" + passHash + "</passhash><uid>" + uid
                + "</uid></login></auth>", false).xml();
        return d.getElementsByTagName("status").item(0).getTextContent();
    }

    /** Posts directives in a new request; signed with the password when asked. */
    public Response post(String directives, boolean signed) throws Exception {
        // Pre-increment gives every post a new, higher id. postRequest is public so tests can
        // repeat an id or send a lower one.
        return postRequest(++requestId, directives, signed);
    }

    public Response postRequest(int id, String directives, boolean signed) throws Exception {
        String body = "<r id=\"" + id + "\">" + directives + "</r>";
        // The signature covers the whole r document exactly as sent. It is URL-encoded because
        // Base64 can contain '+', '/' and '='.
        String url = base + "service/?c=1" + (signed ? "&a=" + URLEncoder.encode(sign(body), "UTF-8") : "");
        return send(url, "text/xml", body.getBytes("UTF-8"));
    }

    /** Gets a servlet's answer; params are name/value pairs, signed as the page signs them. */
    public Response get(String servlet, String... params) throws Exception {
        StringBuilder query = new StringBuilder("c=1");
        for (int i = 0; i < params.length; i += 2) {
            // Values are URL-encoded but names are not, and the signed path holds this same
            // encoded query.
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        String path = "/service/" + servlet + "?" + query;
        // For get("file", "path", "/Docs/a.txt") the signed text is
        // "/service/file?c=1&path=%2FDocs%2Fa.txt". It is appended to base without its leading
        // slash, so base is expected to end in '/'.
        return send(base + path.substring(1) + "&a=" + URLEncoder.encode(sign(path), "UTF-8"), null, null);
    }

    /** Posts one file as a multipart upload to process "pid". */
    public Response upload(String pid, String fileName, byte[] data) throws Exception {
        String boundary = "----websharing";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One form field named "file" carries the file name; the name is inserted without
        // escaping.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        return send(base + "service/upload?pid=" + pid, "multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    public Response send(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are returned, not followed, so callers see codes such as 302.
        c.setInstanceFollowRedirects(false);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            // The body is written before getResponseCode, which is what sends the request.
            c.getOutputStream().write(body);
        }
        Response r = new Response();
        r.code = c.getResponseCode();
        String setCookie = c.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            // Any Set-Cookie replaces the stored cookie, keeping only the part before the first
            // ';'.
            cookie = setCookie.split(";")[0];
        }
        r.contentType = c.getContentType();
        r.disposition = c.getHeaderField("Content-Disposition");
        try (InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream()) {
            // From 400 up the error stream is read. It can be null, and then the body is empty.
            r.body = in == null ? new byte[0] : in.readAllBytes();
        }
        return r;
    }
}
