/*
 * Loads the address that openBrowser stored in the application into a WebView that fills the
 * screen.
 */
package com.lorsavia.android.TheUpperRoom.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.lorsavia.android.TheUpperRoom.util.BrowserWebViewClient;

/**
 * The in-app browser: shows the address that the application holds.
 */
public class BrowserActivity extends LorsaviaActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        BrowserWebViewClient client = new BrowserWebViewClient(this);
        client.setOpenUrlsInBrowser(false);
        webView.setWebViewClient(client);
        setContentView(webView);
        // Read from the application, so the caller must set the address before starting this
        // activity.
        webView.loadUrl(getLorsaviaApp().getBrowserUrl());
    }

    public static String buildAnchor(String url, String text)
    {
        // Example: ("u", "t") gives <a href="u">t</a>.
        return "<a href=\"" + url + "\">" + text + "</a>";
    }
}
