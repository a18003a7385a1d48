package com.lorsavia.android.TheUpperRoom.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lorsavia.android.TheUpperRoom.R;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * Says that the document needs a subscription. Subscribe opens the collection's subscribe page;
 * a reader who is not signed in may also sign in, on the document's own login page when it has
 * one. It is an activity of its own, so it stays when the screen that opened it closes.
 */
public class NoAccessDialog extends LorsaviaActivity
{
    private static final String EXTRA_SIGNED_IN = "signedIn";
    private static final String EXTRA_UAE_LOGIN = "uaeLogin";

    public static void showNoAccessDialog(Context context, boolean signedIn, DocumentMetadata document)
    {
        // Only whether a login url exists goes into the intent, not the url itself.
        context.startActivity(new Intent(context, NoAccessDialog.class)
                .putExtra(EXTRA_SIGNED_IN, signedIn)
                .putExtra(EXTRA_UAE_LOGIN, document.getUaeLoginUrl() != null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.no_access)
                .setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The subscribe url comes from the collection the application holds, not
                        // from the document.
                        openBrowser(getLorsaviaApp().getCollection().getSubscribeUrl());
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    // However the dialog closes, by a button or by back, this activity finishes,
                    // since it has no other content.
                    public void onDismiss(DialogInterface dialog)
                    {
                        finish();
                    }
                });
        // The sign-in button appears only when the caller said the reader is not signed in.
        if (!getIntent().getBooleanExtra(EXTRA_SIGNED_IN, false))
        {
            builder.setNegativeButton(R.string.sign_in, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Documents with a uaeLogin url use UaeLoginActivity; the rest use
                    // SubMgmtLoginActivity.
                    boolean uaeLogin = getIntent().getBooleanExtra(EXTRA_UAE_LOGIN, false);
                    startActivity(new Intent(NoAccessDialog.this,
                            uaeLogin ? UaeLoginActivity.class : SubMgmtLoginActivity.class));
                }
            });
        }
        builder.show();
    }
}
