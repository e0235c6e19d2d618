/*
 * Item drawn as a menu button with icon, title and enabled state.
 */
package nextapp.af.controlmenu;

import android.graphics.drawable.Drawable;

public interface LabelSupport extends ItemModel {
    Drawable getIcon();
    CharSequence getTitle();
    boolean isEnabled();
}
