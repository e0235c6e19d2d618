/*
 * Holds the sharing server's settings: address and port, guest and owner passwords, guest access
 * flags per media kind, and feature switches. Locale, the storage list and the generated password
 * length come from the constructor. Every other value starts at its field default and changes only
 * through setters. Each password has a "generated" flag: the generate method sets it and the
 * matching setter clears it, so the flag tells whether the current password came from
 * PasswordGenerator. SHAAuthenticator reads both passwords and the direct access flag when
 * checking a login.
 */
package nextapp.websharing.host;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import nextapp.websharing.util.PasswordGenerator;

public class Configuration
implements Serializable {
    /**
     * Null until it is set or generated; while null, SHAAuthenticator skips the guest check.
     */
    private String guestPassword;
    private String ipAddress;
    /**
     * Null until it is set or generated; while null, SHAAuthenticator skips the owner check.
     */
    private String ownerPassword;
    /**
     * Zero until setPort is called.
     */
    private int port;
    
    private boolean connectivityMonitorEnabled = false;
    /**
     * When true, SHAAuthenticator grants owner rights without testing any password.
     */
    private boolean directAccess = false;
    private boolean guestFileAccessEnabled = false;
    private boolean guestFileUpdateEnabled = false;
    private boolean guestMusicAccessEnabled = false;
    private boolean guestMusicUpdateEnabled = false;
    /**
     * True only while guestPassword holds a value made by generateGuestPassword.
     */
    private boolean guestPasswordGenerated = false;
    private boolean guestPhotoAccessEnabled = false;
    private boolean guestVideoAccessEnabled = false;
    /**
     * The only flag here that starts as true.
     */
    private boolean hashVerificationEnabled = true;
    private boolean internalNetwork = false;
    private boolean lite = false;
    /**
     * True only while ownerPassword holds a value made by generateOwnerPassword.
     */
    private boolean ownerPasswordGenerated = false;
    /**
     * Null until setVersion is called; getVersion turns null into an empty string.
     */
    private String version = null;
    private boolean webDavEnabled = false;
    
    /**
     * User's current locale.
     */
    private Locale locale;
    
    /**
     * An array of available storages.
     */
    private StorageBase[] availableStorage;
    
    /**
     * Passed to PasswordGenerator by both generate methods.
     */
    private int generatedPasswordLength;
    
    /**
     * Keeps the given storage array itself rather than a copy; port and passwords stay unset until
     * their setters or generators run.
     */
    public Configuration(Locale locale, StorageBase[] availableStorage, int generatedPasswordLength) throws IOException {
        this.locale = locale;
        this.availableStorage = availableStorage;
        this.generatedPasswordLength = generatedPasswordLength;
    }
     
    /**
     * Sets the generated flag, then replaces any earlier guest password with a fresh one of the
     * configured length.
     */
    public void generateGuestPassword() {
        guestPasswordGenerated = true;
        guestPassword = PasswordGenerator.generate(generatedPasswordLength);
    }
    
    /**
     * Sets the generated flag, then replaces any earlier owner password with a fresh one of the
     * configured length.
     */
    public void generateOwnerPassword() {
        ownerPasswordGenerated = true;
        ownerPassword = PasswordGenerator.generate(generatedPasswordLength);
    }
    
    public StorageBase[] getAvailableStorage() {
        return availableStorage;
    }

    public String getGuestPassword() {
        return guestPassword;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getOwnerPassword() {
        return ownerPassword;
    }
    
    public int getPort() {
        return port;
    }
    
    /**
     * Callers get an empty string instead of null when no version was set.
     */
    public String getVersion() {
        return version == null ? "" : version;
    }

    public boolean isConnectivityMonitorEnabled() {
        return connectivityMonitorEnabled;
    }
    
    public boolean isDirectAccess() {
        return directAccess;
    }

    public boolean isGuestFileAccessEnabled() {
        return guestFileAccessEnabled;
    }
    
    public boolean isGuestFileUpdateEnabled() {
        return guestFileUpdateEnabled;
    }

    public boolean isGuestMusicAccessEnabled() {
        return guestMusicAccessEnabled;
    }

    public boolean isGuestMusicUpdateEnabled() {
        return guestMusicUpdateEnabled;
    }

    public boolean isGuestPasswordGenerated() {
        return guestPasswordGenerated;
    }

    public boolean isGuestPhotoAccessEnabled() {
        return guestPhotoAccessEnabled;
    }

    public boolean isGuestVideoAccessEnabled() {
        return guestVideoAccessEnabled;
    }

    public boolean isHashVerificationEnabled() {
        return hashVerificationEnabled;
    }

    public boolean isInternalNetwork() {
        return internalNetwork;
    }

    public boolean isLite() {
        return lite;
    }

    public boolean isOwnerPasswordGenerated() {
        return ownerPasswordGenerated;
    }
    
    public boolean isWebDavEnabled() {
        return webDavEnabled;
    }

    public void setConnectivityMonitorEnabled(boolean connectivityMonitorEnabled) {
        this.connectivityMonitorEnabled = connectivityMonitorEnabled;
    }

    public void setDirectAccess(boolean directAccess) {
        this.directAccess = directAccess;
    }
    
    public void setGuestFileAccessEnabled(boolean guestFileAccessEnabled) {
        this.guestFileAccessEnabled = guestFileAccessEnabled;
    }

    public void setGuestFileUpdateEnabled(boolean guestFileUpdateEnabled) {
        this.guestFileUpdateEnabled = guestFileUpdateEnabled;
    }

    public void setGuestMusicAccessEnabled(boolean guestMusicAccessEnabled) {
        this.guestMusicAccessEnabled = guestMusicAccessEnabled;
    }

    public void setGuestMusicUpdateEnabled(boolean guestMusicUpdateEnabled) {
        this.guestMusicUpdateEnabled = guestMusicUpdateEnabled;
    }

    /**
     * Clears the generated flag because the caller supplied this value; this also happens when the
     * value is null.
     */
    public void setGuestPassword(String guestPassword) {
        this.guestPasswordGenerated = false;
        this.guestPassword = guestPassword;
    }
    
    public void setGuestPhotoAccessEnabled(boolean guestPhotoAccessEnabled) {
        this.guestPhotoAccessEnabled = guestPhotoAccessEnabled;
    }
    
    public void setGuestVideoAccessEnabled(boolean guestVideoAccessEnabled) {
        this.guestVideoAccessEnabled = guestVideoAccessEnabled;
    }

    public void setHashVerificationEnabled(boolean hashVerificationEnabled) {
        this.hashVerificationEnabled = hashVerificationEnabled;
    }

    public void setInternalNetwork(boolean internalNetwork) {
        this.internalNetwork = internalNetwork;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setLite(boolean lite) {
        this.lite = lite;
    }
        
    public void setLocale(Locale locale) {
        this.locale = locale;
    }
    
    /**
     * Clears the generated flag because the caller supplied this value; this also happens when the
     * value is null.
     */
    public void setOwnerPassword(String ownerPassword) {
        this.ownerPasswordGenerated = false;
        this.ownerPassword = ownerPassword;
    }

    public void setPort(int port) {
        this.port = port;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }
    
    public void setWebDavEnabled(boolean webDavEnabled) {
        this.webDavEnabled = webDavEnabled;
    }
}
