// Stand-in for the Android Market licensing library's ServerManagedPolicy (a licence-server
// stand-in that always refuses): there is no server and no key, so access is never allowed.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
    private Context mContext;
    private AESObfuscator mObfuscator;

    public ServerManagedPolicy()
    {
    }

    public void Initialize(Context context, AESObfuscator obfuscator)
    {
        mContext = context;
        mObfuscator = obfuscator;
    }

    public boolean allowAccess()
    {
        return false;
    }

    /** Does nothing. */
    public static void getCockPolicy()
    {
    }
}
