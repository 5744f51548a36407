/*
 * Runs the viewer's home screen. The listener and asset helper are static, so they survive
 * activity recreation. onCreate sets both up, makes sure external storage is usable and picks a
 * game zip from a debug-bridge intent. onResume queues listening or advertising on a pooled thread
 * and onPause queues the matching stop. The _viewingGame flag tells these methods whether the
 * activity is returning from a game it launched. Listener statuses drive updateStatus, which swaps
 * between the main and loading layouts. The spinner's display-mode flags reach the player through
 * viewGame. Every lifecycle step is also reported to GSViewerMetricsWrapper.
 */
package com.welbelia.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welbelia.common.AssetHelper;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GameState;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GSViewerActivity extends Activity
{

	/**
	 * Created lazily by getExecutor. It is a cached pool, so the start and stop runnables run off
	 * the UI thread.
	 */
	private ExecutorService _executor;
	/**
	 * viewGame sets this to true before launching the player, and it is kept in saved instance
	 * state. onResume reads it and then clears it. onPause uses it to choose which stop runnable
	 * to queue.
	 */
	private boolean _viewingGame = false;
	/**
	 * Together with _stretchOff this encodes the display mode: Stretch is false/false, Overscan is
	 * true/true and Letterbox is false/true.
	 */
	private boolean _overscanOn = true;
	private boolean _stretchOff = false;
	/**
	 * Created on the thread that builds the activity, so anything posted to it runs on the UI
	 * thread.
	 */
	public final Handler handler = new Handler();
	/**
	 * Static so the listener lives across activity recreation; it may stay null if its constructor
	 * throws, and the screen then shows an error and runs none of the runnables below.
	 */
	public static CreatorListener _listener;
	/**
	 * Static and created on the first onCreate only; later instances reuse it.
	 */
	private static AssetHelper _assetHelper;

	/**
	 * All four runnables are static and read the static _listener when they run. onPause and
	 * onResume check it for null before queuing them.
	 */
	private static Runnable _startListening = new Runnable(){
		@Override
		public void run() {
			_listener.startListening();
		}

	};

	private static Runnable _startAdvertising = new Runnable(){
		@Override
		public void run() {
			_listener.startAdvertising();
		}

	};

	private static Runnable _stopListening = new Runnable(){
		@Override
		public void run() {
			_listener.stopListening();
		}

	};

	private static Runnable _stopAdvertising = new Runnable(){
		@Override
		public void run() {
			_listener.stopAdvertising();
		}

	};	

	/**
	 * Synchronizes on the activity, so two first calls at the same time still create only one
	 * pool.
	 */
	private ExecutorService getExecutor() {
		synchronized (this) {
			if (_executor == null) {
				_executor = Executors.newCachedThreadPool();
			}
			return _executor;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GSViewerMetricsWrapper.onCreate(this);
		// The same flag is read again in onRestoreInstanceState. Both use the key written by
		// onSaveInstanceState, with false as the default.
		if (savedInstanceState != null){
			_viewingGame = savedInstanceState.getBoolean("viewingGame", false);
		}
		// Must come before any content view is set; setContentView happens later, in updateStatus.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (_assetHelper == null)
		{
			_assetHelper = new AssetHelper(this, getAssets(), false);
		}

		if (_listener == null)
		{
			try
			{
				// If the constructor throws, _listener stays null. onResume then shows the error
				// status and no runnable is ever queued.
				_listener = new CreatorListener(this, _assetHelper);
			} catch (IOException e)
			{
				e.printStackTrace();
			}			
		} else {
			// On recreation the existing listener is kept and only pointed at this new activity as
			// its context.
			CreatorListener.setContext(this);
		}

		// See what kind of external storage we have on this device.
		try
		{
			// A null result is taken to mean there is no external storage. onCreate then shows a
			// non-cancelable dialog whose only button finishes the activity, and the intent below
			// is never examined.
			File nomedia = _assetHelper.getExternalFile(".nomedia");
			if (null == nomedia) {
				// We couldn't find any external storage on this device,
				// so inform the user that the app can't work here.
				Log.e("GSViewerActivity", "Unable to access external storage");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.msg_noExternalStorage);
				builder.setCancelable(false);
				builder.setTitle(R.string.title_error);
				builder.setNeutralButton(R.string.button_exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						GSViewerActivity.this.finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();				
				return;
			}

			// Otherwise, create the .nomedia file if it is missing.
			if (!nomedia.exists())
			{
				// An IOException from creating the file is only printed, and startup continues.
				nomedia.createNewFile();
			}

		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// If our activity got invoked by the Android Debug Bridge, then see if we were also 
		// given a URI of something we can unzip. 
		// ADB command lines look like this:
		// adb shell am start -a welbelia.intent.viewer/.Unzip -d 'file:///sdcard/downloadedGames/foo.zip'
		try {
			String currentAction = getIntent().getAction();

			if (currentAction != null){
				// Accepts only an action of exactly two parts, e.g.
				// "welbelia.intent.viewer/.Unzip", with both parts compared ignoring case.
				String[] actionPath = currentAction.split("/");
				if (( actionPath.length == 2) 
						&& (actionPath[0].compareToIgnoreCase("welbelia.intent.viewer") == 0)
						&& (actionPath[1].compareToIgnoreCase(".Unzip") == 0))
				{
					Uri unzipURI = getIntent().getData();
				   if (unzipURI != null) 
				   {
					   String localFile = unzipURI.getPath();				   
					   if (localFile != null)
					   {
						   File fTest = new File(localFile);
						   if (fTest.exists() && fTest.canRead())
						   {
							   String localFilenameOnly = fTest.getName();
							   // Removes the last extension, so /sdcard/downloadedGames/foo.zip
							   // gives foo. A name with no dot makes lastIndexOf return -1 and
							   // substring throw. The catch below then logs a warning and no game
							   // is set.
							   String gameName = localFilenameOnly.substring(0, localFilenameOnly.lastIndexOf('.'));
							   // Called statically, so it works even when _listener failed to be
							   // created.
							   CreatorListener.setGameToRun(localFile, gameName);
						   }
					   } 
				   }
				}
			}
		} catch (Exception e)
		{
			Log.w("ADB-related", "Caught exception trying to respond to a custom intent: " + e.getMessage());
		}
	}


	@Override
	protected void onStop(){
		super.onStop();
		GSViewerMetricsWrapper.onStop(this);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		GSViewerMetricsWrapper.onDestroy(this);
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		GSViewerMetricsWrapper.onRestart(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// With no listener there is nothing to stop.
		if (_listener == null) {
			return;
		} else if (!_viewingGame) {
			getExecutor().execute(_stopListening);
		} else {
			getExecutor().execute(_stopAdvertising);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		GSViewerMetricsWrapper.onResume(this);
		// Back from a game viewed from here, the listener still listens and only advertises
		// again; any other resume restarts listening.
		Runnable start = _viewingGame ? _startAdvertising : _startListening;
		// Cleared before the null check, so a later pause with no new viewGame call is treated as
		// leaving the viewer rather than the game.
		_viewingGame = false;
		if (_listener == null) {
			updateStatus(CreatorListener.ListenerStatus.Error);
			return;
		}
		updateStatus(CreatorListener.ListenerStatus.StartingUp);
		// updateStatus has already reloaded the main layout on the UI thread. The start itself
		// runs on a pool thread.
		getExecutor().execute(start);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("viewingGame", _viewingGame);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);		
		if (savedInstanceState != null){
			_viewingGame = savedInstanceState.getBoolean("viewingGame", false);
		}
	}

	/**
	 * Each main-view status reloads viewer_main and each loading status reloads loading, so all
	 * views are rebuilt from the layout. Other statuses, such as UsbListening, leave the screen as
	 * it is.
	 */
	public void updateStatus(CreatorListener.ListenerStatus status)	{
		switch ( status){

			case StartingUp:
			case Error:
			case NoNetwork:
			case NoCreator:
			case CreatorFound:
				setContentView(R.layout.viewer_main);
				updateStatusForMainView(status);
				break;		

			case DownloadGame:
			case DownloadScreenshot:
			case UnpackGame:
				setContentView(R.layout.loading);
				updateStatusForLoadingView(status);
				break;

			default:
				// Do nothing, just keep status as-is
				break;
		}	
	}

	/**
	 * Only Error and UsbListening change the USB indicator; any other status leaves it as it is.
	 */
	public void updateUsbStatus(CreatorListener.ListenerStatus status)	{
		ImageView image = (ImageView) findViewById(R.id.UsbStatusImage);
		TextView text = (TextView) findViewById(R.id.UsbStatusText);

		if ((image == null) || (text == null)){
			// User is presumably viewing the loading screen, just ignore.
			return;
		}

		switch (status){
			case Error:
				image.setImageResource(R.drawable.usb_red);
				text.setText(getString(R.string.msg_noUsbConnection));
				break;

			case UsbListening:
				image.setImageResource(R.drawable.usb_green);
				text.setText(getString(R.string.msg_usbConnection));
				break;

			default:
				break;
		}
	}

	/**
	 * Only StartingUp sets the USB image. For the other statuses it keeps whatever the freshly
	 * inflated layout gives it, because updateStatus has just called setContentView.
	 */
	private void updateStatusForMainView(CreatorListener.ListenerStatus status) {
		ImageView image = (ImageView) findViewById(R.id.StatusImage);
		ImageView usbImage = (ImageView) findViewById(R.id.UsbStatusImage);
		TextView text = (TextView) findViewById(R.id.StatusText);
		TextView subText = (TextView) findViewById(R.id.StatusSubText);

		switch (status){
			case StartingUp:
				image.setImageResource(R.drawable.dot_yellow);
				usbImage.setImageResource(R.drawable.usb_yellow);
				text.setText(getString(R.string.msg_starting));
				subText.setText(null);
				break;

			case Error:
				image.setImageResource(R.drawable.dot_red);
				text.setText("Error when starting up");
				subText.setText(null);
				break;

			case NoNetwork:
				image.setImageResource(R.drawable.dot_red);
				text.setText( getString(R.string.msg_noWifi));
				subText.setText(null);
				break;

			case NoCreator:
				image.setImageResource(R.drawable.dot_yellow);
				text.setText(getString(R.string.msg_wifi));
				subText.setText(getString(R.string.msg_noCreator));
				break;

			case CreatorFound:
				image.setImageResource(R.drawable.dot_green);
				text.setText(getString(R.string.msg_wifi));
				subText.setText(getString(R.string.msg_creator));
				break;

			default:
				break;
		}  

		// The version text is refreshed on every main-view status, because the layout was just
		// reloaded.
		final TextView pgfVersionView = (TextView) findViewById(R.id.PgfVersionNumber);
		pgfVersionView.setText(GameState.PgfVersion(GSPlayerActivity.getLuaState(), this));
		
		// The adapter and listener are attached again on each call because setContentView created
		// a new spinner. The selection is then set from the current flags, so the user's earlier
		// choice survives the reload.
		Spinner spinner = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    
	    spinner.setOnItemSelectedListener(spinnerListener);
	    
	    // set default
	    // Stretch = both false
	    if(!_stretchOff && !_overscanOn){
	    	spinner.setSelection(0);
	    }
	    // Overscan = both true
	    else if(_overscanOn && _stretchOff){
	    	spinner.setSelection(1);
	    }
	    // Letterbox = _overscanOn false, _stretchOff true
	    else if(!_overscanOn && _stretchOff){
	    	// The starting pair, overscan true with stretch-off false, matches none of these
	    	// branches, so no selection is set for it.
	    	spinner.setSelection(2);
	    }
		
	}	    

	/**
	 * Maps the chosen label's exact text to a flag pair. A label other than these three leaves
	 * both flags unchanged.
	 */
	AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener(){

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	    	String selectedString = parent.getSelectedItem().toString();
	    	
	    	if(selectedString.equals("Stretch")){
	    		_overscanOn = false;
	    		_stretchOff = false;
	    	}else if(selectedString.equals("Overscan")){
	    		_overscanOn = true;
	    		_stretchOff = true;
	    	}else if(selectedString.equals("Letterbox")){
	    		_overscanOn = false;
	    		_stretchOff = true;
	    	}
	    }
	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {
	    }
	};

	/**
	 * Only UnpackGame changes the progress widgets: it hides the determinate bar and shows the
	 * wait indicator. The download states keep the layout's defaults.
	 */
	private void updateStatusForLoadingView(CreatorListener.ListenerStatus status)	{
		TextView text = (TextView) findViewById(R.id.LoadingText);
		ProgressBar bar = (ProgressBar) findViewById(R.id.LoadingProgress);
		ProgressBar wait = (ProgressBar) findViewById(R.id.LoadingWait);

		switch (status){
			case DownloadGame:
				text.setText(getString(R.string.msg_downloadingGame));
				break;

			case DownloadScreenshot:
				text.setText(getString(R.string.msg_downloadingScreenshot));
				break;

			case UnpackGame:
				bar.setVisibility(View.INVISIBLE);
				wait.setVisibility(View.VISIBLE);
				text.setText(getString(R.string.msg_loadingGame));
				break;

			default:
				break;
		}
	}

	/**
	 * Does nothing when the bar is absent, as on the main layout. The max is set before the
	 * progress because a progress bar clamps progress to its current max. For example, with an old
	 * max of 100, setting progress 300 first would store 100 before the max became 500.
	 */
	public void updateProgress(int max, int progress)	{
		ProgressBar bar = (ProgressBar) findViewById(R.id.LoadingProgress);

		if (bar != null){
			bar.setMax(max);
			bar.setProgress(progress);
		}
	}

	//
	// EVENT HANDLERS FOR USER INTERACTION
	//

	public void showInstructions(View view){
		Intent intent = new Intent(this, GSViewerInstructionsActivity.class);
		startActivity(intent);				
	}

	/**
	 * The flag is set before launch so that the onPause that follows stops only advertising. The
	 * spinner's flags go to the player as extras, with request code 1.
	 */
	public void viewGame(String gameName){
		_viewingGame = true;
		Intent intent = new Intent(this, GSViewerPlayerActivity.class);
		intent.putExtra("game",gameName);
		intent.putExtra("useAssetManager", false);
		intent.putExtra("overscanOn", _overscanOn);
		intent.putExtra("stretchOff", _stretchOff);
		startActivityForResult(intent, 1);	
	}

	public void showHome(View view){
		// Should only get here if the user is already on the Home page, so
		// there's nothing to do.
	}

	public void showRecentGameList(View view){
		startActivity(new Intent(this, GSViewerRecentGamesActivity.class));
	}
}
