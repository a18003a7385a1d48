package com.google.android.vending.licensing;

/**
 * Stand-in for Google Play licensing's callback: the licensing service's answer.
 */
public interface LicenseCheckerCallback
{
    public void allow();

    public void dontAllow();
}
