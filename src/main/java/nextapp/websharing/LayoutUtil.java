/*
 * Offers static helpers that convert scaled pixels to pixels and build LinearLayout or TableRow
 * layout params from two booleans. Each helper maps true to FILL_PARENT and false to WRAP_CONTENT.
 */
package nextapp.websharing;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TableRow;

public class LayoutUtil {

    /**
     * Scales by the display's scaled density and truncates toward zero; 10sp at a scale of 1.25
     * gives 12.5, returned as 12.
     */
    public static int spToPx(Context context, int sp) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
        return (int) px;
    }

    public static LinearLayout.LayoutParams linear(boolean fillHorizontal, boolean fillVertical) {
        return new LinearLayout.LayoutParams(fillHorizontal ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                fillVertical ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * Uses the same mapping as the two-argument form, plus a weight widened from int to float that
     * decides how leftover space is shared.
     */
    public static LinearLayout.LayoutParams linear(boolean fillHorizontal, boolean fillVertical, int weight) {
        return new LinearLayout.LayoutParams(fillHorizontal ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                fillVertical ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, weight);
    }
    
    public static TableRow.LayoutParams tableRow(boolean fillHorizontal, boolean fillVertical) {
        return new TableRow.LayoutParams(fillHorizontal ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT,
                fillVertical ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT);
    }

    /**
     * TableRow version of the weighted linear helper, for cells inside a table row.
     */
    public static TableRow.LayoutParams tableRow(boolean fillHorizontal, boolean fillVertical, int weight) {
        return new TableRow.LayoutParams(fillHorizontal ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT,
                fillVertical ? TableRow.LayoutParams.FILL_PARENT : TableRow.LayoutParams.WRAP_CONTENT, weight);
    }
}
