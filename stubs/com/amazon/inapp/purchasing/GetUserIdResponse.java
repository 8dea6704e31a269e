// Stand-in for Amazon In-App Purchasing's GetUserIdResponse (an in-memory store stand-in): the
// answer to PurchasingManager.initiateGetUserIdRequest.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
    public enum GetUserIdRequestStatus
    {
        SUCCESSFUL
    }

    private final String mRequestId;
    private final GetUserIdRequestStatus mStatus;

    GetUserIdResponse(String requestId, GetUserIdRequestStatus status)
    {
        mRequestId = requestId;
        mStatus = status;
    }

    public String getRequestId()
    {
        return mRequestId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus()
    {
        return mStatus;
    }
}
