/*
 * Activity that shows a portrait, title-less screen with a title text and a web view, and loads
 * the URL chosen by the int extra "webview_type" into the view. Only type 1 is mapped, to the
 * licence title and URL strings, and load errors are only logged.
 */
package com.jallaren.contact;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.jallaren.antivirus.util.AVLog;
import com.jallaren.contactbackup.R;

/**
 * Shows a web page, such as the licence, under a matching title.
 *
 */
public class DeclareNote extends Activity {
    private String webUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.declare_note);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        TextView mTitle = (TextView) findViewById(R.id.top_title);
        WebView web = (WebView) findViewById(R.id.declare_note_content);

        // The page type defaults to the licence page
        int webviewType = getIntent().getIntExtra("webview_type", 1);
        // Any type other than 1 leaves the title unset and webUrl empty, and that empty string is
        // still passed to loadUrl.
        switch (webviewType) {
        case 1:
            mTitle.setText(R.string.text_license);
            webUrl = getString(R.string.license_file_url);
            break;
        }

        try {
            web.loadUrl(webUrl);
        } catch (Exception e) {
            AVLog.d(null, "DeclareNote: " + e.getMessage());
        }
    }

}
