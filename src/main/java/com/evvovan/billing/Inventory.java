/*
 * Holds the purchases that IabHelper added after verification, keyed by SKU, one per SKU.
 */
package com.evvovan.billing;

import java.util.HashMap;
import java.util.Map;

// the verified purchases that the user owns, by SKU
public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<>();

	// null when the product is not owned
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
