/*
 * Receives Amazon Device Messaging callbacks. A new registration id is stored in the AdmHelper
 * singleton and then pushed to the backend. An incoming message's extras are handed to the
 * application's sendNotification. The nested receiver routes ADM intents to this service.
 */
package com.lorsavia.android.TheUpperRoom.notification.adm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;

public class ADMIntentService extends ADMMessageHandlerBase
{
    private static final String TAG = "ADMIntentService";

    public ADMIntentService()
    {
        super(ADMIntentService.class.getName());
    }

    public ADMIntentService(String className)
    {
        super(className);
    }

    @Override
    protected void onRegistered(String registrationId)
    {
        Log.d (TAG, "adm returning registrationId");
        AdmHelper admHelper = AdmHelper.getInstance();

        // Store the id first, because sendRegistrationIdToBackend reads the stored field; it also
        // needs AdmHelper.setup to have stored the application context.
        admHelper.setRegistrationId(registrationId);
        admHelper.sendRegistrationIdToBackend();
    }

    @Override
    protected void onUnregistered(String s)
    {

    }

    @Override
    protected void onRegistrationError(String s)
    {

    }

    @Override
    protected void onMessage(Intent intent)
    {
        Bundle extras = intent.getExtras();

        // Bundle.getString returns the fallback resource text when the "default" key is missing or
        // maps to null.
        String message = extras.getString ("default", getString (R.string.new_issue_default_message));

        if (message == null)
        {
            Log.w (TAG, "AdmIntentService:onMessage Unable to extract message data.");
        }

        LorsaviaApplication app = (LorsaviaApplication) LorsaviaApplication.getAppContext();

        // The whole extras bundle is passed on, not just the extracted text.
        app.sendNotification (extras);
    }

    public static class ADMReceiver extends ADMMessageReceiver
    {
        public ADMReceiver()
        {
            super (ADMIntentService.class);
        }
    }
}
