package com.welnevex.core;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * GvrView calls these callbacks on its GL thread. The ui* and pauseGame methods come from the UI
 * thread and queue their work onto the GL thread, so native calls stay on one thread.
 */
class gamerenderer implements GvrView.StereoRenderer
{
    volatile therunactivity m_activity = null;
    GvrView m_view = null;
    String m_nativeParams = null;
    boolean m_nativeInitialized = false;
    boolean m_paused = false;

    public gamerenderer( therunactivity i_activity, GvrView i_view, String i_nativeParams )
    {
        m_activity = i_activity;
        m_view = i_view;
        m_nativeParams = i_nativeParams;
    }
    
    public void onDrawEye(Eye i_eye)
    {
        int type = i_eye.getType();
        // Frames drawn before onSurfaceCreated has run native init are skipped.
        if ( m_nativeInitialized )
        {
            gamewindow.drawEye( i_eye );
        }
        else
        {
            log.print("gamewindow.onDrawEye: type:" + type + " (native not initialized yet)");
        }
    }

    public void onFinishFrame(Viewport viewport)
    {
    }

    public void onNewFrame(HeadTransform headTransform)
    {
        vrmanager.onNewFrame( headTransform );
    }
    
    public void onRendererShutdown()
    {
        log.print("mGvrView.StereoRenderer: onRendererShutdown:");
    }

    public void onSurfaceChanged(int width, int height)
    {
        log.print("mGvrView.StereoRenderer: onSurfaceChanged:");
        gamewindow.resize( width, height );
    }

    public void onSurfaceCreated(EGLConfig eglConfig)
    {
        // Only the first surface initializes the subsystems. A recreated context only reloads
        // through gamewindow.newContext and keeps the existing state.
        if ( ! m_nativeInitialized )
        {
            log.print("gamerenderer.onSurfaceCreated: new context");

            fileloading.init( m_activity );
            sounds.init( m_activity );
            input.init( m_activity );
            vrmanager.initialize( m_activity );

            gamewindow.init( m_activity, m_nativeParams );
            m_nativeInitialized = true;
        }
        else
        {
            log.warning("gamerenderer.onSurfaceCreated: recreated context\n");
            gamewindow.newContext();
        }
    }

    void pauseGame()
    {
        m_view.queueEvent( new Runnable()
        {
            @Override
            public void run()
            {
                log.info("gamerenderer.pauseGame: (thread)");
                gamewindow.pauseGame();
            }
        });
    }

    public void uiDestroy()
    {
        log.info("GameRenderer::onDestroy()\n");

        // m_activity is cleared last, after every subsystem has shut down. This means the loop
        // below returns only once teardown is complete.
        m_view.queueEvent( new Runnable()
        {
            @Override
            public void run()
            {
                gamewindow.shutdown();
                vrmanager.onDestroy();
                fileloading.shutdown();
                sounds.shutdown();
                input.shutdown();
                m_activity = null;
                m_nativeInitialized = false;
            }
        });

        // Gotta wait for the finish to happen
        while ( m_activity != null )
        {
            log.info("Waiting for render thread to shutdown");
            try{ Thread.sleep(0);} catch (Exception ignore) {}
        }
    }
    
    public void uiPause()
    {
        m_view.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                // Pause is ignored before native init and when already paused, so each pause pairs
                // with exactly one resume.
                if ( ! m_nativeInitialized )
                {
                    log.info("GameRenderer.uiPause(): (thread) got 'pause' message before native code initialized");
                }
                else if ( m_paused )
                {
                    log.warning("GameRenderer.uiPause(): (thread) already paused" );
                }
                else
                {
                    log.info("GameRenderer.uiPause(): (thread)");

                    gamewindow.pause();
                    vrmanager.onPause();
                    sounds.suspendAll();
                    m_paused = true;
                }
            }
        });
    }

    public void uiResume()
    {
        m_view.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                if ( ! m_nativeInitialized )
                {
                    log.info("GameRenderer.uiResume(): (thread) ignoring 'resume' message because native not initialized");
                }
                else if ( ! m_paused )
                {
                    log.info("GameRenderer.uiResume(): (thread) got 'resume' message when not paused");
                }
                else
                {
                    log.info("GameRenderer.uiResume(): (thread)");
                    // Subsystems resume in the reverse of the pause order.
                    sounds.resumeAll();
                    vrmanager.onResume();
                    gamewindow.resume();
                    m_paused = false;
                }
            }
        });
    }
}
