package nextapp.websharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import nextapp.websharing.host.Configuration;

/**
 * Reads user preferences and turns them into a host Configuration. Each getter falls back to a
 * fixed default when the key is absent.
 */
public class Settings {
	private Context context;
	private SharedPreferences preferences;
	
	public Settings(Context context) {
		this.context = context;
		
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Create a <code>Configuration</code> object.  Return null if sufficient information
	 * to create a configuration is not available at this time.
	 * @return A configuration object or null if one could not be generated.
	 */
	public Configuration createConfiguration() {
		// Taken once and read several times, so password length, internal-network flag and IP
		// address all come from one snapshot.
		NetworkState networkState = new NetworkState(context);
		
		Locale locale = context.getResources().getConfiguration().locale;
		Configuration configuration;
		try {
			// A mobile network gets longer generated passwords.
			int passwordLength = networkState.getState() == NetworkState.MOBILE ? 8 : 5;
			configuration = new Configuration(locale, Storage.getAvailableStorage(), passwordLength);
		} catch (IOException ex) {
			Log.e("WebSharing", "Failed to create Configuration.", ex);
			
			return null;
		}
		// Wi-Fi marks the network as internal; a mobile network only affects password length above.
		configuration.setInternalNetwork(networkState.getState() == NetworkState.WIFI);
		configuration.setLite(true);
		
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			StringBuffer versionBuffer = new StringBuffer("WebSharing ");
			
			versionBuffer.append("Lite ");
			versionBuffer.append(packageInfo.versionName);
			// The NameNotFoundException below is ignored, so on failure the configuration keeps
			// whatever version it had by default.
			configuration.setVersion(versionBuffer.toString());
		} catch (PackageManager.NameNotFoundException e) {
		}
		configuration.setIpAddress(networkState.getIpAddress());
		configuration.setPort(getConfiguredPort());
		configuration.setWebDavEnabled(isWebDavEnabled());
		configuration.setConnectivityMonitorEnabled(isConnectivityMonitorEnabled());
		
		String passwordFromSettings;
		// Always true, so an owner password is always set. A blank or whitespace-only stored
		// value, e.g. "  ", produces a generated password.
		if (isAccessEnabled(true)) {
			passwordFromSettings = preferences.getString("ownerPassword", null);
			if (passwordFromSettings == null || passwordFromSettings.trim().length() == 0) {
				configuration.generateOwnerPassword();
			} else {
				configuration.setOwnerPassword(passwordFromSettings);
			}
		}
		// Always false, so no guest password is ever set here, even if "guestPassword" is stored.
		if (isAccessEnabled(false)) {
			passwordFromSettings = preferences.getString("guestPassword", null);
			if (passwordFromSettings == null || passwordFromSettings.trim().length() == 0) {
				configuration.generateGuestPassword();
			} else {
				configuration.setGuestPassword(passwordFromSettings);
			}
		}
		// Guest access flags default to true and update flags to false when the keys are absent.
		configuration.setGuestFileAccessEnabled(preferences.getBoolean("guestFileAccess", true));
		configuration.setGuestMusicAccessEnabled(preferences.getBoolean("guestMusicAccess", true));
		configuration.setGuestPhotoAccessEnabled(preferences.getBoolean("guestPhotoAccess", true));
		configuration.setGuestVideoAccessEnabled(preferences.getBoolean("guestVideoAccess", true));
		
		configuration.setGuestFileUpdateEnabled(preferences.getBoolean("guestFileUpdate", false));
		configuration.setGuestMusicUpdateEnabled(preferences.getBoolean("guestMusicUpdate", false));
		
		return configuration;
	}
	
	/**
	 * Create a <code>Configuration</code> object which will be used
	 * for direct-access connectivity.
	 * 
	 * @return A configuration object corresponding to a direct-access
	 * configuration.
	 */
	public Configuration createConfigurationDirect() {
		Locale locale = context.getResources().getConfiguration().locale;
		Configuration configuration;
		try {
			// Password length 0 is passed for direct access, which needs no password; returns null
			// on IOException, as the networked variant does.
			configuration = new Configuration(locale, Storage.getAvailableStorage(), 0);
		} catch (IOException ex) {
			Log.e("WebSharing", "Failed to create Configuration.", ex);
			
			return null;
		}
		
		// Direct access is fixed to loopback on port 2112, independent of the user's port setting.
		configuration.setHashVerificationEnabled(false);
		configuration.setDirectAccess(true);
		configuration.setIpAddress("127.0.0.1");
		configuration.setPort(2112);
		
		return configuration;
	}
	
	/**
	 * Get the port configured by the user in the port SharedPreference.
	 * @return The configured port.
	 */
	public int getConfiguredPort() {
		Resources resources = context.getResources();
		String portFromResource = resources.getString(R.string.default_port);
		
		int port;
		try {
			// The preference is a string, so a non-numeric value falls to the catch, which parses
			// the resource default unclamped. Numeric values are clamped, e.g. 80 becomes 1024 and
			// 70000 becomes 65535.
			String portString = preferences.getString("port", portFromResource);
			port = Integer.parseInt(portString, 10);
			port = Math.max(1024, port);
			port = Math.min(65535, port);
		} catch (NumberFormatException e) {
			port = Integer.parseInt(portFromResource);
		}
		return port;
	}
	
	public String getEmailAddress() {
		return preferences.getString("emailAddress", null);
	}
	
	public boolean isWebDavEnabled() {
		return preferences.getBoolean("webdavEnabled", false);
	}
	
	public boolean isPowerDisplayActive() {
		return preferences.getBoolean("powerDisplayActive", true);
	}
	
	/**
	 * The argument is returned as-is: true for owner, false for guest.
	 */
	public boolean isAccessEnabled(boolean owner) {
		// Only owner access is available; the stored setting is not consulted.
		return owner;
	}
	
	public boolean isCellularAccessEnabled() {
		return preferences.getBoolean("cellular", false);
	}
	
	public boolean isConnectivityMonitorEnabled() {
		return preferences.getBoolean("connectivityMonitor", true);
	}
	
	public boolean isServiceForegroundEnabled() {
		return preferences.getBoolean("serviceForeground", true);
	}
	
	public boolean isConfirmStopEnabled() {
		return preferences.getBoolean("confirmStop", false);
	}
	
	/**
	 * Writes "ownerEnabled" or "guestEnabled", which isAccessEnabled never reads. commit() writes
	 * synchronously.
	 */
	public void setAccessEnabled(boolean owner, boolean enabled) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean((owner ? "ownerEnabled" : "guestEnabled"), enabled);
		editor.commit();
	}
}
