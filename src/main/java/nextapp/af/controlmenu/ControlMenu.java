/*
 * Renders a MenuModel as rows of white-text buttons inside a vertical LinearLayout and opens
 * sub-menus as drop-down popups. render() rebuilds every child from the model and tags each button
 * with its item, so closeMenu and openCloseMenu can find that button again through
 * findViewWithTag. A sub-menu is shown by a new ControlMenu placed in a PopupWindow below this
 * view. Its parent field points back here, so an action tapped inside it can dismiss both levels.
 * The horizontal flag set during render decides where icons go, both on buttons built then and on
 * icons swapped later when a sub-menu opens or closes.
 */
package nextapp.af.controlmenu;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.HashSet;
import java.util.Set;

import nextapp.af.util.LayoutUtil;

public class ControlMenu extends LinearLayout {
    private int buttonBackgroundResourceId;
    /**
     * Maximum buttons per row before a new row starts; 3 by default.
     */
    private int columnCount;
    /**
     * When true in portrait, two or fewer visible labeled items are laid out with icons beside the
     * text instead of above it.
     */
    private boolean compactWhenPossible;
    /**
     * Popup showing the open sub-menu; non-null only while one is open, which lets openCloseMenu
     * act as a toggle.
     */
    private PopupWindow popup;
    private int popupAnimationStyle;
    private MenuModel model;
    /**
     * Menu whose popup holds this one, set by openCloseMenu; null for a top-level menu.
     */
    private ControlMenu parent;
    /**
     * Computed in render from orientation and compactWhenPossible, then reused by
     * setMenuButtonIcon.
     */
    private boolean horizontal;
    /**
     * Items hidden by setItemVisible; created lazily, and null means every item is visible.
     */
    private Set<ItemModel> invisibleItems;

    /** The sub-menu currently shown in the popup, if any. */
    private MenuModel activeSubMenu;

    /**
     * The empty default model keeps render working before setModel; no buttons exist until
     * setModel, setColumnCount or update runs render.
     */
    public ControlMenu(Context context) {
        super(context);
        columnCount = 3;
        compactWhenPossible = false;
        setOrientation(LinearLayout.VERTICAL);

        model = new DefaultMenuModel();
    }
    
