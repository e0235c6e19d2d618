/*
 * Provides a two-column table widget for information screens, built row by row through the add
 * methods in the order they are called. A row holds a label with a value view, a single view
 * spanning both columns, a header with a decorative lead image, or a subheader. Every row after
 * the first gets a top margin as a gap. Item rows can alternate between two background colors,
 * based on how many rows already exist.
 */
package nextapp.websharing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class InfoTable extends TableLayout {
    
    /**
     * Both paddings are held in pixels and converted from 10sp at construction.
     */
    private int headerPaddingPx;
    private int tablePaddingPx;
    private boolean rowBackgroundAlternate = true;
    
    public void setRowBackgroundAlternate(boolean rowBackgroundAlternate) {
        this.rowBackgroundAlternate = rowBackgroundAlternate;
    }
    
    public InfoTable(Context context) {
        super(context);
        headerPaddingPx = LayoutUtil.spToPx(context, 10);
        tablePaddingPx = LayoutUtil.spToPx(context, 10);
        // Column 0 may grow but is never shrunk below its content; column 1 may also grow.
        setColumnStretchable(0, true);
        setColumnShrinkable(0, false);
        setColumnStretchable(1, true);
    }
    
    /**
     * Takes sp and converts it at once; only headers added afterwards use the new value.
     */
    public void setHeaderPadding(int headerPaddingSp) {
        this.headerPaddingPx = LayoutUtil.spToPx(getContext(), headerPaddingSp);
    }
    
    /**
     * The first row gets no top margin, so the table starts flush. Later rows get the given pixel
     * margin: 1 for items and subheaders, headerPaddingPx for headers.
     */
    private TableRow createTableRow(int topMargin) {
        TableRow tr = new TableRow(getContext());
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        if (getChildCount() > 0) {
            lp.topMargin = topMargin; 
        }
        tr.setLayoutParams(lp);
        return tr;
    }
    
    public void addItem(View view) {
        Resources r = getResources();
        
        TableRow tr = createTableRow(1);

        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.span = 2;
        lp.width = LayoutParams.FILL_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        lp.leftMargin = tablePaddingPx;
        lp.rightMargin = tablePaddingPx;
        view.setLayoutParams(lp);
        tr.addView(view);

        // Parity is taken before this row is added and counts every existing row, headers
        // included. An empty table gives 0, so the first row takes the even color and the second
        // the odd one.
        if (rowBackgroundAlternate) {
            tr.setBackgroundColor(r.getColor(getChildCount() % 2 == 1
                    ? R.color.list_odd_bg : R.color.list_even_bg));
        }
        addView(tr);
    }
    
    public void addItem(CharSequence label, View view) {
        Resources r = getResources();
        
        TableRow tr = createTableRow(1);
        
        // Apply padding to the cell in which the label will be placed, if a label was
        // provided.
        if (label != null) {
            // Weight 1 lets the label cell share the row's extra width with the value cell.
            TableRow.LayoutParams tvTableRowLayoutParams = new TableRow.LayoutParams();
            tvTableRowLayoutParams.weight = 1;
            
            TextView tv = new TextView(getContext());
            tv.setPadding(tablePaddingPx, 0, tablePaddingPx, 0);
            tv.setText(label);
            tv.setLayoutParams(tvTableRowLayoutParams);
            tr.addView(tv);
        }

        tr.addView(view);
        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        if (label == null) {
            // If no label is present, the view should extend the full width of the table.
            lp.span = 2;
        }
        lp.weight = 1;
        lp.width = LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(lp);
        // Without a label the view sits in the first column and must supply the table's left
        // padding itself; with a label, the label cell already provides it.
        view.setPadding(label == null ? tablePaddingPx : 0, 0, tablePaddingPx, 0);
        if (rowBackgroundAlternate) {
            tr.setBackgroundColor(r.getColor(getChildCount() % 2 == 1
                    ? R.color.list_odd_bg : R.color.list_even_bg));
        }
        addView(tr);        
    }

    public void addHeader(CharSequence header) {
        Resources r = getResources();

        // A header uses the larger header padding as its gap above, unless it is the first row.
        TableRow tr = createTableRow(headerPaddingPx);

        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.span = 2;
        lp.width = LayoutParams.FILL_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(lp);
        tr.addView(linearLayout);

        ImageView lead = new ImageView(getContext());
        // The lead image is at least three quarters of the table padding wide; 15 px of padding
        // gives 45 / 4 = 11 px after integer division.
        lead.setMinimumWidth(3 * tablePaddingPx / 4);
        lead.setImageDrawable(r.getDrawable(R.drawable.item_lead_header_background));
        lead.setLayoutParams(LayoutUtil.linear(false, true));
        linearLayout.addView(lead);

        TextView tvHeader = new TextView(getContext());
        tvHeader.setText(header);
        tvHeader.setPadding(tablePaddingPx / 4, 2, tablePaddingPx, 2);
        tvHeader.setTextColor(Color.WHITE);
        tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        linearLayout.addView(tvHeader);
        // Header and subheader rows take fixed backgrounds and ignore rowBackgroundAlternate, but
        // they still count toward the parity of later item rows.
        tr.setBackgroundResource(R.drawable.item_background);
        addView(tr);
    }

    public void addSubheader(CharSequence header) {
        Resources r = getResources();

        TableRow tr = createTableRow(1);

        TableRow.LayoutParams lp = new TableRow.LayoutParams();
        lp.span = 2;
        lp.width = LayoutParams.FILL_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(lp);
        tr.addView(linearLayout);

        ImageView image = new ImageView(getContext());
        image.setMinimumWidth(3 * tablePaddingPx / 4);
        image.setImageDrawable(r.getDrawable(R.drawable.item_lead_subheader_background));
        image.setLayoutParams(LayoutUtil.linear(false, true));
        linearLayout.addView(image);

        TextView tvHeader = new TextView(getContext());
        tvHeader.setText(header);
        tvHeader.setPadding(tablePaddingPx / 4, 2, tablePaddingPx, 2);
        tvHeader.setTextColor(Color.WHITE);
        linearLayout.addView(tvHeader);
        tr.setBackgroundResource(R.color.list_subhead_bg);
        addView(tr);
    }
    
    /**
     * Puts plain text in the value cell; a null label makes the text span both columns.
     */
    public void addTextItem(CharSequence label, CharSequence text) {
        TextView tvText = new TextView(getContext());
        tvText.setText(text);
        addItem(label, tvText);
    }
}
