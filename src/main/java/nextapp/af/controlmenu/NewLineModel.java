/*
 * Marker item that ends the current row of menu buttons early.
 */
package nextapp.af.controlmenu;

public class NewLineModel implements ItemModel {
}
