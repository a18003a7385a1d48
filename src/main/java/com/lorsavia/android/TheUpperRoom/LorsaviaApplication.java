/*
 * Process-wide singleton that screens reach through getAppContext or getApplication to share
 * session state: the collection, the picked document, ids, push token, browser address and current
 * tab. onCreate publishes the instance before restorePrefs so that static helpers work. It then
 * wraps the default uncaught-exception handler so that a crash first builds a bug report and then
 * passes on to the previous handler. Only feedsEnabled, subscriberId, emailAddress, pushToken and
 * the collection (as JSON through the shared Jackson mapper) outlive the process; the other fields
 * live in memory only, and nothing is stored until savePrefs is called.
 */
package com.lorsavia.android.TheUpperRoom;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.lorsavia.android.TheUpperRoom.activities.LorsaviaTabActivity;
import com.lorsavia.android.TheUpperRoom.auth.AuthenticationHelper;
import com.lorsavia.android.TheUpperRoom.service.handlers.JSONServiceHandler;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSBugReportOperation;
import com.lorsavia.android.TheUpperRoom.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

/**
 * Holds the app's state in memory; savePrefs and restorePrefs keep the lasting part of it in the
 * shared preferences. It also posts push notifications and reports uncaught exceptions.
 */
public class LorsaviaApplication extends Application
{
    private static final String TAG = "LorsaviaApplication";
    /**
     * Name of the preferences file that both savePrefs and restorePrefs use; renaming it would
     * make stored values unreachable.
     */
    private static final String PREFS = "lorsavia";
    /**
     * Channel id that sendNotification registers before each post; registering an existing id
     * again keeps the existing channel.
     */
    private static final String CHANNEL = "issues";
    /**
     * Intent extra key that sendNotification writes and getAndClearNotificationMsg reads and
     * removes.
     */
    public static final String EXTRA_NOTIFICATION_MSG = "com.lorsavia.notification";

    /**
     * Set in onCreate; before that, getAppContext returns null and getPublicationName and
     * getMixpanel cannot work.
     */
    private static LorsaviaApplication instance;

    /**
     * Guards restorePrefs so that a later call cannot overwrite newer in-memory values with the
     * older stored ones.
     */
    private boolean prefsRestored;
    private int feedsEnabled;
    /**
     * Starts at -1 until a tab id is set, and is not saved.
     */
    private int currentTabId = -1;
    private LorsaviaTabActivity tabActivity;
    private CollectionMetadata collection;
    private DocumentMetadata currentDocument;
    private String subscriberId;
    private String emailAddress;
    private String pushToken;
    private String browserUrl;
    private String enterCodeDialogCode;
    private boolean searchRequested;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before restorePrefs and before the crash handler is installed, because the handler's
        // report calls getPublicationName, which reads this static.
        instance = this;
        restorePrefs();

