// Stand-in for Amazon In-App Purchasing's ItemDataResponse (an in-memory store stand-in): the
// answer to PurchasingManager.initiateItemDataRequest.
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse
{
    public enum ItemDataRequestStatus
    {
        SUCCESSFUL,
        SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
        FAILED
    }

    private final String mRequestId;
    private final ItemDataRequestStatus mStatus;
    private final Map<String, Item> mItems;

    ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> items)
    {
        mRequestId = requestId;
        mStatus = status;
        mItems = items;
    }

    public String getRequestId()
    {
        return mRequestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus()
    {
        return mStatus;
    }

    /** sku -> Item, for the known skus of the request only. */
    public Map<String, Item> getItemData()
    {
        return mItems;
    }
}
