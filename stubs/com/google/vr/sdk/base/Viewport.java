// Stand-in for the Google VR SDK's Viewport (a device and renderer stand-in): a rectangle of the
// view in pixels, origin at the bottom left like GL.
package com.google.vr.sdk.base;

public class Viewport
{
    private final int m_x;
    private final int m_y;
    private final int m_width;
    private final int m_height;

    Viewport( int i_x, int i_y, int i_width, int i_height )
    {
        m_x = i_x;
        m_y = i_y;
        m_width = i_width;
        m_height = i_height;
    }

    /** Writes x, y, width, height at out[offset..offset+3]. */
    public void getAsArray( int[] out, int offset )
    {
        out[offset] = m_x;
        out[offset + 1] = m_y;
        out[offset + 2] = m_width;
        out[offset + 3] = m_height;
    }
}
