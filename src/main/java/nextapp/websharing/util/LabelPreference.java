/*
 * Adds no behaviour to the base Preference; the one-argument constructor passes null attributes to
 * the two-argument one.
 */
package nextapp.websharing.util;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Just a label, no value or actions.
 */
public class LabelPreference extends Preference {
    
    public LabelPreference(Context context) {
        this(context, null);
    }

    public LabelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
