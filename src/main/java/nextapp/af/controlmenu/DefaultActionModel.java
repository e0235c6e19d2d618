/*
 * Mutable action item that ControlMenu shows as a button and can wire for click, long-click and
 * context menu. Title and icon are read only when the menu renders, so the menu must be updated
 * after they change. The enabled state is read at render and again each time the button is clicked
 * or long-clicked.
 */
package nextapp.af.controlmenu;

import android.graphics.drawable.Drawable;
import android.view.View;

public class DefaultActionModel implements ActionModel, ContextSupport, LongClickSupport {

    private boolean enabled;
    private Drawable icon;
    private View.OnClickListener onClickListener;
    private View.OnCreateContextMenuListener onCreateContextMenuListener;
    private View.OnLongClickListener onLongClickListener;
    private CharSequence title;
    
    /**
     * A null click listener leaves the button with no click handler.
     */
    public DefaultActionModel(CharSequence title, Drawable icon, View.OnClickListener onClickListener) {
        this.title = title;
        this.icon = icon;
        this.onClickListener = onClickListener;

        // New actions start enabled; the long-click and context menu listeners start null, so
        // ControlMenu attaches neither until they are set.
        enabled = true;
    }
    
    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    @Override
    public View.OnLongClickListener getOnLongClickListener() {
        return onLongClickListener;
    }

    @Override
    public View.OnCreateContextMenuListener getOnCreateContextMenuListener() {
        return onCreateContextMenuListener;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Changes the button's look only at the next render, but click and long-click handlers honour
     * it immediately.
     */
    public void setEnabled(boolean value) {
        enabled = value;
    }
    
    public void setIcon(Drawable value) {
        icon = value;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
    
    /**
     * Only read when the menu renders, so update the menu after setting this.
     */
    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener onCreateContextMenuListener) {
        this.onCreateContextMenuListener = onCreateContextMenuListener;
    }

    public void setTitle(CharSequence value) {
        title = value;
    }
}
