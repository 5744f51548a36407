/*
 * Runs a game in the viewer on top of the common player activity. onCreate reads two display flags
 * from the launching intent into GameState, then installs viewer metrics, a dialog-based
 * full-screen ad manager and a banner manager. The lifecycle callbacks pass each event to
 * GSViewerMetricsWrapper. play, pause, reset and changeScene put their GameState calls on the
 * view's event queue, and do nothing while the view is null. Full-screen ads appear one at a time:
 * stubList holds the waiting dialogs and displayingStub the one on screen, and both are changed
 * only on the UI thread.
 */
package com.welbelia.viewer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welbelia.common.GSAdFactory;
import com.welbelia.common.GSIBannerAdManager;
import com.welbelia.common.GSIFullScreenAdManager;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GameState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GSViewerPlayerActivity extends GSPlayerActivity {

	/**
	 * Dialogs waiting to be shown, oldest first; DisplayNextStub takes from the front.
	 */
	private final List<GSStubDialog> stubList = new ArrayList<GSStubDialog>();
	/**
	 * The dialog now on screen, or null; while it is set, no other dialog is shown.
	 */
	private GSStubDialog displayingStub = null;
	private GSIFullScreenAdManager _fullScreenAdManager;
	private GSIBannerAdManager _bannerAdManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The delegate is cleared again in onDestroy, so it points at this activity only while it
		// exists.
		CreatorListener.setDelegate(this);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing extra counts as true, so cropping and keeping the aspect ratio are both on
		// unless the launcher sends false; note that a true "stretchOff" means the aspect is kept.
		GameState.shouldCropGameView = intent.getBooleanExtra("overscanOn", true);
		GameState.shouldMaintainAspect = intent.getBooleanExtra("stretchOff", true);

		_metrics = new GSViewerMetrics();
		GSViewerMetricsWrapper.onCreate(this);

		// Full-screen ads are shown as local dialogs built by the inner class below, not by a real
		// ad network.
		_fullScreenAdManager = new GSFullScreenAdManagerStub();
		_bannerAdManager = GSAdFactory.bannerAdManager();
		// the Amazon class is optional, so its Fire TV remote flag is set reflectively
		Class<?> amazon = null;
		try {
			amazon = Class.forName("com.welbelia.common.Amazon");
		} catch (Exception e) {}
		if (amazon != null) {
			try {
				Field flag = amazon.getDeclaredField("_isFireTVRemoteSupported");
				if (flag != null) {
					// The field is static, so it is set with a null receiver; any lookup or access
					// failure is ignored and the flag keeps its value.
					flag.set(null, this.getResources().getBoolean(R.bool.GSFireTvRemoteSupported));
				}
			} catch (Exception e) {}
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		GSViewerMetricsWrapper.onRestart(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		GSViewerMetricsWrapper.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GSViewerMetricsWrapper.onStop(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the dialog on screen hears of the change; queued dialogs are not told.
		if (displayingStub != null) {
			displayingStub.configChanged();
		}
	}

	@Override
	protected void createRenderer() {
		_renderer = new ViewerGameRenderer(_S);
	}

	@Override
	protected void createLoadingView() {
		RelativeLayout liLayout = new RelativeLayout(this);
		_loadingIndicator = new ProgressBar(this);
		_loadingIndicator.setIndeterminate(true);
		_loadingIndicator.setVisibility(View.GONE);
		liLayout.addView(_loadingIndicator);
		addContentView(liLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onDestroy() {
		CreatorListener.setDelegate(null);
		try {
			GameState.Stop(_S);
		} catch(Exception e) {}
		super.onDestroy();
		// The stored values are deleted only after the base teardown and the GameState.Stop
		// attempt.
		dbDeleteAllValues();
		GSViewerMetricsWrapper.onDestroy(this);
	}

	/**
	 * hasInitialized is checked when the queued event runs, not when play is called; isPlaying is
	 * set even if Play throws.
	 */
	public void play() {
		if (_view != null) {
			_view.queueEvent(new Runnable() {
				@Override
				public void run() {
					if (GameState.hasInitialized) {
						try {
							GameState.Play(_S);
						} catch (Exception e) {}
						GameState.isPlaying.set(true);
					}
				}
			});
		}
	}

	/**
	 * isPlaying is cleared before Pause, so it stays false even if Pause throws.
	 */
	public void pause() {
		if (_view != null) {
			_view.queueEvent(new Runnable() {
				@Override
				public void run() {
					GameState.isPlaying.set(false);
					try {
						GameState.Pause(_S);
					} catch (Exception e) {}
				}
			});
		}
	}

	/**
	 * Stops, reloads the game from the intent's "game" path, deletes stored values, resets and
	 * plays again, with both flags off until the end; if any step throws, the rest is skipped and
	 * the flags stay false, so later play calls do nothing.
	 */
	public void reset() {
		if (_view != null) {
			_view.queueEvent(new Runnable() {
				@Override
				public void run() {
					try {
						GameState.isPlaying.set(false);
						GameState.hasInitialized = false;
						GameState.Stop(_S);
						GameState.LoadGame(_S, getIntent().getStringExtra("game"));
						dbDeleteAllValues();
						GameState.Reset(_S);
						GameState.isPlaying.set(true);
						GameState.hasInitialized = true;
						GameState.Play(_S);
					} catch (Exception e) {}
				}
			});
		}
	}

	public void changeScene(final String newScene) {
		if (_view != null) {
			_view.queueEvent(new Runnable() {
				@Override
				public void run() {
					try {
						GameState.SetShouldChangeToScene(_S, newScene);
					} catch (Exception e) {}
				}
			});

		}
	}

	public void exit() {
		finish();
	}

	/**
	 * A null argument only tries to show the next waiting dialog. Example: two ads arrive; the
	 * first is shown and the second waits; closing the first clears displayingStub and calls this
	 * with null, which shows the second.
	 */
	private void DisplayNextStub(GSStubDialog stub) {
		if (stub != null) {
			stubList.add(stub);
		}

		if (displayingStub == null && !stubList.isEmpty()) {
			displayingStub = stubList.remove(0);
			displayingStub.show();
		}
	}

	/**
	 * Full screen ads of the viewer: each ad is a stub dialog, shown after the ones before it are
	 * closed; closing it tells the game that the ad was dismissed.
	 */
	private class GSFullScreenAdManagerStub implements GSIFullScreenAdManager {
		@Override
		public void showAd(final int placementId, boolean blockGame) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final GSStubDialog stub = new GSStubDialog(GSViewerPlayerActivity.this);
					stub.setTitleText("Interstitial ad");
					stub.setContentText("Placement " + placementId);
					stub.setCenterButtonDetails("Close", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// displayingStub must be cleared before DisplayNextStub(null), or the
							// next dialog would stay queued; onAdFinished runs after the next one
							// is shown.
							stub.dismiss();
							displayingStub = null;
							DisplayNextStub(null);
							onAdFinished();
						}
					});
					// Queued rather than shown directly, so it waits behind any open dialog.
					DisplayNextStub(stub);
				}
			});
		}
	}

	@Override
	protected void trackSceneChange(String previousScene, String newScene) {
		// record the scene change in the viewer metrics
		GSViewerMetrics.trackSceneChange(previousScene, newScene);
	}

	@Override
	protected void ShowBanner(int placementId) {
		_bannerAdManager.showBanner(placementId);		
	}

	@Override
	protected void HideBanner() {
		_bannerAdManager.hideBanner();		
	}

	@Override
	protected void InterstitialAdDisplay(int placementId, boolean blockGame) {
		_fullScreenAdManager.showAd(placementId, blockGame);		
	}

	@Override
	public void endActivity() {
		// Does not finish this activity itself; teardown goes through GSViewerActivity's static
		// listener.
		GSViewerActivity._listener.tearDown();
	}
	

}
