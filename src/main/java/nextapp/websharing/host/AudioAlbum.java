/*
 * Value holder for one audio album: id, name, artist, track count and a flag for whether album art
 * exists. There are no setters, so each field keeps its constructor value.
 */
package nextapp.websharing.host;

public class AudioAlbum {
    private int id;
    private String name;
    private String artist;
    private int trackCount;
    /**
     * Only a flag; the art itself is read as a stream through AudioManager.getAlbumArt.
     */
    private boolean art;
    
    public AudioAlbum(int id, String name, String artist, int trackCount, boolean art) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.trackCount = trackCount;
        this.art = art;
    }

    public int getId() {
        return id;
    }

    public boolean hasArt() {
        return art;
    }

    public String getArtist() {
        return artist;
    }

    public String getName() {
        return name;
    }

    public int getTrackCount() {
        return trackCount;
    }
}
