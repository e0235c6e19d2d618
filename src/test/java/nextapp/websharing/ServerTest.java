/*
 * Exercises the sharing server end to end over real HTTP. Before each test a temporary storage
 * folder is seeded with documents, music, a playlist, photos and videos. Sharing is then started
 * with the owner password "secret", and a ServiceClient logs in. Tests drive the service endpoint
 * with XML directive documents, and the file, download, upload and media servlets with signed GET
 * queries. They check the answers both in the returned XML or bytes and on disk under
 * sharing.storage. Photo and video ids are read back from the media store rows of the seeded
 * files, and sharing is stopped after every test.
 */
package nextapp.websharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The server jobs over HTTP, with sharing started from HomeActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Sharing sharing;
    private ServiceClient client;
    private byte[] jpeg;

    @Before
    public void startSharing() throws Exception {
        // All seed files are written before Sharing is built and started, so they are present on
        // disk when sharing starts.
        File storage = folder.newFolder("sdcard");
        Sharing.write(storage, "Docs/a.txt", "alpha".getBytes("UTF-8"));
        Sharing.write(storage, "Docs/b.txt", "beta".getBytes("UTF-8"));
        Sharing.write(storage, "Docs/Sub/c.txt", "gamma".getBytes("UTF-8"));
        Sharing.write(storage, "Music/Artist1/Album1/one.mp3", "track one".getBytes("UTF-8"));
        Sharing.write(storage, "Music/Artist1/Album1/folder.jpg", "album art".getBytes("UTF-8"));
        Sharing.write(storage, "Music/Artist2/Album2/two.mp3", "track two".getBytes("UTF-8"));
        // The playlist names one track by its path relative to Music. musicListsStreamsZipsAndArt
        // expects it to resolve to the track "two".
        Sharing.write(storage, "Music/Mix.m3u", "Artist2/Album2/two.mp3\n".getBytes("UTF-8"));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // A real 64 by 48 JPEG, all pixels zero, gives the thumbnail code decodable data. Its
        // bytes are kept so the full-size download can be compared byte for byte.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", image);
        jpeg = image.toByteArray();
        Sharing.write(storage, "DCIM/Camera/photo1.jpg", jpeg);
        Sharing.write(storage, "DCIM/Camera/photo2.jpg", jpeg);
        Sharing.write(storage, "Movies/clip1.mp4", "video one".getBytes("UTF-8"));
        Sharing.write(storage, "Movies/clip2.mp4", "video two".getBytes("UTF-8"));
        sharing = new Sharing(storage, "127.0.0.1");
        // The password and the monitor setting are committed before start().
        Sharing.prefs().putString("ownerPassword", "secret").putBoolean("connectivityMonitor", false).commit();
        sharing.start();
        client = new ServiceClient(sharing.url());
        // Every test begins with this client logged in, holding a session cookie and the uid its
        // signatures use.
        assertEquals("accept", client.login("secret"));
    }

    @After
    public void stopSharing() {
        sharing.stop();
    }

    /**
     * Collects the text of every element with this tag, at any depth and in document order; an
     * empty element gives "".
     */
    private static List<String> values(Document d, String name) {
        List<String> values = new ArrayList<String>();
        NodeList nodes = d.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); ++i) {
            values.add(nodes.item(i).getTextContent());
        }
        return values;
    }

    private String fileStatus(String directive) throws Exception {
        // Wraps one directive in a file element with id 1, posts it signed, and returns the text
        // of the first status element.
        return values(client.post("<file id=\"1\">" + directive + "</file>", true).xml(), "status").get(0);
    }

    /**
     * Turns each entry into "name=content", with the content read as UTF-8 and the entries in
     * archive order. The two Docs files, for example, give ["a.txt=alpha", "b.txt=beta"].
     */
    private static List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName() + "=" + new String(in.readAllBytes(), "UTF-8"));
            }
        }
        return names;
    }

    /** Reads a column of the media store's row for the named file. */
    private int media(android.net.Uri uri, String column, String fileName) {
        // The _data column holds the file path, so the LIKE pattern "%/photo1.jpg" matches that
        // name in any folder. The value comes from the first matching row.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] { column }, "_data LIKE ?", new String[] { "%/" + fileName }, null)) {
            assertTrue(fileName + " indexed", c.moveToFirst());
            return c.getInt(0);
        }
    }

    @Test
    public void browserClientIsServedAtRoot() throws Exception {
        ServiceClient.Response page = client.send(sharing.url(), null, null);
        assertEquals(200, page.code);
        assertTrue(page.contentType.startsWith("text/html"));
        assertTrue(page.text().contains("<title>Web Sharing</title>"));
        // Redirects are not followed by ServiceClient, so "service" without its trailing slash
        // must answer 302 itself.
        assertEquals(302, client.send(sharing.url() + "service", null, null).code);
    }

    @Test
    public void loginAcceptsOwnerDeclinesWrongPasswordAndLogoutEndsAccess() throws Exception {
        ServiceClient other = new ServiceClient(sharing.url());
        // A second client has its own session. After a declined login, both a signed request and a
        // file download must be refused.
        assertEquals("decline", other.login("wrong"));
        assertEquals(401, other.post("<status id=\"1\"/>", true).code);
        assertFalse(other.get("file", "path", "/Docs/a.txt").code == 200);

        assertEquals(200, client.post("<status id=\"1\"/>", true).code);
        // Logout answers "exit", after which the same session's signed requests get 401.
        Document out = client.post("<auth id=\"1\"><logout/></auth>", true).xml();
        assertEquals("exit", values(out, "status").get(0));
        assertEquals(401, client.post("<status id=\"1\"/>", true).code);
    }

    @Test
    public void statusReportsBatteryAndStorage() throws Exception {
        // The id comes back as given, a quote in it escaped.
        Document d = client.post("<status id=\"7&quot;\"/>", true).xml();
        // The id was sent as 7&quot; and must come back as the parsed value 7".
        assertEquals("7\"", ((Element) d.getElementsByTagName("status").item(0)).getAttribute("id"));
        assertEquals("80", values(d, "battery").get(0));
        assertEquals("1", values(d, "charging").get(0));
        long capacity = Long.parseLong(values(d, "capacity").get(0));
        long available = Long.parseLong(values(d, "available").get(0));
        // The storage figures are parsed as long. Both must be positive, and available may not
        // exceed capacity.
        assertTrue(capacity > 0 && available > 0 && available <= capacity);
    }

    @Test
    public void fileListAndUpdates() throws Exception {
        Document d = client.post("<file id=\"1\"><list><path>/Docs</path></list></file>", true).xml();
        // The folder Sub is listed before the files, and its folder element is "1" while files get
        // an empty one. The size at index 1 belongs to a.txt: 5 bytes for "alpha".
        assertEquals(List.of("Sub", "a.txt", "b.txt"), values(d, "name"));
        assertEquals(List.of("1", "", ""), values(d, "folder"));
        assertEquals("5", values(d, "size").get(1));

        // Each update must return status 0 and is then checked on disk. The steps depend on one
        // another: New must exist before the copy and the move into it, and the final delete
        // removes New together with everything placed inside.
        assertEquals("0", fileStatus("<mkdir><path>/Docs</path><name>New</name></mkdir>"));
        assertTrue(new File(sharing.storage, "Docs/New").isDirectory());
        assertEquals("0", fileStatus("<rename><path>/Docs/b.txt</path><name>renamed.txt</name></rename>"));
        assertTrue(new File(sharing.storage, "Docs/renamed.txt").exists());
        assertEquals("0", fileStatus("<copy><path>/Docs</path><target>/Docs/New</target><name>a.txt</name></copy>"));
        assertTrue(new File(sharing.storage, "Docs/New/a.txt").exists());
        assertEquals("0", fileStatus("<move><path>/Docs</path><target>/Docs/New</target><name>renamed.txt</name></move>"));
        assertTrue(new File(sharing.storage, "Docs/New/renamed.txt").exists());
        assertFalse(new File(sharing.storage, "Docs/renamed.txt").exists());
        assertEquals("0", fileStatus("<delete><path>/Docs</path><name>New</name></delete>"));
        assertFalse(new File(sharing.storage, "Docs/New").exists());
    }

    @Test
    public void fileOperationsReportTheirStatusCodes() throws Exception {
        // 2: exists, 3: a folder into itself, 1: a name with a reserved character or a path out
        // of the folder, 2: does not exist.
        assertEquals("2", fileStatus("<mkdir><path>/Docs</path><name>Sub</name></mkdir>"));
        // Copying Sub into Docs/Sub would put a folder inside itself, so the code is 3.
        assertEquals("3", fileStatus("<copy><path>/Docs</path><target>/Docs/Sub</target><name>Sub</name></copy>"));
        assertEquals("1", fileStatus("<rename><path>/Docs/a.txt</path><name>a:b</name></rename>"));
        // The name "../Music" leads out of the source folder, so the code is 1, and the check
        // below shows Music still in place.
        assertEquals("1", fileStatus("<move><path>/Docs</path><target>/</target><name>../Music</name></move>"));
        assertEquals("2", fileStatus("<delete><path>/Docs</path><name>missing.txt</name></delete>"));
        assertTrue(new File(sharing.storage, "Music").isDirectory());
    }

    @Test
    public void requestsNeedAValidSignatureAndNewIds() throws Exception {
        String mkdir = "<file id=\"1\"><mkdir><path>/</path><name>Once</name></mkdir></file>";
        // The same mkdir is refused unsigned, and again with a signature that does not match; the
        // folder must not appear.
        assertEquals(401, client.post(mkdir, false).code);
        assertEquals(401, client.send(sharing.url() + "service/?c=1&a=AAAA", "text/xml",
                ("<r id=\"50\">" + mkdir + "</r>").getBytes("UTF-8")).code);
        assertFalse(new File(sharing.storage, "Once").exists());
        // An empty body is no request document.
        assertEquals(400, client.send(sharing.url() + "service/?c=1&a=AAAA", "text/xml", new byte[0]).code);

        // A repeated id gets the stored answer; an older id gets an empty one. Neither runs again.
        assertEquals("0", values(client.postRequest(100, mkdir, true).xml(), "status").get(0));
        // Once is deleted between the two posts with id 100. The stored status 0 comes back, yet
        // the folder is not made again, which proves the second answer was replayed rather than
        // run.
        new File(sharing.storage, "Once").delete();
        assertEquals("0", values(client.postRequest(100, mkdir, true).xml(), "status").get(0));
        // Id 99 is below the last id used, so the answer holds no file element at all.
        assertTrue(client.postRequest(99, mkdir, true).xml().getElementsByTagName("file").getLength() == 0);
        assertFalse(new File(sharing.storage, "Once").exists());
    }

    @Test
    public void fileAndDownloadServlets() throws Exception {
        ServiceClient.Response r = client.get("file", "path", "/Docs/a.txt");
        assertEquals("alpha", r.text());
        assertEquals(null, r.disposition);
        // Without attach there is no Content-Disposition header; attach=1 adds one as an
        // attachment naming the file.
        r = client.get("file", "path", "/Docs/a.txt", "attach", "1");
        assertEquals("attachment; filename=\"a.txt\"", r.disposition);
        // A cutoff sends, and declares, only the file's first bytes.
        Sharing.write(sharing.storage, "big.bin", new byte[10000]);
        // The file holds 10000 zero bytes; a cutoff of 100 returns exactly 100 of them.
        assertEquals(100, client.get("file", "path", "/big.bin", "cutoff", "100").body.length);

        r = client.get("download", "path", "/Docs", "name", "a.txt");
        assertEquals("alpha", r.text());
        // One file name returns the file itself. Two names give a zip with entries in the order
        // named. A folder gives a zip whose entries sit under the folder's name.
        r = client.get("download", "path", "/Docs", "name", "a.txt", "name", "b.txt");
        assertEquals("application/zip", r.contentType);
        assertEquals(List.of("a.txt=alpha", "b.txt=beta"), zipEntries(r.body));
        r = client.get("download", "path", "/Docs", "name", "Sub");
        assertEquals(List.of("Sub/c.txt=gamma"), zipEntries(r.body));
        // A name leading outside the folder writes nothing, so the zip holds only the explanatory
        // placeholder entry.
        assertEquals(List.of("no-files-written.txt=The folders you selected were empty."),
                zipEntries(client.get("download", "path", "/Docs", "name", "../../outside").body));
    }

    @Test
    public void uploadsAreStoredIntoAFolderAndIntoMusic() throws Exception {
        // A name that is taken gets a numbered variant.
        Sharing.write(sharing.storage, "Docs/up().txt", "taken".getBytes("UTF-8"));
        // The upload is held under process id p1 until the upload-store directive moves it into
        // /Docs. Since up().txt is taken, the stored name puts (1) before the extension and keeps
        // the parentheses of the original name.
        assertEquals(200, client.upload("p1", "up().txt", "uploaded".getBytes("UTF-8")).code);
        Document d = client.post("<file id=\"1\"><upload-store><upload-id>p1</upload-id><path>/Docs</path>"
                + "</upload-store></file>", true).xml();
        assertEquals("ok", d.getElementsByTagName("file").item(0).getTextContent());
        assertEquals("uploaded", new String(java.nio.file.Files.readAllBytes(
                new File(sharing.storage, "Docs/up()(1).txt").toPath()), "UTF-8"));

        // An audio upload-store has no path. The track goes into a folder under Music whose name
        // starts with WSUpload_, and exactly one such folder must exist.
        assertEquals(200, client.upload("p2", "new.mp3", "new track".getBytes("UTF-8")).code);
        d = client.post("<audio id=\"1\"><upload-store><upload-id>p2</upload-id></upload-store></audio>", true).xml();
        assertEquals("ok", d.getElementsByTagName("audio").item(0).getTextContent());
        File[] stored = new File(sharing.storage, "Music").listFiles((dir, name) -> name.startsWith("WSUpload_"));
        assertEquals(1, stored.length);
        assertEquals("new track", new String(java.nio.file.Files.readAllBytes(
                new File(stored[0], "new.mp3").toPath()), "UTF-8"));
        // Its file has moved, so storing it again fails.
        d = client.post("<audio id=\"1\"><upload-store><upload-id>p2</upload-id></upload-store></audio>", true).xml();
        assertEquals("error", d.getElementsByTagName("audio").item(0).getTextContent());
        // The media scanner hears of the stored track.
        AndroidHost.idle();
        d = client.post("<audio id=\"1\"><list type=\"tracks\" start-index=\"0\" end-index=\"10\"/></audio>", true).xml();
        assertTrue(values(d, "name").contains("new"));
    }

    @Test
    public void musicListsStreamsZipsAndArt() throws Exception {
        // Four lists go in one request, each with its own id. The range 0 to 10 covers every
        // seeded item.
        Document d = client.post("<audio id=\"1\"><list type=\"tracks\" start-index=\"0\" end-index=\"10\"/></audio>"
                + "<audio id=\"2\"><list type=\"artists\" start-index=\"0\" end-index=\"10\"/></audio>"
                + "<audio id=\"3\"><list type=\"albums\" start-index=\"0\" end-index=\"10\"/></audio>"
                + "<audio id=\"4\"><list type=\"playlists\" start-index=\"0\" end-index=\"10\"/></audio>", true).xml();
        Element tracks = (Element) d.getElementsByTagName("track-list").item(0);
        assertEquals("2", tracks.getAttribute("count"));
        NodeList items = tracks.getElementsByTagName("item");
        Element one = (Element) items.item(0);
        assertEquals("one", one.getElementsByTagName("name").item(0).getTextContent());
        assertEquals("Artist1", one.getElementsByTagName("artist").item(0).getTextContent());
        assertEquals("mpeg", one.getElementsByTagName("type").item(0).getTextContent());
        // Names across all four lists in document order: tracks, artists, albums, then the
        // playlist named after Mix.m3u without its extension.
        assertEquals(List.of("one", "two", "Artist1", "Artist2", "Album1", "Album2", "Mix"), values(d, "name"));

        String id1 = one.getElementsByTagName("id").item(0).getTextContent();
        String id2 = ((Element) items.item(1)).getElementsByTagName("id").item(0).getTextContent();
        assertEquals("track one", client.get("audio", "id", id1).text());
        // The audio servlet streams a track by id. audiodownload takes comma-separated ids and
        // zips the tracks in that order.
        assertEquals(List.of("one.mp3=track one", "two.mp3=track two"),
                zipEntries(client.get("audiodownload", "tracks", id1 + "," + id2).body));

        NodeList albums = d.getElementsByTagName("album-list").item(0).getChildNodes();
        String album1 = ((Element) albums.item(0)).getElementsByTagName("id").item(0).getTextContent();
        String album2 = ((Element) albums.item(1)).getElementsByTagName("id").item(0).getTextContent();
        // Album1 has a folder.jpg, returned as it is; Album2 has none and gets a PNG placeholder
        // that ImageIO can decode.
        assertEquals("album art", client.get("audioart", "id", album1).text());
        ServiceClient.Response white = client.get("audioart", "id", album2);
        assertEquals("image/png", white.contentType);
        assertTrue(ImageIO.read(new ByteArrayInputStream(white.body)) != null);

        // The first playlist's id is used to list only its tracks: "two", as named in Mix.m3u.
        String playlist = ((Element) d.getElementsByTagName("playlist-list").item(0).getFirstChild())
                .getElementsByTagName("id").item(0).getTextContent();
        d = client.post("<audio id=\"5\"><list type=\"tracks\" start-index=\"0\" end-index=\"10\">"
                + "<playlist>" + playlist + "</playlist></list></audio>", true).xml();
        assertEquals(List.of("two"), values(d, "name"));

        // A page past the end lists nothing, and still counts every item.
        d = client.post("<audio id=\"6\"><list type=\"tracks\" start-index=\"5\" end-index=\"10\"/></audio>"
                + "<audio id=\"7\"><list type=\"artists\" start-index=\"5\" end-index=\"10\"/></audio>"
                + "<audio id=\"8\"><list type=\"albums\" start-index=\"5\" end-index=\"10\"/></audio>"
                + "<audio id=\"9\"><list type=\"playlists\" start-index=\"5\" end-index=\"10\"/></audio>", true).xml();
        // Start index 5 lies beyond every list, so no item comes back, yet the album count stays
        // 2.
        assertEquals(0, d.getElementsByTagName("item").getLength());
        assertEquals("2", ((Element) d.getElementsByTagName("album-list").item(0)).getAttribute("count"));
    }

    @Test
    public void photosFullThumbnailAndZip() throws Exception {
        int id1 = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", "photo1.jpg");
        int id2 = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", "photo2.jpg");
        ServiceClient.Response full = client.get("image", "id", Integer.toString(id1));
        assertEquals("image/jpeg", full.contentType);
        // The full image must be byte-identical to the seeded JPEG.
        assertArrayEquals(jpeg, full.body);
        ServiceClient.Response thumb = client.get("image", "id", Integer.toString(id1), "thumb", "1");
        assertEquals(200, thumb.code);
        assertTrue(thumb.body.length > 0);
        // An id with no photo gets the white placeholder.
        ServiceClient.Response white = client.get("image", "id", "99999", "thumb", "1");
        assertEquals("image/png", white.contentType);
        assertTrue(ImageIO.read(new ByteArrayInputStream(white.body)) != null);
        // Photos chosen by id are zipped in the order the ids are given.
        assertEquals(List.of("photo1.jpg", "photo2.jpg"), zipNames(
                client.get("imagedownload", "images", id1 + "," + id2).body));
        // The bucket_id of photo1 identifies its folder. The folder zip is named after that
        // folder, Camera.
        int folderId = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "bucket_id", "photo1.jpg");
        ServiceClient.Response folderZip = client.get("imagedownload", "folders", Integer.toString(folderId));
        assertEquals("attachment; filename=\"Camera.zip\"", folderZip.disposition);
        // Photos of a folder come in the media store's order.
        assertEquals(Set.of("photo1.jpg", "photo2.jpg"), new HashSet<String>(zipNames(folderZip.body)));
    }

    @Test
    public void videosStreamZipAndThumbnail() throws Exception {
        int id1 = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", "clip1.mp4");
        int id2 = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", "clip2.mp4");
        ServiceClient.Response video = client.get("video", "id", Integer.toString(id1));
        assertEquals("video/mp4", video.contentType);
        assertEquals("video one", video.text());
        // The clips hold plain text, yet they must stream as video/mp4 and zip in id order.
        // videothumb must still answer with a decodable PNG.
        assertEquals(List.of("clip1.mp4=video one", "clip2.mp4=video two"),
                zipEntries(client.get("videodownload", "videos", id1 + "," + id2).body));
        ServiceClient.Response thumb = client.get("videothumb", "id", Integer.toString(id1));
        assertEquals("image/png", thumb.contentType);
        assertTrue(ImageIO.read(new ByteArrayInputStream(thumb.body)) != null);
    }

    private static List<String> zipNames(byte[] zip) throws Exception {
        List<String> names = new ArrayList<String>();
        for (String entry : zipEntries(zip)) {
            // Keeps the text before the first '=', which zipEntries put between the entry name and
            // its content.
            names.add(entry.substring(0, entry.indexOf('=')));
        }
        return names;
    }
}
