package nextapp.websharing.host;

/**
 * Immutable description of one track; the id is the key passed back to AudioManager.getTrackFileName
 * and getTrackStream. The duration is in seconds.
 */
public class AudioTrack {
    private int id;
    private String name;
    private String artist;
    private String album;
    /**
     * Whole seconds, for example 245 for a track of four minutes five seconds.
     */
    private int duration;
    private String contentType;
    
    /**
     * Fields are assigned only here; there are no setters, so a track never changes after it is
     * made.
     */
    public AudioTrack(int id, String name, String artist, String album, int duration, String contentType) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.contentType = contentType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }
}
