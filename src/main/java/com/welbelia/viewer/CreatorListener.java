/*
 * Connects the viewer to a Creator application and loads the games it sends. It listens on two
 * non-blocking server sockets: one on a fixed port for USB and one on a Wi-Fi port advertised
 * through JmDNS. It reads space-separated text commands line by line from the connected creator. A
 * game zip arrives either over HTTP from the creator's address or as a local file path. It is
 * unpacked into the external games folder, opened with viewGame, and later commands are forwarded
 * to the player delegate. All state lives in static fields shared by every instance, UI refreshes
 * are posted as Runnables to the activity's handler, and startListening does not return while the
 * listen loop runs.
 */
package com.welbelia.viewer;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.welbelia.common.AssetHelper;
import com.welbelia.common.ExternalFileHelper;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GameState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Listens for connection from WelbeLia Creator application. Once a connection is established, loads
 * the specified game file into the viewer.
 * 
 */
public class CreatorListener implements ServiceListener
{
    // STATIC CONSTANTS
    private static final String __CREATOR_SERVICE_NAME = "_WelbeLiaCreator._tcp.local.";
    /**
     * mDNS service type that startAdvertising registers for this viewer; the creator type above is
     * the one browsed for, so serviceAdded and serviceRemoved count creators.
     */
    private static final String __VIEWER_SERVICE_NAME = "_AndroidGSViewer._tcp.local.";
    
    // LISTENER STATUS ENUM
    public enum ListenerStatus
    {
        /**
         * None means no download or unpack is in progress, so updateStatus falls back to a status
         * derived from the network state.
         */
        None,
        StartingUp,
        Error,
        NoNetwork,
        /**
         * Only updateUsbStatus produces UsbListening; the other values reach the activity through
         * updateStatus.
         */
        UsbListening,
        NoCreator,
        CreatorFound,
        /**
         * DownloadGame, DownloadScreenshot, UnpackGame and StartGame are stored in _loadingState
         * and, while set, override every network status.
         */
        DownloadGame,
        DownloadScreenshot,
        UnpackGame,
        StartGame,
    }
    
    /**
     * Replaceable through setContext; every status, USB and progress refresh is posted to this
     * activity's handler.
     */
    private static GSViewerActivity _context;
    private static WifiManager _wm;

    /**
     * Service registered by startAdvertising; updateStatus treats a non-null _info together with a
     * non-null _jmDns as advertising.
     */
    private static ServiceInfo _info;
    /**
     * Both server channels are non-blocking, so accept returns null when nobody is connecting and
     * the listen loop can poll them.
     */
    private static ServerSocketChannel _usbSocketChannel;
    private static ServerSocketChannel _wifiSocketChannel;
    /**
     * At most one creator is served at a time; once both the socket and its output stream are set,
     * listen hands control to ConnectionEstablished until resetCreatorInfo clears them.
     */
    private static Socket _creatorSocket;
    /**
     * Replies and sendStats output are written here as raw bytes with no line terminator.
     */
    private static OutputStream _creatorCommand;
    
    /**
     * Player that receives play, pause, reset, changeScene and exit; commands that need it send no
     * reply while it is null.
     */
    private static GSViewerPlayerActivity _delegate;
    private final AssetHelper _assetHelper;
    
    // state variables
    private static boolean _haveWifi = false;
    /**
     * Keeps the listen loop running; destroySocketChannels and stopListening clear it.
     */
    private static boolean _listen = false;
    /**
     * Set when the creator connected over the USB channel; while set, "load" lines (HTTP
     * downloads) are ignored and only "loadusb" loads games.
     */
    private static boolean _usbConnected = false;
    /**
     * True while stopAdvertising is unregistering the service, so startAdvertising waits rather
     * than registering at the same time.
     */
    private static boolean _waitForCleanup = false;

    /**
     * Number of creator services currently seen over mDNS; reset to zero when listening stops.
     */
    private static int _numCreators = 0;
    private static ListenerStatus _loadingState = ListenerStatus.None;
    /**
     * Progress counters for the current HTTP download; _totalBytes comes from getContentLength,
     * which is -1 when the server sends no length.
     */
    private static int _totalBytes = 0;
    private static int _receivedBytes = 0;

    // jmdns objects
    private static JmDNS _jmDns;
    /**
     * Reference-counted, so each acquire in startListening must be matched by a release;
     * stopListening releases it only while it is held.
     */
    private static WifiManager.MulticastLock _mcLock;
    
