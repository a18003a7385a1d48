package com.lorsavia.android.TheUpperRoom;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric fakes TabActivity, ActivityGroup and TabHost with shadows of its own; the tab host
 * needs them as Android runs them. These empty shadows take their place, so the real framework
 * code runs (robolectric.properties names them). Robolectric can't launch activities inside
 * another, so the local activity manager starts each tab's activity through Robolectric, as a
 * child of the tab activity, hands its window to the tab host, and pauses and resumes it as Android
 * does.
 */
public class RealTabs
{
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity
    {
        @RealObject
        TabActivity activity;

        /**
         * Robolectric's own showDialog prepares a dialog before creating its content; Android's
         * creates it first.
         */
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args)
        {
            // @Direct calls the framework's Activity.showDialog, bypassing this shadow and
            // ShadowActivity.
            return reflector(ActivityReflector.class, activity).showDialog(id, args);
        }
    }

    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity
    {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup
    {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec
    {
    }

    @Implements(LocalActivityManager.class)
    public static class RealLocalActivityManager
    {
        @RealObject
        LocalActivityManager manager;
        /**
         * Each tab's activity is built once per id and reused afterwards.
         */
        private final Map<String, ActivityController<? extends Activity>> activities =
                new HashMap<String, ActivityController<? extends Activity>>();
        private ActivityController<? extends Activity> current;
        /**
         * Whether the tab activity is resumed; the shown tab may be resumed only then.
         */
        private boolean resumed;

        /**
         * As Android does: the tab left is paused, and the tab shown is resumed while the tab
         * activity is.
         */
        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception
        {
            ActivityController<? extends Activity> shown = activities.get(id);
            // The tab left is paused before a new tab's activity is built, as on Android.
            if (shown != current && current != null && resumed)
                current.pause();
            if (shown == null)
            {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(type, intent);
                // mParent is the tab activity that owns the manager, so the child's getParent
                // returns it.
                shadowOf(shown.get()).setParent((Activity) ReflectionHelpers.getField(manager, "mParent"));
                // Created with no saved state; resuming follows below, only when the tab activity
                // is resumed.
                shown.create().start().postCreate(null);
                activities.put(id, shown);
            }
            // Showing the current tab again neither pauses nor resumes it.
            if (shown != current && resumed)
                shown.resume();
            current = shown;
            // The tab host shows this window's decor view as the tab's content.
            return shown.get().getWindow();
        }

        @Implementation
        protected void dispatchResume()
        {
            resumed = true;
            if (current != null)
                current.resume();
        }

        @Implementation
        protected void dispatchPause(boolean finishing)
        {
            // Pauses only when resumed, so a second dispatchPause pauses nothing.
            if (current != null && resumed)
                current.pause();
            resumed = false;
        }

        @Implementation
        protected Activity getActivity(String id)
        {
            // An id never started gives null.
            return activities.containsKey(id) ? activities.get(id).get() : null;
        }

        @Implementation
        protected Activity getCurrentActivity()
        {
            return current == null ? null : current.get();
        }
    }
}
