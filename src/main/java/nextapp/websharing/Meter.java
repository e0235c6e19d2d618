/*
 * Draws a horizontal bar meter whose filled part shows a value on a 0 to 1000 scale. The fill sits
 * over a translucent dark background inside a one-pixel green border. The view's height is set by
 * setHeight, while its width comes from the parent.
 */
package nextapp.websharing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.TypedValue;
import android.view.View;

public class Meter extends View {
    
    private ShapeDrawable background;
    private ShapeDrawable foreground;
    private ShapeDrawable border;
    
    private int height;
    private int value = 0;

    public Meter(Context context) {
        super(context);
        setHeight(TypedValue.COMPLEX_UNIT_SP, 8);

        background = new ShapeDrawable(new RectShape());
        background.getPaint().setColor(0x7f000000);

        foreground = new ShapeDrawable(new RectShape());
        foreground.getPaint().setColor(0xff4fff4f);
        
        border = new ShapeDrawable(new RectShape());
        border.getPaint().setColor(0xff6faf6f);
    }
    
    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        
        border.setBounds(0, 0, width, height);
        border.draw(canvas);
        
        background.setBounds(1, 1, width - 1, height - 1);
        background.draw(canvas);

        // Values above 1000 are capped for drawing only, since setValue already blocks negatives.
        // With width 202 and value 500, right = 1 + 200 * 500 / 1000 = 101, which fills half the
        // inner area.
        int v = Math.max(0, Math.min(1000, value));
        int right = 1 + (width -2) * v / 1000;
                
        foreground.setBounds(1, 1, right, height - 1);
        foreground.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Converts the given unit to pixels; the constructor sets a default of 8sp.
     */
    public void setHeight(int unit, float value) {
        Resources r = getContext().getResources();
        this.height = (int) TypedValue.applyDimension(unit, value, r.getDisplayMetrics());
    }
    
    public void setValue(int value) {
        this.value = Math.max(0, value);
        invalidate();
    }
}
