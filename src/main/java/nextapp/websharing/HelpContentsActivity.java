/*
 * Builds the help menu at runtime: onCreate inflates the help_contents layout, finds its content
 * container, then adds six tappable topic panels in a fixed order. Five panels open
 * HelpTopicActivity with a page path relative to the help assets. The last panel opens
 * DiagnosticsActivity and passes along any "url" extra this activity was started with. A one-pixel
 * gray divider line precedes each panel.
 */
package nextapp.websharing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpContentsActivity extends Activity {
	private LinearLayout topicContainer;
	
	/**
	 * Wraps the page path in a listener that starts HelpTopicActivity with the path under
	 * TOPIC_LOCATION, then hands the layout work to the listener overload.
	 */
	private void createTopicButton(int labelId, int descId, final String location) {
		 View.OnClickListener listener = new View.OnClickListener() {
			 public void onClick(View view) {
				 Intent helpTopicActivity = new Intent(getBaseContext(), HelpTopicActivity.class);
				 helpTopicActivity.putExtra(HelpTopicActivity.TOPIC_LOCATION, location);
				 startActivity(helpTopicActivity);
			 }			 
		 };
		 
		 createTopicButton(labelId, descId, listener);
	}
	
	/**
	 * Appends two children to topicContainer, so it must run after onCreate has assigned that
	 * field. The first is a full-width divider whose height is forced to 1 pixel; the second is a
	 * vertical panel holding the label and description that fires the listener when tapped.
	 */
	private void createTopicButton(int labelId, int descId, View.OnClickListener listener) {
		int padding = LayoutUtil.spToPx(this, 10);
		
		LinearLayout line = new LinearLayout(this);
		line.setBackgroundColor(0xff7f7f7f);
		LinearLayout.LayoutParams lp = LayoutUtil.linear(true, false);
		lp.height = 1;
		line.setLayoutParams(lp);
		topicContainer.addView(line);

		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(LayoutUtil.linear(true, false));
		ll.setOrientation(LinearLayout.VERTICAL);

		ll.setBackgroundResource(R.drawable.panel_background);
		ll.setOnClickListener(listener);
		
		// Top padding is a third of the other sides, so a padding of 15 px leaves 5 px above the
		// label.
		ll.setPadding(padding, padding / 3, padding, padding);

		TextView label = new TextView(this);
		label.setText(labelId);
		label.setTypeface(null, Typeface.BOLD);
		label.setTextColor(Color.WHITE);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		label.setLayoutParams(LayoutUtil.linear(true, false, 1));
		ll.addView(label);

		TextView desc = new TextView(this);
		desc.setText(descId);
		ll.addView(desc);
		
		topicContainer.addView(ll);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Read once here and captured by the diagnostics listener. It is null when the launch
		// intent has no extras or no url entry, and then nothing is forwarded.
		final String url = extras == null ? null : extras.getString("url");
		
		setContentView(R.layout.help_contents);
		
		topicContainer = (LinearLayout) findViewById(R.id.content_layout);
		
		createTopicButton(R.string.help_option_quickstart, R.string.help_option_quickstart_desc, HelpTopicActivity.LOCATION_QUICKSTART);
		createTopicButton(R.string.help_option_webdav, R.string.help_option_webdav_desc, HelpTopicActivity.LOCATION_WEBDAV);
		createTopicButton(R.string.help_option_troubleshooting, R.string.help_option_troubleshooting_desc, HelpTopicActivity.LOCATION_TROUBLESHOOTING);
		createTopicButton(R.string.help_option_settings, R.string.help_option_settings_desc, HelpTopicActivity.LOCATION_SETTINGS);
		createTopicButton(R.string.help_option_connectivity, R.string.help_option_connectivity_desc, HelpTopicActivity.LOCATION_CONNECTIVITY);
		createTopicButton(R.string.help_option_diagnostics, R.string.help_option_diagnostics_desc, new View.OnClickListener() {
			public void onClick(View view) {
				Intent diagnosticsActivity = new Intent(HelpContentsActivity.this, DiagnosticsActivity.class);
				if (url != null) {
				    diagnosticsActivity.putExtra("url", url);
				}
				startActivity(diagnosticsActivity);
			}
		});
	}
}
