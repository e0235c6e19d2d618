/*
 * Runs a DiagnosticsProcess on a worker thread and mirrors everything it reports into two places:
 * an InfoTable on screen and a plain-text list of lines kept for e-mail. The anonymous
 * DiagnosticsOutput in start() posts each print call through a Handler created on the main thread,
 * so both lines and logTable are changed there. Once the process's start() returns, showResults
 * adds a verdict banner and enables the send button. Pressing that button opens a dialog asking
 * for a description, and confirming launches an ACTION_SEND intent carrying the description and
 * the collected lines.
 */
package nextapp.websharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a diagnostics process, displays its output and allows sending the results by e-mail.
 */
public class DiagnosticsActivity extends Activity {

    /**
     * Opaque ARGB backgrounds for the SKIP, OK and FAIL badges and the verdict banner; white is
     * the text color drawn on them.
     */
    private static final int COLOR_SKIP = 0xff7f4f2f;
    private static final int COLOR_OK = 0xff2f7f2f;
    private static final int COLOR_FAIL = 0xff7f2f2f;
    private static final int COLOR_INDICATOR_FOREGROUND = 0xffffffff;
    
    /**
     * Optional "url" extra from the launching intent, passed to DiagnosticsProcess; stays null
     * when the intent has no extras.
     */
    private String url;
    private InfoTable logTable;
    private LinearLayout mainLayout;
    /**
     * Plain-text copy of the log, appended only by runnables posted to the main-thread handler and
     * read by doSendMessage.
     */
    private List<String> lines = new ArrayList<String>();
    private ScrollView scrollView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostics);
        
        Button button = (Button) findViewById(R.id.send);
        // Disabled until showResults runs, so a report cannot be sent before the diagnostics
        // finish.
        button.setEnabled(false);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            url = extras.getString("url");
        }
        
        LinearLayout container = (LinearLayout) findViewById(R.id.content_container);
        
        // Overriding onLayout scrolls to the bottom after every layout pass, so newly added log
        // rows stay in view as the table grows.
        scrollView = new ScrollView(this) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r,
                    int b) {
                super.onLayout(changed, l, t, r, b);
                fullScroll(View.FOCUS_DOWN);
            }            
        };
        container.addView(scrollView);
        
        mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mainLayout);
        
        logTable = new InfoTable(this);
        logTable.setLayoutParams(LayoutUtil.linear(true, false));
        
        mainLayout.addView(logTable);
        
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doSend();
            }
        });
        
        // Launched last, after logTable exists, because the posted output runnables write to it.
        start();
    }
    
    private void logLine(String line) {
        lines.add(line);
    }
    
    private void doSend() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog content is inflated from its own layout; issueField is final so the OK
        // listener can read its text when clicked.
        View layout = inflater.inflate(R.layout.diagnostics_email_dialog, (ViewGroup)findViewById(R.id.layout_root));
        final EditText issueField = (EditText) layout.findViewById(R.id.issue_field);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle(R.string.diag_send);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doSendMessage(issueField.getText());
            }
        });
        // A null listener on Cancel just dismisses the dialog without sending.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(layout);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
        
    private void doSendMessage(CharSequence description) {
        Resources res = getResources();
        
        String subject = res.getString(R.string.diag_email_subject);
        
        // Message is the header string, the user's description, a closing header string, a blank
        // line, then every collected log line each ending in a newline.
        StringBuffer message = new StringBuffer();
        message.append(res.getString(R.string.diag_email_header));
        message.append(description);
        message.append(res.getString(R.string.diag_email_header_post_description));
        message.append("\n\n");
        
        for (String line : lines) {
            message.append(line);
            message.append("\n");
        }
        
        // Any activity handling ACTION_SEND for text/plain may receive this; EXTRA_EMAIL takes an
        // array, here holding the single support address from resources.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {res.getString(R.string.support_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
        emailIntent.setType("text/plain");
        startActivity(emailIntent);
    }
    
    private void start() {
        // Created on the main thread, since start() runs from onCreate, so runnables posted from
        // the worker run where views may be changed.
        final Handler handler = new Handler();
        
        DiagnosticsOutput out =  new DiagnosticsOutput() {

            // Builds a badge row: bold white label text on the given color with 10sp side padding,
            // 3sp top and bottom margins and a 9sp right margin, followed by the message in
            // default style.
            private View createIndicator(String indicatorText, int indicatorColor, String text) {
                LinearLayout layout = new LinearLayout(DiagnosticsActivity.this);
                
                TextView tv = new TextView(DiagnosticsActivity.this);
                
                tv.setTextColor(COLOR_INDICATOR_FOREGROUND);
                tv.setTypeface(null, Typeface.BOLD);
                LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(false, false);
                int margin = LayoutUtil.spToPx(DiagnosticsActivity.this, 3);
                layoutParams.setMargins(0, margin, margin * 3, margin);
                tv.setLayoutParams(layoutParams);
                int padding = LayoutUtil.spToPx(DiagnosticsActivity.this, 10);
                tv.setPadding(padding, 0, padding, 0);
                tv.setText(indicatorText);
                tv.setBackgroundColor(indicatorColor);
                layout.addView(tv);
                
                tv = new TextView(DiagnosticsActivity.this);
                tv.setText(text);
                layout.addView(tv);
                
                return layout;
            }
            
            // Each print method copies its arguments into a posted Runnable instead of touching
            // views directly, because it is called from the diagnostics worker thread.
            public void printHeader(final String text) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine("*** " + text + " ***");
                        logTable.addHeader(text);
                    }
                });
            }
                        
            public void printSubheader(final String text) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine("--- " + text);
                        logTable.addSubheader(text);
                    }
                });
            }
            
            public void printInfo(final String text) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine(text);
                        logTable.addTextItem(null, text);
                    }
                });
            }

            public void printTestHeader(final String testName) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine(testName);
                        logTable.addSubheader(testName);
                    }
                });
            }

            public void printTestResult(final boolean success, final String result) {
                handler.post(new Runnable() {
                    public void run() {
                        // The text form mirrors the badge; e.g. success false with result "DNS"
                        // logs as "[FAIL] DNS".
                        logLine("[" + (success ? "OK" : "FAIL") + "] " + result);
                        logTable.addView(createIndicator(success ? "OK" : "FAIL", 
                                success ? COLOR_OK : COLOR_FAIL, result));
                    }
                });
            }

            public void printTestSkip(final String description) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine("[SKIP] " + description);
                        logTable.addView(createIndicator("SKIP", COLOR_SKIP, description));
                    }
                });
            }
            
            public void printProperty(final String name, final String value) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine(name + ": " + value);
                        logTable.addTextItem(name, value);
                    }
                });
            }
            
            // The int and boolean overloads convert the value to a string and reuse the String
            // form, so they post the same way.
            public void printProperty(final String name, int value) {
                printProperty(name, String.valueOf(value));
            }
            
            public void printProperty(final String name, boolean value) {
                printProperty(name, String.valueOf(value));
            }
            
            // Posts a text-only line, then calls printTestResult, which posts its own text line
            // and the FAIL badge; the handler runs them in posting order.
            public void printException(final String message, final Throwable t) {
                handler.post(new Runnable() {
                    public void run() {
                        logLine("[FAIL] " + message + ": " + t);
                    }
                });
                printTestResult(false, message + ": " + t);
            }
        };
        
        final Runnable diagRunnable = new Runnable() {
            public void run() {
                // showResults is posted right after dp.start() returns on this worker thread,
                // behind any output already posted.
                final DiagnosticsProcess dp = new DiagnosticsProcess(DiagnosticsActivity.this, out, url);
                dp.start();

                handler.post(new Runnable() {
                    public void run() {
                        showResults(dp);
                    }
                });
            }
        };
        
        // Work runs off the main thread so the UI stays responsive; the worker changes views only
        // through handler posts.
        new Thread(diagRunnable).start();
    }
    
    /**
     * Runs on the main thread via the handler: retitles the screen, enables sending and appends a
     * colored verdict banner below the log.
     */
    private void showResults(final DiagnosticsProcess dp) {
        int sp5 = LayoutUtil.spToPx(this, 5);
        int sp10 = LayoutUtil.spToPx(this, 10);
        
        TextView tv = (TextView) findViewById(R.id.activity_title_text);
        tv.setText(R.string.diag_title_complete);
        
        Button button = (Button) findViewById(R.id.send);
        button.setEnabled(true);
        
        // The banner is padded 5sp on all sides and spaced 10sp below the log table.
        LinearLayout layout = new LinearLayout(DiagnosticsActivity.this);
        layout.setPadding(sp5, sp5, sp5, sp5);
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(true, false);
        layoutParams.setMargins(0, sp10, 0, 0);
        layout.setLayoutParams(layoutParams);
        mainLayout.addView(layout);
        
        TextView resultsText = new TextView(DiagnosticsActivity.this);
        resultsText.setTextColor(COLOR_INDICATOR_FOREGROUND);
        // Checks are ordered, so only the first true failure flag is reported, in the order
        // gateway, server, cellular, internet; if none is true the banner shows the OK text and
        // color.
        if (dp.isFailureGateway()) {
            resultsText.setText(R.string.diag_result_fail_gateway);
            layout.setBackgroundColor(COLOR_FAIL);
        } else if (dp.isFailureServer()) {
            resultsText.setText(R.string.diag_result_fail_server);
            layout.setBackgroundColor(COLOR_FAIL);
        } else if (dp.isFailureCellular()) {
            resultsText.setText(R.string.diag_result_fail_cellular);
            layout.setBackgroundColor(COLOR_FAIL);
        } else if (dp.isFailureInternet()) {
            resultsText.setText(R.string.diag_result_fail_internet);
            layout.setBackgroundColor(COLOR_FAIL);
        } else {
            resultsText.setText(R.string.diag_result_ok);
            layout.setBackgroundColor(COLOR_OK);
        }
        layout.addView(resultsText);
    }
}
