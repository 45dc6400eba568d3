/*
 * Hosts the Qt activity and gives the Qt side access to Android services: it opens files handed
 * over by view intents, reports date, time and version settings, triggers media scans, starts a
 * mail chooser and ends the process. A view intent reaches MyFileOpen at startup through the
 * no-argument overload or later through onNewIntent. File-scheme data goes straight to
 * Bar.openUri, while content-scheme data is named by getContentName, copied into the cache
 * directory and handed over as a local path. Back presses and pauses check Bar.allowExit before
 * calling shutdownApp. Most helpers reach the context through the static m_instance set in the
 * constructor, so an activity must have been constructed first.
 */
package com.ixtevan;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;

public class DatapaqActivity extends org.qtproject.qt5.android.bindings.QtActivity
{
    private static final String TAG = "DatapaqActivity";
    /**
     * Overwritten by every construction, so it refers to the most recently created instance; the
     * helper methods below take their context from it rather than from this.
     */
    public static DatapaqActivity m_instance;
    /**
     * Gates the shutdown in onPause; while it is false, the && short-circuits, Bar.allowExit is
     * not even called, and onPause passes through to super.onPause.
     */
    private static boolean bKillAppUponPause = false;
    /**
     * Incremented in onCreate and decremented in onDestroy, so a value above 1 means more than one
     * instance has been created and not yet destroyed.
     */
    public static AtomicInteger activitiesLaunched = new AtomicInteger(0);      // used to keep track of launched activities
    /**
     * Request code sent with the storage permission request in checkPermissions.
     */
    static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;

    public DatapaqActivity()
    {
        Log.v(TAG, "DatapaqActivity constructor called");
        m_instance = this;

        // Runs in the constructor, so the inherited theme fields are replaced before QtActivity's
        // onCreate reads them.
        QT_ANDROID_THEMES = new String[]{ "" };
        QT_ANDROID_DEFAULT_THEME = "";
    }

    DatapaqActivity GetMyActivity()
    {
        return m_instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreate() called");
        // Counts this instance; a count above 1 is only logged and does not change what onCreate
        // does.
        if ( activitiesLaunched.incrementAndGet() > 1 )
            Log.v(TAG, "onCreate() incrementAndGet > 1");

        super.onCreate(savedInstanceState);
        Log.v(TAG, "OnCreate() Calling DatapaqActivity checkPermissions()");
        // Runs after super.onCreate, so the permission request is made by an activity that has
        // been fully set up.
        checkPermissions();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        Log.v(TAG, "onNewIntent called: ");
        Bar.myDebugOutput("onNewIntent called");
        Log.v(TAG, "onNewIntent() calling MyFileOpen()");
        // The file is opened before the base class sees the intent; getIntent still returns the
        // starting intent because setIntent is not called here, so only this path sees the new
        // one.
        MyFileOpen( intent );       // load the file passed with the new intent
        super.onNewIntent( intent );
    }

    public void MyFileOpen( )
    {
        // Uses the intent that started the activity, which stays the same even after onNewIntent
        // delivers later intents.
        MyFileOpen(getIntent());
    }

    public String GetCurrentDateFormat(  )
    {
        // getDateFormat is declared to return java.text.DateFormat, and toPattern exists only on
        // SimpleDateFormat, hence the cast; the pattern follows the user's locale and settings.
        SimpleDateFormat df = (SimpleDateFormat)DateFormat.getDateFormat(m_instance.getApplicationContext());
        return df.toPattern();
    }

    public String GetCurrentSystemDateFormat(  )
    {
        // Reads the raw DATE_FORMAT entry of the system settings, which can be null when that
        // entry has never been set.
        return android.provider.Settings.System.getString(m_instance.getApplicationContext().getContentResolver(),
                android.provider.Settings.System.DATE_FORMAT);
    }

    public String GetCurrentTimeFormat()
    {
        String timeFormat = ((SimpleDateFormat)DateFormat.getTimeFormat(m_instance.getApplicationContext())).toPattern();
        Log.v(TAG, "Current Time format: " + timeFormat);
        return timeFormat;
    }

    public String GetInternalFilesFolder()
    {
        // getExternalFilesDir("") gives the root of the app-specific folder on external storage;
        // the call returns null when that storage is unavailable, and getPath would then throw.
        final String sPath = m_instance.getApplicationContext().getExternalFilesDir("").getPath();
        Log.v(TAG, "Internal Files Folder: " + sPath);
        return sPath;
    }

