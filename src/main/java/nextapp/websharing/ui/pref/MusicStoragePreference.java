/*
 * Offers a dialog for choosing a music folder path and stores the choice as a string preference.
 * onSetInitialValue loads selectedPath from the persisted or default value. Each time the dialog
 * is prepared, loadLocations rebuilds the list and the entry matching selectedPath is pre-checked.
 * selectPath stores a path and closes the dialog as a positive result, so onDialogClosed persists
 * it unless the change listener rejects it.
 */
package nextapp.websharing.ui.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nextapp.websharing.R;
import nextapp.websharing.ui.chooser.FileChooserDialog;
import nextapp.websharing.util.StorageManager;
import nextapp.websharing.web.host.StorageVolume;

public class MusicStoragePreference extends DialogPreference {
    
    /**
     * Null means no path chosen; while null, onDialogClosed persists nothing.
     */
    private String selectedPath = null;
    
    /**
     * Rebuilt on every dialog preparation; its indexes match the label indexes passed to the
     * dialog.
     */
    List<LocationEntry> locations;
    
    public MusicStoragePreference(Context context) {
        this(context, null);
    }
    
    public MusicStoragePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private void loadLocations() {
        Context context = getContext();
        
        boolean customFound = false;
        // Example: one volume rooted at /sdcard and selectedPath /mnt/x/songs give /sdcard/Music,
        // then /mnt/x/songs labelled with itself, then the null-path entry.
        List<LocationEntry> entries = new ArrayList<LocationEntry>();
        
        for (StorageVolume volume : StorageManager.getInstance(context).getVolumes()) {
            File musicDir = new File(volume.root, "Music");
            LocationEntry entry = new LocationEntry(this, musicDir.getAbsolutePath(), volume.name + "/Music");
            entries.add(entry);
            // Once a volume entry matches selectedPath, later entries are not compared; a match
            // keeps the path from being listed twice.
            if (!customFound) {
                if (selectedPath != null && entry.path != null) {
                    if (entry.path.equals(selectedPath)) {
                        customFound = true;
                    }
                }
            }
        }
        
        if (selectedPath != null && !customFound) {
            entries.add(new LocationEntry(this, selectedPath, selectedPath));
        }
        
        // The null-path entry is always added last.
        entries.add(new LocationEntry(this, null, context.getString(R.string.other_location)));
        
        locations = entries;
    }
    
    /* (non-Javadoc)
     * @see android.preference.DialogPreference#onDialogClosed(boolean)
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Negative results and a null path leave the stored value unchanged.
        if (positiveResult) {
            if (selectedPath != null) {
                if (callChangeListener(selectedPath)) {
                    persistString(selectedPath);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.preference.DialogPreference#onPrepareDialogBuilder(android.app.AlertDialog.Builder)
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        
        loadLocations();
        
        // Stays 0 when no entry path equals selectedPath, including when it is null; if several
        // match, the last one wins because the loop does not stop.
        int currentSelection = 0;
        
        String[] labels = new String[locations.size()];
        for (int i = 0; i < labels.length; i++) {
            LocationEntry entry = locations.get(i);
            labels[i] = entry.label;
            
            if (entry.path != null) {
                if (entry.path.equals(selectedPath)) {
                    currentSelection = i;
                }
            }
        }
        
        builder.setSingleChoiceItems(labels, currentSelection, new LocationChoiceListener(this));
        // Passes null text and listener for the positive button, replacing what the superclass set
        // there.
        builder.setPositiveButton(null, null);
    }

    /* (non-Javadoc)
     * @see android.preference.Preference#onSetInitialValue(boolean, java.lang.Object)
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Falls back to null when nothing has been persisted.
            selectedPath = this.getPersistedString(null);
        } else {
            // Any default that is not text, including null, leaves no path selected.
            if (defaultValue instanceof CharSequence) {
                selectedPath = String.valueOf(defaultValue);
            } else {
                selectedPath = null;
            }
        }
    }
    
    /**
     * Show a dialog box to allow the user to select a file path.
     * 
     * @param parent the preference dialog to close once a path is chosen
     */
    final void showFileChooser(DialogInterface parent) {
        Context context = getContext();

        FileChooserDialog fileChooser = new FileChooserDialog(context);
        
        // Gives the chooser the current path to start from.
        if (selectedPath != null) {
            fileChooser.setSelectedFile(new File(selectedPath));
        }
        
        fileChooser.setOnFileSelectListener(new FileSelectionListener(this, parent));
        fileChooser.show();
    }
    
    /**
     * Once a path has been selected this method may be called to finish the selection process.
     *  
     * @param parent the preference dialog
     * @param path the selected path
     */
    final void selectPath(DialogInterface parent, String path) {
        // Set before the dialog closes, because onDialogClosed reads this field when persisting.
        selectedPath = path;
        
        // Treat the selection as a positive click and close the dialog.
        onClick(parent, DialogInterface.BUTTON_POSITIVE);
        // Dismissing after onClick means the close is reported as positive; the reverse order
        // would report a negative result.
        parent.dismiss();
    }
}
