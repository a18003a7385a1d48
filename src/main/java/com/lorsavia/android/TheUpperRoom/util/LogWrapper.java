/*
 * Gathers debug, error and info logging and stack-trace formatting in one class, each method
 * passing straight to android.util.Log.
 */
package com.lorsavia.android.TheUpperRoom.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log.
 */
public class LogWrapper
{
    public static void d(String tag, String message)
    {
        Log.d(tag, message);
    }

    public static void e(String tag, String message)
    {
        Log.e(tag, message);
    }

    public static void i(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static String getStackTraceString(Throwable throwable)
    {
        // The string covers the whole trace, so callers log it as one message.
        return Log.getStackTraceString(throwable);
    }
}