    /**
     * This method checks for the Write External Storage permission on Android Sdk versions Marshmallow or newer.
     */
    public void checkPermissions()
    {
        Log.v(TAG,"checkPermissions() called");
        // Runtime permission requests exist only from API 23 on; on older versions the permission
        // is granted at install time.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )    // Marshmallow (23)
        {
            Log.v(TAG, "Sdk version equal to or above M, 23");
            if (ContextCompat.checkSelfPermission(m_instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                Log.v(TAG,"Storage Permission not granted.");
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale( m_instance,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // This is called when the user has previously denied the permission.
                    Log.v(TAG,"ShowRequestPermissionRationale returned true.");
                    // Both branches send the same request, so the rationale check only decides
                    // which line is logged.
                    ActivityCompat.requestPermissions(m_instance,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                } else {
                    Log.v(TAG,"Requesting Storage Permission.");
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(m_instance,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                }
                // requestPermissions returns before the user answers, so this check sees the state
                // at the time of the request, not the user's choice.
                if (ContextCompat.checkSelfPermission(m_instance, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
                {
                    Log.v(TAG,"Storage Permission has been enabled by the user.");
                }
            } else {
                Log.v(TAG,"Storage Permission already granted.");
            }
        }
        else {
            Log.v(TAG, "Sdk version less than M, 23");
        }
        Log.v(TAG,"leaving checkPermissions()");
    }

    public void MyFileOpen(Intent intent)
    {
        Log.v(TAG, "MyFileOpen called.");
        Bar.myDebugOutput("MyFileOpen called");

        // First pass: a view intent with a file scheme is handed on unchanged and ends the method.
        if( Intent.ACTION_VIEW.equals( intent.getAction() ) )
        {
            // Intent was launched from an external appl.
            String scheme = intent.getScheme();
            if (scheme != null && scheme.compareTo("file") == 0 )
            {
                // file scheme used to pass a uri
                String filename = intent.getDataString();
                if( filename != null )
                {
                    Bar.openUri( filename, false /* no overwrite */ );
                    return;
                }
            }
        }
        // Second pass, reached for every intent that the file-scheme branch did not return from,
        // including a file intent whose data string was null.
        final String action = intent.getAction();
        Uri uri = intent.getData();
        // compareTo == 0 is string equality; only content-scheme view intents get past the checks
        // below.
        if ( uri != null && action.compareTo(Intent.ACTION_VIEW) == 0 )
        {
            Log.v(TAG, "Intent.ACTION_VIEW: ");
            Bar.myDebugOutput( "Intent.ACTION_VIEW: ");
            String scheme = intent.getScheme();
            final ContentResolver resolver = getContentResolver();

            if (scheme != null && scheme.compareTo("content") == 0 )
            {
                // open content intent
                final String sName = getContentName(resolver, uri);
                Log.v(TAG, "Content intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + sName);
                Log.v(TAG, "uri is: " + uri );
                Bar.myDebugOutput("uri is: " + uri );

                // getContentName returns an empty string when the provider gives no row or no
                // display-name column, and then nothing is opened.
                if( sName == null || sName.isEmpty() )
                {
                    return;
                }
                InputStream attachment = null;
                OutputStream output = null;
                try {
                    // openInputStream throws FileNotFoundException, an IOException, when the
                    // provider cannot open the uri; that lands in the catch below.
                    attachment = resolver.openInputStream(uri);
                    // save stream to a local file
                    if( attachment != null ) {
                        Bar.myDebugOutput( "inputStream opened" );
                        // Only the last part of the display name is used, so the copy stays in the cache directory.
                        String strTempFile = new File(sName).getName();
                        // The prefix must have at least three characters, so a shorter name is padded.
                        if( strTempFile.length() < 3 )
                            strTempFile += "___";
                        // The display name is only the prefix. A random number and ".tmp" are
                        // appended because the suffix is null, so "run.csv" becomes something like
                        // "run.csv4821.tmp".
                        File toSend = File.createTempFile(strTempFile, null, getCacheDir() );
                        // Removal happens only if the runtime shuts down normally, so copies can
                        // remain in the cache directory.
                        toSend.deleteOnExit();

                        output = new FileOutputStream( toSend );
                        // Copies in 1024-byte chunks and writes only the count read, because the
                        // last chunk is usually short: 2500 bytes arrive as 1024, 1024 and 452,
                        // then read returns -1.
                        byte[] buffer = new byte[1024];
                        int numBytes = 0;
                        while( (numBytes = attachment.read( buffer )) != -1 )
                        {
                            output.write(buffer, 0, numBytes);
                        }
                        // Closing before openUri ensures all bytes are in the file when the
                        // receiver reads it.
                        output.close();
                        // The local copy is passed by canonical path with overwrite on, unlike the
                        // file-scheme path above.
                        Bar.openUri( toSend.getCanonicalPath(), true /*overwrite*/ );
                        attachment.close();
                    }
                } catch (IOException e) {
                    // This message is logged for any IOException, including failures while
                    // creating or writing the copy.
                    Bar.myDebugOutput("File could not be found. Please connect to Wifi.");
                    e.printStackTrace();
                } finally {
                    // Closes whatever is still open when an exception cut the try block short; on
                    // the normal path both streams were already closed.
                    if( attachment != null )
                    {
                        try {
                            attachment.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if( output != null )
                    {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }


    // get the display name for a given uri
    private String getContentName(ContentResolver resolver, Uri uri) {
        Bar.myDebugOutput( "getContentName() called." );
        Cursor cursor = null;
        String sReturnName = "";
        try {
            // A null projection asks the provider for all of its columns.
            cursor = resolver.query(uri, null, null, null, null);
            // Only the first row is read; without a cursor or a row there is no name.
            int nameIndex = ( cursor != null && cursor.moveToFirst() ) ? cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) : -1;
            // nameIndex is -1 both when the cursor has no first row and when getColumnIndex finds
            // no DISPLAY_NAME column.
            if( nameIndex >= 0 ) {
                // getString can return null, which MyFileOpen treats the same as an empty name.
                sReturnName = cursor.getString(nameIndex);
                Bar.myDebugOutput( "getContentName() returned " + sReturnName);
                cursor.close();
            }
            else
            {
                Bar.myDebugOutput( "nameIndex is invalid" );
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return sReturnName;
    }


    @Override
    protected void onDestroy()
    {
        Log.v(TAG, "onDestroy() called");
        // Balances the increment in onCreate so the count tracks instances that are still alive.
        activitiesLaunched.getAndDecrement();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        Log.v(TAG, "onPause called.");
        // When both conditions hold, the process is ended instead of calling super.onPause.
        if( bKillAppUponPause && Bar.allowExit() == true )
        {
            Log.v(TAG, "onPause() - bKillAppUponPause and allowExit() are both true.");
            Log.v(TAG, "onPause() - calling shutdownApp().");
            shutdownApp();
        }
        else {
            Log.v(TAG, "onPause() - calling super.onPause()");
            super.onPause();
        }
    }

    @Override
    protected void onRestart()
    {
        Log.v(TAG, "onRestart() called");
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        Log.v(TAG, "onResume() called");
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        Log.v(TAG, "onStart() called");
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Log.v(TAG, "onStop() called");
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // the Back Key has been pressed
        Log.v(TAG, "onBackPressed() called due to <| button pressed.");
        // Applies the same exit rule as the back-key branch of onKeyDown: exit when allowed,
        // otherwise go one page back.
        if( Bar.allowExit() )
        {
            Log.v(TAG, "onBackPressed() - allowExit() returned true.");
            Log.v(TAG, "onBackPressed() - calling shutdownApp().");
            shutdownApp();
        }
        else
            Bar.showPreviousPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true marks the back key as handled here; all other keys fall through to the Qt
        // base class.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            // the Back Key has been pressed
            Log.v(TAG, "onKeyDown() called with Back Key <|");
            if( Bar.allowExit() )
            {
                Log.v(TAG, "onKeyDown() - allowExit() returned true.");
                Log.v(TAG, "onKeyDown() - calling shutdownApp().");
                shutdownApp();
            }
            else
            {
                Log.v(TAG, "onKeyDown() - allowExit() returned false.");
                Bar.showPreviousPage();
            }
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    public void getAndroidVersion()
    {
        // Only logs the version; getAndroidVersionString and getAndroidSDKVersion return the same
        // values.
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        String versionStr = "Android SDK: " + sdkVersion + " (" + release +")";
        Log.v(TAG, "getAndroidVersion: " + versionStr );
    }

    public String getAndroidVersionString()
    {
        return Build.VERSION.RELEASE;
    }

    public int getAndroidSDKVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public void sendFolderScanBroadcast( String sFolderPath )
    {
        Log.v(TAG, "sendFolderScanBroadcast called: " + sFolderPath);
        boolean bSuccess = false, bDirCreated = false;
        File file = new File( sFolderPath );
        if( !file.exists() && !file.isDirectory() )
        {
            // mkdirs also creates missing parent folders and returns false if any of them cannot
            // be created.
            if (!file.mkdirs()) {
                Log.v(TAG, "Unable to create directory!");
            }
            else {
                bDirCreated = true;
                Log.v(TAG, "Directory created.");
            }
        }
        else
        {
            bDirCreated = true;
            Log.v(TAG, "Directory already exists.");
        }

        if( bDirCreated == true )
        {
            // create a dummy file in the folder and have it scanned
            final String sFilename = ".Paqfile.txt";
            // The marker file gives the media scanner a file inside the folder to index; an
            // existing one is reused instead of recreated.
            final String sEndFilePath = sFolderPath + File.separator + sFilename;
            Log.v(TAG, "Creating file: " + sEndFilePath);
            File endFile = new File(sEndFilePath);
            if (!endFile.exists())
            {
                try {
                    // createNewFile returns false when the file already exists, so the exists
                    // check decides success in both cases.
                    endFile.createNewFile();
                    if (endFile.exists()){
                        Log.v(TAG, "File created");
                        bSuccess = true;
                    }
                } catch (IOException e) {
                    Log.v(TAG, "IOException");
                    // A failed creation ends the method without any broadcast.
                    return;
                }
            } else {
                bSuccess = true;
            }

            if (bSuccess == true )
            {
                Log.v(TAG, "Calling sendFileScanBroadcast()");
                sendFileScanBroadcast(sEndFilePath);
            }
        }
    }

    public void sendFileScanBroadcast( String sFilePath )
    {
        Log.v(TAG, "sendFileScanBroadcast called: " + sFilePath);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + sFilePath) );
        m_instance.getApplicationContext().sendBroadcast(intent);
    }

    public void sendMail( String sSubject, String sBody, String sFilename )
    {
        Log.v(TAG, "sendMail called.");
        String sAttachmentURL = "";
        Uri uri = null;
        Log.v(TAG, "sendMail(): 1 file=" + sFilename);

        if( sFilename != null && !sFilename.isEmpty() )
        {
            Log.v(TAG, "sendMail(): adding attachment");
            // The attachment is referred to by a file uri built from the given path, as in
            // sendFileScanBroadcast.
            sAttachmentURL = "file://" + sFilename;
            uri = Uri.parse(sAttachmentURL);
        }
        try
        {
            // ACTION_SENDTO with a mailto uri restricts the chooser to mail apps, and the empty
            // address leaves the recipient for the user to fill in.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));

            if( sSubject != null && !sSubject.isEmpty() )
            {
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, sSubject);            // add subject
            }
            // uri is only set together with a non-empty sAttachmentURL, so this amounts to asking
            // whether a filename was given.
            if( uri != null && sAttachmentURL != null && !sAttachmentURL.isEmpty() )
            {
                Log.v(TAG, "sendMail(): adding attachment to intent");
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            emailIntent.putExtra(Intent.EXTRA_TEXT, sBody );                  // add body
            Log.v(TAG, "sendMail(): calling createChooser()");
            // The chooser is given a null title and wraps the mail intent.
            Intent ic = Intent.createChooser( emailIntent, null);
            if (ic != null) {
                // Starting an activity from the application context rather than from an activity
                // requires FLAG_ACTIVITY_NEW_TASK.
                ic.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                m_instance.getApplicationContext().startActivity(ic);
            } else {
                Log.e(TAG, "sendMail(): Couldn't get Mail Intent");
            }
        } catch (android.content.ActivityNotFoundException exception) {
            // Raised when no app can handle the chooser intent; the mail is then dropped and only
            // logged.
            Log.e(TAG, "catched android.content.ActivityNotFoundException while starting activity");
            exception.printStackTrace();
        }

        Log.d(TAG, "sendMail(): END");
    }


    public void shutdownApp()
    {
        Log.v(TAG, "shutdownApp() called. Calling Bar.appShutdown().");
        // Bar.appShutdown runs first because killing the own process ends execution, so nothing
        // after killProcess can be relied on to run.
        Bar.appShutdown();
        try {
            Log.v(TAG, "shutdownApp() - Killing the process.");
            Process.killProcess(Process.myPid());
            finish();
            System.exit(0);
        } catch (Exception e) {
            Log.e(TAG, "shutdownApp() - Error during shutdown. Exception: " + e.getMessage(), e);
        }
    }
}
