/*
 * Imitates Android's MediaStore provider. Its rows are derived from file names and folders only,
 * never from file contents.
 */
package mediastore;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for Android's MediaStore, which Robolectric does not have: a ContentProvider for the
 * authority "media" on SQLite, with the tables and columns that the app's media managers query.
 * It is filled as a media scanner would fill it: every media file under the external storage
 * folder when it is created, and each file named by an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast.
 * A file's type comes from its extension; a track's album is its folder and its artist the
 * folder above, a folder's "folder.jpg" is its album art, and an .m3u file is a playlist.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ARTISTS = 4, PLAYLISTS = 5,
            MEMBERS = 6, IMAGES = 7, IMAGES_ID = 8, THUMBNAILS = 9, VIDEO = 10, VIDEO_ID = 11;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGES_ID);
        MATCHER.addURI("media", "*/images/thumbnails", THUMBNAILS);
        MATCHER.addURI("media", "*/video/media", VIDEO);
        MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
    }

    /** The table or view each URI kind reads, by the codes above. */
    private static final String[] TABLES = { null, "audio", "audio", "album_info", "artist_info",
            "playlists", "member_info", "images", "images", "thumbnails", "video", "video" };

    private SQLiteDatabase db;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scan(new File(intent.getData().getPath()));
        }
    };

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist TEXT, album_art TEXT,"
                + " UNIQUE (album, artist))");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT, title_key TEXT,"
                + " artist_id INTEGER, album_id INTEGER, duration INTEGER, mime_type TEXT, is_music INTEGER,"
                + " track INTEGER)");
        db.execSQL("CREATE VIEW audio_info AS SELECT audio.*, artists.artist, LOWER(artists.artist) AS artist_key,"
                + " albums.album, LOWER(albums.album) AS album_key FROM audio"
                + " JOIN artists ON artists._id = audio.artist_id JOIN albums ON albums._id = audio.album_id");
        db.execSQL("CREATE VIEW album_info AS SELECT albums._id, albums.album, albums.artist, albums.album_art,"
                + " LOWER(albums.album) AS album_key, COUNT(audio._id) AS numsongs"
                + " FROM albums JOIN audio ON audio.album_id = albums._id GROUP BY albums._id");
        db.execSQL("CREATE VIEW artist_info AS SELECT artists._id, artists.artist, LOWER(artists.artist) AS artist_key,"
                + " COUNT(audio._id) AS number_of_tracks FROM artists JOIN audio ON audio.artist_id = artists._id"
                + " GROUP BY artists._id");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, name TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER,"
                + " play_order INTEGER)");
        db.execSQL("CREATE VIEW member_info AS SELECT members.*, audio_info.title, audio_info.artist,"
                + " audio_info.album, audio_info.duration, audio_info.mime_type"
                + " FROM members JOIN audio_info ON audio_info._id = members.audio_id");
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, bucket_id INTEGER,"
                + " bucket_display_name TEXT, mime_type TEXT, date_added INTEGER)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, kind INTEGER,"
                + " width INTEGER, height INTEGER, _data TEXT)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, bucket_id INTEGER,"
                + " bucket_display_name TEXT, mime_type TEXT, title TEXT)");
        // Playlists go last, so the tracks they name are already indexed.
        scanTree(Environment.getExternalStorageDirectory(), false);
        scanTree(Environment.getExternalStorageDirectory(), true);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(scanReceiver, filter);
        return true;
    }

    private void scanTree(File file, boolean playlists) {
        if (file.getName().startsWith(".")) {
            return;
        }
        File[] children = file.listFiles();
        if (children == null) {
            if (file.getName().endsWith(".m3u") == playlists) {
                scan(file);
            }
        } else {
            for (File child : children) {
                scanTree(child, playlists);
            }
        }
    }

    /**
     * Adds a media file, or updates it; a file that no longer exists is removed.
     */
    private synchronized void scan(File file) {
        String path = file.getAbsolutePath();
        String[] args = { path };
        if (!file.isFile()) {
            for (String table : new String[] { "audio", "images", "video", "playlists" }) {
                db.delete(table, "_data=?", args);
            }
            return;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String title = dot == -1 ? name : name.substring(0, dot);
        String mimeType = mimeType(name.substring(dot + 1).toLowerCase(Locale.US));
        if (mimeType == null) {
            return;
        }
        File folder = file.getParentFile();
        ContentValues values = new ContentValues();
        values.put("_data", path);
        if (mimeType.startsWith("audio/")) {
            File parent = folder.getParentFile();
            String artist = parent == null ? "Unknown" : parent.getName();
            File art = new File(folder, "folder.jpg");
            values.put("title", title);
            values.put("title_key", title.toLowerCase(Locale.US));
            values.put("artist_id", id("artists", "artist=?", new String[] { artist }, "artist", artist));
            long albumId = id("albums", "album=? AND artist=?", new String[] { folder.getName(), artist },
                    "album", folder.getName(), "artist", artist);
            ContentValues albumValues = new ContentValues();
            albumValues.put("album_art", art.isFile() ? art.getAbsolutePath() : null);
            db.update("albums", albumValues, "_id=?", new String[] { Long.toString(albumId) });
            values.put("album_id", albumId);
            // Duration and track are fixed at 0 and is_music at 1 in this stub. Android's media
            // scanner reads duration and track number from each file's metadata.
            values.put("duration", 0);
            values.put("mime_type", mimeType);
            values.put("is_music", 1);
            values.put("track", 0);
            db.insertWithOnConflict("audio", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else if (mimeType.startsWith("image/") || mimeType.startsWith("video/")) {
            values.put("bucket_id", folder.getAbsolutePath().toLowerCase(Locale.US).hashCode());
            values.put("bucket_display_name", folder.getName());
            values.put("mime_type", mimeType);
            if (mimeType.startsWith("image/")) {
                values.put("date_added", file.lastModified() / 1000);
                db.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } else {
                values.put("title", title);
                db.insertWithOnConflict("video", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } else {
            scanPlaylist(file, title);
        }
    }

    /**
     * Reads an .m3u playlist: each line that is not a comment names a track, relative to the
     * playlist's folder; lines naming files not in the audio table are skipped.
     */
    private void scanPlaylist(File file, String name) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("name", name);
        long playlistId = db.insertWithOnConflict("playlists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.delete("members", "playlist_id=?", new String[] { Long.toString(playlistId) });
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            int order = 0;
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                File track = new File(line).isAbsolute() ? new File(line) : new File(file.getParentFile(), line);
                Cursor c = db.query("audio", new String[] { "_id" }, "_data=?",
                        new String[] { track.getAbsolutePath() }, null, null, null);
                if (c.moveToFirst()) {
                    ContentValues member = new ContentValues();
                    member.put("playlist_id", playlistId);
                    member.put("audio_id", c.getLong(0));
                    member.put("play_order", order++);
                    db.insert("members", null, member);
                }
                c.close();
            }
        } catch (IOException ex) {
            // An unreadable playlist stays empty.
        }
    }

    /**
     * Returns the id of the row matching the selection, inserting the given column/value pairs
     * when there is none.
     */
    private long id(String table, String selection, String[] args, String... columnValues) {
        Cursor c = db.query(table, new String[] { "_id" }, selection, args, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnValues.length; i += 2) {
            values.put(columnValues[i], columnValues[i + 1]);
        }
        return db.insert(table, null, values);
    }

    private static String mimeType(String extension) {
        switch (extension) {
        // Only these extensions are indexed here, and any other file is skipped; Android's scanner
        // recognizes many more media types.
        case "mp3": return "audio/mpeg";
        case "ogg": return "audio/ogg";
        case "m4a": return "audio/mp4";
        case "wav": return "audio/x-wav";
        case "jpg": case "jpeg": return "image/jpeg";
        case "png": return "image/png";
        case "gif": return "image/gif";
        case "mp4": return "video/mp4";
        case "3gp": return "video/3gpp";
        case "webm": return "video/webm";
        case "m3u": return "audio-playlist";
        default: return null;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(match == AUDIO || match == AUDIO_ID ? "audio_info" : TABLES[match]);
        builder.setDistinct("true".equals(uri.getQueryParameter("distinct")));
        if (match == MEMBERS) {
            builder.appendWhere("playlist_id=");
            builder.appendWhereEscapeString(uri.getPathSegments().get(3));
        } else if (match == AUDIO_ID || match == IMAGES_ID || match == VIDEO_ID) {
            builder.appendWhere("_id=");
            builder.appendWhereEscapeString(uri.getLastPathSegment());
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Deletes the rows of a media item by id (the file itself is left alone, as in Android).
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != AUDIO_ID && match != IMAGES_ID && match != VIDEO_ID) {
            throw new UnsupportedOperationException("Delete not supported: " + uri);
        }
        return db.delete(TABLES[match], "_id=?", new String[] { uri.getLastPathSegment() });
    }

    @Override
    public String getType(Uri uri) {
        // This stub returns null for every URI. Android's media provider returns a MIME type for
        // its item and directory URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Android's MediaStore accepts inserts on its media URIs; this stub throws for any URI.
        throw new UnsupportedOperationException("Insert not supported: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Android's MediaStore accepts updates on its media URIs; this stub throws for any URI.
        throw new UnsupportedOperationException("Update not supported: " + uri);
    }
}
