package nextapp.websharing;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutActivity extends Activity {

    /**
     * License names shared by the library entries below, so identical licenses print identically.
     */
    private static final String BSD_LICENSE = "BSD License";
    private static final String APACHE_LICENSE = "Apache License";
    private static final String MIT_LICENSE = "MIT License";
    private static final String PUBLIC_DOMAIN = "Public Domain";
    private static final String MOZILLA_PUBLIC_LICENSE = "Mozilla Public License";
    private static final String GPL_COMMERCIAL = "GPL with provision for commercial use";

    /**
     * Assigned in onCreate before any addLibrary call; addLibrary writes into it, so the library
     * rows must come after its creation.
     */
    private InfoTable contribTable;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        // Ten scaled pixels converted to device pixels, used as the top gap above each table.
        int sp10 = LayoutUtil.spToPx(this, 10);
        
        LinearLayout linear = (LinearLayout) findViewById(R.id.content_layout);
        
        InfoTable aboutTable = new InfoTable(this);
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(true, false);
        layoutParams.topMargin = sp10;
        aboutTable.setLayoutParams(layoutParams);
        linear.addView(aboutTable);
        
        aboutTable.addHeader("About The Product");
        
        String edition = "Lite Edition";
        aboutTable.addTextItem("Edition:", edition);
        
        // Version name and numeric version code come from this app's own PackageInfo; a flags
        // value of 0 requests no extra data.
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            aboutTable.addTextItem("Version:", pi.versionName);
            aboutTable.addTextItem("Version id:", String.valueOf(pi.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // Reached if the package manager cannot find this app's own package name; a single
            // placeholder row then replaces both version rows.
            aboutTable.addTextItem("Version:", "Invalid version information");
        }
        
        aboutTable.addTextItem(null, "Copyright 2009-2010 Sample Labs Corp.");
        
        contribTable = new InfoTable(this);
        // layoutParams is reassigned from a new LayoutUtil.linear call before the second table
        // gets the same top margin.
        layoutParams = LayoutUtil.linear(true, false);
        layoutParams.topMargin = sp10;
        contribTable.setLayoutParams(layoutParams);
        linear.addView(contribTable);
        contribTable.addHeader("Software Libraries");
        contribTable.addTextItem(null, 
                "The developers would like to thank the contributors to the following open source or public domain " +
                "libraries which may be used within this product:");
        // Each call makes five additions to contribTable (a subheader plus four rows), and the
        // call order here is the display order.
        addLibrary("Android Platform", "Open Handset Alliance / Google, Inc.", 
                "http://android.com", APACHE_LICENSE, "Mobile Platform");
        addLibrary("Apache Tomcat", "Apache Software Foundation", 
                "http://tomcat.apache.org", APACHE_LICENSE, "Reference WebDAV Implementation");
        addLibrary("Base64Coder", "Alex Sample",
                "http://www.codesite.example", APACHE_LICENSE, "Base64 Codec"); 
        addLibrary("Commons File Upload", "Apache Software Foundation", 
                "http://commons.apache.org/fileupload", APACHE_LICENSE, "Server File Upload Processor");
        addLibrary("Commons IO", "Apache Software Foundation", 
                "http://commons.apache.org/io", APACHE_LICENSE, "Server File Upload Processor Supporting Library");
        addLibrary("Echo3", "Sample Labs Corp.", 
                "http://echo.samplelabs.example", MOZILLA_PUBLIC_LICENSE, "Web User Interface Framework");
        addLibrary("Echo3 Extras", "Sample Labs Corp.", 
                "http://echo.samplelabs.example/site/echo3/addons/extras", MOZILLA_PUBLIC_LICENSE, "User Interface Components");
        addLibrary("Echo3 File Transfer Library", "Sample Labs Corp.", 
                "http://echo.samplelabs.example/site/echo3/addons/ftl", MOZILLA_PUBLIC_LICENSE, "User Interface Components");
        addLibrary("Flowplayer", "Flowplayer Ltd.", 
                "http://flowplayer.org", GPL_COMMERCIAL, "Media Playback");
        addLibrary("Informagen Echo3 Components", "Informagen, Inc.", 
                "http://informagen.org/Echo/", MIT_LICENSE, "User Interface Components");
        addLibrary("Jetty WebServer", "Mort Bay Consulting", 
                "http://www.mortbay.org", APACHE_LICENSE, "Web Server and Servlet Container");
        addLibrary("jsSHA", "Chris Sample",
                "http://jssha.sourceforge.net/", BSD_LICENSE, "JavaScript SHA (Secure Hash Algorithm) Implementation");
        addLibrary("PublicDomainPictures.net", "PublicDomainPictures.net", 
                "http://publicdomainpictures.net", PUBLIC_DOMAIN, "Background Images");
        addLibrary("SoundManager 2", "soundlib.example",
                "http://www.soundlib.example/projects/soundmanager2", BSD_LICENSE, "JavaScript-Flash Sound Bridge");
        addLibrary("SWFUpload", "swfupload.org", 
                "http://www.swfupload.org", MIT_LICENSE, "Multiple File Upload Control");
        addLibrary("Tango Base Icon Theme", "Tango Desktop Project",
                "http://tango.freedesktop.org", PUBLIC_DOMAIN, "Icons");
    }
    
    /**
     * Appends one library block to contribTable: the name as a subheader, then site, developer,
     * license and purpose rows, each an ItemLabel passed with a null item label.
     */
    private void addLibrary(String name, String developer, String site, String license, String function) {
        contribTable.addSubheader(name);
        contribTable.addItem(null, new ItemLabel(this, "SITE:", site));
        contribTable.addItem(null, new ItemLabel(this, "DEVELOPER:", developer));
        contribTable.addItem(null, new ItemLabel(this, "LICENSE:", license));
        contribTable.addItem(null, new ItemLabel(this, "PURPOSE:", function));
    }
    
    /**
     * Horizontal pair (LinearLayout's default orientation): a small caption followed by the value
     * in the TextView's default style.
     */
    private static class ItemLabel extends LinearLayout {
        
        public ItemLabel(Context context, String label, String content) {
            super(context);
            
            int sp10 = LayoutUtil.spToPx(context, 10);
            
            TextView textView = new TextView(context);
            
            LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(false, false);
            // A right margin of half of ten scaled pixels separates caption from value; e.g. if
            // 10sp maps to 20px, the gap is 10px.
            layoutParams.setMargins(0, 0, sp10 / 2, 0);
            textView.setLayoutParams(layoutParams);
            
            textView.setText(label);
            // Caption is 10sp and opaque white, 0xffffffff being ARGB with full alpha.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            textView.setTextColor(0xffffffff);
            addView(textView);
            
            textView = new TextView(context);
            textView.setText(content);
            addView(textView);
        }
    }
}
