// Stand-in for Google Analytics 2's com.google.analytics.tracking.android.Transaction with Item and
// their builders: plain holders of what a purchase reports to the tracker.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each value its builder was given but, unlike Google Analytics 2's Transaction and Item,
 * which offer getters, this stub has none: toString is the only way out, and
 * Tracker.sendTransaction uses it to log the hit, items included.
 */
public class Transaction {

	private final String transactionId;
	private final long totalCostInMicros;
	private final String affiliation;
	private final long totalTaxInMicros;
	private final long shippingCostInMicros;
	private final String currencyCode;
	private final List<Item> items = new ArrayList<Item>();

	private Transaction(Builder builder) {
		transactionId = builder.transactionId;
		totalCostInMicros = builder.totalCostInMicros;
		affiliation = builder.affiliation;
		totalTaxInMicros = builder.totalTaxInMicros;
		shippingCostInMicros = builder.shippingCostInMicros;
		currencyCode = builder.currencyCode;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	@Override
	public String toString() {
		return transactionId + " " + totalCostInMicros + " " + currencyCode + " (" + affiliation
				+ ", tax " + totalTaxInMicros + ", shipping " + shippingCostInMicros + ") " + items;
	}

	public static class Builder {
		private final String transactionId;
		private final long totalCostInMicros;
		private String affiliation;
		private long totalTaxInMicros;
		private long shippingCostInMicros;
		private String currencyCode;

		public Builder(String transactionId, long totalCostInMicros) {
			this.transactionId = transactionId;
			this.totalCostInMicros = totalCostInMicros;
		}

		public Builder setAffiliation(String affiliation) {
			this.affiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(long totalTaxInMicros) {
			this.totalTaxInMicros = totalTaxInMicros;
			return this;
		}

		public Builder setShippingCostInMicros(long shippingCostInMicros) {
			this.shippingCostInMicros = shippingCostInMicros;
			return this;
		}

		public Builder setCurrencyCode(String currencyCode) {
			this.currencyCode = currencyCode;
			return this;
		}

		public Transaction build() {
			return new Transaction(this);
		}
	}

	public static class Item {
		private final String sku;
		private final String name;
		private final long priceInMicros;
		private final long quantity;
		private final String productCategory;

		private Item(Builder builder) {
			sku = builder.sku;
			name = builder.name;
			priceInMicros = builder.priceInMicros;
			quantity = builder.quantity;
			productCategory = builder.productCategory;
		}

		@Override
		public String toString() {
			return quantity + " x " + sku + " " + name + " " + priceInMicros + " (" + productCategory + ")";
		}

		public static class Builder {
			private final String sku;
			private final String name;
			private final long priceInMicros;
			private final long quantity;
			private String productCategory;

			public Builder(String sku, String name, long priceInMicros, long quantity) {
				this.sku = sku;
				this.name = name;
				this.priceInMicros = priceInMicros;
				this.quantity = quantity;
			}

			public Builder setProductCategory(String productCategory) {
				this.productCategory = productCategory;
				return this;
			}

			public Item build() {
				return new Item(this);
			}
		}
	}
}
