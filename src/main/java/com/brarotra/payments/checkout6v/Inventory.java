package com.brarotra.payments.checkout6v;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products and owned purchases that one IabHelper query found.
 */
public class Inventory {
    final Map<String, ProductDetails> mProductDetails = new HashMap<>();
    final List<Purchase> mPurchases = new ArrayList<>();

    /** Null when the product was not asked for or the store does not know it. */
    public ProductDetails getProductDetails(String sku) {
        return mProductDetails.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases);
    }
}
