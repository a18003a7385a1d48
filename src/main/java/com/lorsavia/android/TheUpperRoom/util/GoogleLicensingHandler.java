/*
 * Runs a Google Play licensing check for this install and passes its verdict to a LicenseNotifier.
 * The checker answers later through allow or dontAllow, and each one calls the matching notifier
 * method.
 */
package com.lorsavia.android.TheUpperRoom.util;

import android.content.Context;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Asks Google Play's licensing service whether this install is licensed and tells the notifier.
 */
public class GoogleLicensingHandler implements LicenseCheckerCallback
{
    public interface LicenseNotifier
    {
        public void onAllowed();

        public void onDisallowed();
    }

    private final LicenseChecker checker;
    private final LicenseNotifier notifier;

    public GoogleLicensingHandler(Context context, LicenseNotifier notifier)
    {
        this.checker = new LicenseChecker(context);
        this.notifier = notifier;
    }

    public void checkLicensing()
    {
        // Returns at once; the answer arrives later through allow or dontAllow.
        checker.checkAccess(this);
    }

    @Override
    public void allow()
    {
        notifier.onAllowed();
    }

    @Override
    public void dontAllow()
    {
        notifier.onDisallowed();
    }
}
