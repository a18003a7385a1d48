/*
 * Shows a launch screen and opens the main tabs only when two independent conditions both hold:
 * the sponsor or timeout delay has run out, and the license is accepted. The delay path starts in
 * serviceConnected, which queues a sponsored-advertisement request. Its result arrives in
 * didFinishServiceOperation or didFailServiceOperation, which post delayed messages to the
 * handler. The handler either loads the sponsor image (whose load callbacks post a further
 * timeout) or marks the delay as elapsed. The license path sets licensed either at once or from
 * onAllowed. Both paths meet in finishIfReady, and onDestroy clears any messages still queued.
 */
package com.lorsavia.android.TheUpperRoom.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.service.ImageServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.ServiceDelegate;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSAdvertisementOperation;
import com.lorsavia.android.TheUpperRoom.util.GoogleLicensingHandler;
import com.lorsavia.android.TheUpperRoom.util.LogWrapper;
import com.lorsavia.android.TheUpperRoom.util.StringUtils;
import com.lorsavia.android.TheUpperRoom.util.Tracker;
import com.lorsavia.android.TheUpperRoom.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class SplashActivity extends LorsaviaActivity 
    implements 
        ViewSwitcher.ViewFactory, 
        ImageServiceDelegate, 
        ServiceDelegate,
        GoogleLicensingHandler.LicenseNotifier {
	
    private static final String LOG_TAG = "SplashActivity";
    /**
     * Wait applied after the advertisement request succeeds or fails, before the handler acts on
     * the result.
     */
    private static final long MESSAGE_DELAY_MS = 1000L;
    /**
     * How long a loaded sponsor image stays on screen; with an ad the splash lasts at least 1000 +
     * 3500 = 4500 ms plus the image load time, and without one about 1000 ms.
     */
    private static final long AD_DELAY_MS = 3500;
	/**
	 * Handler message codes; MSG_TIMEOUT ends the delay path and MSG_SHOW_SPONSOR starts the image
	 * load.
	 */
	private static final int MSG_TIMEOUT = 1;
	private static final int MSG_SHOW_SPONSOR = 2;

	private WSImageView splashSwitcher;
	/**
	 * Set only from a successful advertisement result whose link is non-null; it decides whether
	 * the sponsor image is shown and is reported to the tracker once the image loads.
	 */
	private String imageLink = null;
	/**
	 * Readiness flags joined by finishIfReady; both start false in onCreate and are only ever set
	 * to true.
	 */
	private boolean timerElapsed;
	private boolean licensed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        splashSwitcher = (WSImageView) findViewById(R.id.splashswitcher);
        licensed = false;
        timerElapsed = false;
        
        splashSwitcher.initialize(this, null);
        // In landscape both the sponsor image and its loading placeholder are fit-centered rather
        // than keeping the layout's scale type.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            splashSwitcher.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageView loadingImageView = (ImageView) splashSwitcher.getLoadingImageView();
            loadingImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        doBindService();
        
        String licensing = getString(R.string.licensing);
        // A resource value of "google" (any case) starts a runtime check whose answer comes back
        // through onAllowed or onDisallowed; any other value counts as licensed straight away.
        if (licensing.equalsIgnoreCase("google")) {
            GoogleLicensingHandler licensingHandler = new GoogleLicensingHandler(this, this);
            licensingHandler.checkLicensing();
        } else {
            licensed = true;
        }

        LorsaviaApplication.getMixpanel();
        Tracker.trackAppOpened();
        
    }
	
	@Override
	public void serviceConnected() {
        // The image view needs the service and this delegate before loadSponsorImage runs, so that
        // its load callbacks reach this activity.
        splashSwitcher.setService(lorsaviaService);
        splashSwitcher.setDelegate(this);
		// The advertisement result is delivered to didFinishServiceOperation or
		// didFailServiceOperation, which drive the rest of the delay path.
		WSAdvertisementOperation op = WSAdvertisementOperation.createSponsoredAdvertisementOperation(getBaseContext(), lorsaviaService, this);
		lorsaviaService.addOperationToFrontOfQueue(op, this);
	}
	
	/**
	 * Marks the delay half as done; the transition happens only if the license half is also done.
	 */
	private void onDelayElapsed() {
	    timerElapsed = true;
	    finishIfReady();
	}
	
	/**
	 * Called from both the timer path and the license path, in whichever order they finish.
	 * Whichever arrives last triggers the transition, once; a splash that is finishing opens nothing.
	 */
	private void finishIfReady() {
	    if (timerElapsed && licensed && !isFinishing()) {
	        splashSwitcher.setVisibility(View.GONE);
	        openTabs();
	        onLaunchComplete();
	        finish();
	    }
	}
	
	private void loadSponsorImage() {
	    try {
	        if (imageLink != null) {
	            // Success or failure of the load is reported through didFinishLoadingImage or
	            // didFailLoadingImage, which end the delay in either case.
	            splashSwitcher.loadImage(imageLink, true);
	        }
	        
	    } catch (Exception ex) {
	        ex.printStackTrace();
	        LogWrapper.e(LOG_TAG, "Error adding sponsor view: " + LogWrapper.getStackTraceString(ex));
	        // don't sit there forever if we can't get the sponsor screen;
	        onDelayElapsed();
	    }
	}

	@Override
	public void didFailServiceOperation(WSBase base, int operationID) {
		LogWrapper.i(LOG_TAG, "failed service op");
		Message msg = new Message();
		msg.what = SplashActivity.MSG_TIMEOUT;
		handler.sendMessageDelayed(msg, MESSAGE_DELAY_MS);
	}

	@Override
	public void didFinishServiceOperation(WSBase base, int operationID) {
		LogWrapper.i(LOG_TAG, "finished service op");
		if (base instanceof AdvertisementMetadata) {
			AdvertisementMetadata ad = (AdvertisementMetadata) base;
			// A result without a link leaves any earlier link untouched, so a null here does not
			// clear it.
			if (ad.getImageLink() != null) {
				imageLink = ad.getImageLink();
			}
		}

		Message msg = new Message();
		// With a link the sponsor is loaded after 1000 ms; without one the delay simply ends after
		// 1000 ms.
		if (imageLink != null) {
			msg.what =  MSG_SHOW_SPONSOR;
			handler.sendMessageDelayed(msg, MESSAGE_DELAY_MS);
		} else{
			msg.what = MSG_TIMEOUT;
			handler.sendMessageDelayed(msg, MESSAGE_DELAY_MS);
		}
	}

	/**
	 * Created with no explicit Looper, so it is bound to the thread that builds the activity, and
	 * every callback below runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_TIMEOUT: {
					onDelayElapsed();
					break;
				}
				case MSG_SHOW_SPONSOR: {
					loadSponsorImage();
					break;
				}
				default:
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Messages still pending when the splash is left are dropped.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	@Override
	public void didFailLoadingImage(String imageUrl, WSImageView view) {
		// A sponsor image that will not load ends the delay at once, without the 3500 ms display
		// time.
		onDelayElapsed();
	}

	@Override
	public void didFinishLoadingImage(String imageUrl, WSImageView view) {
		// The view is counted when the image has loaded, before its display timer starts.
		Tracker.trackViewedAd(Tracker.AdType.SPONSORED, Tracker.AdLocation.LAUNCH, StringUtils.getFileNameFromURL(imageLink), imageLink);
		
		Message msg = new Message();
		msg.what = MSG_TIMEOUT;
	    handler.sendMessageDelayed(msg, AD_DELAY_MS);
	}
	
	@Override
	public boolean onSearchRequested() {
	    return true;
	}

    @Override
    public void onAllowed() {
        licensed = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishIfReady();
            }
        });
    }

    @Override
    public void onDisallowed() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // The message text differs depending on whether the device is offline.
        dialogBuilder.setMessage(getString(this.isOffline() ? R.string.access_denied_offline : R.string.access_denied));
        final SplashActivity splashActivity = this;
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                splashActivity.finish();
              }
        });
        
        dialogBuilder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK opens a store search for this app's own package name and then closes the
                // splash.
                Uri marketUri = Uri.parse("market://search?q=pname:" + SplashActivity.this.getApplication().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                startActivity(intent);
                splashActivity.finish();
            }
        });
        
        runOnUiThread(new Runnable() {
            public void run() {
                dialogBuilder.create().show();
              }
        });
    }

}
