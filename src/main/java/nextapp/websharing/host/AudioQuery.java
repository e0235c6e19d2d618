/*
 * Filter for track queries that names one album, artist or playlist id. Each factory sets one
 * field and leaves the other two null, so a reader finds the filter by checking which getter is
 * non-null.
 */
package nextapp.websharing.host;

public class AudioQuery {
    private Integer album;
    private Integer artist;
    private Integer playlist;
    
    public static AudioQuery forAlbum(int album) {
        AudioQuery q = new AudioQuery();
        q.album = album;
        return q;
    }

    public static AudioQuery forArtist(int artist) {
        AudioQuery q = new AudioQuery();
        q.artist = artist;
        return q;
    }

    public static AudioQuery forPlaylist(int playlist) {
        AudioQuery q = new AudioQuery();
        q.playlist = playlist;
        return q;
    }
    
    /**
     * Private, so every instance comes from one of the three factories.
     */
    private AudioQuery() { }
    
    public Integer getPlaylist() {
        return playlist;
    }
    
    public Integer getAlbum() {
        return album;
    }
    
    public Integer getArtist() {
        return artist;
    }
}