    /**
     * Restores the normal title and icon on the active sub-menu's button, then dismisses the
     * popup. Returns true only if a popup was actually open, so callers can tell a real close from
     * a no-op.
     */
    public boolean closeMenu() {
        boolean closed = false;
        if (activeSubMenu != null) {
            Button subMenuButton = findButtonForItem(activeSubMenu);
            if (subMenuButton != null) {
                subMenuButton.setText(activeSubMenu.getTitle());
                setMenuButtonIcon(subMenuButton, activeSubMenu.getIcon(), activeSubMenu.isEnabled());
            }

            activeSubMenu = null;
        }

        if (popup != null) {
            popup.dismiss();
            popup = null;
            closed = true;
        }
        return closed;
    }
    
    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setLayoutParams(LayoutUtil.linear(true, false));
        return row;
    }
    
    /**
     * Finds the child whose tag equals the item, as set in render; returns null if there is none
     * or it is not a Button.
     */
    private Button findButtonForItem(ItemModel item) {
        View v = findViewWithTag(item);
        return v instanceof Button ? (Button) v : null;
    }

    public int getColumnCount() {
        return columnCount;
    }
    
    public boolean isItemVisible(ItemModel item) {
        return invisibleItems == null || !invisibleItems.contains(item);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Dismisses any open popup and resets its sub-menu button whenever the window stops being
        // visible.
        if (visibility != VISIBLE) {
            closeMenu();
        }
    }

    /**
     * Toggles a sub-menu. If any popup is open, closing it is the whole action, even when that
     * popup belongs to a different sub-menu. Otherwise it swaps in the open title and icon where
     * they are set, calls onOpen, and shows the menu's items in a new popup anchored below this
     * view.
     */
    public void openCloseMenu(final MenuModel menu) {
        if (closeMenu()) {
            // Menu has been closed.
            return;
        }
        
        // Update icon/title on corresponding button to present a
        // button that will close the menu if clicked.
        Button subMenuButton = findButtonForItem(menu);
        if (subMenuButton != null) {
            if (menu.getOpenTitle() != null) {
                subMenuButton.setText(menu.getOpenTitle());
            }
            
            if (menu.getOpenIcon() != null) {
                setMenuButtonIcon(subMenuButton, menu.getOpenIcon(), menu.isEnabled());
            }
        }

        activeSubMenu = menu;
        // onOpen runs before the nested menu is built, so items it adds or changes appear in the
        // popup.
        menu.onOpen();
        
        // A new popup is created each time the menu is opened.
        popup = new PopupWindow(getContext());
        popup.setAnimationStyle(popupAnimationStyle);
        popup.setBackgroundDrawable(new ColorDrawable(0xe7000000)); // 90%
        popup.setOutsideTouchable(true);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Create the "subMenu" that will be contained within the "popup".
        LinearLayout windowLayout = new LinearLayout(getContext());

        // The nested menu gets this menu as parent and the same button background; its other
        // settings start at their defaults.
        ControlMenu subMenu = new ControlMenu(getContext());
        subMenu.parent = this;
        subMenu.setButtonBackgroundResource(buttonBackgroundResourceId);
        subMenu.setLayoutParams(LayoutUtil.linear(true, false));
        subMenu.setModel(menu);
        windowLayout.addView(subMenu);
        popup.setContentView(windowLayout);

        // Set width/height on the popup based on the layout size of the subMenu.
        popup.setWidth(getWidth());
        // Measures at exactly this view's width with unbounded height, so the popup matches the
        // menu's width and is as tall as the sub-menu's rows.
        windowLayout.measure(MeasureSpec.makeMeasureSpec(getWidth(),MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        popup.setHeight(windowLayout.getMeasuredHeight());

        // Don't want the popup to dismiss if a menu item is tapped.
        popup.setOutsideTouchable(false);

        popup.showAsDropDown(this);
    }
    
    /**
     * Discards all children and rebuilds the rows from the model. Each visible LabelSupport item
     * becomes one button, rows wrap after columnCount buttons, and NewLineModel items end the
     * current row early. Items that are neither labeled nor line breaks are skipped.
     */
    private void render() {
        Context context = getContext();

        // Padding between icon and text, using SP as DIP.
        final int iconTextPadding = LayoutUtil.spToPx(getContext(), 5);

        removeAllViews();
        
        final int modelItemCount = model.size();

        // Need to determine horizontal status early so we know whether 
        // to size based on number of items.  This kind of requires iterating twice
        // through them.
        Resources r = getResources();
        // Landscape always places icons beside the text; portrait does so only under the compact
        // rule below.
        horizontal = r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (!horizontal) {
            if (compactWhenPossible) {
                // The number of visible labeled items.  Used for 
                // calculation of horizontal.
                int visibleLabelCount = 0;
                for (int i = 0; i < modelItemCount; i++) {
                    ItemModel item = model.item(i);
                    if (isItemVisible(item) && item instanceof LabelSupport) {
                        visibleLabelCount++;
                    }
                }
                // For example, portrait with two visible labeled items gives horizontal true; with
                // three it stays false.
                horizontal = visibleLabelCount <= 2;
            }
        }
        
        LinearLayout row = null;

        /* The number of items that have been made visible in the current row. */
        int lineItemCount = 0;
        for (int i = 0; i < modelItemCount; i++) {
            final ItemModel item = model.item(i);
            if (!isItemVisible(item)) {
                continue;
            }
            
            // A line break clears the row only when the row already holds buttons, so leading or
            // repeated breaks add no empty rows; the next labeled item then starts a new row.
            if (item instanceof NewLineModel) {
                if (row != null && lineItemCount > 0) { 
                    row = null;
                }
            } else if (item instanceof LabelSupport) {
                // With columnCount 3 and visible items A to E, A, B and C fill the first row, and
                // D starts a second row once lineItemCount reaches 3.
                if (row == null || lineItemCount >= columnCount) {
                    row = createRow();
                    addView(row);
                    lineItemCount = 0;
                }

                LabelSupport labelItem = (LabelSupport) item;
                
                Button button = new Button(context);
                // Listeners are attached whatever the enabled state, so the handlers below check
                // isEnabled again at click time.
                if (!labelItem.isEnabled()) {
                    button.setEnabled(false);
                }
                button.setTag(item);
                LinearLayout.LayoutParams parameters = LayoutUtil.linear(true, true, 1);
                if (horizontal) {
                    button.setCompoundDrawablePadding(iconTextPadding);
                    button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                }
                setMenuButtonIcon(button, labelItem.getIcon(), labelItem.isEnabled());
                button.setText(labelItem.getTitle());
                
                if (labelItem.isEnabled()) {
                    button.setTextColor(0xffffffff);
                } else {
                    // White with alpha 0x7f, about half-transparent white for disabled text.
                    button.setTextColor(0x7fffffff);
                }
                
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                button.setBackgroundResource(buttonBackgroundResourceId);
                button.setLayoutParams(parameters);
                
                // A click first closes any popup this menu opened and, when this menu sits in a
                // popup, the parent's popup too; then it runs the item's listener if the item is
                // still enabled.
                if (item instanceof ActionSupport && 
                                ((ActionSupport) item).getOnClickListener() != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeMenu();
                            if (parent != null) {
                                parent.closeMenu();
                            }
                            if (((ActionSupport) item).isEnabled()) {
                                ((ActionSupport) item).getOnClickListener().onClick(v);
                            }
                        }
                    });
                } else if (item instanceof MenuModel) {
                    // Sub-menu items without a click listener toggle their popup instead; a click
                    // listener takes precedence.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openCloseMenu((MenuModel) item);
                        }
                    });
                }

                if (item instanceof ContextSupport && 
                                ((ContextSupport) item).getOnCreateContextMenuListener() != null) {
                    button.setOnCreateContextMenuListener(((ContextSupport) item).getOnCreateContextMenuListener());
                }

                // A long-click closes this menu's popup, runs the listener only if the item is
                // enabled, and always reports the event as consumed.
                if (item instanceof LongClickSupport && 
                        ((LongClickSupport) item).getOnLongClickListener() != null) {
                    button.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            closeMenu();
                            if (((LongClickSupport) item).isEnabled()) {
                                ((LongClickSupport) item).getOnLongClickListener().onLongClick(v);
                            }
                            // Ignore "onLongClickListener.onLongClick(button)" result.
                            return true;
                        }
                    });
                }
                
                row.addView(button);
                lineItemCount++;
            }
        }
    }
    
    /**
     * Applies only to buttons built by the next render.
     */
    public void setButtonBackgroundResource(int buttonBackgroundResourceId) {
        this.buttonBackgroundResourceId = buttonBackgroundResourceId;
    }
    
    public void setPopupAnimationStyle(int popupAnimationStyle) {
        this.popupAnimationStyle = popupAnimationStyle;
    }
    
    /**
     * Read only in render, so call update afterwards for it to take effect.
     */
    public void setCompactWhenPossible(boolean compactWhenPossible) {
        this.compactWhenPossible = compactWhenPossible;
    }

    /**
     * Rebuilds at once so the new row length applies immediately.
     */
    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        render();
    }
    
    /**
     * Does not re-render; call update or setModel for the change to show. Hidden items are left
     * out of both the compact count and the row layout.
     */
    public void setItemVisible(ItemModel item, boolean newValue) {
        if (invisibleItems == null) {
            invisibleItems = new HashSet<ItemModel>();
        }
        if (newValue) {
            invisibleItems.remove(item);
        } else {
            invisibleItems.add(item);
        }
    }

    /** 
     * Sets the icon of a menu button, left of the text when horizontal, above it otherwise.
     */
    private void setMenuButtonIcon(Button button, Drawable icon, boolean enabled) {
        // Uses the horizontal flag from the last render; intrinsic bounds keep the drawable at its
        // natural size.
        if (horizontal) {
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
    }
    
    /**
     * Replaces the model and rebuilds all buttons; visibility settings persist because they are
     * keyed by item, not by model.
     */
    public void setModel(MenuModel newValue) {
        model = newValue;
        render();
    }
    
    /**
     * Rebuilds from the current model, picking up changed titles, icons, enabled states,
     * visibility and settings.
     */
    public void update() {
        render();
    }
}
