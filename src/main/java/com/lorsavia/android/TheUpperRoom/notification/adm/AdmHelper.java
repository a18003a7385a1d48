package com.lorsavia.android.TheUpperRoom.notification.adm;

import android.content.Context;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.activities.LorsaviaActivity;
import com.lorsavia.android.TheUpperRoom.activities.LorsaviaTabActivity;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSPushTokenOperation;

/**
 * Process-wide singleton. setup must run before sendRegistrationIdToBackend, which reads the
 * application that setup stores; the activity that calls setup is not kept.
 */
public class AdmHelper
{
    private static final String TAG = "AdmHelper";

    Context appContext;
    private ADM adm;
    String registrationId;

    private static AdmHelper instance;

    /**
     * This is not synchronized, so callers are expected to be on a single thread.
     */
    public static AdmHelper getInstance()
    {
        if (instance == null)
        {
            instance = new AdmHelper();
        }

        return instance;
    }

    private AdmHelper(Context appContext)
    {
        this.appContext = appContext;
    }

    private AdmHelper()
    {
    }

    public void setup(LorsaviaActivity activity)
    {
        this.appContext = activity.getLorsaviaApp().getApplicationContext();
        adm = new ADM(appContext);
        registrationId = adm.getRegistrationId();

        // Registration is started only when no id is cached. The resulting id then arrives later
        // through ADMIntentService.onRegistered.
        if (registrationId == null || registrationId.isEmpty())
        {
            Log.d (TAG, "No regid found - adm will startRegister.");
            adm.startRegister();
        }
    }

    public boolean checkAdmAvailable()
    {
        boolean admAvailable = false;
        try
        {
            // This probes whether the ADM class is present at runtime, so it can be called on
            // devices without the Amazon library.
            Class.forName ("com.amazon.device.messaging.ADM");

            admAvailable = true;
        }
        catch (ClassNotFoundException e)
        {
        }

        return admAvailable;
    }

    public void sendRegistrationIdToBackend()
    {
        Log.d (TAG, "Found regid = " + registrationId);
        LorsaviaApplication app = (LorsaviaApplication) appContext;
        String userId = app.getSubscriberId();

        // The push token is stored locally even when there is no subscriber and nothing is sent to
        // the server.
        app.setPushToken(registrationId);

        // The screen that ran setup has finished by now; the id is sent through the tab activity's
        // service.
        LorsaviaTabActivity activity = app.getTabActivity();

        // Only send the registration id to the server when there is a subscriber id and a tab activity
        if(userId != null && activity != null)
        {
            LorsaviaService service = activity.getLorsaviaService();
            WSPushTokenOperation operation = WSPushTokenOperation.createPushTokenOperation(appContext, service, activity, userId, registrationId);
            // The token operation jumps ahead of other pending work whenever both slots are busy.
            service.addOperationToFrontOfQueue(operation, this);
        }
    }


    public String getRegistrationId()
    {
        return registrationId;
    }

    public void setRegistrationId(String registrationId)
    {
        this.registrationId = registrationId;
    }
}
