// Stand-in for the Google VR SDK's GvrViewerParams (a device and renderer stand-in): describes the
// one made-up Cardboard-like viewer the stand-in GvrView is "paired" with.
package com.google.vr.sdk.base;

public class GvrViewerParams
{
    private final String m_vendor;
    private final String m_model;
    private final boolean m_hasMagnet;

    GvrViewerParams( String i_vendor, String i_model, boolean i_hasMagnet )
    {
        m_vendor = i_vendor;
        m_model = i_model;
        m_hasMagnet = i_hasMagnet;
    }

    public String getVendor()
    {
        return m_vendor;
    }

    public String getModel()
    {
        return m_model;
    }

    public boolean getHasMagnet()
    {
        return m_hasMagnet;
    }
}
