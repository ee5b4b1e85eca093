/*
 * Maps each owned purchase to its sku in a HashMap that IabHelper fills, so a later purchase with
 * the same sku replaces the earlier one.
 */
package com.norlavex.socialization.google.play;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases a user owns (not yet consumed), by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Package-private, so only the billing helper fills the map.
     */
    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
