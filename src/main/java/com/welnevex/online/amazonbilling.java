/*
 * Implements the payment billing agent on the Amazon in-app purchasing SDK. onStart registers a
 * PurchaseObserver, and when the SDK reports that it is available the observer sets mReady,
 * reports readiness and asks for the user id. Product, purchase and purchase-history requests are
 * started on the UI thread; each SDK request id is stored in a map together with the caller's
 * context. The observer routes each response to a handler that removes that entry and reports back
 * through the base class send methods with the saved context. Purchase history is fetched page by
 * page until the SDK says there is no more, and only then is a terminator sent.
 */
package com.welnevex.online;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.turbulenz.turbulenz.payment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class amazonbilling extends payment.BillingAgent 
{
    /**
     * Called from the observer once the SDK is available, which is the only place readiness is
     * reported.
     */
    protected void onReady() 
    {
        reportReady(true);
    }

    /**
     * Only clears mReady, so the query and consume methods return false afterwards; pending
     * request maps are left as they are.
     */
    public void shutdown() 
    {
        mReady = false;
    }
    
    /**
     * Must run before any request can work, since mReady is set only when this observer receives
     * onSdkAvailable.
     */
    public void onStart()
    {
        _log("onStart: registering ...");

        // register the amazon purhase observer
        PurchaseObserver amazonPurchaseObserver = new PurchaseObserver(mActivity);
        PurchasingManager.registerObserver(amazonPurchaseObserver);
    }

    /**
     * Returns false when not ready; otherwise returns true at once, and the answer arrives later
     * in handleItemDataResponse.
     */
    public boolean doQueryProduct(final String sku, final long context) 
    {
        boolean rc = true;

        if (!mReady)
        {
            _log("doQueryProduct: no ready");
            rc = false;
        }
        else
        {
            _log("doQueryProduct: sku: " + sku);

            mActivity.runOnUiThread(new Runnable() 
            {
                public void run()
                {
                    Set<String> productSkus = new HashSet<String>();
                    productSkus.add(sku);
                    // The returned request id is the key that ties the observer's response back to
                    // this sku and context.
                    String requestId = PurchasingManager.initiateItemDataRequest(productSkus);
                    mProductInfoReqMap.put(requestId, new ProductRequestData(sku, context));
                    _log("doQueryProduct(ui): reqID: " + requestId);
                }
            });
        }

        return rc;
    }
    
    /**
     * Unlike the query methods, this does not check mReady and always returns true; the result
     * arrives in handlePurchaseResponse.
     */
    public boolean doPurchase(final String sku, final String payload, final long context) 
    {
        _print("doPurchase: " + sku);

        mActivity.runOnUiThread(new Runnable() 
        {
            public void run()
            {
                String requestId = PurchasingManager.initiatePurchaseRequest(sku);
                _log("doPurchase(ui): reqID: " + requestId);
                mPurchaseReqMap.put(requestId, new PurchaseRequestData(context));
            }
        });
        
        return true;
    }
    
    public boolean doQueryPurchases(final long context)
    {
        boolean rc = true;
        
        if (!mReady)
        {
            _error("doQueryPurchases: not ready.  leaving.");
            rc = false;
        } 
        else 
        {
            mActivity.runOnUiThread(new Runnable() 
            {
                public void run()
                {
                    // Starting at Offset.BEGINNING asks for every receipt from the first page
                    // onward.
                    String requestId = PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
                    _log("doQueryPurchases(ui): reqid: " + requestId);
                    mQueryPurchaseReqMap.put(requestId, new QueryPurchaseRequestData(context));
                }
            });
        }
        
        return rc;
    }

    /**
     * Only checks readiness and logs; nothing is sent to the SDK for the token.
     */
    public boolean doConsume(final String purchaseToken) 
    {
        boolean rc = true;
        if (!mReady) {
            _error("doConsume: !! not ready.  leaving.");
            rc = false;
        } else {
            _log("doConsume: token: " + purchaseToken + " (nothing to do)");
        }
        return rc;
    }

    /**
     * Always returns false, leaving activity results to other handlers.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
    {
        return false; // didn't handle it
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // amazon specific

    void handlePurchaseUpdatesResponse(PurchaseUpdatesResponse resp)
    {
        // The request id leads back to the context saved by doQueryPurchases or by the previous
        // page's request.
        String reqID  = resp.getRequestId();
        // The user id is read but not used.
        resp.getUserId();
        QueryPurchaseRequestData data = mQueryPurchaseReqMap.remove(reqID);
        long context = data.mContext;

        switch (resp.getPurchaseUpdatesRequestStatus()) 
        {
            case FAILED:
                sendPurchaseInfoError(context, "couldn't obtain purhase info");
                break;
            case SUCCESSFUL:
                Set<Receipt> receipts = resp.getReceipts();
                for (Receipt r : receipts) 
                {
                    String sku = r.getSku();
                    String token = r.getPurchaseToken();
                    _log("handlePurhaseUpdatesResponse: sku: " + sku + ", token: " + token);
                    Item.ItemType type = r.getItemType();
                    // Only ENTITLED receipts are reported; the purchase token fills two arguments
                    // and the last two strings are empty.
                    if (Item.ItemType.ENTITLED == type) {
                        _log("handlePurhaseUpdatesResponse: ENTITLED");
                        sendPurchaseInfo(context, sku, token, token, "", "");
                    } else {
                        _log("handlePurhaseUpdatesResponse: not ENTITLED");
                        // TODO: perhaps mark this purchase as 'delayed' in the registry?  dunno
                    }
                }
                // Example: page request A returns with isMore true, so request B is started from
                // resp.getOffset() and registered with the same context; the terminator is sent
                // only after the last page.
                if (resp.isMore()) 
                {
                    String nextReqID = PurchasingManager.initiatePurchaseUpdatesRequest(resp.getOffset());
                    _log("handlePurhaseUpdatesResponse: more.  new reqID: " + nextReqID);
                    mQueryPurchaseReqMap.put(nextReqID, new QueryPurchaseRequestData(context));
                } 
                else // done 
                {
                    sendPurchaseInfoTerminator(context);
                }
                break;
        }
    }

    void handlePurchaseResponse(PurchaseResponse amazonPurchaseResponse) 
    {
        _log("handlePurchaseResponse: ");

        String reqID  = amazonPurchaseResponse.getRequestId();
        PurchaseRequestData data = mPurchaseReqMap.remove(reqID);
        long context = data.mContext;

        switch (amazonPurchaseResponse.getPurchaseRequestStatus()) 
        {
        // No break here, so ALREADY_ENTITLED is reported exactly like FAILED, with a null message.
        case ALREADY_ENTITLED:
            _error("handlePurchaseResponse: !! ALREADY_ENTITLED not handled");
            // then fall through ...
        case FAILED:
            _log("handlePurchaseResponse: purchase failed");
            sendPurchaseFailure(context, null);
            break;        
        // An unknown sku produces a failure with a readable message.
        case INVALID_SKU:
            sendPurchaseFailure(context, "item is not available");
            break;
        case SUCCESSFUL: 
            // send the receipt
            Receipt receipt = amazonPurchaseResponse.getReceipt();
            String sku   = receipt.getSku();
            String token = receipt.getPurchaseToken();

            sendPurchaseResult(context, sku, token, token, "", "");
            break;
        }
    }

    void handleItemDataResponse(ItemDataResponse itemDataResponse) 
    {
        String reqID = itemDataResponse.getRequestId();
        _log("handleItemDataResponse: reqID: " + reqID);
        // Removing the entry means each request id is answered once; an id that isn't in the map
        // is only logged.
        ProductRequestData data = mProductInfoReqMap.remove(reqID);
        if (null == data) {
            _error("handleItemDataResponse: unknown reqID");
        } else {
            long context = data.mContext;

            String sku = data.mSku;
            _log("handleItemDataResponse: sku: " + sku);
            
            switch(itemDataResponse.getItemDataRequestStatus()) 
            {
                // Each query asks for exactly one sku, so any unavailable sku must be this one.
                case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
                    _log("handleItemDataResponse: unavailable: " + sku);
                    sendProductInfoError(context, sku);
                    break;
                case FAILED:
                    sendProductInfoError(context, sku);
                    break;
                case SUCCESSFUL:
                    _log("handleItemDataResponse: success:");
                    // The item map is keyed by sku; a missing entry is reported as an error for
                    // this sku.
                    Item item = itemDataResponse.getItemData().get(sku);
                    if (null == item) {
                        _error("handleItemDataResponse: sku not in item map");
                        sendProductInfoError(context, sku);
                    } else {
                        sendProductInfo(context, sku, item.getTitle(), item.getDescription(), item.getPrice());
                    }
                    break;
            }
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public amazonbilling(Activity activity) 
    {
        _log("amazonbilling: initializing ...");
        mActivity = activity;
    }

    /**
     * Needed for running SDK requests on the UI thread and for building the observer.
     */
    Activity mActivity = null;
    boolean mReady = false;
    /**
     * Set from the SDK's sandbox flag; nothing in this class reads it.
     */
    boolean mTestingMode = false;

    /**
     * The three maps link pending request ids to caller context; entries are added on the UI
     * thread in the do methods and removed in the response handlers.
     */
    HashMap<String, PurchaseRequestData> mPurchaseReqMap =
        new HashMap<String, PurchaseRequestData>();

    HashMap<String, QueryPurchaseRequestData> mQueryPurchaseReqMap = 
        new HashMap<String, QueryPurchaseRequestData>();

    HashMap<String, ProductRequestData> mProductInfoReqMap = 
        new HashMap<String, ProductRequestData>();

    /**
     * Holds the sku as well as the context, because the item data response is looked up by sku.
     */
    class ProductRequestData
    {
        public ProductRequestData(String theSku, long theContext) 
         { mSku = theSku; mContext = theContext; }
        public String mSku;
        public long mContext;
    };
    
    class PurchaseRequestData
    {
        public PurchaseRequestData(long theContext) { mContext = theContext; }
        public long mContext;
    };
    
    class QueryPurchaseRequestData
    {
        public QueryPurchaseRequestData(long theContext) { mContext = theContext; }
        public long mContext;
    };

    /**
     * All three helpers log under the same tag; _print logs at the same level as _log.
     */
    private static void _error(String msg) { Log.e("oyk-billing(amazon)", msg); }
    private static void _log(String msg)   { Log.i("oyk-billing(amazon)", msg); }
    private static void _print(String msg) { Log.i("oyk-billing(amazon)", msg); }

    /**
     * Forwards SDK callbacks to the outer class's handlers and state.
     */
    class PurchaseObserver extends BasePurchasingObserver 
    {
        /**
         * Constructor for the PurchaseObserver.
         * 
         * @param activity
         *            activity associated with this observer.
         */
        public PurchaseObserver(Activity activity) 
        {
            super(activity);
        }

        @Override
        public void onSdkAvailable(boolean isSandboxMode) 
        {
            _log("onSdkAvailable: sandbox: " + Boolean.toString(isSandboxMode));
            // mReady is set before onReady so that any requests made in reaction to readiness pass
            // the ready check.
            mReady = true;
            mTestingMode = isSandboxMode;
            onReady();
            PurchasingManager.initiateGetUserIdRequest();
        }

        @Override
        public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) 
        {
            _log("onGetUserIdResponse: " + getUserIdResponse);
            _log("RequestId:" + getUserIdResponse.getRequestId());
            _log("IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) 
        {
            _log("onItemDataResponse: id: " + itemDataResponse.getRequestId() + 
                 " status: " + itemDataResponse.getItemDataRequestStatus());
            handleItemDataResponse(itemDataResponse);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) 
        {
            _log("onPurchaseResponse: id: " + purchaseResponse.getRequestId());
            handlePurchaseResponse(purchaseResponse);
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse resp) 
        {
            _log("onPurchaseUpdatesResponse: id: " + resp.getRequestId());
            handlePurchaseUpdatesResponse(resp);
        }
    }
    
}
