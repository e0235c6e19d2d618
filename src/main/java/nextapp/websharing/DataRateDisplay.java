/*
 * Vertical widget showing a caption and a rate on one row, with a Meter placed above or below that
 * row according to showMeterFirst. setRate and setMaxRate both recompute the meter fill and the
 * text in update(). The constructor also calls update once, so the initial zero rate is shown.
 */
package nextapp.websharing;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Displays a data rate as text together with a meter.
 */
public class DataRateDisplay extends LinearLayout {
    
    /**
     * Default full-scale value is 20 * 1024 * 1024 = 20971520; update divides by this field, so it
     * must stay nonzero.
     */
    private long maxRate = 20 * 1024 * 1024;
    private long rate;
    private TextView labelText;
    private TextView rateText;
    private Meter meter;
    
    public DataRateDisplay(Context context, boolean showMeterFirst) {
        super(context);
        
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 0, 0, 2);
        
        meter = new Meter(context);
        meter.setHeight(TypedValue.COMPLEX_UNIT_SP, 12f);
        
        if (showMeterFirst) {
            addView(meter);
        }
        
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        addView(layout);
        
        labelText = new TextView(context);
        labelText.setTextColor(0xffffffff);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        // Weight 1 lets the caption take the spare width, pushing rateText to the right end of the
        // row.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
        labelText.setLayoutParams(layoutParams);
        layout.addView(labelText);
        
        rateText = new TextView(context);
        rateText.setTextColor(0xffffffff);
        rateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        layout.addView(rateText);
        
        if (!showMeterFirst) {
            addView(meter);
        }
        
        update();
    }

    public CharSequence getLabelText() {
        return labelText.getText();
    }
    
    public long getRate() {
        return rate;
    }
    
    public long getMaxRate() {
        return maxRate;
    }
    
    public void setLabelText(CharSequence newValue) {
        labelText.setText(newValue);
    }
    
    public void setRate(long newValue) {
        rate = newValue;
        update();
    }
    
    public void setMaxRate(long newValue) {
        maxRate = newValue;
        update();
    }
    
    private void update() {
        // Meter value is in thousandths of maxRate, multiplied in long before the int cast; e.g.
        // rate 10485760 with the default max gives 10485760000 / 20971520 = 500.
        meter.setValue((int) ((rate * 1000) / maxRate));
        // Formats one decimal place with integer math in units of rate/1000000: rate 2350000 gives
        // 23 tenths, shown as 2.3mbps.
        long tenthsOfMbps = rate / 100000;
        rateText.setText(new StringBuilder().append(tenthsOfMbps / 10).append(".").append(tenthsOfMbps % 10).append("mbps").toString());
    }
}
