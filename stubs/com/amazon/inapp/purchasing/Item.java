// Stand-in for Amazon In-App Purchasing's Item (an in-memory store stand-in): a product the store
// knows, as added by Store.addItem.
package com.amazon.inapp.purchasing;

public class Item
{
    public enum ItemType
    {
        ENTITLED,
        CONSUMABLE
    }

    private final String mTitle;
    private final String mDescription;
    private final String mPrice;

    Item(String title, String description, String price)
    {
        mTitle = title;
        mDescription = description;
        mPrice = price;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getPrice()
    {
        return mPrice;
    }
}
