// Stand-in for Amazon In-App Purchasing's PurchaseResponse (an in-memory store stand-in): the
// answer to PurchasingManager.initiatePurchaseRequest.
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
    public enum PurchaseRequestStatus
    {
        SUCCESSFUL,
        FAILED,
        INVALID_SKU,
        ALREADY_ENTITLED
    }

    private final String mRequestId;
    private final PurchaseRequestStatus mStatus;
    private final Receipt mReceipt;

    PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt)
    {
        mRequestId = requestId;
        mStatus = status;
        mReceipt = receipt;
    }

    public String getRequestId()
    {
        return mRequestId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus()
    {
        return mStatus;
    }

    /** The receipt of a SUCCESSFUL purchase, otherwise null. */
    public Receipt getReceipt()
    {
        return mReceipt;
    }
}
