/*
 * Optional capability that gives a menu button a long-click listener and enabled state.
 */
package nextapp.af.controlmenu;

import android.view.View;

public interface LongClickSupport {
    View.OnLongClickListener getOnLongClickListener();
    boolean isEnabled();
}
