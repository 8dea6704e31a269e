// Stand-in for the Google VR SDK's HeadTransform (a device and renderer stand-in): the head pose
// handed to onNewFrame. The stand-in's head stands still, so this holds what GvrView gives it.
package com.google.vr.sdk.base;

public class HeadTransform
{
    private final float[] m_quat = new float[4];     // x, y, z, w
    private final float[] m_translation = new float[3];

    HeadTransform( float[] i_quat, float[] i_translation )
    {
        System.arraycopy( i_quat, 0, m_quat, 0, 4 );
        System.arraycopy( i_translation, 0, m_translation, 0, 3 );
    }

    /** Writes the head rotation quaternion x, y, z, w at out[offset..offset+3]. */
    public void getQuaternion( float[] out, int offset )
    {
        System.arraycopy( m_quat, 0, out, offset, 4 );
    }

    /** Writes the head position x, y, z (metres) at out[offset..offset+2]. */
    public void getTranslation( float[] out, int offset )
    {
        System.arraycopy( m_translation, 0, out, offset, 3 );
    }
}
