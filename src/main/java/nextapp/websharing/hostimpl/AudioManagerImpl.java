/*
 * Serves music tracks, albums, artists, playlists and album art from the Android MediaStore
 * through the Context's ContentResolver, on the storage base each call names. Every method first
 * checks Storage.isAvailable and answers null or an empty QueryResult when that storage is absent.
 * Otherwise it queries the URI Storage gives for that base, reads columns by their position in a
 * projection array and closes the cursor in a finally block. Album art paths are cached in
 * albumIdToArt whenever getAlbum or getAlbums reads an album, and getAlbumArt looks only in that
 * cache.
 */
package nextapp.websharing.hostimpl;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Audio.Playlists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.websharing.Storage;
import nextapp.websharing.host.AudioAlbum;
import nextapp.websharing.host.AudioArtist;
import nextapp.websharing.host.AudioManager;
import nextapp.websharing.host.AudioPlaylist;
import nextapp.websharing.host.AudioQuery;
import nextapp.websharing.host.AudioTrack;
import nextapp.websharing.host.QueryResult;
import nextapp.websharing.host.StorageBase;
import nextapp.websharing.util.StringUtil;

public class AudioManagerImpl implements AudioManager {
    
    /**
     * getTracks relies on this column order: index 0 id, 1 title, 2 artist, 3 album, 4 duration in
     * milliseconds, 5 MIME type.
     */
    private static final String[] PROJECTION_TRACK_LIST = {
        MediaStore.Audio.AudioColumns._ID,
        MediaStore.Audio.AudioColumns.TITLE,
        MediaStore.Audio.AudioColumns.ARTIST,
        MediaStore.Audio.AudioColumns.ALBUM,
        MediaStore.Audio.AudioColumns.DURATION,
        MediaStore.Audio.AudioColumns.MIME_TYPE
    };
    
    /**
     * Same order as PROJECTION_TRACK_LIST, but with the playlist member's AUDIO_ID at index 0.
     * Index 0 is therefore the track id for either cursor, and one reading loop serves both.
     */
    private static final String[] PROJECTION_TRACK_LIST_FROM_PLAYLIST = {
        MediaStore.Audio.Playlists.Members.AUDIO_ID,
        MediaStore.Audio.AudioColumns.TITLE,
        MediaStore.Audio.AudioColumns.ARTIST,
        MediaStore.Audio.AudioColumns.ALBUM,
        MediaStore.Audio.AudioColumns.DURATION,
        MediaStore.Audio.AudioColumns.MIME_TYPE
        
    };

    /**
     * Index 4, ALBUM_ART, is a file path that may be null, and whether it is null decides hasArt.
     */
    private static final String[] PROJECTION_ALBUM_LIST = {
        MediaStore.Audio.Albums._ID,
        MediaStore.Audio.Albums.ALBUM,
        MediaStore.Audio.Albums.ARTIST,
        MediaStore.Audio.Albums.NUMBER_OF_SONGS,
        MediaStore.Audio.Albums.ALBUM_ART
    };

    private static final String[] PROJECTION_ARTIST_LIST = {
        MediaStore.Audio.Artists._ID,
        MediaStore.Audio.Artists.ARTIST,
        MediaStore.Audio.Artists.NUMBER_OF_TRACKS
    };
    
    private static final String[] PROJECTION_PLAYLIST_LIST = {
        MediaStore.Audio.Playlists._ID,
        MediaStore.Audio.Playlists.NAME
    };
    
    /**
     * A single DATA column, read as the track's file path with getString(0).
     */
    private static final String[] PROJECTION_STREAM = {
        MediaStore.Audio.Media.DATA
    };
    
    /**
     * Maps album id to art file path. Album reads fill it and getAlbumArt reads it, and every
     * access synchronizes on the map itself so concurrent requests can share it.
     */
    private Map<Integer,String> albumIdToArt;
    private Context context;

    public AudioManagerImpl(Context context) {
        albumIdToArt = new HashMap<Integer,String>();
        this.context = context;
    }

