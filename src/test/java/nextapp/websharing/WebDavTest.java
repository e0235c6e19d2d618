/*
 * Exercises WebDavHandler over real HTTP. Before each test, a fresh temporary "sdcard" folder and
 * a Jetty server on an ephemeral loopback port are set up; after it, the server is stopped. Every
 * request goes through dav(), which sends it twice: once without credentials to get a digest
 * nonce, then with an Authorization header built from that nonce. The tests check status codes,
 * and also what is left in the storage folder afterwards.
 */
package nextapp.websharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.websharing.host.Configuration;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.hostimpl.HostFactoryImpl;
import nextapp.websharing.webdav.WebDavHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WebDAV, which the Lite edition keeps off: WebDavHandler runs in this test's own Jetty server on
 * loopback, with the owner's password, and a client that answers its digest challenge.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavTest {
    /**
     * LOCK request body asking for an exclusive write lock; both LOCK calls below send it
     * unchanged.
     */
    private static final String LOCK_BODY = "<?xml version=\"1.0\"?><D:lockinfo xmlns:D=\"DAV:\">"
            + "<D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype>"
            + "<D:owner>test</D:owner></D:lockinfo>";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Fixing HTTP/1.1 keeps the client from offering an HTTP/2 upgrade, so the server sees plain
     * HTTP/1.1 requests.
     */
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private File storage;
    private Server server;
    private String base;

    @Before
    public void startServer() throws Exception {
        storage = folder.newFolder("sdcard");
        // The instance is not kept; only its construction is needed before the handler is built.
        new AndroidHost(storage, "127.0.0.1", "127.0.0.1");
        Configuration configuration = new Configuration(Locale.US, new StorageBase[] { StorageBase.EXTERNAL }, 5);
        configuration.setOwnerPassword("secret");
        server = new Server();
        SocketConnector connector = new SocketConnector();
        connector.setHost("127.0.0.1");
        server.setConnectors(new Connector[] { connector });
        // Mounting at "/" hands every path to the handler, so request paths such as "/Files/..."
        // reach it unchanged.
        Context context = new Context(server, "/", Context.SESSIONS);
        context.setHandler(new WebDavHandler(new HostFactoryImpl(RuntimeEnvironment.getApplication(), configuration),
                configuration));
        server.start();
        // getLocalPort() is read only after server.start(), once the connector's socket is bound
        // and its actual port is known.
        base = "http://127.0.0.1:" + connector.getLocalPort();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    private static String md5(String s) throws Exception {
        // The 1 makes the BigInteger non-negative, so no minus sign appears. %032x restores the
        // leading zeros that BigInteger drops; for example, a digest starting with byte 0x0a still
        // gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    /** Sends a request as "owner", answering the digest challenge; headers are name/value pairs. */
    private HttpResponse<String> dav(String method, String path, String body, String... headers) throws Exception {
        HttpResponse<String> challenge = http.send(request(method, path, body, headers).build(),
                HttpResponse.BodyHandlers.ofString());
        // firstValue(...).get() throws NoSuchElementException if the first reply has no
        // WWW-Authenticate header. The test then fails before any assertion.
        Matcher nonce = Pattern.compile("nonce=\"([^\"]*)\"").matcher(challenge.headers().firstValue("WWW-Authenticate").get());
        assertTrue(nonce.find());
        String ha1 = md5("owner:WebSharing:secret");
        // Digest with qop=auth: HA1 = MD5(user:realm:password), HA2 = MD5(method:uri), response =
        // MD5(HA1:nonce:nc:cnonce:qop:HA2). The nc and cnonce written here must match the values
        // in the header below. path serves as the digest uri, so it must also equal the uri field
        // sent.
        String response = md5(ha1 + ":" + nonce.group(1) + ":00000001:0a4f113b:auth:" + md5(method + ":" + path));
        return http.send(request(method, path, body, headers).header("Authorization", "Digest username=\"owner\", "
                + "realm=\"WebSharing\", nonce=\"" + nonce.group(1) + "\", uri=\"" + path + "\", qop=auth, "
                + "nc=00000001, cnonce=\"0a4f113b\", response=\"" + response + "\"").build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private HttpRequest.Builder request(String method, String path, String body, String... headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path)).method(method,
                body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // headers holds name/value pairs. An odd count makes headers[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        return builder;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(storage, path).toPath()), "UTF-8");
    }

    @Test
    public void copyAndMoveCheckTheDestinationAndTakeItsName() throws Exception {
        Sharing.write(storage, "A/x.txt", "ex".getBytes("UTF-8"));
        new File(storage, "B").mkdir();
        new File(storage, "Locked").mkdir();
        new File(storage, "Other").mkdir();

        // An exclusive lock on one folder does not stand in the way of one on another.
        assertEquals(200, dav("LOCK", "/Files/Locked", LOCK_BODY).statusCode());
        assertEquals(200, dav("LOCK", "/Files/Other", LOCK_BODY).statusCode());

        // A locked or read-only destination is refused.
        assertEquals(423, dav("COPY", "/Files/A/x.txt", null, "Destination", base + "/Files/Locked/x.txt").statusCode());
        assertEquals(423, dav("MOVE", "/Files/A/x.txt", null, "Destination", base + "/Files/Locked/y.txt").statusCode());
        // A destination outside /Files is answered 403.
        assertEquals(403, dav("COPY", "/Files/A/x.txt", null, "Destination", base + "/x.txt").statusCode());
        // Neither refused request may leave a file in the locked folder, under either name.
        assertFalse(new File(storage, "Locked/x.txt").exists() || new File(storage, "Locked/y.txt").exists());

        // The item takes the destination's name, a plus sign in it included.
        assertEquals(204, dav("COPY", "/Files/A/x.txt", null, "Destination", base + "/Files/B/c+1.txt").statusCode());
        assertEquals("ex", read("B/c+1.txt"));
        assertEquals(204, dav("MOVE", "/Files/A/x.txt", null, "Destination", base + "/Files/B/y.txt").statusCode());
        assertEquals("ex", read("B/y.txt"));
        // After the MOVE, the source is gone, and B holds the item only under the destination's
        // name, not under its old one.
        assertFalse(new File(storage, "A/x.txt").exists() || new File(storage, "B/x.txt").exists());
    }

    @Test
    public void getAndPutWholeAndPartial() throws Exception {
        assertEquals(201, dav("PUT", "/Files/hello.txt", "hello").statusCode());
        HttpResponse<String> get = dav("GET", "/Files/hello.txt", null);
        assertEquals("hello", get.body());
        // A partial PUT merges the range into the file.
        assertEquals(201, dav("PUT", "/Files/hello.txt", "HE", "Content-Range", "bytes 0-1/5").statusCode());
        assertEquals("HEllo", read("hello.txt"));

        // A file over 2 GB gets its whole length (a sparse file, so no disk is used).
        try (RandomAccessFile big = new RandomAccessFile(new File(storage, "big.bin"), "rw")) {
            // 3L << 30 is 3,221,225,472 bytes, above Integer.MAX_VALUE (2,147,483,647), so a
            // length kept in an int would not come out right.
            big.setLength(3L << 30);
        }
        // HEAD returns headers without a body, so Content-Length is checked without any of the
        // file being sent.
        assertEquals(String.valueOf(3L << 30), dav("HEAD", "/Files/big.bin", null).headers().firstValue("Content-Length").get());
    }
}
