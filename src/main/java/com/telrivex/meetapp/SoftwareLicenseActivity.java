package com.telrivex.meetapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the license or terms page in a WebView, chosen by the intent action set in
 * SettingsActivity.
 */
public class SoftwareLicenseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_software_license);

        String action = getIntent().getAction();

        final WebView webView = (WebView) findViewById(R.id.licenseWebView);
        // Scripts stay off; the pages are shown as static HTML.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Render failure html if the page itself can't be loaded; a failed part of it
                // (an icon, say) leaves the page as it is
                if (request.isForMainFrame()) {
                    webView.loadData("<html><h1 style=\"color: red\">Connection failure!</h1></html>", "text/html; charset=utf-8", "UTF-8");
                }
            }
        });

        // Any other action leaves the WebView empty. A server address with no port serves the
        // pages on port 443.
        String server = MeetAppHelper.serverAddress(this);
        String pages = "http://" + (server.contains(":") ? server : server + ":443");
        if (action.equals("action_software_lic")) {
            webView.loadUrl(pages + "/license.html");
        } else if (action.equals("action_terms_cond")) {
            webView.loadUrl(pages + "/legal.html");
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
