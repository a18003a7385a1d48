/*
 * Sends Firebase instance-ID tokens to the backend as push-token operations placed at the front of
 * the LorsaviaService JSON queue. A token refresh goes through the instance method, which borrows
 * the service and delegate from the application's tab activity. The static variant takes a
 * caller's activity and uses an anonymous delegate that only logs the result. Both skip sending
 * when there is no subscriber id.
 */
package com.lorsavia.android.TheUpperRoom.notification.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.activities.LorsaviaActivity;
import com.lorsavia.android.TheUpperRoom.activities.LorsaviaTabActivity;
import com.lorsavia.android.TheUpperRoom.service.ServiceConnectionHelper;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSPushTokenOperation;
import com.lorsavia.webreader.view.data.response.WSBase;

public class FirebaseInstanceIdServiceImpl extends FirebaseInstanceIdService
{
    private static final String TAG = "FirebaseIIDService";
    ServiceConnectionHelper serviceConnectionHelper;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Sends the token to the server as a push token.
     *
     * @param token The new token.
     */
    public void sendRegistrationToServer(String token) {
        Log.d (TAG, "Found regid = " + token);
        // The cast assumes the application class is LorsaviaApplication.
        LorsaviaApplication app = (LorsaviaApplication) this.getApplicationContext();
        String userId = app.getSubscriberId();
        LorsaviaTabActivity activity = app.getTabActivity();


        // Without a subscriber id or a registered tab activity the token is dropped, and nothing
        // here retries it; a null token is not checked on this path.
        if (userId == null || activity == null)
        {
            return;
        }

        // Any exception from getting the service or building and queuing the operation is printed,
        // and the token is not sent.
        try
        {
            LorsaviaService service = activity.getLorsaviaService();

            WSPushTokenOperation operation =
                WSPushTokenOperation.createPushTokenOperation(app.getApplicationContext(), service, activity, userId, token);

            // The requester is this service instance, so only cancelRequests called with this
            // object, compared by toString, can cancel the operation.
            service.addOperationToFrontOfQueue(operation, this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Sends the token to the server as a push token.
     *
     * @param token The new token.
     */
    public static void sendRegistrationToServer(String token, final LorsaviaActivity activity)
    {
        LorsaviaApplication app = activity.getLorsaviaApp();
        String userId = app.getSubscriberId();

        Log.i (TAG, "regid " + userId + " " + token);

        // Unlike the refresh path, a null token also blocks sending, and no tab activity is
        // needed.
        if (token == null || userId == null)
        {
            Log.w(TAG, "cannot send registration to server");
            return;
        }

        try
        {
            LorsaviaService service = activity.getLorsaviaService();

            // The delegate only logs, so callers learn nothing about success or failure.
            WSPushTokenOperation operation =
                WSPushTokenOperation.createPushTokenOperation(app.getApplicationContext(), service, new ServiceDelegate()
                {
                    @Override
                    public void didFinishServiceOperation(WSBase operationResult, int serviceId)
                    {
                        Log.i (TAG, "finished");
                    }

                    @Override
                    public void didFailServiceOperation(WSBase operationResult, int serviceId)
                    {
                        Log.i (TAG, "failed");
                    }

                    @Override
                    public void serviceConnected()
                    {
                        Log.i (TAG, "connected");
                    }

                    @Override
                    public void serviceDisconnected()
                    {
                        Log.i (TAG, "disconnected");
                    }
                }, userId, token);

            // The requester is the application, so cancelRequests on the calling activity will not
            // cancel this operation.
            service.addOperationToFrontOfQueue(operation, app);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
