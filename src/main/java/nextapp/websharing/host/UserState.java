package nextapp.websharing.host;

/**
* <p>Maintains user state, including authentication status and owner status, which is
* used when discerning whether a particular user has the necessary permissions to perform a given operation.</p>
*/
public class UserState {

    private boolean authenticated;
    private boolean owner;

    /**
     * Resets both flags, so the user ends up unauthenticated and not the owner.
     */
    public void clear() {
        owner = false;
        authenticated = false;
    }

    public boolean isOwner() {
        return owner;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Owner status and authentication are separate flags; verifyPermissions checks authentication
     * first.
     */
    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
