/*
 * Runs one Robolectric test method from a plain main entry point, to start the app as the system
 * would and print what results. main stores the activity name in a system property, runs Run
 * through JUnit, prints failure traces and exits. Run.start binds the service and starts the
 * content server through Host, launches the activity, advances the main looper, then dumps the
 * visible view tree, any open dialog, the activities started and the server's requests.
 */
package com.lorsavia.android.TheUpperRoom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import contentserver.ContentServer;

/**
 * Starts the app as Android would: the content-server stand-in, the service bound by the host,
 * and the launcher activity (or the activity named as the argument) under Robolectric. It runs the
 * main looper until the screen settles and prints what is on the screen.
 */
public class AppStart
{
    public static void main(String[] args)
    {
        // The name goes through a system property because JUnit creates Run itself and passes it
        // no arguments; with no argument SplashActivity is started.
        System.setProperty("start", args.length > 0 ? args[0] : "SplashActivity");
        for (Failure failure : JUnitCore.runClasses(Run.class).getFailures())
            System.out.println(failure.getTrace());
        // The exit status is 0 whether or not the test failed; failures show only as the printed
        // traces.
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run
    {
        @Test
        public void start() throws Exception
        {
            Application app = RuntimeEnvironment.getApplication();
            Host.bind(app);
            ContentServer server = Host.serve(app);
            // Resolves the simple name inside the activities subpackage of this class's package;
            // asSubclass throws ClassCastException when the class is not an Activity.
            Class<?> launched = Class.forName(getClass().getPackage().getName() + ".activities." + System.getProperty("start"));
            Activity activity = Robolectric.buildActivity(launched.asSubclass(Activity.class)).setup().get();
            // Sixty rounds of settle(100) advance the looper clock by 6 s in all, with 10 ms of
            // real sleep per round, about 0.6 s of real time for background threads.
            for (int i = 0; i < 60; i++)
                Host.settle(100);
            System.out.println("Screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView(), "  ");
            // Only the most recently created alert dialog is checked, and it is reported only
            // while showing, with its message and positive button label.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing())
                System.out.println("Dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            // Each call removes the intent it returns from the queue of started activities, so the
            // loop ends once none remain.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
                System.out.println("Started: " + next);
            System.out.println("Requests to the content server: " + server.getRequests());
            // Host.serve started this server outside any @After, so it has to be stopped here.
            server.stop();
        }

        /**
         * Prints the view tree depth first, two more spaces of indent per level.
         */
        private static void print(View view, String indent)
        {
            // A view that is not VISIBLE is skipped together with all of its children.
            if (view.getVisibility() != View.VISIBLE)
                return;
            // Only positive ids are resolved to their resource entry name; a view without an id
            // (View.NO_ID is -1) gets no suffix.
            String id = view.getId() > 0 ? "#" + view.getResources().getResourceEntryName(view.getId()) : "";
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            // An ImageView with a drawable shows its intrinsic size instead, e.g. " image 320x50".
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
                text = " image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight();
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
            if (view instanceof ViewGroup)
            {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
