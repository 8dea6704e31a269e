package com.welnevex.core;

import android.content.Context;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ServerManagedPolicy;

/**
 * sLicensed starts false on each init and changes only through setLicensed and setUnlicensed.
 */
public class gate
{
    static Context sContext = null;
    static boolean sLicensed = false;

    /**
     * sContext must be a therunactivity, because problemDetected casts it. The returned policy is
     * keyed by i_salt, the package name and ANDROID_ID.
     */
    public static Policy init( final Context i_context, byte[] i_salt )
    {
        sContext = i_context;
        sLicensed = false;

        nativeInit();

        ServerManagedPolicy theLicense = new ServerManagedPolicy();
        nx76B714573BF14649A63CA3F8812C9A80();

        if ( theLicense.allowAccess() )
        {
            // a freshly created policy must not already allow access
            problemDetected();
            ServerManagedPolicy.getCockPolicy();
        }

        String pkgName = i_context.getPackageName();
        log.print("packageName: " + pkgName + "\n");

        String deviceId = Settings.Secure.getString( sContext.getContentResolver(), Settings.Secure.ANDROID_ID );
        log.print("deviceID: " + deviceId + "\n");

        // Initialize the policy with an obfuscator tied to this package and device.
        theLicense.Initialize( i_context, new AESObfuscator( i_salt, pkgName, deviceId ) );
        nx76B714573BF14649A63CA3F9812C9A81();
        nx76B714573BF14649A63CA3F9812C9A80();
        nx76B714573DF14649A63CA3F9812C9A80();
        nx76B714573BE14649A63CA3F9812C9A80();
        nx649A63DA3F8722C9A8076B714573BF14();
        nx76B714573BF14649A63CA3F8822C9A80();

        // return handle to lic
        return theLicense;
    }

    public static void setLicensed()
    {
        sLicensed = true;
    }

    public static void setUnlicensed()
    {
        sLicensed = false;
    }

    public static boolean isLicensed()
    {
        return sLicensed;
    }

    /**
     * Posts to the activity's handler so it can be called from any thread. The dialog itself is
     * shown on the handler's thread.
     */
    static public void problemDetected()
    {
        log.print("TAMPERED WITH!!!");
        final therunactivity theActivity = (therunactivity)sContext;
        theActivity.getHandler().post( new Runnable()
        {
            public void run()
            {
                ((therunactivity)sContext).showDialog(4);
            }
        });
    }

    static native void nativeInit();
    public static native boolean nativeLicenseEnabled();
    public static native void nx76B714573BF14649A63CA3F8812C9A80();
    public static native void nx76B714573BF14649A63CA3F8822C9A80();
    public static native void nx76B714573BF14649A63CA3F9812C9A80();
    public static native void nx76B714573BF14649A63CA3F9812C9A81();
    public static native void nx76B714573BF24649A63CA3F9812C9A80();
    public static native void nx76B714573BE14649A63CA3F9812C9A80();
    public static native void nx76B714573BF14649A64CA3F9812C9A80();
    public static native void nx76B714573DF14649A63CA3F9812C9A80();

    public static native void nx649A63DA3F8722C9A8076B714573BF14();
    public static native void nx649A63DA3F8822C9A8076B714573BF14();
}
