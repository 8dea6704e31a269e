// Stand-in for Amazon In-App Purchasing's PurchasingManager (an in-memory store stand-in): each
// request returns a new request id at once and is answered later, on the main looper, to the
// observer registered at the time of the request. The answers come from Store.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PurchasingManager
{
    static final int PAGE_SIZE = 2;
    static final String USER_ID = "sandbox-user";

    static BasePurchasingObserver sObserver;
    static long sNextRequest = 1;

    private PurchasingManager()
    {
    }

    public static synchronized void registerObserver(final BasePurchasingObserver observer)
    {
        sObserver = observer;
        post(new Runnable() {
            public void run()
            {
                // Always reports isSandboxMode as false, whatever the environment; the real SDK
                // reports true when running against its sandbox tester.
                observer.onSdkAvailable(false);
            }
        });
    }

    public static synchronized String initiateItemDataRequest(Set<String> skus)
    {
        Map<String, Item> items = new HashMap<String, Item>();
        boolean unavailable = false;
        for (String sku : skus) {
            Item item = Store.item(sku);
            if (item == null) {
                unavailable = true;
            } else {
                items.put(sku, item);
            }
        }
        ItemDataResponse.ItemDataRequestStatus status = unavailable
            ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS
            : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL;

        final BasePurchasingObserver observer = sObserver;
        final ItemDataResponse response = new ItemDataResponse(newRequestId(), status, items);
        post(new Runnable() {
            public void run()
            {
                if (observer != null) {
                    observer.onItemDataResponse(response);
                }
            }
        });
        return response.getRequestId();
    }

    public static synchronized String initiatePurchaseRequest(String sku)
    {
        PurchaseResponse.PurchaseRequestStatus status;
        Receipt receipt = null;
        String token = Store.token(sku);
        // No purchase screen is shown: a known sku that Store has not granted answers FAILED at
        // once, whereas the real SDK opens its purchase flow for the user to buy.
        if (Store.item(sku) == null) {
            status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
        } else if (token == null) {
            status = PurchaseResponse.PurchaseRequestStatus.FAILED;   // not paid for
        } else {
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
            // The receipt type is always ENTITLED, whatever kind of item the sku is.
            receipt = new Receipt(sku, token, Item.ItemType.ENTITLED);
        }

        final BasePurchasingObserver observer = sObserver;
        final PurchaseResponse response = new PurchaseResponse(newRequestId(), status, receipt);
        post(new Runnable() {
            public void run()
            {
                if (observer != null) {
                    observer.onPurchaseResponse(response);
                }
            }
        });
        return response.getRequestId();
    }

    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset)
    {
        List<Receipt> all = Store.receipts();
        int start = Math.min(offset.mIndex, all.size());
        int end = Math.min(start + PAGE_SIZE, all.size());
        Set<Receipt> page = new LinkedHashSet<Receipt>(all.subList(start, end));

        final BasePurchasingObserver observer = sObserver;
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(newRequestId(), USER_ID,
            PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
            page, end < all.size(), new Offset(end));
        post(new Runnable() {
            public void run()
            {
                if (observer != null) {
                    observer.onPurchaseUpdatesResponse(response);
                }
            }
        });
        return response.getRequestId();
    }

    public static synchronized String initiateGetUserIdRequest()
    {
        final BasePurchasingObserver observer = sObserver;
        final GetUserIdResponse response = new GetUserIdResponse(newRequestId(),
            GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL);
        post(new Runnable() {
            public void run()
            {
                if (observer != null) {
                    observer.onGetUserIdResponse(response);
                }
            }
        });
        return response.getRequestId();
    }

    static String newRequestId()
    {
        return "request-" + (sNextRequest++);
    }

    static void post(Runnable r)
    {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
