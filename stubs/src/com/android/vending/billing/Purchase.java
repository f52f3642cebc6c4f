/*
 * Stand-in for Purchase of Google's in-app billing v3 sample code: a paid purchase as the purchase
 * data JSON of the IabHelper stand-in describes it (order id, product id, purchase token).
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String orderId;
	private final String sku;
	private final String token;

	/**
	 * Takes only the JSON, unlike the sample's Purchase, which also takes the item type and
	 * signature.
	 */
	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		token = o.optString("purchaseToken");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
