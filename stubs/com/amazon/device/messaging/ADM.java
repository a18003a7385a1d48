package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging's client, which no registry here serves. It keeps this
 * device's registration id; startRegister makes one and delivers it, as ADM does, through the
 * app's ADMMessageReceiver to its ADMMessageHandlerBase service.
 */
public class ADM
{
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFS = "com.amazon.device.messaging";

    private final Context context;

    public ADM(Context context)
    {
        this.context = context;
    }

    /**
     * Null until this device has registered.
     */
    public String getRegistrationId()
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister()
    {
        // Made here as a random UUID, whereas real ADM gets the id from Amazon's servers.
        String registrationId = UUID.randomUUID().toString();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(EXTRA_REGISTRATION_ID, registrationId).apply();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, registrationId));
    }
}
