package nextapp.websharing.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import nextapp.lib.ui.LayoutUtil;
import nextapp.lib.ui.widget.InfoPanel;

public class AboutActivity extends Activity {

    /**
     * Must be assigned in onCreate before addLibrary is first called, because addLibrary writes
     * into it.
     */
    private InfoPanel libraryList;

    /**
     * Adds one subheader followed by four label and value rows. The display order is site,
     * developer, license, purpose, which differs from the parameter order (name, developer, site,
     * license, purpose), so keep the arguments positional when adding entries.
     */
    private void addLibrary(String name, String developer, String site, String license, String purpose) {
        libraryList.addSubheader(name);
        libraryList.addItem(new LibraryInfoView(this, "SITE:", site));
        libraryList.addItem(new LibraryInfoView(this, "DEVELOPER:", developer));
        libraryList.addItem(new LibraryInfoView(this, "LICENSE:", license));
        libraryList.addItem(new LibraryInfoView(this, "PURPOSE:", purpose));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ScrollView scrollView = new ScrollView(this);
        // A ScrollView takes a single child, so all content goes into the container below.
        setContentView(scrollView);

        // Ten density-independent pixels converted to pixels, used for the side padding and for
        // the top margin of each panel.
        int pad = LayoutUtil.dpToPx(this, 10);
        
        LinearLayout container = new LinearLayout(this);
        container.setPadding(pad, 0, pad, 0);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(container);

        InfoPanel aboutPanel = InfoPanelFactory.create(this);
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linearParams(true, false);
        layoutParams.topMargin = pad;
        aboutPanel.setLayoutParams(layoutParams);
        container.addView(aboutPanel);
        aboutPanel.setHeader("About The Product");
        aboutPanel.addRow("Edition:", "Lite Edition");
        
        try {
            // Flags of 0 request only the basic package info, which is enough for versionName and
            // versionCode.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            aboutPanel.addRow("Version:", packageInfo.versionName);
            aboutPanel.addRow("Version id:", String.valueOf(packageInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // On failure, this single placeholder row takes the place of both version rows.
            aboutPanel.addRow("Version:", "Invalid version information");
        }
        
        aboutPanel.addRow(null, "Copyright 2009-2014 Example Software, Inc.");

        libraryList = InfoPanelFactory.create(this);
        // A fresh params object, so setting this top margin cannot change the layout of the about
        // panel.
        layoutParams = LayoutUtil.linearParams(true, false);
        layoutParams.topMargin = pad;
        libraryList.setLayoutParams(layoutParams);
        container.addView(libraryList);
        
        libraryList.setHeader("Software Libraries");
        libraryList.addRow(null, "The developers would like to thank the contributors to the following open source or public domain libraries which may be used within this product:");
        // Blocks appear in call order, which is alphabetical by library name; keep that order when
        // inserting entries.
        addLibrary("Android Platform", "Open Handset Alliance / Google, Inc.", "http://android.com", 
                "Apache License", "Mobile Platform");
        addLibrary("Apache Tomcat", "Apache Software Foundation", "http://tomcat.apache.org", 
                "Apache License", "Reference WebDAV Implementation");
        addLibrary("Base64Coder", "Robin Hale", "http://www.author-site.example", 
                "Apache License", "Base64 Codec");
        addLibrary("Commons File Upload", "Apache Software Foundation", "http://commons.apache.org/fileupload", 
                "Apache License", "Server File Upload Processor");
        addLibrary("Commons IO", "Apache Software Foundation", "http://commons.apache.org/io", 
                "Apache License", "Server File Upload Processor Supporting Library");
        addLibrary("Echo3", "Example Software, Inc.", "http://echo.example-software.example",
                "Mozilla Public License", "Web User Interface Framework");
        addLibrary("Echo3 Extras", "Example Software, Inc.", "http://echo.example-software.example/site/echo3/addons/extras",
                "Mozilla Public License", "User Interface Components");
        addLibrary("Echo3 File Transfer Library", "Example Software, Inc.", "http://echo.example-software.example/site/echo3/addons/ftl",
                "Mozilla Public License", "User Interface Components");
        addLibrary("Flowplayer", "Flowplayer Ltd.", "http://flowplayer.org",
                "GPL with provision for commercial use", "Media Playback");
        addLibrary("Informagen Echo3 Components", "Informagen, Inc.", "http://informagen.org/Echo/", 
                "MIT License", "User Interface Components");
        addLibrary("Jetty WebServer", "Mort Bay Consulting", "http://www.mortbay.org", 
                "Apache License", "Web Server and Servlet Container");
        addLibrary("jsSHA", "Sam Carter", "http://jssha.sourceforge.net/", 
                "BSD License", "JavaScript SHA (Secure Hash Algorithm) Implementation");
        addLibrary("PublicDomainPictures.net", "PublicDomainPictures.net", 
                "http://publicdomainpictures.net", "Public Domain", "Background Images");
        addLibrary("SoundManager 2", "sound-author.example", "http://www.sound-author.example/projects/soundmanager2", 
                "BSD License", "JavaScript-Flash Sound Bridge");
        addLibrary("SWFUpload", "swfupload.org", "http://www.swfupload.org", 
                "MIT License", "Multiple File Upload Control");
        addLibrary("Tango Base Icon Theme", "Tango Desktop Project", "http://tango.freedesktop.org",
                "Public Domain", "Icons");
    }
}