        // Kept so that the previously installed crash behaviour still runs after the report is
        // built.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable e)
            {
                // Stays empty when the version lookup throws, so the report is still built.
                String appVersion = "";
                try
                {
                    appVersion = JSONServiceOperation.getVersion(LorsaviaApplication.this);
                }
                catch (Exception e1)
                {
                }
                // The report carries the publication name, app version, OS release, package name
                // and stack trace, tagged as an exception.
                WSBugReportOperation.createBugReportOperation(LorsaviaApplication.this, getPublicationName(),
                        appVersion, Build.VERSION.RELEASE, getPackageName(), LogWrapper.getStackTraceString(e),
                        WSBugReportOperation.BugType.EXCEPTION);
                // When no handler was installed before, the thread just ends after the report.
                if (previous != null)
                    previous.uncaughtException(thread, e);
            }
        });
    }

    public static Context getAppContext()
    {
        return instance;
    }

    public static MixpanelAPI getMixpanel()
    {
        return MixpanelAPI.getInstance(instance);
    }

    public static boolean isAmazonApp()
    {
        // Compares the manufacturer name ignoring case; onLaunchComplete uses it to choose ADM
        // over FCM.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getPublicationName()
    {
        return instance.getString(R.string.app_name);
    }

    public void savePrefs()
    {
        // Keys must match the ones restorePrefs reads; a null string value removes its key instead
        // of storing a value.
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putInt("feedsEnabled", feedsEnabled)
                .putString("subscriberId", subscriberId)
                .putString("emailAddress", emailAddress)
                .putString("pushToken", pushToken);
        // Serialised in its own try so that a failure still saves the other values; the collection
        // stored earlier then stays as it was.
        try
        {
            editor.putString("collection",
                    collection == null ? null : JSONServiceHandler.mapper.writeValueAsString(collection));
        }
        catch (Exception e)
        {
            LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
        }
        // apply writes in the background and returns at once; the values in memory are already
        // current.
        editor.apply();
    }

    /**
     * Reads the stored values once, when the process starts; after that the values in memory are
     * the newer ones.
     */
    public void restorePrefs()
    {
        if (prefsRestored)
            return;
        prefsRestored = true;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // 0 when never saved.
        feedsEnabled = prefs.getInt("feedsEnabled", 0);
        subscriberId = prefs.getString("subscriberId", null);
        emailAddress = prefs.getString("emailAddress", null);
        pushToken = prefs.getString("pushToken", null);
        String json = prefs.getString("collection", null);
        try
        {
            // A stored collection that no longer parses leaves collection null and is logged; the
            // stored JSON stays until the next savePrefs.
            collection = json == null ? null : JSONServiceHandler.mapper.readValue(json, CollectionMetadata.class);
        }
        catch (Exception e)
        {
            LogWrapper.e(TAG, LogWrapper.getStackTraceString(e));
        }
    }

    /**
     * Posts the message's "default" text; opening the notification starts the tab host with it.
     */
    public void sendNotification(Bundle extras)
    {
        // Falls back to the new_issue_default_message string when the extras lack "default" or
        // hold null for it.
        String message = extras.getString("default", getString(R.string.new_issue_default_message));
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        Intent intent = new Intent(this, LorsaviaTabActivity.class)
                .putExtra(EXTRA_NOTIFICATION_MSG, message)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with UPDATE_CURRENT means every notification shares one PendingIntent,
        // whose extra is replaced with the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating the channel on each post ensures it exists before notify uses it.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, getPublicationName(),
                NotificationManager.IMPORTANCE_DEFAULT));
        // Fixed id 1: a new notification replaces the shown one instead of stacking; auto-cancel
        // removes it once tapped.
        manager.notify(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getPublicationName())
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    /**
     * The text of the notification that started the activity, removed so that it counts once;
     * null when there is none.
     */
    public String getAndClearNotificationMsg(Intent intent)
    {
        String message = intent.getStringExtra(EXTRA_NOTIFICATION_MSG);
        // Removing the extra from the Intent object means a later read of the same intent, for
        // example on resume, gets null.
        intent.removeExtra(EXTRA_NOTIFICATION_MSG);
        return message;
    }

    /**
     * The document picked in the library as it stands in the collection held now (the one with the
     * same url); null when none was picked.
     */
    public DocumentMetadata getCurrentDocument()
    {
        // Matching by url returns the entry from the collection held now, so a collection fetched
        // after the pick yields its fresh copy rather than the object picked earlier.
        if (currentDocument != null && currentDocument.getUrl() != null && collection != null
                && collection.getDocuments() != null)
        {
            for (DocumentMetadata document : collection.getDocuments())
            {
                if (currentDocument.getUrl().equals(document.getUrl()))
                    return document;
            }
        }
        // Falls back to the picked object when it has no url, there is no collection or document
        // list, or no url matches.
        return currentDocument;
    }

    public void setCurrentDocument(DocumentMetadata currentDocument)
    {
        this.currentDocument = currentDocument;
    }

    public String getPhoneId()
    {
        return AuthenticationHelper.getDeviceId();
    }

    public int getFeedsEnabled()
    {
        return feedsEnabled;
    }

    public void setFeedsEnabled(int feedsEnabled)
    {
        this.feedsEnabled = feedsEnabled;
    }

    public int getCurrentTabId()
    {
        return currentTabId;
    }

    public void setCurrentTabId(int currentTabId)
    {
        this.currentTabId = currentTabId;
    }

    public LorsaviaTabActivity getTabActivity()
    {
        return tabActivity;
    }

    public void setTabActivity(LorsaviaTabActivity tabActivity)
    {
        this.tabActivity = tabActivity;
    }

    public CollectionMetadata getCollection()
    {
        return collection;
    }

    public void setCollection(CollectionMetadata collection)
    {
        this.collection = collection;
    }

    public String getSubscriberId()
    {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId)
    {
        this.subscriberId = subscriberId;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public String getPushToken()
    {
        return pushToken;
    }

    public void setPushToken(String pushToken)
    {
        this.pushToken = pushToken;
    }

    public String getBrowserUrl()
    {
        return browserUrl;
    }

    public void setBrowserUrl(String browserUrl)
    {
        this.browserUrl = browserUrl;
    }

    public String getEnterCodeDialogCode()
    {
        return enterCodeDialogCode;
    }

    public void setEnterCodeDialogCode(String enterCodeDialogCode)
    {
        this.enterCodeDialogCode = enterCodeDialogCode;
    }

    public void setSearchRequested(boolean searchRequested)
    {
        this.searchRequested = searchRequested;
    }
}
