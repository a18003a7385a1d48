package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Mixpanel's analytics client, which the registry here refuses: one instance for each
 * context, recording the events it is given, in order, as "name {properties}".
 */
public class MixpanelAPI
{
    private static final Map<Context, MixpanelAPI> instances = new HashMap<Context, MixpanelAPI>();

    private final List<String> events = new ArrayList<String>();

    /**
     * Takes no project token, unlike Mixpanel's getInstance(Context, String).
     */
    public static synchronized MixpanelAPI getInstance(Context context)
    {
        if (!instances.containsKey(context))
            instances.put(context, new MixpanelAPI());
        return instances.get(context);
    }

    public synchronized void track(String eventName, JSONObject properties)
    {
        events.add(eventName + " " + properties);
    }

    public synchronized List<String> getTrackedEvents()
    {
        return new ArrayList<String>(events);
    }
}
