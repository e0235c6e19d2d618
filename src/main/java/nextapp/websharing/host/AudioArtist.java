package nextapp.websharing.host;

/**
 * Immutable description of one artist; the id is the key of AudioQuery.forArtist.
 */
public class AudioArtist {
    /**
     * Fields are assigned only in the constructor, so an instance never changes after it is made.
     */
    private int id;
    private String name;
    private int trackCount;
    
    public AudioArtist(int id, String name, int trackCount) {
        this.id = id;
        this.name = name;
        this.trackCount = trackCount;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
