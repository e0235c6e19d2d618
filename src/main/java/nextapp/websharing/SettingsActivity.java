/*
 * Loads the preference screen from XML and greys out the entries the Lite build does not allow. It
 * also attaches listeners that show a one-button notice dialog when cellular access or WebDAV is
 * switched on.
 */
package nextapp.websharing;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * A key missing from the loaded hierarchy yields null and is skipped. existsInLite chooses the
	 * summary: true shows "not configurable", false shows "not available".
	 */
	private void disableLiteVersionPreference(String key, boolean existsInLite) {
		Preference preference = findPreference(key);
		if (preference != null) {
			preference.setEnabled(false);
			preference.setSummary(existsInLite ? 
					R.string.pref_lite_not_configurable : R.string.pref_lite_not_available);
		}
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Must run before any findPreference call, since lookups only find preferences once the
    	// hierarchy is loaded.
    	addPreferencesFromResource(R.xml.preferences);
    	
    	// Only ownerEnabled is marked as present in Lite; the other four keys are marked
    	// unavailable.
    	disableLiteVersionPreference("ownerEnabled", true);
    	disableLiteVersionPreference("guestEnabled", false);
    	disableLiteVersionPreference("guestPassword", false);
    	disableLiteVersionPreference("guestPrivileges", false);
    	disableLiteVersionPreference("webdavEnabled", false);
        
        Preference cellularAccessPreference = findPreference("cellular");
        if (cellularAccessPreference != null) {
        	cellularAccessPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Boolean.TRUE.equals is false for null or non-Boolean values, so the notice
					// shows only when the switch is turned on.
					if (Boolean.TRUE.equals(newValue)) {
						Resources resources = getResources();
						new AlertDialog.Builder(SettingsActivity.this)
							.setTitle(resources.getString(R.string.pref_network_cellular_dialog_title))
							.setMessage(resources.getString(R.string.pref_network_cellular_dialog_message))
							.setPositiveButton(resources.getString(R.string.ok), null)
							.create().show();
					}
					// Returning true lets the new value be stored; the dialog's OK button has no
					// listener and cannot veto the change.
					return true;
				}
			});
        }
        
        Preference webDavPreference = findPreference("webdavEnabled");
        if (webDavPreference != null) {
        	webDavPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (Boolean.TRUE.equals(newValue)) {
						Resources resources = getResources();
						new AlertDialog.Builder(SettingsActivity.this)
							.setTitle(resources.getString(R.string.pref_webdav_dialog_title))
							.setMessage(resources.getString(R.string.pref_webdav_dialog_message))
							.setPositiveButton(resources.getString(R.string.ok), null)
							.create().show();
					}
					return true;
				}
			});
        }
    }
}
