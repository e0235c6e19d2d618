/*
 * Lists help choices as tappable cells inside a scroll view. Five cells open help pages through
 * TopicClickListener, each given a location string. A sixth cell launches diagnostics and passes
 * along the optional "url" extra this activity received.
 */
package nextapp.websharing.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import nextapp.lib.ui.LayoutUtil;
import nextapp.lib.ui.Typefaces;
import nextapp.websharing.R;

public class HelpContentsActivity extends Activity {
    
    private LinearLayout contentsLayout;
    private int padding;

    /**
     * Builds one cell with the title in a 20sp title typeface above the description, and the whole
     * cell clickable. Cells are appended in call order.
     */
    private void addOption(int title, int description, View.OnClickListener clickListener) {
        LinearLayout optionLayout = new LinearLayout(this);
        optionLayout.setLayoutParams(LayoutUtil.linearParams(true, false));
        optionLayout.setOrientation(LinearLayout.VERTICAL);
        optionLayout.setBackgroundResource(R.drawable.bg_cell_light_state_default);

        optionLayout.setOnClickListener(clickListener);
        
        // Top padding is a third of the side padding; for example, 30 px gives 10 px at the top.
        optionLayout.setPadding(padding, padding / 3, padding, padding);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTypeface(Typefaces.TITLE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setLayoutParams(LayoutUtil.linearParams(true, false, 1));
        optionLayout.addView(titleView);
       
        TextView descriptionView = new TextView(this);
        descriptionView.setText(description);
        optionLayout.addView(descriptionView);
        
        contentsLayout.addView(optionLayout);
    }

    /**
     * Shortcut for cells that open a help page identified by its location string.
     */
    private void addTopicOption(int title, int description, String topicLocation) {
        addOption(title, description, new TopicClickListener(this, topicLocation));
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        padding = LayoutUtil.dpToPx(this, 10);
        Bundle extras = this.getIntent().getExtras();
        
        // When there are no extras, url stays null and is still passed to the diagnostics
        // listener.
        String url = extras == null ? null : extras.getString("url");
        
        ScrollView scrollView = new ScrollView(this);
        setContentView(scrollView);
        
        contentsLayout = new LinearLayout(this);
        contentsLayout.setPadding(padding, padding, padding, padding);
        contentsLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentsLayout);
        
        addTopicOption(R.string.help_option_quickstart, R.string.help_option_quickstart_desc, 
                "quickstart/index.html");
        addTopicOption(R.string.help_option_webdav, R.string.help_option_webdav_desc, 
                "webdav/index.html");
        addTopicOption(R.string.help_option_troubleshooting, R.string.help_option_troubleshooting_desc, 
                "troubleshooting/index.html");
        addTopicOption(R.string.help_option_settings, R.string.help_option_settings_desc,
                "configuration/index.html");
        addTopicOption(R.string.help_option_connectivity, R.string.help_option_connectivity_desc,
                "connectivity/index.html");
        addOption(R.string.help_option_diagnostics, R.string.help_option_diagnostics_desc, new DiagnosticsLaunchListener(this, url));
    }
}
