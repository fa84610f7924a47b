/*
 * Parses one purchase's JSON; a missing productId or purchaseToken reads as an empty string
 * through optString.
 */
package com.evvovan.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final JSONObject data;

	Purchase(String json) throws JSONException {
		data = new JSONObject(json);
	}

	public String getSku() {
		return data.optString("productId");
	}

	String getToken() {
		return data.optString("purchaseToken");
	}
}
