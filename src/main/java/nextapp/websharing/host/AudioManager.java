/*
 * Contract for reading the audio library of one storage base. It returns single albums, album art
 * and track data by id, and ranged lists of albums, artists, playlists and tracks wrapped in
 * QueryResult. getTracks narrows its list with an AudioQuery.
 */
package nextapp.websharing.host;

import java.io.InputStream;

public interface AudioManager {
    AudioAlbum getAlbum(StorageBase base, int id);
    
    InputStream getAlbumArt(StorageBase base, int id);
    
    QueryResult<AudioAlbum> getAlbums(StorageBase base, int startIndex, int endIndex);
    
    QueryResult<AudioArtist> getArtists(StorageBase base, int startIndex, int endIndex);
    
    QueryResult<AudioPlaylist> getPlaylists(StorageBase base, int startIndex, int endIndex);
    
    String getTrackFileName(StorageBase base, int id);
    
    InputStream getTrackStream(StorageBase base, int id);
    
    QueryResult<AudioTrack> getTracks(StorageBase base, int startIndex, int endIndex, AudioQuery query);
}
