package com.lorsavia.android.TheUpperRoom.auth;

import android.provider.Settings;

import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.List;
import java.util.Map;

public class AuthenticationHelper
{
    private static final String IN_APP_PURCHASE = "inAppPurchase";

    /**
     * The platform's ANDROID_ID for this device.
     */
    public static String getDeviceId()
    {
        return Settings.Secure.getString(LorsaviaApplication.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Adds the device id, and the subscriber id when there is one, to the given map and returns it.
     */
    public static Map<String, String> getVerificationArgs(Map<String, String> params)
    {
        // The given map is changed in place; existing phoneId or subscriberId entries are
        // overwritten.
        params.put("phoneId", getDeviceId());
        String subscriberId = ((LorsaviaApplication) LorsaviaApplication.getAppContext()).getSubscriberId();
        if (subscriberId != null)
            params.put("subscriberId", subscriberId);
        return params;
    }

    /**
     * Without a collection, the answer is the given default.
     */
    public static boolean hasInAppPurchaseAuthentication(CollectionMetadata collection, boolean noCollection)
    {
        if (collection == null)
            return noCollection;
        List<String> types = collection.getAuthenticationTypes();
        // A collection without a list of types counts as not offering in-app purchase.
        return types != null && types.contains(IN_APP_PURCHASE);
    }

    /**
     * A free document, or one that the server reports this device's subscriber entitled to.
     */
    public static boolean canAccessDocument(DocumentMetadata document)
    {
        return document.isFree() || document.isEntitled();
    }
}
