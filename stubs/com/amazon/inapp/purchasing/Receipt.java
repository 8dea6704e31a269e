// Stand-in for Amazon In-App Purchasing's Receipt (an in-memory store stand-in): proof that the
// user holds an item.
package com.amazon.inapp.purchasing;

public class Receipt
{
    private final String mSku;
    private final String mToken;
    private final Item.ItemType mType;

    Receipt(String sku, String token, Item.ItemType type)
    {
        mSku = sku;
        mToken = token;
        mType = type;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getPurchaseToken()
    {
        return mToken;
    }

    public Item.ItemType getItemType()
    {
        return mType;
    }
}
