package com.welnevex.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static bridge between native code and the activity's assets and private preferences. init must
 * run before any do* method, because each one dereferences s_activity.
 */
public class fileloading
{
    private static Activity s_activity = null;
    private static String   s_storageDir = null;

    /**
     * Only logs. It does not stop the caller, so a call made before init still fails on s_activity
     * in the calling method.
     */
    private static void checkInit()
    {
        if ( s_activity == null )
        {
            log.error("fileloading not initialized");
        }
    }
    
    /**
     * The body is empty, so the verbose trace messages routed here are discarded while log.* calls
     * still print.
     */
    static void _log( final String i_msg )
    {
    }

    /**
     * Copies the asset with this relative name to the same relative path under the storage
     * directory and overwrites any existing file. A name with subfolders needs those folders to
     * exist already. Otherwise FileOutputStream throws and false is returned.
     */
    private static boolean doDumpFile( final String i_filename )
    {
        boolean ret = false;
        checkInit();

        _log("doDumpFile: Attempting to dump file '" + i_filename + "'");

        try
        {
            AssetManager assetManager = s_activity.getResources().getAssets();
            InputStream inputStream = assetManager.open(i_filename);

            File theFile = new File(s_storageDir, i_filename);

            _log("doDumpFile: Opened, dest is: " + theFile.getAbsolutePath());

            FileOutputStream theOutputFile = new FileOutputStream(theFile);

            byte[] buf = new byte[ 4096 ];
            
            int byte_count = 0;
            while ( true )
            {
                int bytes_read = inputStream.read( buf );
                if ( -1 == bytes_read )
                    break;
                byte_count += bytes_read;
                theOutputFile.write( buf, 0, bytes_read );
            }
            theOutputFile.close();
            inputStream.close();

            _log("doDumpFile: file has been written (" + byte_count + " bytes)");
            
            ret = true;
        }
        catch(IOException e)
        {
            log.warning("doDumpFile: failed: " + i_filename + ": " + e.toString());
        }
        
        if ( ret )
        {
            log.print("doDumpFile: succeeded: " + i_filename);
        }

        return ret;
    }

    /**
     * Returns true only if the asset can be opened. A missing asset or any other IOException gives
     * false.
     */
    private static boolean doFileExists( final String i_filename )
    {
        checkInit();
        
        try
        {
            AssetManager assetManager = s_activity.getResources().getAssets();
            InputStream inputStream = assetManager.open( i_filename );
            if ( inputStream != null )
            {
                inputStream.close();
                return true;
            }
        }
        catch(IOException e)
        {
        }

        return false;        
    }
    
    /**
     * Only a key that is present reaches native through loadPrefs. A missing key returns false and
     * native is not called.
     */
    private static boolean doGetPreferencesString( final String i_name )
    {
        boolean ret = false;
        checkInit();

        log.info("doGetPreferencesString: request for prefs '" + i_name + "'\n");

        SharedPreferences sp = s_activity.getPreferences(Context.MODE_PRIVATE);
        if ( sp.contains(i_name) )
        {
            log.info("doGetPreferencesString: found\n");
            String s = sp.getString(i_name, "");

            log.info("doGetPreferencesString: sending to native\n");

            // load it back into the native lib
            loadPrefs( i_name, s );

            log.info("doGetPreferencesString: done\n");
            ret = true;
        }
        else
        {
            log.info("doGetPreferencesString: NOT found\n");
        }

        return ret;
    }

    /**
     * An i_length of -1 reads to end of file with 4096-byte chunks. Otherwise the buffer is
     * i_length bytes and reading stops once at least that many bytes are in. With i_length 1000,
     * reads of 600 and 600 pass 1200 bytes on. A negative value other than -1 throws outside the
     * catch.
     */
    private static boolean doLoadFile( final String i_filename, final int i_length )
    {
        checkInit();

        _log("doLoadFile: Attempting to load asset file '" + i_filename + "'");

        boolean ret = false;
        
        try
        {
            AssetManager assetManager = s_activity.getResources().getAssets();
            InputStream inputStream = assetManager.open(i_filename);

            int expectedSize = 4096;
            if ( -1 != i_length )
            {
                expectedSize = i_length;
            }
            
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int byteCount = 0;
            byte[] buf = new byte[ expectedSize ];
            while (true)
            {
                int num_bytes = inputStream.read( buf );
                if ( -1 == num_bytes )
                    break;
                byteCount += num_bytes;
                outputStream.write( buf, 0, num_bytes );
                if ( i_length != -1 && byteCount >= i_length )
                {
                    break;
                }
            }
            inputStream.close();

            // byteCount always equals the length of the array passed.
            loadFile( i_filename, outputStream.toByteArray(), byteCount);
            outputStream.close();
            
            ret = true;
        }
        catch(IOException e)
        {
            log.warning("doLoadFile: failed: " + i_filename + ": " + e.toString());
        }

        return ret;
    }

    private static boolean doSetPreferencesString( final String i_name, final String i_string )
    {
        checkInit();
        log.info("doGetPreferencesString: Setting prefs '" + i_name + "'\n");          
        log.info("doGetPreferencesString: Prefs value '" + i_string + "'\n");          

        SharedPreferences sp = s_activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        edit.putString(i_name, i_string);
        // commit writes synchronously. The method returns true whatever commit returns.
        edit.commit();

        return true;
    }
    
    /**
     * Native always gets non-null strings. datadir stays empty when the meta-data key is absent or
     * the activity lookup fails.
     */
    public static void init(Activity i_activity)
    {
        s_activity = i_activity;

        File storageDir = i_activity.getFilesDir();
        s_storageDir = storageDir.getAbsolutePath();

        String datadir = "";
        try
        {
            ComponentName cn = i_activity.getIntent().getComponent();
            PackageManager pm = i_activity.getPackageManager();
            ActivityInfo info = pm.getActivityInfo( cn, PackageManager.GET_META_DATA );
            if ( info.metaData != null )
            {
                String val = info.metaData.getString("com.welnevex.datadir");
                if ( val != null )
                    datadir = val;
            }
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            log.error("Failed to get activity info");
        }
        
        log.print("com.welnevex.datadir: " + datadir );
        log.print("app storage dir      : " + s_storageDir);

        nativeInit( s_storageDir, datadir );
    }

    /**
     * s_storageDir is kept. Later do* calls reach checkInit's error path.
     */
    public static void shutdown()
    {
        nativeShutdown();
        s_activity = null;
    }

    private static native void nativeInit( String i_storageDirectory, String i_datadir );
    private static native void nativeShutdown();

    private static native void loadFile( String i_filename, byte[] i_file_data, int i_length );
    private static native void loadPrefs( String i_name, String i_prefs );
}
