/*
 * Optional capability that gives a menu button its context menu listener.
 */
package nextapp.af.controlmenu;

import android.view.View;

public interface ContextSupport {
    View.OnCreateContextMenuListener getOnCreateContextMenuListener();
}
