// Stand-in for the Amazon store's catalogue and the user's entitlements (test-facing control of the
// In-App Purchasing stand-in). Empty unless a test fills it: no items, nothing paid for.
package com.amazon.inapp.purchasing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store
{
    // sku -> item, and sku -> purchase token of the user's entitlements, in the order added.
    static final Map<String, Item> sItems = new LinkedHashMap<String, Item>();
    static final Map<String, String> sEntitlements = new LinkedHashMap<String, String>();

    private Store()
    {
    }

    /** Makes sku a known item. */
    public static synchronized void addItem(String sku, String title, String description, String price)
    {
        sItems.put(sku, new Item(title, description, price));
    }

    /** Gives the user an entitlement to a known item (its token is "token-" + sku). */
    public static synchronized void grantEntitlement(String sku)
    {
        if (!sItems.containsKey(sku)) {
            throw new IllegalArgumentException("grantEntitlement: unknown sku " + sku);
        }
        sEntitlements.put(sku, "token-" + sku);
    }

    /** Forgets all items and entitlements. */
    public static synchronized void reset()
    {
        sItems.clear();
        sEntitlements.clear();
    }

    static synchronized Item item(String sku)
    {
        return sItems.get(sku);
    }

    static synchronized String token(String sku)
    {
        return sEntitlements.get(sku);
    }

    static synchronized List<Receipt> receipts()
    {
        List<Receipt> list = new ArrayList<Receipt>();
        for (Map.Entry<String, String> e : sEntitlements.entrySet()) {
            list.add(new Receipt(e.getKey(), e.getValue(), Item.ItemType.ENTITLED));
        }
        return list;
    }
}
