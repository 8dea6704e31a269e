// Stand-in for the Android Market licensing library's AESObfuscator (a licence-server stand-in that
// always refuses): only keeps what it was built from; it obfuscates nothing.
package com.android.vending.licensing;

public class AESObfuscator
{
    private final byte[] mSalt;
    private final String mPackageName;
    private final String mDeviceId;

    public AESObfuscator(byte[] salt, String packageName, String deviceId)
    {
        mSalt = salt;
        mPackageName = packageName;
        mDeviceId = deviceId;
    }
}
