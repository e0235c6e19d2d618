/*
 * Menu item whose click listener runs only while it is enabled.
 */
package nextapp.af.controlmenu;

import android.view.View;

public interface ActionSupport extends ItemModel {
    View.OnClickListener getOnClickListener();
    boolean isEnabled();
}
