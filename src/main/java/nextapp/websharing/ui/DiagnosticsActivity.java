/*
 * Runs network diagnostics on a background thread as soon as the screen is created, then shows the
 * outcome. The layout is a header panel and a results area inside a scroll view, with a send
 * button below that stays disabled until showResult runs. DiagnosticsRunnable and
 * DiagnosticsReporter each get this activity and a Handler created in onCreate on the UI thread.
 * Lines collected through appendLog are joined by sendLog into one plain-text message and offered
 * through ACTION_SEND.
 */
package nextapp.websharing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nextapp.lib.ui.LayoutUtil;
import nextapp.lib.ui.widget.InfoPanel;
import nextapp.websharing.R;
import nextapp.websharing.diagnostics.DiagnosticResult;

public class DiagnosticsActivity extends Activity {
    
    private ScrollView scrollView;
    private LinearLayout resultsLayout;
    InfoPanel headerView;
    private Button sendButton;
    private int padding;

    /**
     * Taken from the launching intent's "url" extra; stays null when the intent has no extras.
     */
    String url;

    /**
     * Entries kept in arrival order for sendLog.
     */
    private List<String> log = new ArrayList<String>();
    
    final void sendLog() {
        // Each entry gets a trailing newline, so the entries "a" and "b" become "a\nb\n".
        StringBuffer msg = new StringBuffer();
        for (String logEntry : log) {
            msg.append(logEntry);
            msg.append("\n");
        }
        
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, msg.toString());
        intent.setType("text/plain");
        // The text/plain type lets any app that handles shared text receive the log.
        startActivity(intent);
    }
    
    void appendLog(String resultText) {
        log.add(resultText);
    }

    /**
     * Sets the completed title, enables sending and appends one colored result panel. The first
     * failure found wins, checked in the order gateway, server, cellular, internet. All failures
     * share one background color and success uses another.
     */
    void showResult(DiagnosticResult result) {
        this.setTitle(R.string.diag_title_complete);
        this.sendButton.setEnabled(true);
        
        LinearLayout panel = new LinearLayout(this);
        // Vertical padding is half the side padding; for example, 30 px gives 15 px at the top and
        // bottom.
        panel.setPadding(padding, padding / 2, padding, padding / 2);
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linearParams(true, false);
        layoutParams.setMargins(0, padding, 0, 0);
        panel.setLayoutParams(layoutParams);
        resultsLayout.addView(panel);
        TextView resultText = new TextView(this);
        resultText.setTextColor(0xFFFFFFFF);
        if (result.isGatewayFailure()) {
            resultText.setText(R.string.diag_result_fail_gateway);
            panel.setBackgroundColor(0xFF7F2F2F);
        } else if (result.isServerFailure()) {
            resultText.setText(R.string.diag_result_fail_server);
            panel.setBackgroundColor(0xFF7F2F2F);
        } else if (result.isCellularFailure()) {
            resultText.setText(R.string.diag_result_fail_cellular);
            panel.setBackgroundColor(0xFF7F2F2F);
        } else if (result.isInternetFailure()) {
            resultText.setText(R.string.diag_result_fail_internet);
            panel.setBackgroundColor(0xFF7F2F2F);
        } else {
            resultText.setText(R.string.diag_result_ok);
            panel.setBackgroundColor(0xFF2F7F2F);
        }
        panel.addView(resultText);
    }
    
    private void startDiagnostics() {
        // Created on the UI thread, so it is bound to the main looper.
        Handler handler = new Handler();
        DiagnosticsReporter reporter = new DiagnosticsReporter(this, handler);
        Runnable runnable = new DiagnosticsRunnable(this, reporter, handler);
        // The thread is not kept, so the activity holds no reference to it.
        new Thread(runnable).start();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        padding = LayoutUtil.dpToPx(this, 10);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
        }

        this.setTitle(R.string.diag_title);
        
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        setContentView(content);

        scrollView = new DiagnosticsScrollView(this, this);
        scrollView.setLayoutParams(LayoutUtil.linearParams(true, true, 1));
        // Added before the button, so the button sits below the results area.
        content.addView(scrollView);
        
        resultsLayout = new LinearLayout(this);
        resultsLayout.setOrientation(LinearLayout.VERTICAL);
        resultsLayout.setPadding(padding, padding, padding, padding);
        scrollView.addView(resultsLayout);
        
        headerView = InfoPanelFactory.create(this);
        headerView.setBackgroundLight(true);
        headerView.setLayoutParams(LayoutUtil.linearParams(true, false));
        resultsLayout.addView(headerView);
        
        sendButton = new Button(this);
        // Stays disabled until showResult enables it.
        sendButton.setEnabled(false);
        sendButton.setText(R.string.diag_send);
        sendButton.setOnClickListener(new SendClickListener(this));
        sendButton.setLayoutParams(LayoutUtil.linearParams(true, false));
        content.addView(sendButton);
        
        // Started last, after every view the results are written into exists.
        startDiagnostics();
    }
}
