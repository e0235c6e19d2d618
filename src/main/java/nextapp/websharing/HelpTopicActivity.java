/*
 * Shows one help page from the app's bundled assets in a full-screen WebView; the TOPIC_LOCATION
 * string extra picks the page, and the LOCATION_ constants are the paths callers pass.
 */
package nextapp.websharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

public class HelpTopicActivity extends Activity {

	public static final String LOCATION_QUICKSTART = "quickstart/index.html"; 
	public static final String LOCATION_WEBDAV = "webdav/index.html"; 
	public static final String LOCATION_TROUBLESHOOTING = "troubleshooting/index.html";
	public static final String LOCATION_SETTINGS = "configuration/index.html";
	public static final String LOCATION_CONNECTIVITY = "connectivity/index.html";
	
	public static final String TOPIC_LOCATION = "topicLocation";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String topic = intent.getStringExtra(TOPIC_LOCATION);
		WebView wv = new WebView(this);
		wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		wv.loadUrl("file:///android_asset/help/" + topic);
		setContentView(wv);
	}
}
