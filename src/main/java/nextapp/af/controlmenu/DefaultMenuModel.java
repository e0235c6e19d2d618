/*
 * Mutable sub-menu model holding an ordered list of items, plus the title and icon its button
 * shows when closed and, optionally, when open. ControlMenu reads size and item to lay out the
 * buttons, and calls onOpen just before showing the items in a popup.
 */
package nextapp.af.controlmenu;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class DefaultMenuModel implements MenuModel {

    /**
     * Kept in insertion order, which is the button order; duplicates are allowed.
     */
    private List<ItemModel> items;
    private boolean enabled;
    private Drawable icon;
    private Drawable openIcon;
    private CharSequence openTitle;
    private CharSequence title;
    
    public DefaultMenuModel(CharSequence title, Drawable icon) {
        this.title = title;
        this.icon = icon;

        items = new ArrayList<ItemModel>();
        enabled = true;
    }
    
    /**
     * No title or icon; ControlMenu uses this as its initial empty root model.
     */
    public DefaultMenuModel() {
        this(null, null);
    }

    public void addItem(ItemModel item) {
        items.add(item);
    }
    
    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public Drawable getOpenIcon() {
        return openIcon;
    }

    @Override
    public CharSequence getOpenTitle() {
        return openTitle;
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
     * Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
     */
    @Override
    public ItemModel item(int index) {
        return items.get(index);
    }
    
    /**
     * Does nothing here; because it runs before the popup is built, subclasses can fill or refresh
     * items in it.
     */
    @Override
    public void onOpen() {
        
    }

    /**
     * Removes only the first entry equal to the item.
     */
    public void removeItem(ItemModel item) {
        items.remove(item);
    }
    
    public void removeAllItems() {
        items.clear();
    }
    
    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setIcon(Drawable value) {
        icon = value;
    }

    /**
     * A null open icon or open title leaves the closed one showing while the menu is open.
     */
    public void setOpenIcon(Drawable value) {
        openIcon = value;
    }

    public void setOpenTitle(CharSequence value) {
        openTitle = value;
    }

    public void setTitle(CharSequence value) {
        title = value;
    }
    
    @Override
    public int size() {
        return items.size();
    }
}
