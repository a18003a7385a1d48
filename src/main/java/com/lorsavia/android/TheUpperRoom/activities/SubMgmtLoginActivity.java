/*
 * Signs a subscriber in by email address and then reloads collection data to decide whether the
 * current document may be opened. submitEmail validates and stores the address, then queues a
 * subscriber lookup. The lookup result is routed through didFinishServiceOperation into
 * handleSubscriberResult. On success that method saves the subscriber ID and queues a collection
 * request. handleCollectionResult then stores the collection and checks access, showing a toast or
 * the no-access dialog. Failures at any step end in one of three dialogs built on the UI thread,
 * and the finishWhenLoaded flag decides whether the screen closes after the collection arrives.
 */
package com.lorsavia.android.TheUpperRoom.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.android.TheUpperRoom.LorsaviaApplication;
import com.lorsavia.android.TheUpperRoom.auth.AuthenticationHelper;
import com.lorsavia.android.TheUpperRoom.auth.LoginActivity;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSSubscriberOperation;
import com.lorsavia.android.TheUpperRoom.util.LogWrapper;
import com.lorsavia.android.TheUpperRoom.util.StringUtils;
import com.lorsavia.android.TheUpperRoom.util.Tracker;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class SubMgmtLoginActivity extends LoginActivity {
	
	/**
	 * Address from the last submission that passed validation; showLoginFailed inserts it into its
	 * message.
	 */
	private String email;

	// views
	EditText emailField;

	enum ScreenState { LOGIN, NO_ACCESS }

    ScreenState state;
    
    private static final String LOG_TAG = "SubMgmtLoginActivity";

    /**
     * Set only after a successful subscriber lookup, so a collection result closes the screen only
     * when it follows a sign-in made here.
     */
    boolean finishWhenLoaded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submgmt_login);
        loadingMessage = R.string.loading_wait_message;

		emailField = (EditText) findViewById(R.id.login_email);

		// Enter only hides the keyboard and reports the key as handled; it does not submit. A null
		// event returns false, leaving the action to the default handling.
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
					handled = true;
				}
				return handled;
			}
		});

		// Prefills the field with the address saved by an earlier submission, when one exists.
		String cachedEmail = getLorsaviaApp().getEmailAddress();
		if (!StringUtils.isEmpty(cachedEmail)) {
			emailField.setText(cachedEmail);
		}

        Button button = (Button) findViewById(R.id.login_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	submitEmail();
            }
        });
        
        // Read once here; the subscribe button keeps this value even if the collection is replaced
        // later.
        final CollectionMetadata collection = getLorsaviaApp().getCollection();
        
        Button subscribeBtn = (Button) findViewById(R.id.subscribe_button);
        subscribeBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openBrowser(StringUtils.getFirstValid(collection == null ? null : collection.getSubscribeUrl(),
                        getContactUsUrlWithParams()));
                Tracker.trackSubscribePageOpened();
            }
        }); 
        
        // The subscribe button handler uses the collection captured at create time; with no
        // collection cached it opens the contact URL.
        button.setEnabled(true);
        
        Button createBtn = (Button) findViewById(R.id.create_account_button);
        // The layout may lack this button; when present it is hidden.
        if (createBtn != null) {
        	createBtn.setVisibility(View.GONE);
        }

        doBindService();

		// The help line is built as HTML with an anchor; LinkMovementMethod is what makes that
		// link respond to taps.
		String contactUsLink = BrowserActivity.buildAnchor(getContactUsUrlWithParams(), getString(R.string.contact_us));
		String helpText = getString(R.string.questions) + " "  +  contactUsLink;
		TextView contactUsView = (TextView) findViewById(R.id.contact_us_view);
		contactUsView.setMovementMethod(LinkMovementMethod.getInstance());
		contactUsView.setText(Html.fromHtml(helpText), TextView.BufferType.SPANNABLE);
    }

	@Override
	protected void onStart() {
		super.onStart();
		Tracker.trackSignInScreen();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setLoginState() {
        state = ScreenState.LOGIN;
    }
    
    private void setNoAccessState() {
        state = ScreenState.NO_ACCESS;
    }

    private void submitEmail() {
    	
    	/*
    	 * have to hide the virtual keyboard manually.
    	 */
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailField.getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
    	
    	// An invalid address shows a toast and returns before the loading state is set or anything
    	// is saved.
    	email = emailField.getText().toString();
    	if (!StringUtils.isValidEmail(email)) {
    		Toast.makeText(this, R.string.email_error_text, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	
        setLoading(true);
        
    	// save off the email address...
        LorsaviaApplication cApp = (LorsaviaApplication)getApplication();
        // The address is saved before the lookup, so it is kept even if the lookup fails.
        cApp.setEmailAddress(email);

        // The lookup is queued only when the service is bound; otherwise nothing is sent.
        if (lorsaviaService != null) {
            WSSubscriberOperation op = 
                    WSSubscriberOperation.createSubscriberOperation(this, 
                            lorsaviaService, this, email, null);
            lorsaviaService.addOperationToFrontOfQueue(op, this);
        }
    }

    @Override
    public void didFailServiceOperation(WSBase base, int operationID) {
        showErrorDialog();
    }


    @Override
    public void didFinishServiceOperation(WSBase base, int operationID) {
        
        LogWrapper.d(LOG_TAG, "didFinishServiceOperation " + operationID);
        
        // 2: collection operation, 8: subscriber operation
        switch (operationID) {
            case 2:
                handleCollectionResult(base);
                break;
            case 8:
                handleSubscriberResult(base);
                break;
            // Results from other operations are ignored.
            default:
                break;
        }
    }

    /**
     * Outcome order on a non-success status: a message containing "deviceLimitReached" wins, then
     * "no existing subscriber" gives the login-failed dialog, and anything else gives the generic
     * error.
     */
    private void handleSubscriberResult(WSBase base) {
        if (base instanceof SubscriberMetadata) {
            SubscriberMetadata subMeta = (SubscriberMetadata) base;
            if (!subMeta.getStatus().equals("success")) {
                if (subMeta.getMessage().contains("deviceLimitReached")) {
                    showDeviceLimitDialog();
                } else if (!subMeta.foundExistingSubscriber()) {
                    showLoginFailed();
                } else {
                    showErrorDialog();
                }
                setLoading(false);
            } else {
                // On success the subscriber ID is saved only when one was returned; prefs are
                // saved either way, before the collection request.
                LorsaviaApplication cApp = (LorsaviaApplication)getApplication();
                if (subMeta.getSubscriberId() != null) {
                	cApp.setSubscriberId(subMeta.getSubscriberId());
                }
                cApp.savePrefs();
                
                
                // Flagged before the request is queued, so the collection result sees the flag.
                finishWhenLoaded = true;
                if (lorsaviaService != null) {
                    WSCollectionOperation op = 
                            WSCollectionOperation.createCollectionOperation(this, lorsaviaService, this);
                    lorsaviaService.addOperationToFrontOfQueue(op, this);
                }
                // Only successful attempts are tracked here; failed ones are tracked inside
                // showLoginFailed.
                Tracker.trackSignInAttempt(true);
            }
        } else {
            // A result that is not SubscriberMetadata is treated as an error.
            showErrorDialog();
            setLoading(false);
        }
    }

    private void handleCollectionResult(WSBase base) {
        setLoading(false);
        // A null result does nothing beyond clearing the loading state.
        if (base != null) {
            // save the collection metadata
            CollectionMetadata collectionMeta = (CollectionMetadata) base;
            LorsaviaApplication app = (LorsaviaApplication) getApplication();
            app.setCollection(collectionMeta);                      
            setDocument();
            
            String email = app.getEmailAddress();
            
            // With no stored email the access check is skipped, and the screen stays open even
            // after a sign-in.
            if (email == null) {
                return;
            }
                        
            // Access is granted when there is no current document, or when the helper allows it.
            if (document == null || AuthenticationHelper.canAccessDocument(document)) {
                setLoading(false);
                showSuccessfulLogin();
                if (finishWhenLoaded) {
                    finish();
                }
                return;
            } else if (document != null) {
                // Without access the no-access dialog is shown for the document, and the screen
                // then closes only if it came from a sign-in.
                NoAccessDialog.showNoAccessDialog(this, true, document);
                if (finishWhenLoaded) {
                    finish();
                }
            } else {
                showLoginFailed();
            }
        }
    }
    
    /**
     * Posted to the UI thread because it can be reached from service callbacks. The message
     * formats the submitted email into the login_failed string and renders it as HTML.
     */
    public void showLoginFailed() {
        Tracker.trackSignInAttempt(false);
        runOnUiThread(new Runnable() {
            public void run() {
                setLoading(false);
                String message = String.format(getString(R.string.login_failed), email);
                new AlertDialog.Builder(SubMgmtLoginActivity.this)
                    .setPositiveButton(
                            R.string.update,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Update opens the collection's manage-account URL, with the
                                    // contact-us URL as the choice when no collection is cached.
                                    String url = StringUtils.getFirstValid(
                                            getLorsaviaApp().getCollection() == null ? null : getLorsaviaApp().getCollection().getManageAccountUrl(),
                                            getContactUsUrlWithParams());
                                    openBrowser(url);
                                }
                            })
                    .setNegativeButton(
                            R.string.close,
                            null)
                    .setIcon(R.drawable.icon)
                    .setMessage(Html.fromHtml(message))
                    .create()
                    .show();
            }
        });
    }

    /**
     * Shared error dialog; its OK button finishes the activity, so the user leaves the sign-in
     * screen.
     */
    public void showErrorDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                setLoading(false);
                String message = getString(R.string.login_unavailable);
                new AlertDialog.Builder(SubMgmtLoginActivity.this)
                    .setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                    .setIcon(R.drawable.icon)
                    .setMessage(message)
                    .create()
                    .show();
            }
        });
    }

    /**
     * OK just dismisses the dialog; Help opens the manage-account URL, falling back to contact-us
     * when no collection is cached.
     */
    public void showDeviceLimitDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                setLoading(false);
                String message = getString(R.string.device_limit_reached);
                new AlertDialog.Builder(SubMgmtLoginActivity.this)
                    .setPositiveButton(
                            android.R.string.ok,
                            null)
                    .setNegativeButton(
                            R.string.help,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String url = StringUtils.getFirstValid(
                                            getLorsaviaApp().getCollection() == null ? null : getLorsaviaApp().getCollection().getManageAccountUrl(),
                                            getContactUsUrlWithParams());
                                    openBrowser(url);
                                }
                            })
                    .setIcon(R.drawable.icon)
                    .setMessage(Html.fromHtml(message))
                    .create()
                    .show();
            }
        });
    }
    
    /**
     * Confirms access with a custom toast layout, centered vertically and shown for the long
     * duration.
     */
    public void showSuccessfulLogin() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.login_toast, (ViewGroup) findViewById(R.id.login_toast_root));

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

}
