/*
 * Drives the splash screen through Robolectric and checks its outcomes. Online, the sponsored
 * advertisement replaces the loading image, then a refusal dialog appears whose positive button
 * opens a store search for this package and finishes the activity. With no active network, the
 * refusal carries the offline message and leaves the activity running. A further case checks that
 * leaving before the sponsor image loads means that image is never requested.
 */
package com.lorsavia.android.TheUpperRoom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.widget.ImageView;

import com.lorsavia.android.TheUpperRoom.Host;
import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.widgets.WSImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class SplashActivityTest extends Host
{
    @Test
    public void showsTheSponsorThenTheLicenceRefusal()
    {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final WSImageView switcher = splash.findViewById(R.id.splashswitcher);
        // The switcher starts on its loading view, so a different current view means the sponsor
        // image has been put in place.
        waitFor(() -> switcher.getCurrentView() != switcher.getLoadingImageView());

        assertEquals(1, requests("/live/WSAdvertisement.json?type=sponsored").size());
        // The expected width of 60 ties the shown drawable to the downloaded sponsor image rather
        // than the loading image.
        assertEquals(60, ((ImageView) switcher.getCurrentView()).getDrawable().getIntrinsicWidth());
        assertTrue(LorsaviaApplication.getMixpanel().getTrackedEvents().toString().contains("Viewed Ad"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.access_denied), shadowOf(dialog).getMessage());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://search?q=pname:" + app.getPackageName(), market.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingBeforeTheSponsorShowsDropsItsPendingWork()
    {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Reads the activity's private handler field by reflection; the test treats a pending
        // message with what code 2 as the scheduled sponsor work.
        final Handler handler = ReflectionHelpers.getField(controller.get(), "handler");
        waitFor(() -> handler.hasMessages(2));
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        // Thirty rounds of settle(100) give any delayed message time to fire, so a zero count of
        // sponsor.png requests means the work was dropped, not merely late.
        for (int i = 0; i < 30; i++)
            settle(100);
        assertEquals(0, requests("sponsor.png").size());
    }

    @Test
    public void offlineRefusalSaysSo()
    {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the activity is created.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(splash.getString(R.string.access_denied_offline),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Unlike the online refusal, the offline refusal does not finish the activity.
        assertTrue(!splash.isFinishing());
    }
}
