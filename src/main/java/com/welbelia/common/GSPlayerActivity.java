/*
 * Hosts a native game engine in a full-screen Android activity and gives that engine its platform
 * services: assets, textures, music, a key/value store, HTTP, device info, keyboard input and
 * joysticks. onCreate creates the native state handle _S, checks the device, builds the GL view
 * and renderer, and leaves the renderer paused until trackPlayGame resumes it on the first play.
 * The lifecycle callbacks pass pause and resume on to the renderer, view, joystick listener and
 * MediaPlayer. A _S of 0 means no native state, either because the device failed the check or
 * because it could not be created, and lifecycle code tests for it. Other code reaches the running
 * activity through the static Instance.
 */
package com.welbelia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welbelia.common.plugins.KeyboardInputActivity;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import org.freestick.FreestickDeviceManager;

public class GSPlayerActivity extends Activity
{	
	/**
	 * Latest activity created; set in onCreate before anything else, so code running during setup,
	 * such as the trackPlayGame runnable and getLuaState, can already reach it.
	 */
	public static GSPlayerActivity Instance;
	/**
	 * Native state handle returned by GameState.NewState; 0 when creation threw or the device was
	 * rejected, and onResume skips its native work in that case.
	 */
	protected long _S = 0;
	private DbOpenHelper _dbHelper;
	
	/**
	 * Read from the "useAssetManager" intent extra; chooses whether playMusic opens files through
	 * the AssetManager or through the AssetHelper.
	 */
	private boolean _useAssetManagerForGames = true;
	
	private AssetManager _assetManager;
	protected AssetHelper _assetHelper;
	private MediaPlayer _mp;
	private String _currentMusic;
	private boolean _currentMusicLoop;
	/**
	 * Playback position in milliseconds, saved in onStop when the player is released; playMusic
	 * seeks to it when it restores the previous track, and a successful start resets it to 0.
	 */
	private int _lastMusicPosition;
	
	// Shared Preferences key and tracked app events
	private static final String __APP_INSTALL = "firstLaunch";
	private static final String __APP_LAUNCH = "appLaunch";
	private static final String __APP_PLAY = "playGame";
	private static final String __APP_STOP = "appStop";
	
	// Activity IDs
	private static final int __KEYBOARD_ACTIVITY = 1;
	
	// Enable/Disable Android Profiling\Trace functionality
	private static boolean __ENABLE_TRACE = false;

	static {
		// Runs when the class is first loaded, before any instance method; if a library can't be
		// found, loading throws UnsatisfiedLinkError and the class fails to initialise.
		System.loadLibrary( "openal" );
		System.loadLibrary( "gsengine" );
	}
	
	protected GameRenderer _renderer;
	protected GSPlayerView _view;
	protected ProgressBar _loadingIndicator;
	protected Handler _handler;
	protected FreestickDeviceManager _joystickManager;
	protected IGSMetrics _metrics;
		
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		Instance = this;
		super.onCreate( savedInstanceState );
		
