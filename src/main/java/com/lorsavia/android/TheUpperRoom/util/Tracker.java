/*
 * Gives each analytics event a method that names it with a fixed string and passes its properties
 * to track as alternating keys and values. track turns the pairs into a JSONObject with every
 * value converted to a string and hands it to the Mixpanel instance from LorsaviaApplication. Enum
 * values are sent by name, so SPONSORED goes out as "SPONSORED".
 */
package com.lorsavia.android.TheUpperRoom.util;

import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's analytics events, with their values, to Mixpanel.
 */
public class Tracker
{
    public enum AdType
    {
        SPONSORED
    }

    public enum AdLocation
    {
        LAUNCH
    }

    public static void trackAppOpened()
    {
        track("App Opened");
    }

    public static void trackViewedAd(AdType type, AdLocation location, String fileName, String url)
    {
        track("Viewed Ad", "type", type, "location", location, "fileName", fileName, "url", url);
    }

    /**
     * A null message means the tab host was not opened from a notification, so nothing is sent.
     */
    public static void trackPushNotificationEngaged(String message)
    {
        if (message != null)
            track("Push Notification Engaged", "message", message);
    }

    public static void trackSubscribePageOpened()
    {
        track("Subscribe Page Opened");
    }

    public static void trackSignInScreen()
    {
        track("Sign In Screen");
    }

    public static void trackSignInAttempt(boolean success)
    {
        // Sent as the string "true" or "false".
        track("Sign In Attempt", "success", success);
    }

    private static void track(String event, Object... keysAndValues)
    {
        JSONObject properties = new JSONObject();
        try
        {
            // Needs an even count, with a String key at each even index; an odd count reads past
            // the end of the array. A null value is sent as "null".
            for (int i = 0; i < keysAndValues.length; i += 2)
                properties.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
        }
        catch (JSONException e)
        {
            // The event is still sent, with whatever properties were added before the error.
            LogWrapper.e("Tracker", LogWrapper.getStackTraceString(e));
        }
        LorsaviaApplication.getMixpanel().track(event, properties);
    }
}
