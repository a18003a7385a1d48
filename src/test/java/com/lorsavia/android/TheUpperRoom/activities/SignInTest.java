/*
 * Tests e-mail sign-in, the no-access dialog, web sign-in and link handling, using the stub
 * server's subscribers keyed by e-mail address. signIn builds the login screen, waits for its
 * service, types an address and presses the button; dialogMessage waits for a result alert rather
 * than a progress dialog and returns its message. Outcomes are checked through the app's stored
 * subscriber id, browser URL and collection, the requests the server got, toasts, and the intents
 * of started activities.
 */
package com.lorsavia.android.TheUpperRoom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.lorsavia.android.TheUpperRoom.Host;
import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * E-mail and web sign-in, the no-access dialog that starts them, and the in-app browser.
 */
public class SignInTest extends Host
{
    private SubMgmtLoginActivity signIn(String email)
    {
        final SubMgmtLoginActivity login = Robolectric.buildActivity(SubMgmtLoginActivity.class).setup().get();
        // The login screen's service field is set only once binding connects, so the click waits
        // until then.
        waitFor(() -> login.lorsaviaService != null);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    private String dialogMessage()
    {
        // ProgressDialog is an AlertDialog subclass and shows while the request runs, so it is
        // passed over until the result dialog appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static DocumentMetadata document(String json) throws Exception
    {
        return JSONServiceHandler.mapper.readValue(json, DocumentMetadata.class);
    }

    @Test
    public void aKnownEmailSignsInAndCloses()
    {
        // The stub server knows this address: signing in stores its id, refetches the collection
        // for this phone, shows the custom login toast and marks the third document entitled.
        final SubMgmtLoginActivity login = signIn("reader@example.com");
        waitFor(() -> login.isFinishing());
        assertEquals("S-1001", app.getSubscriberId());
        assertEquals(1, requests("/live/WSSubscriber.json?email=reader%40example.com&phoneId=phone-1").size());
        assertEquals(1, requests("/live/WSCollection.json?phoneId=phone-1").size());
        assertTrue(ShadowToast.getLatestToast().getView().getId() == R.id.login_toast_root);
        assertTrue(app.getCollection().getDocuments().get(2).isEntitled());
    }

    @Test
    public void anInvalidEmailIsRefusedBeforeAnythingIsSentAndSubscribeOpensTheSubscribePage() throws Exception
    {
        // The collection holds only a subscribe URL, so the subscribe button has a page to open.
        app.setCollection(JSONServiceHandler.mapper.readValue("{\"subscribeUrl\":\"http://127.0.0.1:8089/subscribe.html\"}",
                CollectionMetadata.class));
        SubMgmtLoginActivity login = signIn("not-an-email");
        // The address is checked locally: a toast shows the e-mail error and no subscriber request
        // is made.
        settle(100);
        assertEquals(login.getString(R.string.email_error_text), ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests("WSSubscriber.json").size());

        login.findViewById(R.id.subscribe_button).performClick();
        assertEquals(BrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("http://127.0.0.1:8089/subscribe.html", app.getBrowserUrl());
    }

    @Test
    public void failuresShowTheirDialogs()
    {
        // For an unknown address the dialog's positive button opens the contact-us URL with its
        // parameters, and afterwards the subscribe button leads there too.
        SubMgmtLoginActivity login = signIn("stranger@example.com");
        assertEquals("No subscription was found for stranger@example.com.", dialogMessage());
        String contactUs = login.getContactUsUrlWithParams();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        assertEquals(contactUs, app.getBrowserUrl());
        // The browser URL is cleared between checks, so each assertion proves a new navigation.
        app.setBrowserUrl(null);
        login.findViewById(R.id.subscribe_button).performClick();
        assertEquals(contactUs, app.getBrowserUrl());
        // Clears the dialog record, so dialogMessage waits for the next dialog rather than
        // returning the previous one.
        ShadowDialog.reset();
        // An address already at its device limit; this dialog's negative button leads to the
        // contact URL.
        signIn("family@example.com");
        assertEquals("This subscription is already used on its maximum number of devices.", dialogMessage());
        app.setBrowserUrl(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle(0);
        assertEquals(contactUs, app.getBrowserUrl());
        ShadowDialog.reset();
        // With the server stopped the request fails, the unavailable message shows, and its
        // positive button finishes the login screen.
        server.stop();
        login = signIn("reader@example.com");
        assertEquals(login.getString(R.string.login_unavailable), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        assertTrue(login.isFinishing());
    }

    @Test
    public void aSignedInReaderWithoutAccessGetsTheNoAccessDialog() throws Exception
    {
        // After sign-in the screen finishes and starts the no-access dialog for this document, and
        // that dialog's negative button is hidden.
        app.setCurrentDocument(document("{\"url\":\"issue-2027-03\"}"));
        final SubMgmtLoginActivity login = signIn("lapsed@example.com");
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NoAccessDialog.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(NoAccessDialog.class, next).setup();
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void theLibraryStartsTheRightSignInScreenForADocumentTheReaderCannotOpenAndOpensItOnceSignedIn()
    {
        ActivityController<LorsaviaTabActivity> controller = Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        LorsaviaTabActivity tabs = controller.get();
        final Activity library = tabs.getLocalActivityManager().getActivity("library");
        waitFor(() -> ScreensTest.list(library).getCount() == 3);
        // Row 1 leads to web sign-in and row 2 to e-mail sign-in, each through the no-access
        // dialog's negative button.
        String[] screens = { UaeLoginActivity.class.getName(), SubMgmtLoginActivity.class.getName() };
        for (int position = 1; position <= 2; position++)
        {
            ScreensTest.list(library).performItemClick(null, position, position);
            Intent dialog = shadowOf(app).getNextStartedActivity();
            assertEquals(NoAccessDialog.class.getName(), dialog.getComponent().getClassName());
            Robolectric.buildActivity(NoAccessDialog.class, dialog).setup();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            settle(0);
            assertEquals(screens[position - 1], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // The last no-access dialog's positive button opens the subscribe page in the in-app
        // browser.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0);
        assertEquals(BrowserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getBrowserUrl().endsWith("/subscribe.html"));

        // Row 1 is picked again and the tabs pause while the login screen is on top; after signing
        // in and resuming, the same row opens in the navigator with its article list.
        ScreensTest.list(library).performItemClick(null, 1, 1);
        controller.pause();
        final SubMgmtLoginActivity login = signIn("reader@example.com");
        waitFor(() -> login.isFinishing());
        assertEquals(R.id.login_toast_root, ShadowToast.getLatestToast().getView().getId());
        controller.resume();
        ScreensTest.list(library).performItemClick(null, 1, 1);
        final Activity navigator = tabs.getCurrentActivity();
        waitFor(() -> ScreensTest.items(navigator).contains("Seasons of waiting"));
    }

    @Test
    public void webSignInLoadsTheDocumentsLoginPageWithItsParameters() throws Exception
    {
        // The login URL already has a query, so the app's parameters are appended with &, and the
        // subscriber id comes last; a progress dialog shows until the page finishes.
        app.setCurrentDocument(document("{\"uaeLoginUrl\":\"http://127.0.0.1:8089/login.html?issue=2\"}"));
        app.setSubscriberId("S-1001");
        UaeLoginActivity login = Robolectric.buildActivity(UaeLoginActivity.class).setup().get();
        WebView webView = login.findViewById(R.id.uae_webview);
        assertEquals("http://127.0.0.1:8089/login.html?issue=2&app=true&platform=android&version=1.0&subscriberId=S-1001",
                shadowOf(webView).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Without a query the parameters start with ?, and with no stored subscriber id that
        // parameter is left out.
        app.setCurrentDocument(document("{\"uaeLoginUrl\":\"http://127.0.0.1:8089/login.html\"}"));
        app.setSubscriberId(null);
        login = Robolectric.buildActivity(UaeLoginActivity.class).setup().get();
        assertEquals("http://127.0.0.1:8089/login.html?app=true&platform=android&version=1.0",
                shadowOf((WebView) login.findViewById(R.id.uae_webview)).getLastLoadedUrl());
    }

    @Test
    public void marketLinksGoToTheSystemAndOthersToTheInAppBrowser()
    {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // market: links leave the app through an ACTION_VIEW intent; other links start
        // BrowserActivity, whose WebView, the first child of its content, loads the URL.
        tabs.openBrowser("market://details?id=x");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=x", market.getDataString());

        tabs.openBrowser("http://127.0.0.1:8089/contact.html");
        Intent browser = shadowOf(app).getNextStartedActivity();
        BrowserActivity shown = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
        WebView webView = (WebView) ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:8089/contact.html", shadowOf(webView).getLastLoadedUrl());
    }
}
