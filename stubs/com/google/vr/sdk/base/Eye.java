// Stand-in for the Google VR SDK's Eye (a device and renderer stand-in): one eye to draw in a frame,
// with its type, view matrix, field of view and viewport.
package com.google.vr.sdk.base;

public class Eye
{
    public static class Type
    {
        public static final int MONOCULAR = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private final int m_type;
    private final float[] m_eyeView;
    private final FieldOfView m_fov;
    private final Viewport m_viewport;

    Eye( int i_type, float[] i_eyeView, FieldOfView i_fov, Viewport i_viewport )
    {
        m_type = i_type;
        m_eyeView = i_eyeView;
        m_fov = i_fov;
        m_viewport = i_viewport;
    }

    public int getType()
    {
        return m_type;
    }

    /** Head-to-eye transform, 16 floats, column-major. */
    public float[] getEyeView()
    {
        return m_eyeView;
    }

    public FieldOfView getFov()
    {
        return m_fov;
    }

    public Viewport getViewport()
    {
        return m_viewport;
    }
}
