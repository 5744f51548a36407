package com.welbelia.viewer;

import android.content.Context;

/**
 * Counts live viewer activities so metrics start on the first and end only when the last one
 * leaves.
 */
public class GSViewerMetricsWrapper {

	private static int activityCount = 0;
	
	public static void onCreate(Context context){
		activityCount += 1;
		GSViewerMetrics.onCreate(context);
	}
	
	// need to increase the activityCount on restart so that
	// if an activity that was restarted is closed the count will not drop
	// to 0 unless the parent activity is also closed.
	public static void onRestart(Context context){
		activityCount += 1;
		GSViewerMetrics.onCreate(context);		
	}
	
	public static void onResume(Context context){
		
		// Only the only live activity forwards resume and stop, so switching between activities
		// does not reopen or close the session.
		if (activityCount == 1){
			GSViewerMetrics.onResume(context);
		}		
	}
	
	public static void onStop(Context context){
		
		if (activityCount == 1){
			GSViewerMetrics.onPause(context);
		}
		
		activityCount -= 1;
	}
	
	public static void onDestroy(Context context){
		
		// Only runs after onStop has brought the count to zero.
		if (activityCount == 0){
			GSViewerMetrics.onDestroy(context);
		}
	}
	
}
