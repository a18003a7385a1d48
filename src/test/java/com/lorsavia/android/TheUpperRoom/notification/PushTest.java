/*
 * Checks push setup and crash reporting end to end against the test server. On Google devices the
 * FCM token is sent only once a subscriber id is set, at launch completion and again when the
 * instance-id refresh service runs. When the manufacturer reads Amazon, an ADM registration
 * service is started and the resulting registration id is stored and sent with store=amazon. An
 * incoming ADM message must become one notification whose tap opens the tab activity and records
 * the engagement once. An exception thrown uncaught on a background thread must reach the server
 * as a bug report.
 */
package com.lorsavia.android.TheUpperRoom.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import com.amazon.device.messaging.ADM;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lorsavia.android.TheUpperRoom.Host;
import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.activities.LorsaviaActivity;
import com.lorsavia.android.TheUpperRoom.activities.LorsaviaTabActivity;
import com.lorsavia.android.TheUpperRoom.activities.SplashActivity;
import com.lorsavia.android.TheUpperRoom.notification.adm.ADMIntentService;
import com.lorsavia.android.TheUpperRoom.notification.fcm.FirebaseInstanceIdServiceImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Push registration on Google (FCM) and Amazon (ADM) devices, notifications, and crash reports.
 */
public class PushTest extends Host
{
    private LorsaviaActivity launched()
    {
        // Launching goes through the splash activity, used here as a LorsaviaActivity. The helper
        // waits until its service is available, so onLaunchComplete has a service to send through.
        final LorsaviaActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> activity.getLorsaviaService() != null);
        return activity;
    }

    @Test
    public void googleDevicesSendTheTokenOfASubscriberAtLaunchAndOnRefresh()
    {
        String token = FirebaseInstanceId.getInstance().getToken();
        launched().onLaunchComplete();
        // Without a subscriber id no token request is expected, so pending work is allowed to run
        // before checking that the count stays at zero.
        settle(200);
        assertEquals(0, requests("WSPushToken.json").size());

        app.setSubscriberId("S-1001");
        launched().onLaunchComplete();
        waitFor(() -> requests("WSPushToken.json").size() == 1);
        // The exact query fixes the parameter order: token, phoneId, store, subscriberId.
        assertTrue(server.getRequests().contains(
                "/live/WSPushToken.json?token=" + token + "&phoneId=phone-1&store=google&subscriberId=S-1001"));

        final LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // The refresh is triggered only once the tab activity reports its service bound.
        waitFor(() -> tabs.isServiceBound());
        Robolectric.buildService(FirebaseInstanceIdServiceImpl.class,
                new Intent(FirebaseInstanceIdService.INSTANCE_ID_EVENT)).create().startCommand(0, 1);
        waitFor(() -> requests("WSPushToken.json").size() == 2);
        // Both requests carry the same token and query, so a refresh with an unchanged token still
        // sends again.
        assertEquals(2, requests("/live/WSPushToken.json?token=" + token + "&phoneId=phone-1&store=google&subscriberId=S-1001").size());
    }

    @Test
    public void amazonDevicesRegisterWithAdmAndSendTheRegistrationId()
    {
        // Overwriting the static Build.MANUFACTURER makes the device report Amazon as its
        // manufacturer.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        app.setSubscriberId("S-1001");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> splash.get().getLorsaviaService() != null);
        splash.get().onLaunchComplete();
        splash.pause().stop().destroy();
        final LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        waitFor(() -> tabs.isServiceBound());
        Intent registration = shadowOf(app).getNextStartedService();
        // Other services may be started first, so the started-service queue is read until the ADM
        // intent service's registration intent comes up.
        while (!registration.getComponent().getClassName().equals(ADMIntentService.class.getName()))
            registration = shadowOf(app).getNextStartedService();

        // Running that service with the registration intent completes ADM registration and leads
        // to the token upload awaited next.
        Robolectric.buildService(ADMIntentService.class, registration).create().startCommand(0, 1);
        waitFor(() -> requests("WSPushToken.json").size() == 1);
        String registrationId = new ADM(app).getRegistrationId();
        // The id sent must equal the one saved as the app's push token.
        assertEquals(registrationId, app.getPushToken());
        assertTrue(server.getRequests().contains(
                "/live/WSPushToken.json?token=" + registrationId + "&phoneId=phone-1&store=amazon&subscriberId=S-1001"));
    }

    @Test
    public void aMessageBecomesANotificationThatOpensTheTabsAndCountsOnce()
    {
        // The message text travels in the "default" extra of an ADM receive intent.
        Intent message = new Intent(ADM.ACTION_RECEIVE).putExtra("default", "The January issue is here");
        Robolectric.buildService(ADMIntentService.class, message).create().startCommand(0, 1);
        final NotificationManager manager = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("The January issue is here", shadowOf(notification).getContentText());

        // The notification's pending intent is opened by hand to stand for the user's tap.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<LorsaviaTabActivity> tabs = Robolectric.buildActivity(LorsaviaTabActivity.class, open).setup();
        // Pausing and resuming checks that a later resume does not record the engagement a second
        // time.
        tabs.pause().resume();
        String events = LorsaviaApplication.getMixpanel().getTrackedEvents().toString();
        // Splitting on the event name gives one more piece than there are occurrences. For
        // example, "a, E, b" splits into 2 pieces, giving a count of 1.
        assertEquals(1, events.split("Push Notification Engaged").length - 1);
        assertTrue(events.contains("The January issue is here"));
    }

    @Test
    public void anUncaughtExceptionIsSentAsABugReport() throws Exception
    {
        // The exception escapes the thread uncaught, so only an uncaught-exception handler can
        // turn it into a report.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("Test crash");
        });
        thread.start();
        thread.join();
        waitFor(() -> requests("WSBugReport.json").size() > 0);
        // The message is URL-encoded in the query, so its space appears as %20.
        assertTrue(requests("bugReportType=EXCEPTION").get(0).contains("Test%20crash"));
    }
}