    @Override
    public String getTrackFileName(StorageBase storageBase, int id) {
        if (!Storage.isAvailable(storageBase)) {
            return null;
        }
        // Matches one row by _id, passing the id as a selection argument rather than in the
        // selection text.
        Cursor cursor = context.getContentResolver().query(Storage.getAudioMediaUri(storageBase),
                PROJECTION_STREAM, MediaStore.Audio.Media._ID + "=?",
                new String[] {Integer.toString(id)}, null);
        try {
            // Only the first matching row is read; no row, or a null cursor, gives null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public InputStream getTrackStream(StorageBase storageBase, int id) {
        if (!Storage.isAvailable(storageBase)) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(Storage.getAudioMediaUri(storageBase),
                PROJECTION_STREAM, MediaStore.Audio.Media._ID + "=?",
                new String[] {Integer.toString(id)}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                String filename = cursor.getString(0);
                File file = new File(filename);
                // A row whose file no longer exists on disk gives null instead of a stream. The
                // caller owns any returned stream and must close it.
                if (!file.exists()) {
                    return null;
                }
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public AudioAlbum getAlbum(StorageBase storageBase, int id) {
        if (!Storage.isAvailable(storageBase)) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(Storage.getAudioAlbumsUri(storageBase),
                PROJECTION_ALBUM_LIST, MediaStore.Audio.Albums._ID + "=?",
                new String[] {Integer.toString(id)}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // hasArt is true when the ALBUM_ART column holds a path, and only then is that
                // path cached for getAlbumArt.
                boolean hasArt = !cursor.isNull(4);
                AudioAlbum album = new AudioAlbum(
                        cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3),
                        hasArt);
                if (hasArt) {
                    synchronized(albumIdToArt) {
                        albumIdToArt.put(album.getId(), cursor.getString(4));
                    }
                }
                return album;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public InputStream getAlbumArt(StorageBase storageBase, int albumId) {
        if (!Storage.isAvailable(storageBase)) {
            return null;
        }
        // storageBase is used only for the availability check. The path comes from the cache by
        // album id, so an album not yet read by getAlbum or getAlbums gets null.
        String artFile;
        synchronized(albumIdToArt) {
            artFile = albumIdToArt.get(albumId);
        }
        if (artFile == null) {
            return null;
        } else {
            try {
                // A cached path whose file has gone missing also gives null.
                return new FileInputStream(new File(artFile));
            } catch (FileNotFoundException e) {
                return null;
            }
        }
    }

    @Override
    public QueryResult<AudioAlbum> getAlbums(StorageBase storageBase, int start, int end) {
        if (!Storage.isAvailable(storageBase)) {
            // Unavailable storage gives an empty result with count 0 and range 0 to 0.
            return new QueryResult<AudioAlbum>(0, new AudioAlbum[] {}, 0, 0);
        }
        Cursor cursor = context.getContentResolver().query(Storage.getAudioAlbumsUri(storageBase),
                PROJECTION_ALBUM_LIST, null, null, "artist, album_key");
        try {
            if (cursor != null) {
                int count = cursor.getCount();
                List<AudioAlbum> list = new ArrayList<AudioAlbum>();
                // Pages through the sorted cursor, with start inclusive and end exclusive.
                // moveToPosition fails when start is negative or past the last row, which leaves
                // the list empty while count still reports every album. With 25 albums, start 20
                // and end 30, the loop reads rows 20 to 24, stops when moveToNext fails and
                // returns 5 albums with count 25.
                if (count > 0 && cursor.moveToPosition(start)) {
                    for (int x = start; x < end; ++x) {
                        boolean hasArt = !cursor.isNull(4);
                        AudioAlbum album = new AudioAlbum(
                                cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                                cursor.getInt(3), hasArt);
                        if (hasArt) {
                            synchronized(albumIdToArt) {
                                albumIdToArt.put(album.getId(), cursor.getString(4));
                            }
                        }
                        list.add(album);
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
                // The requested start and end are returned as given, even when fewer items were
                // found.
                return new QueryResult<AudioAlbum>(count, list.toArray(new AudioAlbum[list.size()]), start, end);
            } else {
                return new QueryResult<AudioAlbum>(0, new AudioAlbum[] {}, 0, 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public QueryResult<AudioArtist> getArtists(StorageBase storageBase, int start, int end) {
        if (!Storage.isAvailable(storageBase)) {
            return new QueryResult<AudioArtist>(0, new AudioArtist[] {}, 0, 0);
        }
        Cursor cursor = context.getContentResolver().query(Storage.getAudioArtistsUri(storageBase),
                PROJECTION_ARTIST_LIST, null, null, MediaStore.Audio.Artists.ARTIST_KEY);
        try {
            List<AudioArtist> list = new ArrayList<AudioArtist>();
            if (cursor != null) {
                int count = cursor.getCount();
                // Same paging as getAlbums, over artists sorted by ARTIST_KEY.
                if (count > 0 && cursor.moveToPosition(start)) {
                    for (int x = start; x < end; ++x) {
                        AudioArtist artist = new AudioArtist(
                                cursor.getInt(0), cursor.getString(1), cursor.getInt(2));
                        list.add(artist);
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
                return new QueryResult<AudioArtist>(count, list.toArray(new AudioArtist[list.size()]), start, end);
            } else {
                return new QueryResult<AudioArtist>(0, new AudioArtist[] {}, 0, 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public QueryResult<AudioPlaylist> getPlaylists(StorageBase storageBase, int start, int end) {
        if (!Storage.isAvailable(storageBase)) {
            return new QueryResult<AudioPlaylist>(0, new AudioPlaylist[] {}, 0, 0);
        }
        Cursor cursor = context.getContentResolver().query(Storage.getAudioPlaylistsUri(storageBase),
                PROJECTION_PLAYLIST_LIST, null, null, Playlists.NAME);
        try {
            if (cursor != null) {
                int count = cursor.getCount();
                List<AudioPlaylist> list = new ArrayList<AudioPlaylist>();
                // Same paging as getAlbums, over playlists sorted by name.
                if (count > 0 && cursor.moveToPosition(start)) {
                    for (int x = start; x < end; ++x) {
                        AudioPlaylist playlist = new AudioPlaylist(
                                cursor.getInt(0), cursor.getString(1));
                        list.add(playlist);
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
                return new QueryResult<AudioPlaylist>(
                        count, list.toArray(new AudioPlaylist[list.size()]), start, end);
            } else {
                return new QueryResult<AudioPlaylist>(0, new AudioPlaylist[] {}, 0, 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public QueryResult<AudioTrack> getTracks(StorageBase storageBase, int start, int end, AudioQuery query) {
        if (!Storage.isAvailable(storageBase)) {
            return new QueryResult<AudioTrack>(0, new AudioTrack[] {}, 0, 0);
        }
        // Declared outside the try so that finally closes whichever cursor was opened, the
        // playlist one or the media one.
        Cursor cursor = null;
        try {
            List<String> selectClauses = new ArrayList<String>();
            List<String> selectArguments = new ArrayList<String>();
            // This clause is always present, so the media query is limited to rows flagged as
            // music and its selection is never null.
            selectClauses.add(AudioColumns.IS_MUSIC + "!=0");

            if (query != null) {
                // Only the first non-null filter is used, in the order album, artist, playlist. A
                // query naming both an album and an artist filters by album alone.
                if (query.getAlbum() != null) {
                    selectClauses.add(MediaStore.Audio.Media.ALBUM_ID + "=?");
                    selectArguments.add(Integer.toString(query.getAlbum()));
                } else if (query.getArtist() != null) {
                    selectClauses.add(MediaStore.Audio.Media.ARTIST_ID + "=?");
                    selectArguments.add(Integer.toString(query.getArtist()));
                } else if (query.getPlaylist() != null) {
                    // A playlist is read from its members URI in play order. The IS_MUSIC clause
                    // is not applied here, because the clause lists only feed the media query
                    // below.
                    cursor = context.getContentResolver().query(
                            Storage.getAudioPlaylistsMembersUri(storageBase, query.getPlaylist()),
                            PROJECTION_TRACK_LIST_FROM_PLAYLIST, null, null, Playlists.Members.PLAY_ORDER);
                }
            }

            // Reached when there is no playlist filter, and also when the playlist query returns a
            // null cursor. In that second case only the IS_MUSIC clause applies, so all music
            // tracks are listed.
            if (cursor == null) {
                String selection = null;
                String[] selectionArgs = null;
                if (selectClauses.size() > 0) {
                    selection = StringUtil.join(selectClauses, " AND ");
                    if (selectArguments.size() > 0) {
                        selectionArgs = selectArguments.toArray(new String[selectArguments.size()]);
                    }
                }
                // Sorted by artist, album, track number, then title, and pages follow that order.
                cursor = context.getContentResolver().query(Storage.getAudioMediaUri(storageBase),
                        PROJECTION_TRACK_LIST, selection, selectionArgs,
                        MediaStore.Audio.Media.ARTIST_KEY + ", " +
                        MediaStore.Audio.Media.ALBUM_KEY + ", " +
                        MediaStore.Audio.Media.TRACK + ", " +
                        MediaStore.Audio.Media.TITLE_KEY);
            }

            if (cursor != null) {
                int count = cursor.getCount();
                List<AudioTrack> list = new ArrayList<AudioTrack>();
                if (count > 0 && cursor.moveToPosition(start)) {
                    for (int x = start; x < end; ++x) {
                        // Duration is divided by 1000, turning milliseconds into whole seconds, so
                        // 215432 becomes 215.
                        AudioTrack track = new AudioTrack(
                                cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getInt(4) / 1000, cursor.getString(5));
                        list.add(track);
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
                return new QueryResult<AudioTrack>(count, list.toArray(new AudioTrack[list.size()]), start, end);
            } else {
                return new QueryResult<AudioTrack>(0, new AudioTrack[] {}, 0, 0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
