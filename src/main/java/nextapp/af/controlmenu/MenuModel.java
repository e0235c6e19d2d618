/*
 * Labeled item holding indexed child items, shown in a popup, with an optional title and icon for
 * when it is open.
 */
package nextapp.af.controlmenu;

import android.graphics.drawable.Drawable;

public interface MenuModel extends LabelSupport {
    Drawable getOpenIcon();
    CharSequence getOpenTitle();
    ItemModel item(int index);
    void onOpen();
    int size();
}
