/*
 * Stand-in for Receipt of the Amazon In-App Purchasing SDK: the receipt of a successful purchase,
 * naming the SKU bought.
 */
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String sku;

	Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
