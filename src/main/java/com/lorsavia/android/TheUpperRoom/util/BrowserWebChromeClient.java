/*
 * Sends each console message of a web page to the debug log under the tag given at construction.
 */
package com.lorsavia.android.TheUpperRoom.util;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Logs the page's console messages under the given tag.
 */
public class BrowserWebChromeClient extends WebChromeClient
{
    private final String tag;

    public BrowserWebChromeClient(String tag)
    {
        this.tag = tag;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message)
    {
        LogWrapper.d(tag, message.message());
        // True marks the message as handled by this client.
        return true;
    }
}
