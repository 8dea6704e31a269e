// Stand-in for Amazon In-App Purchasing's Offset (an in-memory store stand-in): an opaque position
// in the user's list of receipts.
package com.amazon.inapp.purchasing;

public class Offset
{
    public static final Offset BEGINNING = new Offset(0);

    final int mIndex;

    Offset(int index)
    {
        mIndex = index;
    }
}
