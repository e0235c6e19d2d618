/*
 * Builds layout parameter objects for children of LinearLayout and TableRow from two booleans,
 * where true gives FILL_PARENT and false gives WRAP_CONTENT for width and height. Overloads add a
 * weight. A separate helper converts scaled-pixel sizes to whole pixels using the context's
 * display metrics. All helpers are static and keep no state.
 */
package nextapp.af.util;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TableRow;

public class LayoutUtil {
	
	public static LinearLayout.LayoutParams linear(boolean fillHorizontal, boolean fillVertical) {
		return new LinearLayout.LayoutParams(fillHorizontal ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
				fillVertical ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * The int weight widens to the constructor's float weight, so a weight of 0 leaves the child
	 * unweighted.
	 */
	public static LinearLayout.LayoutParams linear(boolean fillHorizontal, boolean fillVertical, int weight) {
		return new LinearLayout.LayoutParams(fillHorizontal ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
				fillVertical ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, weight);
	}
	
	public static TableRow.LayoutParams tableRow(boolean fillHorizontal, boolean fillVertical) {
		return new TableRow.LayoutParams(fillHorizontal ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT,
				fillVertical ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT);
	}
	
	public static TableRow.LayoutParams tableRow(boolean fillHorizontal, boolean fillVertical, int weight) {
		return new TableRow.LayoutParams(fillHorizontal ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT,
				fillVertical ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT, weight);
	}
	
	/**
	 * Converts SP units to pixels.
	 * 
	 * @param c the Context within which the dimension will be computed
	 * @param sp the value in Scalable Pixels
	 * @return the pixel value
	 */
	public static int spToPx(Context c, int sp) {
		// applyDimension returns a float that the cast truncates, so 10 sp at scale 1.5 gives 15,
		// but at scale 1.33 it gives 13.3 and becomes 13.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, c.getResources().getDisplayMetrics());
	}
}
