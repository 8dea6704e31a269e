// Stand-in for the Google VR SDK's FieldOfView (a device and renderer stand-in): the four half-angles
// of an eye's field of view, in degrees.
package com.google.vr.sdk.base;

public class FieldOfView
{
    private final float m_left;
    private final float m_top;
    private final float m_right;
    private final float m_bottom;

    FieldOfView( float i_left, float i_top, float i_right, float i_bottom )
    {
        m_left = i_left;
        m_top = i_top;
        m_right = i_right;
        m_bottom = i_bottom;
    }

    public float getLeft()
    {
        return m_left;
    }

    public float getTop()
    {
        return m_top;
    }

    public float getRight()
    {
        return m_right;
    }

    public float getBottom()
    {
        return m_bottom;
    }
}