    /**
     * Game handed over through setGameToRun; startListening unpacks it once and then clears both
     * fields.
     */
    private static String _localFile = null;
    private static String _gameName = null;
    /**
     * Parent of the first unpacked game's folder; every viewGame path is built from it.
     */
    private static File _gameRootDir = null;
    
    /**
     * Viewer version from resources, sent in "version" replies.
     */
    private final String _version;

    /**
     * constructor.
     * 
     * @throws IOException
     */
    public CreatorListener(GSViewerActivity context, AssetHelper assetHelper) throws IOException
    {
        // The context must be set before anything below, since both the version string and the
        // WifiManager come from it.
        _context = context;
        _assetHelper = assetHelper;
        _version = _context.getString(R.string.version);

        // Binds the Wi-Fi channel right away; startListening destroys and recreates it.
        createWifiSocketChannel();

        _wm = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);
    }
    
    /**
     * Static, so the player can register itself without holding the listener instance.
     */
    public static void setDelegate(GSViewerPlayerActivity delegate)
    {
        _delegate = delegate;
    }
    
    public static void setContext(GSViewerActivity context)
    {
        _context = context;
    }
    
    /**
     * The zip path must be a full file path, because startListening unpacks it with
     * gameIncludesFullPath set.
     */
    public static void setGameToRun(String localFile, String gameName)
    {
        _localFile = localFile;
        _gameName = gameName;
    }
    
    /**
     * Null until the first unzip has run.
     */
    public static File gameRootDir()
    {
        return _gameRootDir;
    }

    /**
     * Creates JmDNS at most once, and only while Wi-Fi is on. If creation throws, _jmDns stays
     * null and startListening skips the multicast lock and advertising altogether.
     */
    private void startJmDns()
    {
        if (_haveWifi && _jmDns == null)
        {
            try
            {
                _jmDns = JmDNS.create();

                _mcLock = _wm.createMulticastLock("gsviewer");
                _mcLock.setReferenceCounted(true);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Runs on a "bye" command: it closes the running game, clears progress, drops the creator
     * connection so listen accepts a new one, and then refreshes the status on the UI thread.
     */
    public void tearDown()
    {
        if (_delegate != null)
            _delegate.exit();
        
        resetStatusInfo();
        resetCreatorInfo();

        _context.handler.post(_updateStatus);
    }
    
    /**
     * Resolves zipFilename relative to the game's folder.
     */
    public void unzip(String zipFilename, String assetTitle) throws IOException
    {
        unzip(zipFilename, assetTitle, false);
    }

    @SuppressWarnings("unchecked")
    public void unzip(String zipFilename, String assetTitle, boolean gameIncludesFullPath) throws IOException
    {
        String zipFileHighestFolder = null;
        File gameDir = _assetHelper.getExternalFile(assetTitle);

        // Set only on the first call, so all later games are assumed to share the same games
        // folder.
        if (_gameRootDir == null)
            _gameRootDir = gameDir.getParentFile();
        
        File gameZipFile;
        // With the flag set, zipFilename is an absolute path, as sent by "loadusb" or
        // setGameToRun; otherwise it names a file inside the game's folder.
        if (gameIncludesFullPath)
            gameZipFile = new File(zipFilename);
        else
            gameZipFile = new File(gameDir, zipFilename);
        ZipFile zip = new ZipFile(gameZipFile);
        // ZipFile.entries() is declared with a wildcard type, hence the unchecked cast.
        Enumeration<ZipEntry> zipEntries = (Enumeration<ZipEntry>)zip.entries();
        
        while (zipEntries.hasMoreElements())
        {
            ZipEntry entry = zipEntries.nextElement();
            String entryName = entry.getName();
            
            // Entries whose canonical path resolves outside the game folder, such as "../x", are
            // skipped and not written.
            if (!isInsideDir(gameDir, entryName))
            {
                Log.w("ADB-related", "Skipping entry outside of game folder: '" + entryName + "'");
                continue;
            }
            
            // Strips a trailing slash, so "proj/" becomes "proj" before the top folder is taken
            // from it.
            if (entryName.charAt(entryName.length() - 1) == '/')
            {
                entryName = entryName.substring(0, entryName.lastIndexOf('/'));
            }
            // file entries name the top folder too, for zips made without directory entries
            int firstSlash = entryName.indexOf('/');
            // The first name with a slash after position 0 fixes the top folder, e.g.
            // "proj/main.lua" gives "proj"; a leading slash at index 0 does not count.
            if (zipFileHighestFolder == null && firstSlash > 0)
                zipFileHighestFolder = entryName.substring(0, firstSlash);
            
            // Directories are created directly under gameDir; files below get their parent folders
            // through the asset helper's output stream.
            if (entry.isDirectory())
            {
                File newDir = new File(gameDir+"/"+entryName);
                
                // mkdirs also returns false when the folder already exists, so this case is only
                // logged.
                boolean success = newDir.mkdirs();
                if (!success)
                    Log.w("ADB-related", "Could not mkdir '" + entryName + "'");
                
                // A directory entry without any slash, e.g. "proj", names the top folder itself.
                if (zipFileHighestFolder == null)
                    zipFileHighestFolder = entryName;
            }
            else
            {
                final int BUFFER = 32768;
                InputStream input = null;
                FileOutputStream output = null;
                
                try
                {
                    input = zip.getInputStream(entry);
                    // Uses the raw entry name, so the file lands under assetTitle at the same
                    // relative path as in the zip.
                    output = _assetHelper.getFileOutputStream(assetTitle + "/" + entry.getName());
                                       
                    if (output == null)
                    {
                        Log.w("ADB-related", "Could not get output stream.");
                        // The continue still runs the finally block below, then moves on to the
                        // next entry.
                        continue;
                    }
                    
                    byte data[] = new byte[BUFFER];
                    int count;
                    // Copies in 32 KB chunks until read reports end of stream.
                    while ((count = input.read(data)) > 0)
                    {
                        output.write(data, 0, count);
                    }
                }
                catch (IOException e)
                {
                    Log.w("ADB-releated", "Exception during unzip: " + e.getMessage());
                    // Rethrowing stops the whole unzip; over a creator connection,
                    // ConnectionEstablished's IOException handler then drops the connection.
                    throw e;
                }
                finally
                {
                    // Close failures are only logged, so one bad close does not stop the
                    // extraction.
                    try
                    {
                        input.close();
                        output.close();
                    }
                    catch (Exception e)
                    {
                        Log.w("ADB-related", "Could not close file: " + e.getMessage());
                    }
                }
            }
        }

        zip.close();

        // game.gameproj is the fixed folder name every viewGame call opens.
        File gameprojDir = new File(gameDir, zipFileHighestFolder);
        File newGameprojDir = new File(gameDir, "game.gameproj");
        
        if (zipFileHighestFolder.compareTo("game.gameproj") != 0)
        {
            // Any previous copy of the game is removed first, because renameTo would not overwrite
            // it.
            if (newGameprojDir.exists())
                ExternalFileHelper.deleteFile(newGameprojDir);
            
            if (!gameprojDir.renameTo(newGameprojDir))
            {
                Log.w("ADB-related", "Could not rename!");
            }
            
            // delete the zip file
            gameZipFile.delete();
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The separator suffix stops a
     * sibling such as /games2 from matching base /games. For example, base /x/games with name
     * "../y" gives /x/y, which returns false.
     */
    private static boolean isInsideDir(File dir, String name) throws IOException
    {
        String base = dir.getCanonicalPath();
        String target = new File(dir, name).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Binds a fixed TCP port on all interfaces. Whether or not the bind succeeds, it posts a USB
     * status refresh so the activity shows UsbListening or Error.
     */
    private void createUsbSocketChannel()
    {
        if (_usbSocketChannel == null)
        {
            try
            {
                _usbSocketChannel = ServerSocketChannel.open();
                _usbSocketChannel.configureBlocking(false);
                _usbSocketChannel.socket().bind(new InetSocketAddress(52140));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // refresh the usb status on the handler's thread
        _context.handler.post(_updateUsbStatus);
    }

    /**
     * Binding to null picks a free ephemeral port; startAdvertising publishes that port through
     * getLocalPort.
     */
    private void createWifiSocketChannel()
    {
        if (_wifiSocketChannel == null)
        {
            try
            {
                _wifiSocketChannel = ServerSocketChannel.open();
                _wifiSocketChannel.configureBlocking(false);
                _wifiSocketChannel.socket().bind(null);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears _listen, so the listen loop exits on its next pass, and nulls both channels so the
     * create methods build new ones.
     */
    private void destroySocketChannels()
    {
        _listen = false;
        _usbConnected = false;
        
        if (_usbSocketChannel != null)
        {
            try
            {
                _usbSocketChannel.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Nulled even if close threw, so createUsbSocketChannel opens a fresh channel next time.
        _usbSocketChannel = null;

        if (_wifiSocketChannel != null)
        {
            try
            {
                _wifiSocketChannel.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        _wifiSocketChannel = null;
    }

    /**
     * Polls every 500 ms. An existing creator connection takes priority; otherwise the USB channel
     * is tried before Wi-Fi. After an accept, the continue returns to the top, where the now-set
     * socket sends control into ConnectionEstablished. An IOException or an interrupt ends the
     * whole loop, and startListening then returns.
     */
    private void listen()
    {
        try
        {
            while (_listen)
            {
                // ConnectionEstablished only returns once the socket is closed or reset, after
                // which polling resumes.
                if ((_creatorSocket != null) && (_creatorCommand != null)) // skip all the other sockets when set up
                {
                    // a connection already exists.
                    ConnectionEstablished();
                }
                else
                {
                    if (_usbSocketChannel != null)
                    {
                        SocketChannel sChannel = _usbSocketChannel.accept();

                        if (sChannel != null)
                        {
                            _creatorSocket = sChannel.socket();
                            _creatorCommand = _creatorSocket.getOutputStream();                        
                            // Marks the session as USB, which changes how "load" is handled.
                            _usbConnected = true;
                            
                            // someone is trying to connect via usb!
                            // establish the connection.
                            synchronized (this)
                            {
                                // Nothing notifies this monitor, so the wait is only a timed pause
                                // before the next pass.
                                wait(500);
                            }
                            
                            continue;
                        }
                    }

                    if (_wifiSocketChannel != null)
                    {
                        SocketChannel sChannel = _wifiSocketChannel.accept();

                        if (sChannel != null)
                        {
                            _creatorSocket = sChannel.socket();
                            _creatorCommand = _creatorSocket.getOutputStream();
                            
                            // someone is trying to connect via wifi!
                            // establish the connection.
                            synchronized (this)
                            {
                                wait(500);
                            }
                            
                            continue;
                        }
                    }
                }

                // nobody tried to connect to us (or the connection has ended).
                // wait for .5 sec
                synchronized (this)
                {
                    wait(500);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Serves the connected creator by handling one command per received line. The outer loop
     * repeats while the socket is set and connected. Any path that calls resetCreatorInfo nulls
     * the socket, which ends the loop and returns control to listen.
     */
    private void ConnectionEstablished()
    {
        BufferedReader br = null;
        while (_creatorSocket != null && _creatorSocket.isConnected())
        {
            // ipv6 connections are refused
            if (_creatorSocket.getInetAddress() instanceof Inet6Address)
            {
                try
                {
                    _creatorCommand.write("ipv6".getBytes());
                    _creatorCommand.flush();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                
                resetCreatorInfo();
                break;
            }

            try
            {
                // One reader per connection with a 400-character buffer; it is kept across loop
                // passes so buffered input is not lost.
                if (br == null)
                    br = new BufferedReader(new InputStreamReader(_creatorSocket.getInputStream()), 400);
                
                // Blocks until a full line arrives; null means the creator closed its side.
                for (String line = br.readLine(); line != null; line = br.readLine())
                {
                    Log.i("CreatorListener", line);
                    // Commands are the first word, with arguments separated by single spaces, so
                    // URL-encoded arguments must not contain raw spaces.
                    String[] args = line.split(" ");

                    // Expected form: "load x pgfVersion port zipName title [-s]", where zipName
                    // and title are URL-encoded and "-s" asks for a screenshot first.
                    if (args[0].equals("load"))
                    {
                        // Over USB the creator uses "loadusb" instead, so HTTP loads are not
                        // handled.
                        if (!_usbConnected)
                        {
                            String s = args[1];
                            String pgfVersion = args[2];
                            String port = args[3];
                            String game = args[4];
                            String title = URLDecoder.decode(args[5]);
                            File gamesDir = _assetHelper.getExternalFile("");
                            // Both the title and the decoded zip name must stay inside the games
                            // folder, or the whole line is skipped.
                            if (!isInsideDir(gamesDir, title) || !isInsideDir(new File(gamesDir, title), URLDecoder.decode(game)))
                            {
                                Log.w("CreatorListener", "Skipping load outside of the games folder: '" + title + "'");
                                continue;
                            }
                            boolean hasScreenshot = false;
                            
                            if (args.length == 7 && args[6].equals("-s"))
                                hasScreenshot = true;
                                
                            // A missing pgf version counts as "0", so any creator version above
                            // zero triggers the out-of-date reply.
                            String viewerPgfVersion = GameState.PgfVersion(GSPlayerActivity.getLuaState(), _context);
                            
                            if (viewerPgfVersion == null)
                                viewerPgfVersion = "0";

                            float pgfVersionValue;
                            float viewerPgfVersionValue;
                            
                            // Compared as floats, e.g. creator "1.2" against viewer "1.1": 1.1 <
                            // 1.2, so the viewer replies with its versions and does not download.
                            pgfVersionValue = Float.parseFloat(pgfVersion);
                            viewerPgfVersionValue = Float.parseFloat(viewerPgfVersion);
                            
                            if (viewerPgfVersionValue < pgfVersionValue)
                            {
                                // the viewer is out of date
                                _creatorCommand.write(("version " + _version + " pgfversion " + viewerPgfVersion).getBytes());
                                _creatorCommand.flush();
                                continue;
                            }

                            // The screenshot goes straight into
                            // title/game.gameproj/screenshot.png, ahead of the game itself.
                            if (hasScreenshot)
                            {
                                // first get the screenshot
                                _loadingState = ListenerStatus.DownloadScreenshot;
                                _context.handler.post(_updateStatus);
                                
                                HttpURLConnection conn = (HttpURLConnection) (new URL("http:/" + _creatorSocket.getInetAddress() + ":" + port + "/screenshot.png")).openConnection();
                                
                                _totalBytes = conn.getContentLength();
                                _receivedBytes = 0;
                                // Posts a progress refresh with zero received so the activity
                                // shows the new total before any data arrives.
                                _context.handler.post(_updateProgress);

                                InputStream stream = conn.getInputStream();

                                try
                                {
                                    FileOutputStream output = _assetHelper.getFileOutputStream(title + "/game.gameproj/screenshot.png");

                                    if (output != null)
                                    {
                                        byte data[] = new byte[32768];
                                        int count;

                                        while ((count = stream.read(data)) > 0)
                                        {
                                            output.write(data, 0, count);
                                            _receivedBytes += count;
                                            // Posts a progress refresh for every chunk, reading
                                            // the shared counters when the handler runs.
                                            _context.handler.post(_updateProgress);
                                        }
                                        output.close();
                                    }
                                    else
                                    {
                                        // Without an output file the rest of this load is
                                        // abandoned and the next command line is read.
                                        stream.close();
                                        conn.disconnect();
                                        continue;
                                    }
                                }
                                catch (FileNotFoundException e)
                                {
                                    e.printStackTrace();
                                }

                                stream.close();
                                conn.disconnect();
                            }
                            
                            // now get the requested game
                            _loadingState = ListenerStatus.DownloadGame;
                            _context.handler.post(_updateStatus);
                            
                            // The URL keeps the encoded name, while the local file uses the
                            // decoded one.
                            String urlString = "http:/" + _creatorSocket.getInetAddress() + ":" + port + "/" + game;
                            game = URLDecoder.decode(game);
                            URL url = new URL(urlString);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            
                            _totalBytes = conn.getContentLength();
                            _receivedBytes = 0;
                            _context.handler.post(_updateProgress);

                            InputStream stream = conn.getInputStream();

                            try
                            {
                                // The zip is saved directly in the title folder, where unzip(game,
                                // title) looks for it.
                                FileOutputStream output = _assetHelper.getFileOutputStream(title + "/" + game);

                                if (output != null)
                                {
                                    byte data[] = new byte[32768];
                                    int count;

                                    while ((count = stream.read(data)) > 0)
                                    {
                                        output.write(data, 0, count);
                                        _receivedBytes += count;
                                        _context.handler.post(_updateProgress);
                                    }
                                    output.close();
                                }
                                else
                                {
                                    stream.close();
                                    conn.disconnect();
                                    continue;
                                }
                            }
                            catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                            }

                            stream.close();
                            conn.disconnect();

                            _loadingState = ListenerStatus.UnpackGame;
                            _context.handler.post(_updateStatus);

                            // On failure this throws, and the catch below drops the connection
                            // before "loaded" can be sent.
                            unzip(game, title);
                            // Clears the loading state before opening the game, so the status
                            // shown afterwards comes from the network again.
                            resetStatusInfo();
                            _context.viewGame(_gameRootDir + "/" + title + "/game.gameproj");

                            // The creator takes "loaded" as the sign that the game is open.
                            _creatorCommand.write("loaded".getBytes());
                            _creatorCommand.flush();
                        }
                    }
                    else if (args[0].equals("loadusb"))
                    {
                        Log.d("CreatorListener", "loadusb received");
                        String localFile = URLDecoder.decode(args[1]);
                        String gameName = URLDecoder.decode(args[2]);
                        // Only the game name is checked against the games folder; the zip path is
                        // used as given.
                        if (!isInsideDir(_assetHelper.getExternalFile(""), gameName))
                        {
                            Log.w("CreatorListener", "Skipping load outside of the games folder: '" + gameName + "'");
                            continue;
                        }
                        
                        _loadingState = ListenerStatus.UnpackGame;
                        _context.handler.post(_updateStatus);
                        
                        // gameIncludesFullPath is true because zipPath is absolute.
                        unzip(localFile, gameName, true);
                        resetStatusInfo();
                        _context.viewGame(_gameRootDir + "/" + gameName + "/game.gameproj");

                        _creatorCommand.write("loaded".getBytes());
                        _creatorCommand.flush();
                    }
                    else if (args[0].equals("version"))
                    {
                        Log.d("CreatorListener", "version received");
                        
                        String viewerPgfVersion = GameState.PgfVersion(GSPlayerActivity.getLuaState(), _context);
                        
                        // Same reply format as the out-of-date reply to "load", but sent on
                        // request.
                        _creatorCommand.write(("version " + _version + " pgfversion " + viewerPgfVersion).getBytes());
                        _creatorCommand.flush();
                    }
                    else if (args[0].equals("play"))
                    {
                        Log.d("CreatorListener", "play received");
                        
                        if (_delegate != null)
                        {
                            // Each player command is acknowledged with its own reply word, and
                            // only when a player exists.
                            _delegate.play();
                            _creatorCommand.write("playing".getBytes());
                            _creatorCommand.flush();
                        }
                    }
                    else if (args[0].equals("pause"))
                    {
                        Log.d("CreatorListener", "pause received");
                        
                        if (_delegate != null)
                        {
                            _delegate.pause();
                            _creatorCommand.write("paused".getBytes());
                            _creatorCommand.flush();
                        }
                    }
                    else if (args[0].equals("reset"))
                    {
                        Log.d("CreatorListener", "reset received");
                        
                        if (_delegate != null)
                        {
                            _delegate.reset();
                            _creatorCommand.write("didReset".getBytes());
                            _creatorCommand.flush();
                        }
                    }
                    else if (args[0].equals("changeScene"))
                    {
                        Log.d("CreatorListener", "changeScene received");
                        
                        if (_delegate != null)
                        {
                            // Scene name is the second word, passed unchanged to the player.
                            String newScene = args[1];
                            _delegate.changeScene(newScene);
                            _creatorCommand.write("didChangeScene".getBytes());
                            _creatorCommand.flush();
                        }
                    }
                    else if (args[0].equals("bye"))
                    {
                        Log.d("CreatorListener", "bye received");
                        // tearDown closes the socket, so listen accepts a new creator once this
                        // returns.
                        tearDown();
                        return;
                    }
                }

                // readLine gives null once the creator has closed the connection: drop it, so
                // that the next connection is accepted
                resetCreatorInfo();
                // Short pause before the outer loop checks the now-null socket and exits.
                synchronized (this)
                {
                    wait(500);
                }
            }
            catch (IOException e)
            {
                // a failed download, unzip or connection: drop the connection, so that the creator
                // sees the failure, and show the listener's status again
                e.printStackTrace();
                // The socket is now null, so the outer loop ends and listen resumes polling.
                resetStatusInfo();
                resetCreatorInfo();
                _context.handler.post(_updateStatus);
            }
            catch (InterruptedException e)
            {
                // An interrupt keeps the connection; the outer loop tries again while the socket
                // is still connected.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Returns the status to None, so updateStatus shows the network state again.
     */
    private void resetStatusInfo()
    {
        _loadingState = ListenerStatus.None;
        _totalBytes = 0;
        _receivedBytes = 0;
    }

    /**
     * Closes the socket and then its output stream. The finally blocks null them even when close
     * fails, so listen always sees the connection as gone.
     */
    private void resetCreatorInfo()
    {
        _usbConnected = false;
        
        if (_creatorSocket != null)
        {
            try
            {
                _creatorSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                _creatorSocket = null;
            }
        }
        
        if (_creatorCommand != null)
        {
            try
            {
                _creatorCommand.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                _creatorCommand = null;
            }
        }
    }
    
    /**
     * Static, so the running game can report figures without a listener reference. For example,
     * fps 59.5 and totalMemory 4096 give "stats 59.50 1000 …", with memory in upper-case hex. It
     * sends nothing while no creator is connected.
     */
    public static void sendStats(float fps, long totalMemory, long imageMemory, long soundMemory, long luaMemory)
    {
        if (_creatorCommand != null)
        {
            String stats = String.format("stats %.2f %X %X %X %X", fps, totalMemory, imageMemory, soundMemory, luaMemory);
            
            try
            {
                _creatorCommand.write(stats.getBytes());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers this viewer under the viewer service type, then browses for creator services so
     * that their arrivals and departures update _numCreators. It needs both the Wi-Fi channel and
     * JmDNS, and posts a status refresh either way.
     */
    public void startAdvertising()
    {
        if (_wifiSocketChannel != null && _jmDns != null)
        {
            // Polls every 100 ms until a concurrent stopAdvertising has finished unregistering.
            while (_waitForCleanup)
            {
                synchronized (this)
                {
                    try
                    {
                        wait(100);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }

            try
            {
                // jmDNS
                _info = ServiceInfo.create(__VIEWER_SERVICE_NAME, Build.MODEL + " (" + _wm.getConnectionInfo().getMacAddress() + ")",
                        _wifiSocketChannel.socket().getLocalPort(), "WelbeLia Android Viewer");

                if (_info != null)
                {
                    Log.d("GSViewerActivity", "ServiceInfo created: " + _info.getQualifiedName() + ", " + _info.getPort() + ", "
                            + _info.getNiceTextString());

                    _jmDns.registerService(_info);
                    Log.d("GSViewerActivity", "ServiceInfo registered: " + _info.getQualifiedName() + ", " + _info.getPort()
                            + ", " + _info.getNiceTextString());

                    _jmDns.addServiceListener(__CREATOR_SERVICE_NAME, this);
                }
                else
                {
                    Log.e("GSViewerActivity", "Unable to create listener service ");
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (NullPointerException e)
            {
                // Null-pointer errors while building or registering the service are logged, and
                // advertising is skipped.
                e.printStackTrace();
            }
        }

        _context.handler.post(_updateStatus);
    }

    /**
     * Rebuilds everything in a fixed order: it destroys both channels, opens the USB one, and,
     * only with Wi-Fi on, creates JmDNS, takes the multicast lock, recreates the Wi-Fi channel and
     * advertises. It then opens any game handed over through setGameToRun. Finally it blocks in
     * listen until the loop ends, then posts a last status refresh.
     */
    public void startListening()
    {
        destroySocketChannels();
        createUsbSocketChannel();
        
        _haveWifi = _wm.isWifiEnabled();
        
        if (_haveWifi)
        {
            startJmDns();

            if (_jmDns != null)
            {
                // Acquired only after JmDNS exists; stopListening releases it.
                _mcLock.acquire();

                // Recreates the Wi-Fi channel that destroySocketChannels closed above, before
                // startAdvertising reads its port.
                createWifiSocketChannel();

                startAdvertising();
            }
        }
        
        _context.handler.post(_updateStatus);

        // a game handed over by ADB opens once Wi-Fi is set up, so that the home screen finds it
        // set up when the game ends
        try
        {
            // The pending game is consumed once. On an IOException both fields stay set, and
            // _loadingState stays UnpackGame.
            if (_localFile != null && _gameName != null)
            {
                _loadingState = ListenerStatus.UnpackGame;
                _context.handler.post(_updateStatus);
                unzip(_localFile, _gameName, true);
                _context.viewGame(_gameRootDir + "/" + _gameName + "/game.gameproj");
                
                _localFile = null;
                _gameName = null;
                
                _loadingState = ListenerStatus.None;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Set only after the pending game has been handled, right before the blocking loop.
        _listen = true;
        listen();
        _context.handler.post(_updateStatus);
    }

    /**
     * _waitForCleanup brackets the unregistration, so a concurrent startAdvertising waits for it
     * to finish.
     */
    public void stopAdvertising()
    {
        if (_jmDns != null && _info != null)
        {
            try
            {
                _waitForCleanup = true;
                _jmDns.unregisterService(_info);
                _waitForCleanup = false;

                Log.d("GSViewerActivity", "ServiceInfo unregistered: " + _info.getQualifiedName() + ", " + _info.getPort() + ", "
                        + _info.getNiceTextString());
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void stopListening()
    {
        // Clearing the flag ends listen's loop; closing the creator socket makes a blocked
        // readLine return or throw, so ConnectionEstablished exits too.
        _listen = false;
        resetCreatorInfo();
        destroySocketChannels();
        stopAdvertising();

        // isHeld guards the release, because the lock is only acquired when JmDNS started.
        if (_mcLock != null && _mcLock.isHeld())
        {
            _mcLock.release();
        }

        if (_jmDns != null)
        {
            _jmDns.removeServiceListener(__CREATOR_SERVICE_NAME, this);
            // Browsing stops here, so the count is reset; no further removal events are expected
            // to lower it.
            _numCreators = 0;
            _jmDns.unregisterAllServices();
        }
        
        // Clearing _info keeps updateStatus from reporting the viewer as advertising.
        _info = null;
    }
    
    /**
     * Picks one status in priority order: an active loading state, then no Wi-Fi, then advertising
     * (CreatorFound when any creator is seen, otherwise NoCreator), then NoNetwork when the Wi-Fi
     * channel is missing, and otherwise Error.
     */
    private void updateStatus()
    {
        ListenerStatus wifiStatus;
        
        if (_loadingState != ListenerStatus.None)
            wifiStatus = _loadingState;
        else if (!_haveWifi)
            wifiStatus = ListenerStatus.NoNetwork;
        else if (_jmDns != null && _info != null)
        {
            if (_numCreators > 0)
                wifiStatus = ListenerStatus.CreatorFound;
            else if (_haveWifi)
                wifiStatus = ListenerStatus.NoCreator;
            else
                wifiStatus = ListenerStatus.NoNetwork;
        }
        else if (_wifiSocketChannel == null)
            wifiStatus = ListenerStatus.NoNetwork;
        else
            wifiStatus = ListenerStatus.Error;
        
        _context.updateStatus(wifiStatus);
    }
    
    /**
     * Posted to the activity's handler, so the activity is updated on that handler's thread rather
     * than the listener's.
     */
    final Runnable _updateStatus = new Runnable()
    {
        @Override
        public void run()
        {
            updateStatus();
            updateUsbStatus();
        }
    };

    /**
     * Error whenever the USB channel is absent, including after stopListening.
     */
    private void updateUsbStatus()
    {
        ListenerStatus usbStatus;
        
        if (_usbSocketChannel == null)
            usbStatus = ListenerStatus.Error;
        else
            usbStatus = ListenerStatus.UsbListening;
        
        _context.updateUsbStatus(usbStatus);
    }
    
    final Runnable _updateUsbStatus = new Runnable()
    {
        @Override
        public void run()
        {
            updateUsbStatus();
        }
    };

    /**
     * Reads the shared counters when the handler runs, which may be later than the post, so a
     * refresh shows the latest count.
     */
    private void updateProgress()
    {
        _context.updateProgress(_totalBytes, _receivedBytes);
    }

    final Runnable _updateProgress = new Runnable()
    {
        @Override
        public void run()
        {
            updateProgress();
        }
    };

    /**
     * Every add event counts once; resolution is not awaited.
     */
    @Override
    public void serviceAdded(ServiceEvent event)
    {
        _numCreators++;
        _context.handler.post(_updateStatus);
    }

    @Override
    public void serviceRemoved(ServiceEvent event)
    {
        // Clamped so a removal arriving when no creators are counted cannot make the count
        // negative.
        _numCreators = Math.max(_numCreators - 1, 0);
        _context.handler.post(_updateStatus);
    }

    /**
     * Not needed: creators connect to the viewer, so their addresses never have to be resolved.
     */
    @Override
    public void serviceResolved(ServiceEvent event)
    {
    }
}
