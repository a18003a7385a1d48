/*
 * Base of the sign-in screens: keeps the current document and builds a contact-page address that
 * carries app details.
 */
package com.lorsavia.android.TheUpperRoom.auth;

import android.content.pm.PackageManager;

import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.activities.LorsaviaActivity;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * Base of the sign-in screens.
 */
public class LoginActivity extends LorsaviaActivity
{
    /**
     * Null until setDocument runs; a snapshot that is not refreshed afterwards.
     */
    protected DocumentMetadata document;

    public void setDocument()
    {
        document = getLorsaviaApp().getCurrentDocument();
    }

    public String getContactUsUrlWithParams()
    {
        // Example: version 2.1 and subscriber s1 give the base url plus
        // "?app=true&platform=android&version=2.1&subscriberId=s1".
        String url = getString(R.string.contact_us_url) + "?app=true&platform=android";
        try
        {
            url += "&version=" + JSONServiceOperation.getVersion(this);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Added only when a subscriber id is known.
        if (getLorsaviaApp().getSubscriberId() != null)
            url += "&subscriberId=" + getLorsaviaApp().getSubscriberId();
        return url;
    }
}
