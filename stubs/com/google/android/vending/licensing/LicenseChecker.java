package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play's licensing service. The real check needs the app's own public key,
 * which this project does not have, so this one always answers "not licensed", later on the main
 * thread as the service would.
 */
public class LicenseChecker
{
    public LicenseChecker(Context context)
    {
    }

    public void checkAccess(final LicenseCheckerCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                callback.dontAllow();
            }
        });
    }
}
