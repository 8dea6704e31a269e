// Stand-in for the Google VR SDK's GvrView (a device and renderer stand-in): a FrameLayout that runs
// a StereoRenderer on a GL thread of its own. The thread runs queued events at any time and, while
// resumed and sized, frames at about 60 fps: onNewFrame, onDrawEye (LEFT then RIGHT on half-width
// viewports in stereo, else one MONOCULAR eye), onFinishFrame. onPause drops the surface, so the next
// resume calls onSurfaceCreated and onSurfaceChanged again. The head stands still (identity pose).
// Settings calls are logged with android.util.Log.i, tag "gvr", as "<method> <value>".
package com.google.vr.sdk.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayDeque;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends FrameLayout
{
    public interface StereoRenderer
    {
        void onNewFrame( HeadTransform headTransform );
        void onDrawEye( Eye eye );
        void onFinishFrame( Viewport viewport );
        void onSurfaceChanged( int width, int height );
        void onSurfaceCreated( EGLConfig config );
        void onRendererShutdown();
    }

    private static final String TAG = "gvr";
    private static final long FRAME_NS = 1000000000L / 60;
    private static final long WAIT_MS = 2000;     // longest wait in onPause and shutdown
    private static final float HALF_IPD = 0.032f; // metres
    private static final float FOV_DEGREES = 40.0f;

    // Everything below up to m_renderer is guarded by m_lock.
    private final Object m_lock = new Object();
    private final ArrayDeque<Runnable> m_events = new ArrayDeque<Runnable>();
    private boolean m_resumed = false;
    private boolean m_surfaceLost = false; // set by onPause, consumed by the GL thread
    private boolean m_shutdown = false;
    private boolean m_finished = false;    // the GL thread has stopped taking events
    private boolean m_inFrame = false;
    private int m_width = 0;
    private int m_height = 0;
    private final float[] m_headQuat = { 0f, 0f, 0f, 1f };
    private final float[] m_headPos = { 0f, 0f, 0f };
    private StereoRenderer m_renderer = null;
    private Thread m_glThread = null;

    private volatile boolean m_stereo = true;
    private volatile Runnable m_closeListener = null;

    // Settings as last received; the stand-in only keeps and logs them.
    private volatile boolean m_distortionCorrection = true;
    private volatile boolean m_asyncReprojection = false;
    private volatile boolean m_neckModel = true;
    private volatile float m_neckModelFactor = 1.0f;

    private final GvrViewerParams m_viewerParams =
        new GvrViewerParams( "Welnevex Test Optics", "Stand-in Cardboard v1", true );
    private final Handler m_mainHandler = new Handler( Looper.getMainLooper() );
    private final Button m_closeButton;

    public GvrView( Context context )
    {
        super( context );
        m_closeButton = new Button( context );
        m_closeButton.setText( "Close" );
        m_closeButton.setFocusable( false ); // keys go to the activity, not to the button
        m_closeButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Runnable listener = m_closeListener;
                if ( m_stereo && listener != null )
                {
                    listener.run();
                }
            }
        });
        addView( m_closeButton, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START ) );
    }

    /** Starts the GL thread. May be called once. */
    public void setRenderer( final StereoRenderer renderer )
    {
        synchronized ( m_lock )
        {
            if ( m_renderer != null )
            {
                throw new IllegalStateException( "setRenderer has already been called" );
            }
            m_renderer = renderer;
            m_glThread = new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    glLoop( renderer );
                }
            }, "GvrView GL" );
            m_glThread.setDaemon( true );
            m_glThread.start();
        }
    }

    /** Runs r on the GL thread, after the events queued before it. Dropped once the thread has ended. */
    public void queueEvent( Runnable r )
    {
        synchronized ( m_lock )
        {
            if ( m_finished )
            {
                Log.w( TAG, "queueEvent after shutdown: dropped" );
                return;
            }
            m_events.add( r );
            m_lock.notifyAll();
        }
    }

    /** Stops frames and drops the surface; lets a frame in progress finish first. Events keep running. */
    public void onPause()
    {
        synchronized ( m_lock )
        {
            m_resumed = false;
            m_surfaceLost = true;
            m_lock.notifyAll();
            if ( Thread.currentThread() != m_glThread )
            {
                long end = System.currentTimeMillis() + WAIT_MS;
                while ( m_inFrame )
                {
                    long left = end - System.currentTimeMillis();
                    if ( left <= 0 )
                    {
                        break;
                    }
                    try
                    {
                        m_lock.wait( left );
                    }
                    catch ( InterruptedException e )
                    {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
    }

    public void onResume()
    {
        synchronized ( m_lock )
        {
            m_resumed = true;
            m_lock.notifyAll();
        }
        Log.i( TAG, "onResume" );
    }

    /**
     * Lets the events already queued run, then calls onRendererShutdown on the GL thread and ends it.
     * Waits (up to 2 s) for that unless called on the GL thread itself.
     */
    public void shutdown()
    {
        Thread thread;
        synchronized ( m_lock )
        {
            m_shutdown = true;
            m_lock.notifyAll();
            thread = m_glThread;
        }
        if ( thread != null && thread != Thread.currentThread() )
        {
            try
            {
                thread.join( WAIT_MS );
            }
            catch ( InterruptedException e )
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );
        synchronized ( m_lock )
        {
            m_width = w;
            m_height = h;
            m_lock.notifyAll();
        }
    }

    public GvrViewerParams getGvrViewerParams()
    {
        return m_viewerParams;
    }

    /** Runs on the UI thread when the "Close" button is clicked in stereo mode. */
    public void setOnCloseButtonListener( Runnable listener )
    {
        m_closeListener = listener;
    }

    public void setStereoModeEnabled( boolean enabled )
    {
        Log.i( TAG, "setStereoModeEnabled " + enabled );
        m_stereo = enabled;
        Runnable update = new Runnable()
        {
            @Override
            public void run()
            {
                m_closeButton.setVisibility( m_stereo ? View.VISIBLE : View.GONE );
            }
        };
        if ( Looper.myLooper() == Looper.getMainLooper() )
        {
            update.run();
        }
        else
        {
            m_mainHandler.post( update );
        }
    }

    public void setDistortionCorrectionEnabled( boolean enabled )
    {
        Log.i( TAG, "setDistortionCorrectionEnabled " + enabled );
        m_distortionCorrection = enabled;
    }

    public void setAsyncReprojectionEnabled( boolean enabled )
    {
        Log.i( TAG, "setAsyncReprojectionEnabled " + enabled );
        m_asyncReprojection = enabled;
    }

    public void setNeckModelEnabled( boolean enabled )
    {
        Log.i( TAG, "setNeckModelEnabled " + enabled );
        m_neckModel = enabled;
    }

    public void setNeckModelFactor( float factor )
    {
        Log.i( TAG, "setNeckModelFactor " + factor );
        m_neckModelFactor = factor;
    }

    public void recenterHeadTracker()
    {
        Log.i( TAG, "recenterHeadTracker" );
        setHeadIdentity();
    }

    public void resetHeadTracker()
    {
        Log.i( TAG, "resetHeadTracker" );
        setHeadIdentity();
    }

    private void setHeadIdentity()
    {
        synchronized ( m_lock )
        {
            m_headQuat[0] = 0f;
            m_headQuat[1] = 0f;
            m_headQuat[2] = 0f;
            m_headQuat[3] = 1f;
            m_headPos[0] = 0f;
            m_headPos[1] = 0f;
            m_headPos[2] = 0f;
        }
    }

    // The GL thread. State it alone touches lives in locals.
    private void glLoop( StereoRenderer renderer )
    {
        boolean hasSurface = false;
        int surfaceW = 0;
        int surfaceH = 0;
        long nextFrameNS = 0;
        float[] quat = new float[4];
        float[] pos = new float[3];
        try
        {
            while ( true )
            {
                Runnable event = null;
                boolean frame = false;
                int w = 0;
                int h = 0;
                synchronized ( m_lock )
                {
                    while ( true )
                    {
                        if ( ! m_events.isEmpty() )
                        {
                            event = m_events.poll();
                            break;
                        }
                        if ( m_shutdown )
                        {
                            break;
                        }
                        if ( m_resumed && m_width > 0 && m_height > 0 )
                        {
                            long waitNS = nextFrameNS - System.nanoTime();
                            if ( waitNS <= 0 )
                            {
                                frame = true;
                                break;
                            }
                            m_lock.wait( Math.max( 1, waitNS / 1000000 ) );
                        }
                        else
                        {
                            m_lock.wait();
                        }
                    }
                    if ( event == null && ! frame )
                    {
                        m_finished = true; // shutdown with no events left
                        break;
                    }
                    if ( frame )
                    {
                        if ( m_surfaceLost )
                        {
                            hasSurface = false;
                            m_surfaceLost = false;
                        }
                        w = m_width;
                        h = m_height;
                        System.arraycopy( m_headQuat, 0, quat, 0, 4 );
                        System.arraycopy( m_headPos, 0, pos, 0, 3 );
                        m_inFrame = true;
                    }
                }

                if ( event != null )
                {
                    event.run();
                    continue;
                }

                try
                {
                    if ( ! hasSurface )
                    {
                        renderer.onSurfaceCreated( null );
                        hasSurface = true;
                        surfaceW = 0;
                        surfaceH = 0;
                    }
                    if ( w != surfaceW || h != surfaceH )
                    {
                        renderer.onSurfaceChanged( w, h );
                        surfaceW = w;
                        surfaceH = h;
                    }
                    drawFrame( renderer, w, h, quat, pos );
                }
                finally
                {
                    synchronized ( m_lock )
                    {
                        m_inFrame = false;
                        m_lock.notifyAll();
                    }
                }
                nextFrameNS = System.nanoTime() + FRAME_NS;
            }
        }
        catch ( InterruptedException e )
        {
            Log.w( TAG, "GL thread interrupted" );
        }
        catch ( RuntimeException | Error e )
        {
            // Like a crash on a real GL thread: the thread ends and later events never run.
            Log.e( TAG, "GL thread stopped by an exception", e );
            synchronized ( m_lock )
            {
                m_finished = true;
                m_events.clear();
            }
            throw e;
        }
        synchronized ( m_lock )
        {
            m_finished = true;
        }
        renderer.onRendererShutdown();
    }

    private void drawFrame( StereoRenderer renderer, int w, int h, float[] quat, float[] pos )
    {
        renderer.onNewFrame( new HeadTransform( quat, pos ) );
        FieldOfView fov = new FieldOfView( FOV_DEGREES, FOV_DEGREES, FOV_DEGREES, FOV_DEGREES );
        if ( m_stereo )
        {
            int half = w / 2;
            // The left eye sits left of the head, so its view moves the world right (+x).
            renderer.onDrawEye( new Eye( Eye.Type.LEFT, eyeView( HALF_IPD ), fov, new Viewport( 0, 0, half, h ) ) );
            renderer.onDrawEye( new Eye( Eye.Type.RIGHT, eyeView( -HALF_IPD ), fov, new Viewport( half, 0, w - half, h ) ) );
        }
        else
        {
            renderer.onDrawEye( new Eye( Eye.Type.MONOCULAR, eyeView( 0f ), fov, new Viewport( 0, 0, w, h ) ) );
        }
        renderer.onFinishFrame( new Viewport( 0, 0, w, h ) );
    }

    // Identity with an x translation, column-major (translation in elements 12..14).
    private static float[] eyeView( float x )
    {
        float[] m = new float[16];
        m[0] = 1f;
        m[5] = 1f;
        m[10] = 1f;
        m[15] = 1f;
        m[12] = x;
        return m;
    }
}
