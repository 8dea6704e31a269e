// Stand-in for Amazon In-App Purchasing's BasePurchasingObserver (an in-memory store stand-in):
// receives the answers to PurchasingManager requests. Every handler does nothing by default.
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver
{
    private final Context mContext;

    public BasePurchasingObserver(Context context)
    {
        mContext = context;
    }

    public void onSdkAvailable(boolean isSandboxMode)
    {
    }

    public void onGetUserIdResponse(GetUserIdResponse response)
    {
    }

    public void onItemDataResponse(ItemDataResponse response)
    {
    }

    public void onPurchaseResponse(PurchaseResponse response)
    {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
    {
    }
}
