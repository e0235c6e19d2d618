/*
 * Combines label and action so one object supplies a menu button's icon, title, enabled state and
 * click listener.
 */
package nextapp.af.controlmenu;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface ActionModel extends LabelSupport, ActionSupport {
    @Override
    Drawable getIcon();
    @Override
    View.OnClickListener getOnClickListener();
    @Override
    CharSequence getTitle();
    @Override
    boolean isEnabled();
}
