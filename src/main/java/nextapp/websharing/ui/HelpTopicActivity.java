/*
 * Shows one help page: the "topicLocation" extra is appended to the bundled help asset path and
 * loaded into a full-screen WebView.
 */
package nextapp.websharing.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

public class HelpTopicActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String topicLocation = getIntent().getStringExtra("topicLocation");
        WebView webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // A missing extra concatenates as "null", giving a path ending in "help/null".
        String assetUrl = "file:///android_asset/help/" + topicLocation;
        webView.loadUrl(assetUrl);
        setContentView(webView);
    }
}
