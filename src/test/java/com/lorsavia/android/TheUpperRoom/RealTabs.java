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
 * child of the tab activity, and hands its window to the tab host.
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
        private final Map<String, Activity> activities = new HashMap<String, Activity>();
        private Activity current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception
        {
            current = activities.get(id);
            if (current == null)
            {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
                shadowOf(controller.get()).setParent((Activity) ReflectionHelpers.getField(manager, "mParent"));
                current = controller.create().start().postCreate(null).resume().get();
                activities.put(id, current);
            }
            return current.getWindow();
        }

        @Implementation
        protected Activity getActivity(String id)
        {
            return activities.get(id);
        }

        @Implementation
        protected Activity getCurrentActivity()
        {
            return current;
        }
    }
}
