/*
 * Shows the current document's login page inside a WebView with JavaScript enabled. onCreate reads
 * the application and its collection, then loadLoginUrl adds app, platform, version and subscriber
 * parameters before loading. The service is bound, but its callbacks only log.
 */
package com.lorsavia.android.TheUpperRoom.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.service.operations.JSONServiceOperation;
import com.lorsavia.android.TheUpperRoom.util.BrowserWebChromeClient;
import com.lorsavia.android.TheUpperRoom.util.BrowserWebViewClient;
import com.lorsavia.android.TheUpperRoom.util.LogWrapper;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class UaeLoginActivity extends LorsaviaActivity {
	
	private static final String TAG = "UaeLoginActivity";
	
	private WebView webView;

	private CollectionMetadata collection;
	private LorsaviaApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadingMessage is the text used when setLoading(true) is called in loadLoginUrl.
		loadingMessage = R.string.loading_wait_message;
		
		setContentView(R.layout.uae_login);
		
		// initialize web view
        webView = (WebView)findViewById(R.id.uae_webview);  
        webView.getSettings().setJavaScriptEnabled(true); 
        
        // load login page
		app = (LorsaviaApplication) getApplication();
		collection = app.getCollection();
		loadLoginUrl();
		
		doBindService();
	}

	@Override
	public void didFailServiceOperation(WSBase op, int operation) {
		LogWrapper.d(TAG, "didFailServiceOperation " + operation + op);
	}

	@Override
	public void didFinishServiceOperation(WSBase op, int operation) {
		LogWrapper.d(TAG, "didFinishServiceOperation" + operation + op);
	}

	@Override
	public void serviceConnected() {
		//not necessary to get the service
	}
	
	private void loadLoginUrl() {
		String loginUrl = app.getCurrentDocument().getUaeLoginUrl();
		// Picks the separator based on the existing query string. For example, a URL ending in
		// "/login" becomes "/login?app=true&platform=android", while one that already has "?" gets
		// "&app=true&platform=android" appended.
		if (!loginUrl.contains("?")) {
			loginUrl += "?app=true&platform=android";
		} else {
			loginUrl += "&app=true&platform=android";
		}
		// The version is added only if the URL lacks one. If the package lookup fails, the page
		// loads without it.
		if (loginUrl.indexOf("version=") < 0) {
			try {
				loginUrl += "&version=" + JSONServiceOperation.getVersion(getBaseContext());
			} catch (PackageManager.NameNotFoundException ex) {
				ex.printStackTrace();
			}
		}

		// The subscriber id is appended exactly as stored, only when the application has one.
		if (app.getSubscriberId() != null) {
			loginUrl += "&subscriberId=" + app.getSubscriberId();
		}
		
		BrowserWebViewClient cli = new BrowserWebViewClient(this);
		// Setting this to false keeps links inside this WebView instead of handing them to an
		// external browser.
		cli.setOpenUrlsInBrowser(false);
		webView.setWebViewClient(cli);

		webView.setWebChromeClient(new BrowserWebChromeClient(TAG));

		LogWrapper.i(TAG, "Load URL " + loginUrl);
		setLoading(true); 
		webView.loadUrl(loginUrl);
		webView.setVisibility(View.VISIBLE);
	}
}
