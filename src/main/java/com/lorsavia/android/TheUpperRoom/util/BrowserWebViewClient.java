package com.lorsavia.android.TheUpperRoom.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsavia.android.TheUpperRoom.activities.LorsaviaActivity;

/**
 * Opens links in the system browser, or keeps them in the web view, and ends the activity's
 * loading state once a page has loaded.
 */
public class BrowserWebViewClient extends WebViewClient
{
    private final LorsaviaActivity activity;
    private boolean openUrlsInBrowser = true;

    public BrowserWebViewClient(LorsaviaActivity activity)
    {
        this.activity = activity;
    }

    public void setOpenUrlsInBrowser(boolean openUrlsInBrowser)
    {
        this.openUrlsInBrowser = openUrlsInBrowser;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (!openUrlsInBrowser)
            return false;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        activity.setLoading(false);
    }
}
