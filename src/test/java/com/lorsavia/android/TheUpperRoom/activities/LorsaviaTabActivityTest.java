/*
 * Tests the tab activity against the local content server: which tabs appear and when, restoring
 * the stored tab and hiding the ad, releasing the service binding, rebuilding the library on
 * rotation, the long-press code dialog, sending stored audits and the in-app product request. Each
 * test starts through launch, which waits until the service is bound, then asserts on request URLs
 * recorded by the server, app settings, views and dialogs. setOffline swaps the active network for
 * null and back, keeping the first one it saw.
 */
package com.lorsavia.android.TheUpperRoom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabWidget;

import com.lorsavia.android.TheUpperRoom.Host;
import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.android.TheUpperRoom.util.AuditsHelper;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LorsaviaTabActivityTest extends Host
{
    /**
     * Kept so a test can drive the lifecycle of the launched activity (pause, resume, stop, start,
     * destroy).
     */
    private ActivityController<LorsaviaTabActivity> controller;

    private LorsaviaTabActivity launch()
    {
        // setup() runs create, start, postCreate, resume and visible in that order.
        controller = Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        final LorsaviaTabActivity tabs = controller.get();
        // isServiceBound can still be false right after setup; waiting here keeps later assertions
        // from running before the service is there.
        waitFor(() -> tabs.isServiceBound());
        return tabs;
    }

    private void setOffline(boolean offline)
    {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is captured on the first call, before it is ever replaced by null,
        // so going back online restores it; the field is per test instance.
        if (network == null)
            network = connectivity.getActiveNetworkInfo();
        // A null active network is how offline is represented here.
        shadowOf(connectivity).setActiveNetworkInfo(offline ? null : network);
    }

    private NetworkInfo network;

    @Test
    public void tabsWithTheFeedsTabOnceTheServerHasFeeds()
    {
        final LorsaviaTabActivity tabs = launch();
        final TabWidget widget = tabs.getTabWidget();
        assertTrue(widget.getChildAt(0) instanceof RelativeLayout);
        // The fourth tab depends on the server's feed reply, so it is waited for; by then feeds
        // are enabled (1) and exactly one feed request with batchSize=1 was made.
        waitFor(() -> widget.getTabCount() == 4);
        assertEquals(1, app.getFeedsEnabled());
        assertEquals(1, requests("/live/WSFeed.json?batchSize=1").size());

        // Resuming asks for feeds again, so the count of feed requests reaches 2; after the reply
        // lands the tab count must still be 4, with no duplicate tab.
        controller.pause().resume();
        waitFor(() -> requests("WSFeed.json").size() == 2);
        settle(100);
        assertEquals(4, widget.getTabCount());

        // Offline, a restart drops to 3 tabs and disables the widget; both checks follow start()
        // with no settle, so the change happens synchronously on start.
        setOffline(true);
        controller.pause().stop().start();
        assertEquals(3, widget.getTabCount());
        assertFalse(widget.isEnabled());
        setOffline(false);
        // Back online, the restart brings back 4 tabs and enables the widget, again without
        // waiting for a server reply.
        controller.stop().start();
        assertEquals(4, widget.getTabCount());
        assertTrue(widget.isEnabled());
    }

    @Test
    public void restoresTheStoredTabAndHidesAdsOnSearch()
    {
        // Launch shows tab 1; the ad's visibility is checked only after its banner image has been
        // requested once.
        LorsaviaTabActivity tabs = launch();
        View ad = tabs.getAdView();
        assertEquals(1, tabs.getTabHost().getCurrentTab());
        waitFor(() -> requests("banner-left.png").size() == 1);
        assertEquals(View.VISIBLE, ad.getVisibility());

        // Tab 2 hides the ad (GONE), and the choice is stored in the app as current tab id 2.
        tabs.getTabHost().setCurrentTab(2);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(2, app.getCurrentTabId());

        // The stored id is applied when the activity comes back: setting it to 0 while stopped
        // makes it return on tab 0, with the ad shown again.
        controller.pause().stop();
        app.setCurrentTabId(0);
        controller.start().resume();
        assertEquals(0, tabs.getTabHost().getCurrentTab());
        assertEquals(View.VISIBLE, ad.getVisibility());

        // A search request returns true and stores tab 2 as current, but the shown tab changes
        // only once showSearch runs.
        assertTrue(tabs.onSearchRequested());
        assertEquals(2, app.getCurrentTabId());
        tabs.showSearch();
        assertEquals(2, tabs.getTabHost().getCurrentTab());
    }

    @Test
    public void releasesTheServiceWhenDestroyedBeforeOrAfterItConnects()
    {
        // The first activity is destroyed right after create, before the service connects; the
        // second runs its full lifecycle. Both must unbind, hence two unbound connections.
        Robolectric.buildActivity(LorsaviaTabActivity.class).create().destroy();
        launch();
        controller.pause().stop().destroy();
        waitFor(() -> shadowOf(app).getUnboundServiceConnections().size() == 2);
    }

    @Test
    public void refreshesTheLibraryWhenTheOrientationChanges()
    {
        LorsaviaTabActivity tabs = launch();
        // The library is a child activity, looked up under its local id "library" in the tab
        // activity's manager.
        final Activity library = tabs.getLocalActivityManager().getActivity("library");
        // The stub server lists three documents, so 3 rows means the collection has loaded.
        waitFor(() -> ScreensTest.list(library).getCount() == 3);
        ListView shown = ScreensTest.list(library);
        // With the library tab (1) current, a configuration change must rebuild the list: a
        // different ListView instance that still holds the 3 rows.
        app.setCurrentTabId(1);
        tabs.onConfigurationChanged(new Configuration(tabs.getResources().getConfiguration()));
        assertNotSame(shown, ScreensTest.list(library));
        assertEquals(3, ScreensTest.list(library).getCount());
    }

    /**
     * Presses the library tab's indicator for millis of looper time: ACTION_DOWN at time 0, settle
     * moves the clock, ACTION_UP with event time millis. Returns the latest alert dialog, or null
     * when none has been shown.
     */
    private AlertDialog pressLibraryTab(LorsaviaTabActivity tabs, long millis)
    {
        View libraryTab = tabs.getTabWidget().getChildTabViewAt(1);
        libraryTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        settle(millis);
        libraryTab.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void enterCodeDialogOpensAfterAnEightSecondPressAndRefusesAWrongCode()
    {
        LorsaviaTabActivity tabs = launch();
        // A 7000 ms press shows no dialog while an 8000 ms press opens the code dialog, so the
        // threshold lies between the two.
        assertNull(pressLibraryTab(tabs, 7000));

        AlertDialog dialog = pressLibraryTab(tabs, 8000);
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.enter_code_edit)).setText("letmein");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // settle(0) runs the work the click posted, so the toast is shown; a wrong code leaves the
        // app on live.
        settle(0);
        assertEquals("Invalid password!", ShadowToast.getTextOfLatestToast());
        assertFalse(JSONServiceOperation.isStaging());
    }

    @Test
    public void enterCodeDialogOnStagingRevertsToLiveAndRestarts()
    {
        // With staging set before launch, feed requests go to the /staging/ path, and the dialog
        // disables the code field and offers to go live instead.
        JSONServiceOperation.setIsStaging(true);
        LorsaviaTabActivity tabs = launch();
        AlertDialog dialog = pressLibraryTab(tabs, 8000);
        assertFalse(dialog.findViewById(R.id.enter_code_edit).isEnabled());
        assertEquals(tabs.getString(R.string.enter_code_dialog_go_live), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertTrue(requests("/staging/WSFeed.json").size() > 0);

        // Going live clears the staging flag, starts SplashActivity and finishes the tab activity,
        // which restarts the app.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        assertFalse(JSONServiceOperation.isStaging());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tabs.isFinishing());
    }

    /**
     * Counts the audits table through a fresh helper on every call, so waitFor sees rows that the
     * app deleted.
     */
    private long auditRows()
    {
        AuditsHelper helper = new AuditsHelper(app, service);
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "audits");
    }

    @Test
    public void sendsTheOfflineAuditsAndRemovesTheAcceptedRows()
    {
        // Two audit rows are stored before launch, as if recorded offline; launching sends each as
        // one WSAudit request carrying the URL-encoded access time (space as %20, colons as %3A)
        // and the phone id, then deletes the accepted rows.
        AuditsHelper helper = new AuditsHelper(app, service);
        for (String doc : new String[] { "issue-2027-01", "issue-2027-02" })
        {
            ContentValues row = new ContentValues();
            row.put("doc_url", doc);
            row.put("accessed_time", "2026-12-01 08:00:00");
            helper.getWritableDatabase().insert("audits", null, row);
        }
        launch();
        waitFor(() -> auditRows() == 0);
        // The prefix covers both documents, so a count of exactly 2 means one request per row.
        assertEquals(2, requests("/live/WSAudit.json?accessedTime=2026-12-01%2008%3A00%3A00&phoneId=phone-1&docUrl=issue-2027-").size());
    }

    @Test
    public void keepsTheAuditRowsThatTheServerDidNotAccept() throws Exception
    {
        ContentValues row = new ContentValues();
        row.put("doc_url", "issue-2027-01");
        row.put("accessed_time", "2026-12-01 08:00:00");
        new AuditsHelper(app, service).getWritableDatabase().insert("audits", null, row);
        launch();
        waitFor(() -> auditRows() == 0);
        // A second copy is stored after the first was sent; with the server down, a resume tries
        // to send it and the row stays, then a new server lets the next resume send and delete it.
        new AuditsHelper(app, service).getWritableDatabase().insert("audits", null, row);
        server.stop();
        controller.pause().resume();
        settle(500);
        assertEquals(1, auditRows());
        // serve starts a new server on the same port; the field is replaced so that stopHost stops
        // this one.
        server = serve(app);
        controller.pause().resume();
        waitFor(() -> auditRows() == 0);
    }

    @Test
    public void asksForTheProductListOnlyWhenTheCollectionUsesInAppPurchase() throws Exception
    {
        // The default stub collection uses in-app purchase, so launch makes one product-list
        // request to the /secure/ path with store=google.
        launch();
        waitFor(() -> requests("WSInAppProductList.json").size() == 1);
        assertEquals(1, requests("/secure/WSInAppProductList.json?phoneId=phone-1&store=google").size());

        // A collection whose only sign-in kind is email replaces it; after resume, the second feed
        // request and a settle give the app time to act, and the product-list count must still be
        // 1.
        app.setCollection(JSONServiceHandler.mapper.readValue("{\"authenticationTypes\":[\"email\"]}",
                CollectionMetadata.class));
        controller.pause().resume();
        waitFor(() -> requests("WSFeed.json").size() == 2);
        settle(100);
        assertEquals(1, requests("WSInAppProductList.json").size());
    }
}
