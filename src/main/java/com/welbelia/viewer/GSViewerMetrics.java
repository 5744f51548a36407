/*
 * Keeps one process-wide analytics session in static fields and turns viewer events into tagged
 * events with short attribute keys. onCreate builds the session, opens it and uploads pending
 * data, but only when no session exists. onResume reopens the session and tags appResume, except
 * on the first resume after creation. onPause closes the session and uploads. onDestroy drops it,
 * so the next onCreate builds a new one. Each tracking method does nothing while no session
 * exists, and the IGSMetrics instance methods forward to the static ones.
 */
package com.welbelia.viewer;

import android.content.Context;
import android.util.Log;

import com.welbelia.common.IGSMetrics;
import com.localytics.android.LocalyticsSession;

import java.util.HashMap;
import java.util.Map;

public class GSViewerMetrics implements IGSMetrics
{
	/**
	 * Null until onCreate and again after onDestroy; every tracking call checks it first.
	 */
	private static LocalyticsSession _localyticsTracker = null;
	/**
	 * Set when a session is built. The first onResume after that skips the appResume event and
	 * clears the flag; later resumes tag the event.
	 */
	private static boolean _localyticsCreate = false;

	/**
	 * Create a localytics tracker (if it doesn't yet exist), opening a
	 * session and uploading any pending data
	 * 
	 * @param context
	 */
	public static void onCreate(Context context)
	{
		// Calls made while a session exists do nothing, so only the context from the first call is
		// used to build it.
		if (_localyticsTracker == null)
		{
			_localyticsTracker = new LocalyticsSession(context, "Android-Viewer");
			if (_localyticsTracker != null)
			{
				_localyticsTracker.open();
				_localyticsTracker.upload();
				_localyticsCreate = true;
			}
			else
			{
				Log.e("GSViewerMetrics", "Localytics Analytics tracker is null");
			}
		}
	}

	public static void onResume(Context context)
	{
		if (_localyticsTracker != null)
		{
			_localyticsTracker.open();
			// Do not send appResume on launch
			if (_localyticsCreate == false)
			{
				GSViewerMetrics.trackAppResume();
			}
			else
			{
				_localyticsCreate = false;
			}
		}
	}

	public static void onPause(Context context)
	{
		// Only closes and uploads. The session object is kept, so a later onResume reopens the
		// same one.
		if (_localyticsTracker != null)
		{
			_localyticsTracker.close();
			_localyticsTracker.upload();
		}
	}

	/**
	 * Clear the metrics counters and objects
	 */
	public static void onDestroy(Context context)
	{
		// Drops the session without closing or uploading it. Calls after this are ignored until
		// onCreate builds a new session.
		_localyticsTracker = null;
		_localyticsCreate = false;
	}

	/**
	 * Provider, page title and page id are stored under the keys p, s and pid.
	 */
	public static void trackLaunchService(String provider, String pageTitle, String pageId)
	{
		if (_localyticsTracker != null)
		{
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("p", provider);
			attributes.put("s", pageTitle);
			attributes.put("pid", pageId);
			_localyticsTracker.tagEvent("launchService", attributes);
		}
	}

	public static void s_trackPurchase(String provider, String productID, String localizedTitle,
			String localizedPrice)
	{
		if (_localyticsTracker != null)
		{
			// Purchase and restore use the same four keys and differ only in the event name.
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("p", provider);
			attributes.put("pid", productID);
			attributes.put("pdn", localizedTitle);
			attributes.put("pp", localizedPrice);			
			_localyticsTracker.tagEvent("purchase", attributes);
		}
	}
	
	/**
	 * Entry point for IGSMetrics callers. All state is static, so every instance reports to the
	 * same session.
	 */
	@Override
	public void trackPurchase(String provider, String productID, String localizedTitle,
			String localizedPrice)
	{
		GSViewerMetrics.s_trackPurchase(provider, productID, localizedTitle, localizedPrice);
	}

	public static void s_trackRestore(String provider, String productID, String localizedTitle,
			String localizedPrice)
	{
		if (_localyticsTracker != null)
		{
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("p", provider);
			attributes.put("pid", productID);
			attributes.put("pdn", localizedTitle);
			attributes.put("pp", localizedPrice);
			_localyticsTracker.tagEvent("restore", attributes);
		}
	}
	
	@Override
	public void trackRestore(String provider, String productID, String localizedTitle,
			String localizedPrice)
	{
		GSViewerMetrics.s_trackRestore(provider, productID, localizedTitle, localizedPrice);
	}
	
	public static void trackUpdateAchievement(String provider, String achievement)
	{
		if (_localyticsTracker != null)
		{
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("p", provider);
			attributes.put("a", achievement);
			_localyticsTracker.tagEvent("updateAchievement", attributes);
		}
	}

	public static void trackPostScore(String provider, String leaderboard)
	{
		if (_localyticsTracker != null)
		{
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("p", provider);
			attributes.put("lb", leaderboard);
			_localyticsTracker.tagEvent("postScore", attributes);
		}
	}

	public static void trackAdShown(String adProvider)
	{
		if (_localyticsTracker != null)
		{
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("p", adProvider);
			_localyticsTracker.tagEvent("adShown", attributes);
		}
	}
	
	public static void trackAdClicked(String adProvider)
	{
		if (_localyticsTracker != null)
		{
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("p", adProvider);
			_localyticsTracker.tagEvent("adClicked", attributes);
		}
	}
	
	public static void trackTweetSheet(String method)
	{
		if (_localyticsTracker != null)
		{		
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("m", method);
			_localyticsTracker.tagEvent("tweetSheet", attributes);
		}
	}

	public static void trackSceneChange(String PreviousScene, String NextScene)
	{
		if (_localyticsTracker != null){
			
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("ps", PreviousScene);
			attributes.put("ns", NextScene);
			_localyticsTracker.tagEvent("sceneChange", attributes);
		}
	}

	/**
	 * Tagged with no attributes. onResume calls it on every resume except the first one after a
	 * session is built.
	 */
	public static void trackAppResume()
	{
		if (_localyticsTracker != null){
			_localyticsTracker.tagEvent("appResume");
		}
	}

}
