package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for ADM's handler service: an IntentService that hands each ADM intent, on its worker
 * thread, to onRegistered, onRegistrationError, onUnregistered or onMessage.
 */
public abstract class ADMMessageHandlerBase extends IntentService
{
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_UNREGISTERED = "unregistered";

    public ADMMessageHandlerBase(String name)
    {
        super(name);
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String error);

    protected abstract void onMessage(Intent intent);

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!ADM.ACTION_REGISTRATION.equals(intent.getAction()))
            onMessage(intent);
        else if (intent.hasExtra(EXTRA_ERROR))
            onRegistrationError(intent.getStringExtra(EXTRA_ERROR));
        else if (intent.hasExtra(EXTRA_UNREGISTERED))
            onUnregistered(intent.getStringExtra(EXTRA_UNREGISTERED));
        else
            onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
    }
}
