package nextapp.websharing.host;

/**
 * Immutable description of one playlist; the id is the key of AudioQuery.forPlaylist.
 */
public class AudioPlaylist {
    /**
     * Id and name are assigned only in the constructor; there are no setters.
     */
    private int id;
    private String name;
    
    public AudioPlaylist(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
