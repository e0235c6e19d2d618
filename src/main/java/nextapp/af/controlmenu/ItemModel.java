/*
 * Marker type for anything that can be placed in a menu model.
 */
package nextapp.af.controlmenu;

public interface ItemModel {
}
