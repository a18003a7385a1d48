/*
 * Hosts the app's main tab bar, building the "issues", "library" and "search" tabs and adding a
 * "feeds" tab when feeds are enabled. It styles every tab button and shows or hides the
 * advertisement view depending on the selected tab. Once the service connection reports in,
 * serviceConnected queues a one-item feed request, and the reply decides whether the feeds tab is
 * added. The current tab id, the feeds flag and the preferences live in LorsaviaApplication, so
 * they survive this activity being recreated. Holding the library tab for eight seconds opens a
 * code-entry dialog, and onStart compares connectivity with wasOffline to switch the tabs between
 * online and offline modes.
 */
package com.lorsavia.android.TheUpperRoom.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.auth.AuthenticationHelper;
import com.lorsavia.android.TheUpperRoom.ecommerce.PurchaseHelper;
import com.lorsavia.android.TheUpperRoom.service.ImageServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.ServiceConnectionHelper;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSFeedOperation;
import com.lorsavia.android.TheUpperRoom.util.AuditsHelper;
import com.lorsavia.android.TheUpperRoom.util.LogWrapper;
import com.lorsavia.android.TheUpperRoom.util.StringUtils;
import com.lorsavia.android.TheUpperRoom.util.Tracker;
import com.lorsavia.android.TheUpperRoom.widgets.AdvertisementView;
import com.lorsavia.android.TheUpperRoom.widgets.WSImageView;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class LorsaviaTabActivity extends TabActivity implements ImageServiceDelegate, ServiceDelegate {
	
	private static final String TAG = "LorsaviaTabActivity";
		
	/**
	 * How long, in milliseconds, the library tab must be held before the code-entry dialog opens.
	 */
	private static final int popupDelayMs = 8000;
	
	/**
	 * These values are static, so they are shared by every instance and kept across recreation.
	 * dipUnit is 1dp in whole pixels; for example, density 2.0 gives 2.
	 */
	private static int dipUnit;
	private static int tabPaddingTop;
	/**
	 * This stays at 0 until the first setUpTabButton call computes it. After that it is reused for
	 * every tab button.
	 */
	private static int navBarHeight;
	
	/**
	 * Connectivity state at the last check. onStart compares it with the current state so that
	 * only changes between online and offline trigger a mode switch.
	 */
	private boolean wasOffline;
	
	private AdvertisementView adView = null;
	
	LorsaviaService service;	
	ServiceConnectionHelper serviceConnectionHelper;
		
	private final int enterCodeDialogId = 1;
	/**
	 * Set true by showDialogRunnable when the dialog opens during a press. The following ACTION_UP
	 * reads it to consume the release.
	 */
	private boolean tabPressed = false;
	private Handler handler = new Handler();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create the tab bar and set it up
        LogWrapper.d(TAG, "creating tabs "); 
        setContentView(R.layout.main_tabs);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        
        // calculate one unit of height in dp, and use this for padding and spacing
        dipUnit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        // The cast truncates the float. For example, at density 1.5, 8dp gives 12 px and 1dp gives
        // 1 px rather than 1.5.
        tabPaddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        
        TabHost tabHost = getTabHost();  // The activity TabHost

        Intent intent;     // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, ArticleListActivity.class);
        // Initialize a TabSpec for each tab and add it to the TabHost
        tabHost.addTab(tabHost.newTabSpec("issues").setIndicator(getString(R.string.navigator_tab), getResources().getDrawable(R.drawable.ic_tab_navigator)).setContent(intent));
        
        // Do the same for the other tabs
        intent = new Intent().setClass(this, LibraryActivity.class);
        tabHost.addTab(tabHost.newTabSpec("library").setIndicator(getString(R.string.library_tab), getResources().getDrawable(R.drawable.ic_tab_library)).setContent(intent));
         
        intent = new Intent().setClass(this, SearchActivity.class);
        tabHost.addTab(tabHost.newTabSpec("search").setIndicator(getString(R.string.search_tab), getResources().getDrawable(R.drawable.ic_tab_search)).setContent(intent));
        
        // ACTION_DOWN starts the eight-second timer, and ACTION_UP or ACTION_CANCEL cancels it.
        // The value of handled is captured before tabPressed is reset, so ACTION_UP returns true
        // only if the dialog opened during this press. That consumption stops the release from
        // also counting as a tab click. Every other path returns false, so normal taps still
        // switch tabs.
        OnTouchListener listener = new OnTouchListener() {

			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				boolean handled = tabPressed;

		        switch (event.getAction()) {
		            case MotionEvent.ACTION_DOWN: {
		            	tabPressed = false;
		            	// Removing the callback before posting keeps at most one timer pending,
		            	// even if a second ACTION_DOWN arrives.
		            	handler.removeCallbacks(showDialogRunnable);
		            	handler.postDelayed(showDialogRunnable, popupDelayMs);
		            	break;
		            }
		            case MotionEvent.ACTION_CANCEL: {
		            	tabPressed = false;
		            	handler.removeCallbacks(showDialogRunnable);
		            	break;
		            }
		            case MotionEvent.ACTION_UP: {
		            	handler.removeCallbacks(showDialogRunnable);
		            	tabPressed = false;

		            	// consume the release if the enter code dialog was shown
		            	return handled;
		            }
		        }
		        return false;	
			}
        };
   
        // Index 1 is the "library" tab, because tabs are added in the order issues, library,
        // search.
        tabHost.getTabWidget().getChildTabViewAt(1).setOnTouchListener(listener);
        
        OnTabChangeListener tabChangeListener = new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {			
				// store the current tab id
			    ((LorsaviaApplication) getApplication()).setCurrentTabId(getTabHost().getCurrentTab());
					
				TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
				InputMethodManager inputManager = (InputMethodManager)
				        getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides any soft keyboard left open by the previous tab, for example the search
				// field.
				inputManager.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
				// The indicator at index 0 ("issues") is set to GONE on every tab change.
				tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);
				
				// check if ad is set up yet, and if so, show or not show it depending on the tab
		        if( tabId != null && (tabId.equals("search") || tabId.equals("feeds"))) { 
		        	if (adView != null) {
		        		adView.setVisibility(View.GONE);
		        	}
		    	} else {
		    		if (adView != null && isServiceBound()) {
		    			adView.getNewAdvertisement(getLorsaviaService());
		    		}
		    	}
		    		
		        // Restyling is needed here because the selected tab changed, and setUpTabButton
		        // picks the text color from the selected state.
		        setUpTabButtons(tabHost);
			}
        };
        
        tabHost.setOnTabChangedListener(tabChangeListener);
        
        // figure out whether to display the Feeds tab or not
        int feedsEnabled = ((LorsaviaApplication) getApplication()).getFeedsEnabled();
        // Uses the feeds flag saved from an earlier server reply, so the feeds tab appears at once
        // without waiting for the new feed request.
        if (feedsEnabled == 1) {
        	addFeedsTab();
        }
        
        final TabWidget tabWidget = tabHost.getTabWidget();
        
        setUpTabButtons(tabHost);
        // Gives each touchable view in the tab widget a black background.
        for (View view : tabWidget.getTouchables())
{
	view.setBackgroundColor(Color.BLACK);
}
        tabHost.getCurrentTabView().setSelected(true);
        
        // Calls TabWidget.setStripEnabled(false) by reflection to hide the strip under the tabs.
        // If that fails, the fallback replaces the private mBottomLeftStrip and mBottomRightStrip
        // drawables with an empty drawable. Any failure in the fallback is ignored, which leaves
        // the default strip in place.
        try {
            Method method = tabWidget.getClass().getDeclaredMethod(
                    "setStripEnabled", new Class[] { Boolean.TYPE });
            method.invoke(tabWidget, new Object[] {false});
            
        } catch (Exception e1) {
        	try {
        		Field left = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
            	Field right = tabWidget.getClass().getDeclaredField("mBottomRightStrip");
            	
            	if (!left.isAccessible()) {
            		left.setAccessible(true);
            	}
            	if (!right.isAccessible()) {
            		right.setAccessible(true);
            	}
            	left.set(tabWidget, getResources().getDrawable(R.drawable.empty));
            	right.set(tabWidget, getResources().getDrawable(R.drawable.empty));
        	} catch (NoSuchFieldException e2) {
                // Ignore
            } catch (Exception e2) {
            }
        }
        
        // Ads are set up only in portrait; in landscape adView stays null, so every ad branch is
        // skipped. At this point service is still null, because it is only assigned in
        // serviceConnected after binding starts below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	adView = (AdvertisementView) findViewById(R.id.ad_switcher);
        	if (adView != null) {
        		adView.initAdvertisementView(null, getLorsaviaService(), this);
        	}
        }
        
        // Binding is asynchronous. serviceConnected runs when the helper reports the connection,
        // and onResume runs it again if the service is already bound.
        serviceConnectionHelper = new ServiceConnectionHelper(this);
        serviceConnectionHelper.doBindService();
    
		((LorsaviaApplication) getApplicationContext()).setTabActivity(this);

		// limit the screen orientation to portrait, if not a large screen
		int screenSize = getResources().getConfiguration().screenLayout &
        Configuration.SCREENLAYOUT_SIZE_MASK;

		// Small and normal screens, and an undefined size of 0, are locked to portrait, with the
		// sensor allowing upside-down portrait. Large and xlarge screens can rotate.
		if (screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			// limit the orientation to portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

	    // Records the starting state so that the first onStart check only reacts to a real change.
	    wasOffline = isOffline();
    }

	protected void onResume() {
		super.onResume();
		
		// already connected to service, so run serviceConnected()
  	  	if (serviceConnectionHelper != null && serviceConnectionHelper.isServiceIsBound()) {	
  	  		serviceConnected();
 	    }
		
		((LorsaviaApplication) getApplication()).restorePrefs();
		
		TabHost tabHost = getTabHost();
		TabWidget tabWidget = tabHost.getTabWidget();
		
		// put the app into its last known tab state
		final int tabId = ((LorsaviaApplication) getApplication()).getCurrentTabId();
		
		// A stored id of -1, or one past the last tab, falls back to tab 1 ("library"). For
		// example, index 3 is saved while the feeds tab is absent.
		if (tabId == -1 || tabId >= tabWidget.getChildCount()) {
			tabHost.setCurrentTab(1);
		} else {
			tabHost.setCurrentTab(tabId);
		}

		// some tabs should not display ads. Set accordingly.
		if (adView != null) {
			// getCurrentActivity returns the activity hosted in the selected tab, so the ad rule
			// matches the one used in onTabChanged.
			Activity activity = this.getCurrentActivity();
			
			if (activity instanceof SearchActivity || activity instanceof FeedsActivity) {
				adView.setVisibility(View.GONE);
			} else {
				adView.getNewAdvertisement(getLorsaviaService());
			}
		}
		
		String message = ((LorsaviaApplication) getApplication())
				.getAndClearNotificationMsg( this.getIntent());
		Tracker.trackPushNotificationEngaged(message);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		((LorsaviaApplication) getApplication()).savePrefs();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding here mirrors the doBindService call in onCreate.
		serviceConnectionHelper.doUnbindService();
	}
	
	@Override
	public void serviceConnected()
	{
		LogWrapper.d(TAG, "serviceConnected");
		//store the service
		service = serviceConnectionHelper.getLorsaviaService();
		
		// see if Feeds tab needs to be displayed
		WSFeedOperation feedOp = WSFeedOperation.createFeedOperationWithBatchSize(getBaseContext(), service, LorsaviaTabActivity.this, 1);
		service.addOperationToFrontOfQueue(feedOp, this);
	  	  		 
		// showAd is changed through setShowAd. The search and feeds tabs never get an ad.
		if (showAd && !(this.getCurrentActivity() instanceof SearchActivity) && !(this.getCurrentActivity() instanceof FeedsActivity) &&
				 adView != null) {
			adView.showAdvertisement(getLorsaviaService(), this);
		}
		
		//check if audits need uploading
		LogWrapper.d(TAG, "check if any audits need uploading...");
		AuditsHelper auditsHelper = new AuditsHelper(this, service);
		auditsHelper.uploadOfflineAudits();

		// The product list is requested only when the stored collection uses in-app purchase
		// authentication.
		if (AuthenticationHelper.hasInAppPurchaseAuthentication(((LorsaviaApplication) getApplicationContext()).getCollection(), true)) {
			PurchaseHelper.getInstance().requestProductList(service, this, getBaseContext());
		}
	}
	
    public void serviceDisconnected()
    {

    }
    
    public boolean isServiceBound() {
    	return (serviceConnectionHelper != null && serviceConnectionHelper.isServiceIsBound());
    }
    
    public void didFailServiceOperation(WSBase op, int operation)
    {
    	LogWrapper.e(TAG, "service operation failed ");
    }
    
    public  void didFinishServiceOperation(WSBase op, int operation)
    {
    	LogWrapper.d(TAG, "service operation finished " + operation);
		// The operation code selects the handling. The FeedMetadata branch adds the tab only if
		// the flag was not already 1, which avoids a duplicate tab, and then stores the flag. A
		// null or empty list sets the flag to 0 but leaves any existing feeds tab in place.
		switch (operation) {
		case 3:
		{
			// determine if Feeds have been enabled ... display in tab bar, if necessary
			if (op instanceof FeedMetadata) {
				LinkedList<FeedData> feeds = ((FeedMetadata) op).getFeeds();

				if ( feeds != null && !feeds.isEmpty() ) {
                    if (((LorsaviaApplication) getApplication()).getFeedsEnabled() != 1) {
                        addFeedsTab();
                    }

                    ((LorsaviaApplication) getApplication()).setFeedsEnabled(1);
				}
				else {
	                // no feeds configuration coming down from the server
	                ((LorsaviaApplication) getApplication()).setFeedsEnabled(0);
				}
			}
			break;
		}
		case 2:
		{		
			Toast.makeText(this, "Devices were cleared.", Toast.LENGTH_SHORT).show();
			break;
		}
		case 8:
		{
			// Queues a fresh collection request ahead of other work, with this activity as its
			// delegate.
			WSCollectionOperation collectionOp = WSCollectionOperation.createCollectionOperation(this, service, this);
			service.addOperationToFrontOfQueue(collectionOp, this);
			break;
		}
		case 11:
		{
			LogWrapper.e(TAG, "The productlist is already being setup in library activity");
			break;
		}
		default:
			break;
		}
    }
    
    /**
     * The feeds tab is appended as the fourth tab (index 3), which is the index that
     * switchToOffline removes. The new indicator gets the same black background and styling as the
     * tabs made in onCreate.
     */
    public void addFeedsTab() {
    	Resources res = getResources();
        TabHost tabHost = getTabHost();  // The activity TabHost
        Intent intent = new Intent().setClass(getBaseContext(), FeedsActivity.class);
        tabHost.addTab(tabHost.newTabSpec("feeds").setIndicator(getString(R.string.feeds_tab), res.getDrawable(R.drawable.ic_tab_feeds)).setContent(intent));

        final TabWidget tabWidget = tabHost.getTabWidget();
        
    	for (View view : tabWidget.getTouchables()) {
    		view.setBackgroundColor(Color.BLACK);
    	}
    	setUpTabButtons(tabHost);
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//don't save or restore tab state
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		//don't save or restore tab state
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		//check network status on start
		boolean isOffline = isOffline();
		// Only an actual transition triggers a switch. Staying online or staying offline does
		// nothing apart from refreshing wasOffline.
		if (isOffline && !wasOffline) {
			// was online before but now offline
			switchToOffline();
		} else if (!isOffline && wasOffline) {
			// was offline before but now online
			switchToOnline();
		}
        
		wasOffline = isOffline();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void didFailLoadingImage(String imageURL, WSImageView imageView) {
		LogWrapper.e(TAG, "loading image operation failed "+imageURL);
	}

	@Override
	public void didFinishLoadingImage(String imageURL, WSImageView imageView) {
		LogWrapper.d(TAG, "loading image operation succeeded: "+imageURL);
	}
	
	public LorsaviaService getLorsaviaService() {
		return service;
	}
	
	public void showSearch() {
		// Index 2 is the "search" tab.
		getTabHost().setCurrentTab(2);
	}
	
	private void setUpTabButtons(TabHost tabHost) {
	    // set up tab bar buttons the way we like
		TabWidget tabs = tabHost.getTabWidget();
		tabs.setPadding(0, 0, 0, 0);
		
		// Each tab indicator is cast to a RelativeLayout whose first child is the icon and second
		// child is the label, as setUpTabButton expects.
		for (int i = 0; i < tabs.getChildCount(); ++i) {
			RelativeLayout ll = (RelativeLayout) tabs.getChildAt(i);
			setUpTabButton(ll);
		}
	}

	@Override
	public boolean onSearchRequested() {
		LorsaviaApplication application = (LorsaviaApplication) getApplicationContext();
		if ( application != null ) {
		    application.setSearchRequested(true);
		}
	    ((LorsaviaApplication) getApplication()).setCurrentTabId(2);
		return true;
	}

	public void setUpTabButton(RelativeLayout tabButton) {
		tabButton.setPadding(0, 0, 0, 0);

		ImageView imageView = (ImageView) tabButton.getChildAt(0);
        TextView textView = (TextView) tabButton.getChildAt(1);
        // The selected tab gets white text and the others get opaque gray, 0xff666666.
        if (tabButton.isSelected()) {
        	textView.setTextColor(Color.WHITE);
        } else {
        	textView.setTextColor(0xff666666);
        }
        textView.setPadding(0, 0, 0, dipUnit);
		// The height is computed only once, from the first label seen, and then kept in the static
		// field.
		if (navBarHeight <= 0) {
			calculateNavBarHeight(textView);
		}
		// For example, at density 2.0 the icon gets 16 px of padding above it (8dp) and 4 px below
		// it.
		int padding = 2*dipUnit;
        imageView.setPadding(0, tabPaddingTop, 0, padding);
        
        (tabButton.getLayoutParams()).height = navBarHeight;
	}

	/**
	 * Height is the library icon's intrinsic height plus the label text size, the top padding and
	 * 5dp. For example, a 64 px icon, 24 px text and density 2.0 give 64 + 24 + 16 + 10 = 114 px.
	 */
	public void calculateNavBarHeight(TextView textView) {
		navBarHeight = getResources().getDrawable(R.drawable.ic_tab_library).getIntrinsicHeight();
		navBarHeight += (int) textView.getTextSize();
		navBarHeight += tabPaddingTop;
		
		navBarHeight += 3*dipUnit + 2*dipUnit;
	}

	public void openBrowser(String url) {
		Intent myIntent = null;
		if (url.startsWith("market://")) {
			myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			LogWrapper.i(TAG, "launching market activity");
		}
		if (myIntent == null) {
			myIntent = new Intent(this, com.lorsavia.android.TheUpperRoom.activities.BrowserActivity.class);
			((LorsaviaApplication) getApplication()).setBrowserUrl(url);
			LogWrapper.i(TAG, "launching browser activity ");
		}

		startActivity(myIntent);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case enterCodeDialogId:
			dialog = createEnterCodeDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private Dialog createEnterCodeDialog() {
		final LayoutInflater factory = LayoutInflater.from(this);
	    final View view = factory.inflate(R.layout.enter_code_dialog, null);
	    final LorsaviaTabActivity activity = this;
	    AlertDialog dialog = new AlertDialog.Builder(this)
	    	.setTitle(R.string.enter_code_dialog_title)
	    	.setView(view)
	        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {

	            	/* User clicked OK so do some stuff */
	            	if ( !JSONServiceOperation.isStaging() ) {
		                final EditText et_inputCode     = (EditText) view.findViewById(R.id.enter_code_edit);
		                String inputCode = et_inputCode.getText().toString().trim().toLowerCase();

		            	String requestedAction = StringUtils.getMD5(inputCode);
		            	String message = null;

		            	if (requestedAction.equals("ee7a3f1e08a55f9ef2f721b809129f69") || requestedAction.equals("ef95ba0ecf33e053dddabdcff54ae88c")) {
		            		// staging
	                    	LogWrapper.d(TAG, "Accepted, changing to use staging");
	                    	// After switching to staging, the code is stored so the dialog shows
	                    	// it next time. The app then restarts from SplashActivity and this
	                    	// activity finishes, so everything reloads under the new setting.
	                    	JSONServiceOperation.setIsStaging(true);

		            		((LorsaviaApplication) getApplication()).setEnterCodeDialogCode(inputCode);
		            		Intent i = new Intent(activity, SplashActivity.class);
							startActivity(i);
							finish();

	                    	message = "Accepted, changed to use staging.";
		            	} else if (requestedAction.equals("275c74140224026380b29b2412d25121") || requestedAction.equals("dcaa9fd4f23aaf0c29f540becf35b46f")) {
		            		// Throws on purpose, and the exception is not caught here.
		            		throw new RuntimeException("Test crash");
		            	} else if (requestedAction.equals("eb55e0bea721a7ac401312b0322ec30d") || requestedAction.equals("e07d6712509aee59c4ad199ffca9c759")) {
		            		message = "ttydevice is no longer supported. Uninstall/reinstall the app instead.";
	                    } else if (requestedAction.equals("94a08da1fecbb6e8b46990538c7b50b2")) {
		            		// Builds a diagnostic summary and shows it in its own dialog with a
		            		// Copy button that puts it on the clipboard. appVersion stays empty if
		            		// the version lookup fails.
		            		StringBuilder builder = new StringBuilder();

		            		LorsaviaApplication app = (LorsaviaApplication) getApplication();
		            		String appVersion = "";
							try {
								appVersion = JSONServiceOperation.getVersion(activity);
							} catch (Exception e1) {}
		            		String platform = LorsaviaApplication.isAmazonApp()?"Amazon":"Google";
		            		String platformInfo = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " - " + android.os.Build.VERSION.RELEASE;

	                    	builder.append("Publication Name : ").append(LorsaviaApplication.getPublicationName())
	                    		.append("\nApp Version : ").append(appVersion)
	                    		.append("\nPush Token : ").append(app.getPushToken())
	                    		.append("\nDevice Id : ").append(app.getPhoneId())
	                    		.append("\nSubscriber Id : ").append(app.getSubscriberId())
	                    		.append("\nPlatform : ").append(platform)
	                    		.append("\nPlatform Info : ").append(platformInfo);

	                    	final String shareText = builder.toString();

	                    	new AlertDialog.Builder(LorsaviaTabActivity.this)
	                    		.setTitle(R.string.enter_code_dialog_title)
	                        	.setMessage(builder.toString())
	                        	.setPositiveButton("Okay",
	                            	new DialogInterface.OnClickListener() {
	                                	public void onClick(DialogInterface dialog, int whichButton) {
	                                		dialog.cancel();
	                                	}
	                                }
	                            )
	                            .setNegativeButton("Copy",
	                            	new DialogInterface.OnClickListener() {
	                                	public void onClick(DialogInterface dialog, int whichButton) {
	                                		ClipboardManager clipboard =
	                	                        (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	                                		ClipData clip = ClipData.newPlainText("", shareText);
	                                		clipboard.setPrimaryClip(clip);
	                                		
	                                	}
	                                }
	                            )
	                            .create()
	                            .show();
	                    } else {
		            		message = "Invalid password!";
		            	}
	                	// message stays null only in the diagnostics branch, which shows its own
	                	// dialog instead of a toast.
	                	if (message != null) {
	                		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	                	}
	            	} else {
	            		// In staging the input field is disabled by onPrepareDialog, so OK here
	            		// always means going back to live and restarting from SplashActivity.
	            		String message = "Reverted to using live." ;
	            		// revert back to live
	            		JSONServiceOperation.setIsStaging(false);

	            		Intent i = new Intent(activity, SplashActivity.class);
						startActivity(i);
						finish();

	                	Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	            	}
	            }
	        })
	        .setNegativeButton(R.string.alert_dialog_cancel, null).create();
	    return dialog;
	}
	
	private Runnable showDialogRunnable = new Runnable() {
		@Override
		public void run() {
			// tabPressed is set before the dialog shows so that the ACTION_UP still pending from
			// the same press is consumed.
			tabPressed = true;
			showDialog(enterCodeDialogId);
		}
	};
	
	@Override	
	protected void onPrepareDialog (int id, Dialog dialog) {
	  switch(id) {
	  case enterCodeDialogId:    	
		  LogWrapper.d(TAG, "show dialog");
		  EditText et = (EditText) dialog.findViewById(R.id.enter_code_edit);
		  // The field is prefilled with the last accepted code and locked while staging is on, and
		  // the positive button label switches to the go-live text.
		  et.setText( ((LorsaviaApplication) getApplication()).getEnterCodeDialogCode() );
		  et.setEnabled(!JSONServiceOperation.isStaging());
		  ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setText(JSONServiceOperation.isStaging() ? R.string.enter_code_dialog_go_live : R.string.alert_dialog_ok);
		  break;
	  }
	  super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * Disables the tab widget and moves to tab 0. If a fourth indicator exists, it removes that
	 * view, which is the feeds tab added by addFeedsTab.
	 */
	public void switchToOffline() {
		getTabWidget().setEnabled(false);
		
		getTabWidget().setCurrentTab(0); //this sets to the first tab
		
		if (getTabWidget().getTabCount() > 3) {
			getTabWidget().removeView(getTabWidget().getChildTabViewAt(3));
		}
	}
	
	public void switchToOnline() {
		getTabWidget().setEnabled(false);
		
		// serviceConnected is rerun while the tab widget is disabled, which refreshes the feed
		// check, the ad, the audits and the product list. The feeds tab is re-added only if the
		// flag is 1 and no fourth tab exists.
		serviceConnected();
		
		getTabWidget().setEnabled(true);
		
		int feedsEnabled = ((LorsaviaApplication) getApplication()).getFeedsEnabled();
        if (feedsEnabled == 1 && getTabWidget().getTabCount() <= 3) {
        	addFeedsTab();
        }
		
	}
	
	public AdvertisementView getAdView() {
		return adView;
	}
	
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
	     super.onConfigurationChanged(newConfig);
	     
	     //refresh library if we switch orientation
	     if (getTabHost() != null && ((LorsaviaApplication) getApplication()).getCurrentTabId() == 1) {
	    	 String tag = getTabHost().getCurrentTabTag();
		     LibraryActivity library = (LibraryActivity) getLocalActivityManager().getActivity(tag);
		     library.showIssues();
	     }
	     
	  }

	  public boolean isOffline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo net = cm.getActiveNetworkInfo();
	    // The app counts as offline when there is no active network or it is neither connected nor
	    // connecting, so a connecting network counts as online.
	    return net == null || !net.isConnectedOrConnecting();
	  }
	  
	  /**
	   * Ads are allowed by default, and serviceConnected checks this flag before showing one.
	   */
	  private boolean showAd = true;
	  
	  public void setShowAd(boolean bool) {
		  showAd = bool;
	  }
}
