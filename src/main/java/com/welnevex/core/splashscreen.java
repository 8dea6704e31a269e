/*
 * Shows a full-screen image from an app asset on a blue background until gamewindow.optionsReady()
 * reports true. The constructor decodes the bitmap, setSize records the surface size, and update
 * is called each frame with the GL context. On the first call where both a bitmap and a nonzero
 * size are present, update builds the texture and vertex buffers. It returns true while the splash
 * is shown and false from the first frame on which the options are ready; after that it returns
 * false at once and draws nothing.
 */
package com.welnevex.core;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class splashscreen {

    therunactivity m_activity ;
    Bitmap m_bitmap ;
    int m_tex ;
    int m_width ;
    int m_height ;
    /**
     * Cleared once update sees the options ready; from then on update returns false at its first
     * check.
     */
    boolean m_displaying ;

    /**
     * Direct buffers of four x,y pairs each, built together with the texture and passed to the GL
     * pointer calls in update.
     */
    FloatBuffer m_posBuffer ;
    FloatBuffer m_texBuffer ;

    static void log(String msg) {
        log.print("SplashScreen: " + msg + "\n") ;
    }

    /**
     * A missing or unreadable asset leaves m_bitmap null, which update treats as nothing to draw;
     * only IOException is caught here.
     */
    public splashscreen(therunactivity in_activity, String in_assetName) {
        log("initializing: " + in_assetName) ;
        m_activity = in_activity ;
        m_bitmap = null ;
        m_tex = 0 ;
        m_displaying = true ;
        m_width = 0 ;
        m_height = 0 ;
        log("loading ...") ;
        try {
            AssetManager assetManager = m_activity.getResources().getAssets() ;
            InputStream istr = assetManager.open(in_assetName) ;
            m_bitmap = BitmapFactory.decodeStream(istr) ;
            istr.close() ;
        }
        catch (IOException e) {
            log.warning("Failed to load splash file: " + in_assetName) ;
        }
        log("loading done.") ;
    }

    /**
     * Logs only; the label names the step just done, and update keeps drawing whatever the result.
     */
    public void checkError(GL10 in_gl, String in_str) {
        int error = in_gl.glGetError() ;
        if (error != GL10.GL_NO_ERROR)
            log("ERROR !!!!!!!!!!!!!!!!!! " + in_str) ;
    }

    /**
     * Must be called with a nonzero size before update can create the texture; the size also sets
     * the viewport and scissor used for drawing.
     */
    public void setSize(GL10 in_gl, int in_width, int in_height) {
        m_width = in_width ;
        m_height = in_height ;
        log("setSize(): " + m_width + "x" + m_height) ;
    }

    public boolean update(GL10 in_gl) {
        log("update(): entered") ;
        if (!m_displaying) return false ;

        log("update(): checking") ;
        // m_tex of 0 means no texture yet, so creation is retried every frame until the bitmap and
        // the size are both available.
        if (m_tex == 0) {
            log("update(): creating texture") ;
            if ((m_bitmap == null) || (m_width == 0) || (m_height == 0)) {
                log("update(): m_bitmap is null or screen dimensions are 0") ;
            } else {
                in_gl.glEnable(GL10.GL_TEXTURE_2D) ;

                checkError(in_gl,"enable tex2d") ;
                int[] texIds = new int[1] ;
                in_gl.glGenTextures(1, texIds, 0) ;
                m_tex = texIds[0] ;
                log("update(): filling texture data") ;
                checkError(in_gl, "active tex 0") ;
                in_gl.glBindTexture(GL10.GL_TEXTURE_2D, m_tex) ;
                checkError(in_gl, "bind tex0") ;
                in_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR) ;
                in_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR) ;
                in_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE) ;
                in_gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE) ;
                checkError(in_gl, "params") ;
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, m_bitmap, 0) ;
                checkError(in_gl, "load bitmap") ;

                // 4 bytes per float times 8 floats gives 32 bytes for four x,y pairs; native byte
                // order is needed for GL to read the floats correctly from a direct buffer.
                ByteBuffer byteBuffer_pos = ByteBuffer.allocateDirect(4 * 8) ;
                byteBuffer_pos.order(ByteOrder.nativeOrder()) ;
                m_posBuffer = byteBuffer_pos.asFloatBuffer() ;
                // The corners run from -1 to 1 on both axes in order around the rectangle, and the
                // texture coordinates below pair each one with a corner of the 0 to 1 texture
                // square.
                float pos[] = { -1.0f, -1.0f, 
                                -1.0f,  1.0f, 
                                 1.0f,  1.0f, 
                                 1.0f, -1.0f } ;
                m_posBuffer.put(pos) ;
                // Rewinding to 0 after put is needed because GL reads from the buffer's current
                // position.
                m_posBuffer.position(0) ;

                ByteBuffer byteBuffer_tex = ByteBuffer.allocateDirect(4 * 8) ;
                byteBuffer_tex.order(ByteOrder.nativeOrder()) ;
                m_texBuffer = byteBuffer_tex.asFloatBuffer() ;
                float tex[] = { 0.0f, 0.0f,
                                0.0f, 1.0f,
                                1.0f, 1.0f,
                                1.0f, 0.0f } ;

                m_texBuffer.put(tex) ;
                m_texBuffer.position(0) ;
            }
        }

        in_gl.glDisable(GL10.GL_CULL_FACE) ;
        in_gl.glDisable(GL10.GL_COLOR_MATERIAL) ;
        in_gl.glDisable(GL10.GL_LIGHTING) ;
        in_gl.glDisable(GL10.GL_DITHER) ;
        in_gl.glDisable(GL10.GL_FOG) ;
        in_gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST) ;
        in_gl.glShadeModel(GL10.GL_SMOOTH) ;
        in_gl.glColorMask(true, true, true, true) ;

        checkError(in_gl, "state0") ;
        // The clear runs on every displayed frame, so without a texture the screen stays plain
        // blue.
        in_gl.glClearColor(0.0f, 0.0f, 1.0f, 1.0f) ;
        in_gl.glClear(GL10.GL_COLOR_BUFFER_BIT) ;

        if (m_tex == 0) {
            log("update(): m_tex is 0") ;
        } else {
            log("update(): m_tex has been created") ;
            in_gl.glViewport(0, 0, m_width, m_height) ;
            in_gl.glScissor(0, 0, m_width, m_height) ;
            in_gl.glDisable(GL10.GL_BLEND) ;
            in_gl.glBindTexture(GL10.GL_TEXTURE_2D, m_tex) ;
            in_gl.glEnable(GL10.GL_TEXTURE_2D) ;
            in_gl.glDisable(GL10.GL_DEPTH_TEST) ;
            in_gl.glDisable(GL10.GL_STENCIL_TEST) ;
            checkError(in_gl, "state2") ;

            in_gl.glLoadIdentity() ;
            in_gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f) ;

            in_gl.glEnableClientState(GL10.GL_VERTEX_ARRAY) ;
            in_gl.glVertexPointer(2, GL10.GL_FLOAT, 0, m_posBuffer) ;
            checkError(in_gl, "vptr") ;

            in_gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY) ;
            in_gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_texBuffer) ;
            in_gl.glDisableClientState(GL10.GL_COLOR_ARRAY) ;
            in_gl.glDisableClientState(GL10.GL_NORMAL_ARRAY) ;

            // Four vertices around the rectangle as a triangle fan give two triangles.
            in_gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4) ;
            checkError(in_gl, "draw") ;
            in_gl.glDisableClientState(GL10.GL_VERTEX_ARRAY) ;
            in_gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY) ;
            in_gl.glFlush() ;
            log("update(): flushed") ;
        }

        // Checked after drawing, so the last splash frame is still drawn before update reports
        // false.
        if (gamewindow.optionsReady()) {
            log("update(): finishing ...") ;
            m_displaying = false ;
            return false ;
        }

        log("update(): returning true") ;
        return true ;
    }

}
