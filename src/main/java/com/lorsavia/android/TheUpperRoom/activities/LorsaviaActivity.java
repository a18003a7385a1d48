/*
 * Subclasses that need the service call doBindService; the helper created there is what onDestroy
 * unbinds, so a screen that never binds skips unbinding. Results reach a screen through the
 * ServiceDelegate callbacks along with the operation's id. Shared state lives in the application
 * object, such as the address that openBrowser hands to BrowserActivity.
 */
package com.lorsavia.android.TheUpperRoom.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.notification.adm.AdmHelper;
import com.lorsavia.android.TheUpperRoom.notification.fcm.FirebaseInstanceIdServiceImpl;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.ServiceConnectionHelper;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

/**
 * Base of the app's screens: binds LorsaviaService until destroyed, shows a loading dialog, opens
 * the tabs and the browser. The service callbacks do nothing unless a screen overrides them.
 */
public class LorsaviaActivity extends Activity implements ServiceDelegate
{
    /**
     * Null until set through setLorsaviaService; subclasses such as ArticleListActivity check it
     * before queuing work.
     */
    protected LorsaviaService lorsaviaService;
    /**
     * String resource that the loading dialog shows; a subclass may replace it before calling
     * setLoading.
     */
    protected int loadingMessage = R.string.loading_wait_message;
    /**
     * Non-null exactly while the dialog is showing.
     */
    private ProgressDialog loadingDialog;
    private ServiceConnectionHelper serviceConnectionHelper;

    public void doBindService()
    {
        serviceConnectionHelper = new ServiceConnectionHelper(this);
        serviceConnectionHelper.doBindService();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Null when doBindService never ran.
        if (serviceConnectionHelper != null)
            serviceConnectionHelper.doUnbindService();
    }

    public void setLorsaviaService(LorsaviaService lorsaviaService)
    {
        this.lorsaviaService = lorsaviaService;
    }

    public LorsaviaService getLorsaviaService()
    {
        return lorsaviaService;
    }

    public LorsaviaApplication getLorsaviaApp()
    {
        return (LorsaviaApplication) getApplication();
    }

    @Override
    public void serviceConnected()
    {
    }

    @Override
    public void serviceDisconnected()
    {
    }

    @Override
    public void didFinishServiceOperation(WSBase operationResult, int serviceId)
    {
    }

    @Override
    public void didFailServiceOperation(WSBase operationResult, int serviceId)
    {
    }

    public void setLoading(boolean loading)
    {
        // Showing while already shown keeps the first dialog; hiding when none is open does
        // nothing.
        if (loading && loadingDialog == null)
        {
            loadingDialog = ProgressDialog.show(this, null, getString(loadingMessage));
        }
        else if (!loading && loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void openTabs()
    {
        startActivity(new Intent(this, LorsaviaTabActivity.class));
    }

    /**
     * Starts push registration: ADM on Amazon devices that have it, FCM everywhere else.
     */
    public void onLaunchComplete()
    {
        AdmHelper admHelper = AdmHelper.getInstance();
        // Both must hold: an Amazon device without ADM falls back to FCM.
        if (LorsaviaApplication.isAmazonApp() && admHelper.checkAdmAvailable())
            admHelper.setup(this);
        else
            FirebaseInstanceIdServiceImpl.sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken(), this);
    }

    public boolean isOffline()
    {
        NetworkInfo net = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network or one that is not connecting counts as offline; a network that is
        // still connecting counts as online.
        return net == null || !net.isConnectedOrConnecting();
    }

    /**
     * market: URLs go to the system; every other URL opens in the in-app browser.
     */
    public void openBrowser(String url)
    {
        // url must not be null.
        if (url.startsWith("market://"))
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }
        // The address travels through application state, not an intent extra; BrowserActivity
        // reads it in onCreate.
        getLorsaviaApp().setBrowserUrl(url);
        startActivity(new Intent(this, BrowserActivity.class));
    }

    /**
     * Shows the items as this screen's list.
     */
    protected ListView showList(List<String> items)
    {
        // Each call builds a new ListView that replaces the whole content view; it is returned so
        // callers can attach click listeners.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        setContentView(list);
        return list;
    }
}
