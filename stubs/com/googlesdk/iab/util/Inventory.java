package com.googlesdk.iab.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the billing helper's inventory (see IabHelper): the owned purchases by SKU. */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    Inventory(List<Purchase> owned) {
        for (Purchase purchase : owned) {
            purchases.put(purchase.getSku(), purchase);
        }
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