		// Replaces the handler for uncaught exceptions on every thread: it logs the message, opens
		// DisplayErrorActivity with that message, then ends the process with System.exit.
		Thread.setDefaultUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler() {
		    @Override
		    public void uncaughtException( Thread thread, Throwable e ) {
		        String msg = "Unexpected error:" + e.getMessage();
		        Log.e( "GSEngine", msg );
		        
		        Intent i = new Intent(GSPlayerActivity.this, DisplayErrorActivity.class);
		        i.putExtra("com.welbelia.common.ErrorMessage", msg);
		        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(i);
		        
		        System.exit(0);
		    }
		});
		
		GSHttpRequest.processHttpResult();
		
		// Looks to see if we should track this being the first launch of the app
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		// The flag stays false until the first launch stores it, so the install event is tracked
		// once per installation, unless the app's data is cleared.
		boolean launchedBefore = preferences.getBoolean( __APP_INSTALL, false );
		if( !launchedBefore )
		{
			// This is the first time this installation has been launched
			trackAppInfo( __APP_INSTALL );
			
			SharedPreferences.Editor editor = preferences.edit( );
			editor.putBoolean( __APP_INSTALL, true );
			// commit writes synchronously, so the flag is saved before setup continues.
			editor.commit( );
		}
		
		// Track every launch
		trackAppInfo( __APP_LAUNCH );
		
		// requestWindowFeature has to run before setContentView, which setUpView calls later;
		// Android throws if the order is reversed.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		final Intent intent = getIntent( );
		String game = intent.getStringExtra( "game" );
		// With no "game" extra, the project file defaults to game.gameproj.
		if (game == null) game = "game.gameproj";
		_useAssetManagerForGames = intent.getBooleanExtra("useAssetManager", true);
		
		if (__ENABLE_TRACE)
			Debug.startMethodTracing( "GSPlayerActivity" );
		
		_assetManager = getAssets( );
		
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR ) {
			_assetHelper = new AssetHelper( this , _assetManager, _useAssetManagerForGames);
		} else {
			_assetHelper = new EclairAssetHelper( this , _assetManager, _useAssetManagerForGames);
		}
		
		
		Log.w("NEXUS_TEST", "Set isPlaying false from onCreate");
		
		GameState.activity = this;
		GameState.isPlaying.set(false);
		GameState.playedFirstFrame=false;
		
			try{
				// A failure here leaves _S at 0 and setup goes on.
				_S = GameState.NewState( );
			}catch (Exception ex){
				
			}
			
		// A non-null message means the device is rejected: the native state is destroyed, _S goes
		// back to 0, and the only way out is a dialog whose OK button finishes the activity. No
		// view, renderer or MediaPlayer is created on this path.
		String compatityMessage = GameState.VerifyDevice();
		if( compatityMessage != null )
		{
			try{
				GameState.DestroyState( _S );
			}catch (Exception ex){
				
			}
			_S = 0;
			
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
		    builder.setMessage( compatityMessage );
		    builder.setPositiveButton( "OK", new DialogInterface.OnClickListener( ) {
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					finish( );
				}
			} );
		    AlertDialog dialog = builder.create( );
		    dialog.show( );
		}
		else
		{
			// setUpView has to come first, because it creates _renderer, which is used below.
			setUpView( );
			_mp = new MediaPlayer( );
			_currentMusic = null;
			_lastMusicPosition = 0;
			
			_dbHelper = new DbOpenHelper( this );
			
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
			{
				final InputManager inputManager = (InputManager)getSystemService( Context.INPUT_SERVICE );
				inputManager.getInputDeviceIds( );
				_joystickManager = new FreestickDeviceManager( );
				_joystickManager.checkForNewJoysticks( inputManager );				
				// A null Handler makes the device callbacks arrive on this thread's looper, the UI
				// thread.
				inputManager.registerInputDeviceListener( _joystickManager, null );
			}
			 
			// Writable app-private files directory, with a trailing slash so the engine can append
			// file names to it.
			String possiblyUsefulFolderToWriteTo = this.getFilesDir( ).getPath( ) + "/" ;	
		
			//init the game state 				   
			try{
				GameState.Init(_S, possiblyUsefulFolderToWriteTo, GameState.shouldUseGlEs2, 
					    this.getResources().getAssets( ), "" , "" , "" );
			}catch (Exception ex){
				
			}
			
			// Runs once the renderer starts play. It hides the splash image on the UI thread,
			// because views may only be touched there, and then resumes the game. __APP_PLAY is
			// tracked once, in the UI post.
			_renderer.trackPlayGame = new Runnable( )
			{
				@Override
				public void run( )
				{
					GSPlayerActivity.Instance.runOnUiThread( new Runnable( )
					{
						@Override
						public void run( )
						{
							GSPlayerActivity.this.trackAppInfo( __APP_PLAY );
							GSPlayerActivity.Instance.hideProgress(); //This line will remove the splash screen
						}
					} );
					GSPlayerActivity.Instance.resumeGame( );
				}
			};
			// The renderer is paused right after the game is set, so nothing plays until the
			// renderer runs trackPlayGame, which resumes it.
			_renderer.setGame( game );
			pauseGame( );
		}
	}
	
	/**
	 * Removes the initial splash screen image on startup
	 */
	public void hideProgress()
	{
		// _progressImage is only set when a subclass's createProgressImage creates one; otherwise
		// there is nothing to hide.
		if (_progressImage != null)
		{
			_progressImage.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Order matters: the view is built with _S, and the renderer must exist and be attached before
	 * the view goes into the layout. The loading overlay is added after the game view so it is
	 * drawn on top. The Handler is created here on the UI thread, so later posts from other
	 * threads run there.
	 */
	protected void setUpView( )
	{
		// Create a view for drawing
		_view = new GSPlayerView( this , _S );
		
		// Set the GS renderer
		createRenderer( );
		_view.setRenderer( _renderer );
		
		setContentView( R.layout.main );
		RelativeLayout rootViewGroup = (RelativeLayout)findViewById( R.id.rootViewGroup );	
		RelativeLayout.LayoutParams gsLayout = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.FILL_PARENT );
		rootViewGroup.addView( _view , gsLayout );		

		createLoadingView( );

		_handler = new Handler( );
	}

	protected void createRenderer( )
	{
		// Subclasses can override this to supply their own renderer; setUpView attaches whatever
		// is in _renderer.
		_renderer = new GameRenderer( _S );
	}	
	
	/**
	 * Optional splash image; the base createProgressImage leaves it null.
	 */
	protected ImageView _progressImage = null;
	
	protected void createLoadingView( )
	{
		RelativeLayout liLayout = new RelativeLayout( this );
		_loadingIndicator = new ProgressBar( this );
		_loadingIndicator.setIndeterminate( true );
		// Only the indeterminate spinner drawable changes; visibility is still handled by
		// show/hideLoadingIndicator.
		if( GameState.shouldUseCustomLoadingWheel )
		{
			_loadingIndicator.setIndeterminateDrawable( getResources( ).getDrawable( R.drawable.progress_indeterminate ) );
			
		}
		
		// Hidden until showLoadingIndicator runs; added before the splash image, so the image is
		// drawn above it.
		_loadingIndicator.setVisibility( View.GONE );
		liLayout.addView( _loadingIndicator );
		
		createProgressImage( );
		
		if( _progressImage != null )
		{
			liLayout.addView( _progressImage );	
		}
		
		addContentView( liLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );		
	}
	
	protected void createProgressImage( )
	{
		//Override in project specific version of GSPlayerActivity
	}
	
	/**
	 * Puts the spinner in a corner that depends on GameState.gameOrientation: 0 bottom-left, 1
	 * top-right, 2 bottom-right, 3 top-left. Any other value adds no rules, so RelativeLayout puts
	 * it in its default top-left position.
	 */
	private RelativeLayout.LayoutParams getLoadingIndicatorParams( )
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, 
																			  RelativeLayout.LayoutParams.WRAP_CONTENT );
		switch( GameState.gameOrientation )
		{
			case 0:
				params.addRule( RelativeLayout.ALIGN_PARENT_LEFT , RelativeLayout.TRUE );
				params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );
				break;
				
			case 1:
				params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT , RelativeLayout.TRUE );
				params.addRule( RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE );
				break;
				
			case 2:
				params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT , RelativeLayout.TRUE );
				params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );
				break;
				
			case 3:
				params.addRule( RelativeLayout.ALIGN_PARENT_LEFT , RelativeLayout.TRUE );
				params.addRule( RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE );
				break;
		}
		return params;
	}

	
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		
		// Landscape is passed on as 0 and portrait as 2; any other orientation is not passed on.
		if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			_renderer.onOrientationChanged( 0 );
		}
		else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
		{
			_renderer.onOrientationChanged( 2 );
		}
 	}
	
	@Override
	protected void onStart( )
	{
		super.onStart( );
	}
 
	@Override
	protected void onResume( )
	{	
		super.onResume( );
		
		// Re-registers the joystick listener that onPause removed, after refreshing which
		// joysticks are connected.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && _joystickManager != null )
		{	
			final InputManager inputManager = (InputManager)getSystemService( Context.INPUT_SERVICE );
			Log.w("FreeStick","registring device manager");
			 _joystickManager.updateJoystickConnectedStatus( );
			inputManager.registerInputDeviceListener( _joystickManager, null );
		}	
		
		if (_S != 0) 
		{
			AmazonGameCircle.onResume( );
			GSIAPManager.onResume( );
			
			// Records whether a frame has already been drawn, so onWindowFocusChanged on FireTV
			// knows whether regaining focus should resume.
			_renderer.isResuming = GameState.playedFirstFrame;
			boolean doResume = false;
			
			// On FireTV resume only with window focus; elsewhere only when the game isn't already playing
			if( Amazon.isFireTV( ) && hasWindowFocus( ) )
			{
				doResume = true;
			}
			else if( !Amazon.isFireTV( ) && !GameState.isPlaying.get( ) )
			{
				doResume = true;
			}
			
			if( doResume )
			{
				_renderer.requestResume( );
				_view.onResume( );
			} 
		}
	}


 
	@Override
	protected void onPause( )
	{
		super.onPause( );
		
		AmazonGameCircle.onPause( );
		
		// Balances the registration made in onCreate and onResume, so no device callbacks arrive
		// while paused.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && _joystickManager != null )
		{	
			final InputManager inputManager = (InputManager)getSystemService( Context.INPUT_SERVICE );
			inputManager.unregisterInputDeviceListener( _joystickManager );
		}
		
		if (__ENABLE_TRACE )
			Debug.stopMethodTracing( );
		
		// An unsupported device has no renderer or view
		if( _renderer != null )
		{
			_renderer.requestPause( );
			_view.onPause( );
		}
		
		// Only pauses; the player and its position stay, so playMusic can start it again at once.
		if( _mp != null && _mp.isPlaying( ) )
		{
			_mp.pause( );
		}
	}

	
	@Override
	protected void onStop( )
	{
		super.onStop( );
		
		if ( __ENABLE_TRACE )
			Debug.stopMethodTracing( );
		
		
		
		// Releases the player but keeps the position, so a later playMusic with a null file can
		// recreate the player and continue the same track from here.
		if( _mp != null )
		{
			_lastMusicPosition = _mp.getCurrentPosition();
			_mp.release( );
			_mp = null;
		}

		trackAppInfo( __APP_STOP );
	}

	
	@Override
	protected void onDestroy( )
	{
		// Runs even when _S is 0. Any exception is swallowed, and super.onDestroy sits in finally
		// because Android throws if an activity's onDestroy doesn't call through to it.
		try
		{
			GameState.DestroyState( _S );
			GSIAPManager.onDestroy( );
		}
		catch ( Exception e )
		{
			// exceptions during teardown are ignored
		}
		finally
		{
			super.onDestroy( );
		}
	}

	
	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );
		
		// FireTV Refocus Hack
		if( Amazon.isFireTV( ) )
		{
			// On FireTV the focus state decides play: regaining focus resumes only once a frame
			// has been drawn, and any other change pauses.
			if( _renderer.isResuming && hasFocus )
			{
				_renderer.requestResume( );
				_view.onResume( ); 
			}
			else
			{
				_renderer.requestPause( );
			}
		}
	}

	
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
	}

		
	public void pauseGame( )
	{
		_renderer.requestPause( );
	}
	
	
	public void resumeGame( )
	{
		_renderer.requestResume( );
	}


	public void onAdFinished() {
		Log.w("GSAds","onAdFinished");
		// Hands the event to the renderer, which can be reached from other threads; the null and 0
		// mean it carries no arguments.
		_renderer.threadSafeRaiseEvent("interstitialAdDismiss", null, 0);
	}
	
	
	public long getAssetLength( String filename )
	{
		return _assetHelper.getAssetLength( filename ); 
	}
	
	
	public byte[] getAssetBytes( String filename )
	{
		return _assetHelper.getAssetBytes( filename ); 
	}
	
	
	public byte[] getTableBytes( String filename )
	{
		return _assetHelper.getTableBytes( filename ); 
	}
	
		
	/**
	 * Rounds up to a power of two by spreading the highest set bit into every lower bit and adding
	 * 1. Example: 100 becomes 99, spreads to 127, returns 128; 64 becomes 63, spreads to 63,
	 * returns 64, so exact powers are unchanged. 0 returns 0, and inputs above 2^30 wrap to
	 * Integer.MIN_VALUE.
	 */
	private static int powerOf2( int n )
	{
		n--;
		n = n | (n>>1);
		n = n | (n>>2);
		n = n | (n>>4);
		n = n | (n>>8);
		n = n | (n>>16);
		n++;
		return n;
	}

	
	/**
	 * Returns {texture id, image width, image height, texture width, texture height}, or five
	 * zeros when the bitmap can't be loaded. The texture sizes are the image sizes rounded up to
	 * powers of two, e.g. a 100x60 image gives a 128x64 texture.
	 */
	public int[] loadAssetBitmapAsTexture( String filename )
	{
		Bitmap b = _assetHelper.getAssetBitmap( filename );
		if( b == null )
		{
			Log.w( "GSPlayerActivity" , "loadAssetBitmapAsTexture: invalid image " + filename );
			return new int[] {0,0,0,0,0};
		}
		
		int width = b.getWidth( );
		int height = b.getHeight( );
		if( height < 0 || width < 0 )
		{
			Log.w( "GSPlayerActivity" , "loadAssetBitmapAsTexture: invalid image " + filename );
			return new int[] {0,0,0,0,0};
		}
		int p2width = powerOf2( width );
		int p2height = powerOf2( height );		
		
		int target;
		// Bitmaps whose GL format is alpha, RGB or RGBA are uploaded as they are. Any other format
		// is first redrawn into a new bitmap of the same size by createScaledBitmap.
		switch( GLUtils.getInternalFormat( b ) )
		{
		case GL10.GL_ALPHA:
		case GL10.GL_RGB:
		case GL10.GL_RGBA:
			target = _renderer.newTexture( b, p2width, p2height );
			break;
		default:
			{
				Bitmap b2 = Bitmap.createScaledBitmap( b, width, height, false );
				target = _renderer.newTexture( b2, p2width, p2height );
				b2.recycle( );
			}
			break;
		}
		// The bitmap is recycled as soon as newTexture returns, so newTexture must be done reading
		// its pixels by then.
		b.recycle( );
		
		return new int[] {target,width,height,p2width,p2height};
	}
	
	/**
	 * Returns an int array containing:
	 * OpenGL texture id, string width, string height, texture width, texture height
	 */
	public int[] loadStringAsTexture( String text, String fontName, float fontSize, int align, boolean lock, float w, float h )
	{
		int[] empty = {0,0,0,0,0};
		try {
			// align 0 maps to normal alignment, 2 to opposite, and any other value to centre.
			Layout.Alignment a = Layout.Alignment.ALIGN_CENTER;
			if( align == 0 ) {
				a = Layout.Alignment.ALIGN_NORMAL;
			}
			else
			if( align == 2 ) {
				a = Layout.Alignment.ALIGN_OPPOSITE;
			}			
			
			TextPaint p = new TextPaint( );
			Typeface androidFont = Typeface.SANS_SERIF;
			// Maps a few font names to Android's three generic families; any other name, or null,
			// gets sans-serif.
			if( "American Typewriter".equals( fontName ) || "Courier New".equals( fontName ) ) {
				androidFont = Typeface.MONOSPACE;
			}
			else
			if( "Baskerville".equals( fontName ) || "Cochin".equals( fontName ) || "Georgia".equals( fontName ) || "Times New Roman".equals( fontName ) ) {
				androidFont = Typeface.SERIF;
			}
			
			Typeface typeface = Typeface.create( androidFont, Typeface.NORMAL );
			if( typeface == null )
			{
				Log.e( "GSPlayerActivity", ">>>>> Couldn't create typeface " + androidFont );
			}
			p.setFlags( Paint.ANTI_ALIAS_FLAG );
			p.setTypeface( typeface );
			p.setTextSize( fontSize );
			p.setColor( 0xffffffff );
			int s_w;
			int s_h;

			StaticLayout s;
			// When locked, the caller's w and h set the bitmap size and the wrap width, and text
			// that overflows h is clipped. When not locked, the wrap width is the text's measured
			// one-line width rounded up, and the final size comes from the laid-out text.
			if( lock ) {
				s_w = ( int ) w;
				s_h = ( int ) h;
				s = new StaticLayout( text, p, s_w, a, 1, 0, false );
			} else {
				float desiredWidth = p.measureText( text, 0, text.length( ) );
				// Example: a measured width of 37.2 gives 38, so the texture width becomes 64.
				s_w = ( int )Math.ceil( desiredWidth );
				s = new StaticLayout( text, p, s_w, a, 1, 0, false );
				s_w = s.getWidth( );
				s_h = s.getHeight( );
			}
			// createBitmap throws when a side is 0, for example for empty text or a locked size
			// below 1; the catch then returns the all-zero array.
			Bitmap b = Bitmap.createBitmap( s_w, s_h, Bitmap.Config.ARGB_8888 );
			Canvas c = new Canvas( b );
			s.draw( c );
			
			int p2width = powerOf2( s_w );
			int p2height = powerOf2( s_h );		
			int target = _renderer.newTexture( b, p2width, p2height );
			b.recycle( );
			
			return new int[] {target,s_w,s_h,p2width,p2height};
			
			
		} catch( Exception e ) {
			e.printStackTrace( );
		}
		return empty;
	}
	
	public float getTimeInSeconds( )
	{
		// Counts time since boot, not including deep sleep, so it never goes backwards.
		return SystemClock.uptimeMillis( ) / 1000.0f;
	}

	
	public void playMusic( String file , boolean loop )
	{
		// Fast path: a track is loaded and the call names it again, or names nothing (null or
		// empty), so the existing player just starts or resumes where it paused.
		if( _currentMusic != null && _mp != null && ( file == null || file.length( ) == 0 || _currentMusic.equals( file ) ) )
		{
			_mp.start( );
		}
		else
		{
			int position = 0;
			if( _mp == null )
				_mp = new MediaPlayer( );
			// A null file restores the last track with its loop setting and saved position. This
			// applies after onStop has released the player, but not after stopMusic, which clears
			// _currentMusic.
			if( _currentMusic != null && file == null )
			{	
				file = _currentMusic;
				loop = _currentMusicLoop;
				position = _lastMusicPosition;
			}
			
			if( file != null && file.length( ) > 0 )
			{
				try
				{
					// reset moves the player back to idle, because a data source can only be set
					// from that state.
					_mp.reset( );
					
					if( _useAssetManagerForGames ) {
						AssetFileDescriptor afd = _assetManager.openFd( file );
						
						if( afd == null ) {
							return;
						}
					
						// The descriptor can be closed once setDataSource returns.
						_mp.setDataSource( afd.getFileDescriptor( ) , afd.getStartOffset( ) , afd.getLength( ) );
						afd.close( );
					}
					else {
						FileDescriptor fd = _assetHelper.getAssetFd( file );
						if( fd == null ) {
							return;
						}
					
						_mp.setDataSource( fd );
					}
					
					// Preparing is synchronous, so the track is ready before the seek and start.
					// If any step throws, the error is logged and _currentMusic keeps the previous
					// track.
					_mp.prepare( );
					_mp.setLooping( loop );
					_mp.seekTo( position );
					_mp.start( );
					_currentMusic = file;
					_currentMusicLoop = loop;
					_lastMusicPosition = 0;
				}
				catch ( IllegalArgumentException e )
				{
					e.printStackTrace( );
				}
				catch ( IllegalStateException e )
				{
					e.printStackTrace( );
				}
				catch ( IOException e )
				{
					e.printStackTrace( );
				}
			}
		}
	}
	
	
	public void pauseMusic( )
	{
		if( _mp != null )
		{
			_mp.pause( );
		}
	}

	
	public void stopMusic( )
	{
		if( _mp != null )
		{
			_mp.stop( );
		}
		// Clearing the track name means a later null-file playMusic has nothing to restore.
		_currentMusic = null;
	}

	
	public boolean isMusicPlaying( )
	{
		if( _mp != null )	return _mp.isPlaying( );
		else 				return false;
	}

	
	public void setMusicVolume( float volume )
	{
		if( _mp != null )
		{
			_mp.setVolume( volume , volume );
		}
	}


	public void dbClose( )
	{
		_dbHelper.close( );
	}
	
	
	public void dbStoreValueForKey( String value, String key )
	{
		SQLiteDatabase db = _dbHelper.getWritableDatabase( );
		// value comes first in this method's parameters but second in the SQL, so the bound array
		// lists key, then value. INSERT OR REPLACE replaces a row that conflicts on a unique
		// constraint instead of failing.
		db.execSQL( "INSERT OR REPLACE INTO savedValues( key, value )" + 
				"VALUES( ?, ? )", new Object[] { key, value } );
	}

	
	public String dbLoadValueForKey( String key )
	{
		SQLiteDatabase db = _dbHelper.getReadableDatabase( );
		Cursor c = db.rawQuery( "SELECT value from savedValues WHERE key=?", new String[] { key } );

		String value = null;
		// An absent key leaves value null, so callers get null instead of an error.
		if( c.moveToFirst( ) ) value = c.getString( 0 );
		c.close( );

		return value;
	}


	public void dbDeleteAllValues( )
	{
	    SQLiteDatabase db = _dbHelper.getWritableDatabase( );
	    db.delete( "savedValues", null, null );
	}
	
	
	public void sendHttpRequest( String url , String method , String body , int callbackId )
	{
		// callbackId travels with the request, so the result read later through getHttpResult can
		// be matched to its caller.
		GSHttpParams in = new GSHttpParams( );
		in.url = url;
		in.method = method;
		in.body = body;
		in.callbackId = callbackId;
		
		GSHttpRequest request = new GSHttpRequest( );
		request.execute( in );
	}
	
	
	public GSHttpResult getHttpResult( )
	{
		return GSHttpRequest.getLuaHttpResult( );
	}
	
	
	public long getAppId( )
	{
		// TODO: find way to get app id on Android
		return 0;
	}

	
	public long getUserId_2( )
	{
		// TODO: find way to get WelbeLia user id on Android
		return 0;
	}
	
	
	public String getRegion( )
	{
		return Locale.getDefault( ).getCountry( );
	}

	
	public String getLanguage( )
	{
		return Locale.getDefault( ).getLanguage( );
	}
	
	
	public String getOsName( )
	{
		return "android";
	}

	
	public String getOsVersion( )
	{
		return Build.VERSION.RELEASE;
	}
	
	
	public String getDeviceModel( )
	{
		String result = "";
		
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker's name. Example: maker "Acme" and model "Acme X1" give "Acme
		// X1"; model "X1" gives "Acme X1".
		if( model.startsWith( manufacturer ) )	result = model;
		else									result = manufacturer + " " + model;
		
		return result;
	}
	
	
	public void showLoadingIndicator( )
	{
		if( _loadingIndicator != null )
		{
			// Posted to the UI-thread Handler so this can be called from the game thread; the
			// corner is recomputed each time from the current orientation.
			_handler.post( new Runnable() {
				@Override
				public void run( )
				{
					_loadingIndicator.setLayoutParams( getLoadingIndicatorParams( ) );
					_loadingIndicator.setVisibility( View.VISIBLE );
				}
			});	
		}
	}
	
	
	public void hideLoadingIndicator( )
	{
		if( _loadingIndicator != null )
		{
			_handler.post( new Runnable() {
				@Override
				public void run( )
				{
					_loadingIndicator.setVisibility( View.GONE );
				}
			});	
		}
	}
	
	
	public void buzzPhone( )
	{
		try
		{
			Vibrator v = (Vibrator) getSystemService( Context.VIBRATOR_SERVICE );
	        // Vibrates for 500 ms. Any failure, such as a missing permission, is logged rather
	        // than thrown.
	        v.vibrate( 500 );
		}
		catch ( Exception e )
		{
			Log.e( "GSPlayer", "buzzPhone exception: "+ e.toString( ) );
		}
	}
	
	
	public void openUrl( String url , boolean shouldLeaveApp )
	{
		// ACTION_VIEW hands the URI to whichever app handles it.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse( url ) );
		startActivity( intent );
	}
	
	
	public void showKeyboard( String prompt , String initialValue , boolean numpad )
	{
		Intent intent = new Intent( this, KeyboardInputActivity.class );
		intent.putExtra( "prompt" , prompt );
		intent.putExtra( "initialValue" , initialValue );
		intent.putExtra( "numpad" , numpad );
		// The result comes back in onActivityResult under __KEYBOARD_ACTIVITY.
		startActivityForResult( intent , __KEYBOARD_ACTIVITY );
	}
	
	
	public GameRenderer getRenderer( )
	{
		return _renderer;
	}
	
	
	public static long getLuaState( )
	{
		// Static, so it works without an instance reference; returns 0 before any activity exists.
		return ( Instance != null ) ? Instance._S : 0;
	}


	public IGSMetrics getMetrics( )
	{
		return _metrics;
	}
	
		
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) 
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		try
		{
			// The IAP manager sees every result first; only results it doesn't handle reach the
			// switch. Any exception in either is swallowed.
			if( !GSIAPManager.onActivityResult( requestCode, resultCode, data ) )
			{
				switch( requestCode )
				{
				
					case __KEYBOARD_ACTIVITY:
					{
						if( resultCode == RESULT_OK )
						{
							// The entered text goes to the engine as a single-value
							// "keyboardInputEntered" event. A cancelled or failed result raises
							// "keyboardInputCancelled" with an empty string instead.
							String value = data.getStringExtra( "textValue" );
							String[] values = { value };
							GameState.RaiseExternalEvent( _S , "keyboardInputEntered" , values , 1 );
						}
						else
						{
							String[] values = { "" };
							GameState.RaiseExternalEvent( _S , "keyboardInputCancelled" , values , 1 );
						}
						break;
					}
					
					default:
						break;
				}
			}
		}
		catch ( Exception e )
		{
			
		}
	}
	
	protected void SetSupportedOrientations(boolean landscapeLeft, boolean landscapeRight, boolean portrait, boolean portraitUpsideDown)
	{
		// Any landscape flag together with any portrait flag lets the sensor choose; one family
		// alone locks to it. The upside-down flag also maps to plain portrait, and all four false
		// leaves the requested orientation unchanged.
		if((landscapeLeft || landscapeRight) && (portrait || portraitUpsideDown))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else if(landscapeLeft || landscapeRight)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if(portrait || portraitUpsideDown)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	
	/* <<< Ads stub >>> */
	protected void trackAppInfo( String msg ){ }
	/**
	 * These do nothing in this class and return false or null; subclasses can override them.
	 */
	protected void trackSceneChange( String from, String to ){ }
	protected void ShowBanner( int position ){ }
	protected void HideBanner( ){ }
	protected void InterstitialAdDisplay( int adId, boolean replaceExistingOnLoad ) { } 
	public boolean GameCircleSupported( ){ return false; }
	public boolean UsesGameCircleAchievements( ){ return false; }
	public boolean UsesGameCircleLeaderboards( ){ return false; }
	public String GetIAPProviderName( ){ return null; } 
	
	
	public void nativeCrashed( )
	{
		// Only logs; the native state is not touched.
		Log.e( "GSEngine" , "NATIVE CODE CRASH" );
	}
	
	
	/* <<< Free Stick >>> */
	@Override 
	public boolean dispatchGenericMotionEvent( MotionEvent event )
	{
		// Below Jelly Bean, generic motion events are reported as not handled and are never passed
		// to the superclass. An unsupported device has no joystick manager.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && 
				( ( _joystickManager != null && _joystickManager.handelMotionEvent( event ) ) || super.dispatchGenericMotionEvent( event ) );
	}


	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && _joystickManager != null )
		{		
			final InputManager inputManager = ( InputManager )getSystemService( Context.INPUT_SERVICE );
			
			// Each key event also checks for newly attached joysticks, and the joystick manager
			// gets the first chance to consume the event.
			_joystickManager.checkForNewJoysticks( inputManager ); 
			return _joystickManager.handelButtonEvent( event ) || super.dispatchKeyEvent( event );
		}
		// Below Jelly Bean, or without a joystick manager, key events go to the superclass alone.
		return super.dispatchKeyEvent( event );
	}
	
	
	/**
	 * Lets engine code close the activity through a public call.
	 */
	public void endActivity( ){ this.finish( ); }
	
}
