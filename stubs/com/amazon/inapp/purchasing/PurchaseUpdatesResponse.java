// Stand-in for Amazon In-App Purchasing's PurchaseUpdatesResponse (an in-memory store stand-in):
// one page of the user's receipts, answering PurchasingManager.initiatePurchaseUpdatesRequest.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse
{
    public enum PurchaseUpdatesRequestStatus
    {
        SUCCESSFUL,
        FAILED
    }

    private final String mRequestId;
    private final String mUserId;
    private final PurchaseUpdatesRequestStatus mStatus;
    private final Set<Receipt> mReceipts;
    private final boolean mMore;
    private final Offset mOffset;

    PurchaseUpdatesResponse(String requestId, String userId, PurchaseUpdatesRequestStatus status,
                            Set<Receipt> receipts, boolean more, Offset offset)
    {
        mRequestId = requestId;
        mUserId = userId;
        mStatus = status;
        mReceipts = receipts;
        mMore = more;
        mOffset = offset;
    }

    public String getRequestId()
    {
        return mRequestId;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
    {
        return mStatus;
    }

    public Set<Receipt> getReceipts()
    {
        return mReceipts;
    }

    /** True when receipts remain after this page. */
    public boolean isMore()
    {
        return mMore;
    }

    /** Where the next page starts. */
    public Offset getOffset()
    {
        return mOffset;
    }
}
