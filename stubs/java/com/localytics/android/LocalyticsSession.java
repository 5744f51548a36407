/*
 * Stand-in for the Localytics analytics client, which no package registry serves: it sends
 * nothing anywhere and only logs, under the tag "LocalyticsSession", each session call and each
 * tagged event with its attributes.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class LocalyticsSession
{
    private static final String TAG = "LocalyticsSession";

    public LocalyticsSession(Context context, String key)
    {
        Log.i(TAG, "new " + key);
    }

    public void open()
    {
        Log.i(TAG, "open");
    }

    public void close()
    {
        Log.i(TAG, "close");
    }

    public void upload()
    {
        Log.i(TAG, "upload");
    }

    public void tagEvent(String event)
    {
        Log.i(TAG, "tagEvent " + event);
    }

    public void tagEvent(String event, Map<String, String> attributes)
    {
        Log.i(TAG, "tagEvent " + event + " " + new TreeMap<String, String>(attributes));
    }
}
