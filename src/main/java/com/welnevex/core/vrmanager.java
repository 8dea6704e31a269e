package com.welnevex.core;

import android.content.pm.ActivityInfo;
import android.util.Log;

import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;

/**
 * Static bridge between native code and the GvrView owned by therunactivity. All state is static,
 * so initialize must succeed before any other call.
 */
class vrmanager {

    /** The activity that owns the Google VR view. */
    static therunactivity sContext;

    /** Tag for the {@code Log}. */
    private static final String TAG = "oyk-vr";

    static void _log(String msg) {
        Log.i(TAG, msg) ;
    }

    static void _error(String msg) {
        Log.e(TAG, msg) ;
    }

    /**
     * Indices 0 to 3 hold the head quaternion and 4 to 6 the translation. Filled by onNewFrame.
     * Null before initialize and after onDestroy.
     */
    static float[] sCurHead_Quat4_Pos3 ;

    /**
     * Orientation captured before any stereo switch, and restored when stereo mode is turned off.
     */
    static int sInitialOrientation ;

    /** Returns the Google VR view. */
    static GvrView getGvrView() {
        return sContext.getGvrView() ;
    }


    /**
     * Returns the vendor of the viewer bound to this device.
     *
     * @return A string containing the vendor name.
     */
    public static String getVendor() {
        return getGvrView().getGvrViewerParams().getVendor() ;
    }

    /**
     * Returns the model identifier of the bound viewer.
     *
     * @return A string identifying the viewer model.
     */
    public static String getModel() {
        return getGvrView().getGvrViewerParams().getModel() ;
    }

    /**
     * Returns true if the viewer may have a trigger magnet, and false otherwise.
     *
     * @return True if the viewer may have a trigger magnet.
     */
    public static boolean getHasMagnet() {
        return getGvrView().getGvrViewerParams().getHasMagnet() ;
    }

    /**
     * Turns stereo mode on/off; landscape is forced while it is on.
     */
    public static void setStereoModeEnabled(final boolean in_yes) {
        // Runs on the UI thread, which owns the view and the activity orientation, so this may
        // return before the change takes effect.
        sContext.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    getGvrView().setStereoModeEnabled(in_yes) ;
                    sContext.setRequestedOrientation(in_yes ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : sInitialOrientation) ;
                }
            }
        ) ;
    }

    /**
     * Turns distortion correction on/off.
     */
    public static void setDistortionCorrectionEnabled(final boolean in_yes) {
        sContext.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    getGvrView().setDistortionCorrectionEnabled(in_yes) ;
                }
            }
        ) ;
    }

    /**
     * turn on/off Async Reprojection
     */
    public static void setAsyncReprojectionEnabled(final boolean in_yes) {
        sContext.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    getGvrView().setAsyncReprojectionEnabled(in_yes) ;
                }
            }
        ) ;
    }

    /**
     * turn on/off Neck Model
     */
    public static void setNeckModelEnabled(final boolean in_yes) {
        sContext.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    getGvrView().setNeckModelEnabled(in_yes) ;
                }
            }
        ) ;
    }

    /**
     * Sets the Google VR view's neck model factor.
     */
    public static void setNeckModelFactor(final float in_value) {
        sContext.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    getGvrView().setNeckModelFactor(in_value) ;
                }
            }
        ) ;
    }

    /**
     * Recenters head tracker using {@code GvrView#recenterHeadTracker()} method.
     */
    public static void recenterHeadTracker() {
        // Unlike the setters above, this calls the view on the caller's thread.
        getGvrView().recenterHeadTracker() ;
    }

    public static void resetHeadTracker() {
        getGvrView().resetHeadTracker() ;
    }

    public static boolean getHeadView(float[] out) {
        return false ;
    }

    /** Copies the current head quaternion (4 floats) and position (3 floats). */
    public static void getHeadViewQuatPos(float[] out) {
        out[0] = sCurHead_Quat4_Pos3[0] ;
        out[1] = sCurHead_Quat4_Pos3[1] ;
        out[2] = sCurHead_Quat4_Pos3[2] ;
        out[3] = sCurHead_Quat4_Pos3[3] ;
        out[4] = sCurHead_Quat4_Pos3[4] ;
        out[5] = sCurHead_Quat4_Pos3[5] ;
        out[6] = sCurHead_Quat4_Pos3[6] ;

    }

    /**
     * Returns false and changes nothing if already initialized. sContext must be set first because
     * getGvrView reads it. The result is that of nativeInitialize.
     */
    public static boolean initialize(therunactivity in_owner) {
        if (sContext != null) {
            _error("vrmanager.initialize: already called") ;
            return false ;
        }

        _log( "vrmanager: init" ) ;
        sContext = in_owner ;

        sInitialOrientation = sContext.getRequestedOrientation() ;
        sCurHead_Quat4_Pos3 = new float[7] ;
        setAsyncReprojectionEnabled(true) ;

        // The close button leaves stereo mode, which also restores the initial orientation.
        getGvrView().setOnCloseButtonListener(new Runnable() {
            @Override
            public void run() {
                log.print("mGvrView.StereoRenderer: BACK pressed") ;
                vrmanager.setStereoModeEnabled(false) ;
            }
        }) ;

        return nativeInitialize() ;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    /**
     * Clearing sContext lets initialize run again.
     */
    public static void onDestroy() {
        if (sContext != null) {
            sContext = null ;
        }

        sCurHead_Quat4_Pos3 = null ;
    }

    public static void onNewFrame(HeadTransform headTransform) {
        headTransform.getQuaternion     (sCurHead_Quat4_Pos3, 0) ;
        headTransform.getTranslation    (sCurHead_Quat4_Pos3, 4) ;
    }

    static public native boolean nativeInitialize() ;

    /**
     * The matrix is column-major with 16 elements, so printed row 0 is m[0], m[4], m[8], m[12].
     */
    public static String matrixToString(float[] m) {
        return              String.format("[ %01.4f, %01.4f, %01.4f, %01.4f,\n" ,
                                         m[ 0], m[ 4], m[ 8], m[12]) +
                            String.format("  %01.4f, %01.4f, %01.4f, %01.4f,\n" ,
                                         m[ 1], m[ 5], m[ 9], m[13]) + 
                            String.format("  %01.4f, %01.4f, %01.4f, %01.4f,\n" ,
                                         m[ 2], m[ 6], m[10], m[14]) + 
                            String.format("  %01.4f, %01.4f, %01.4f, %01.4f ]" ,
                                         m[ 3], m[ 7], m[11], m[15]) ;
    }

}
