/*
 * Receives callbacks from the Amazon in-app purchasing library and turns them into game state and
 * notifications. A successful purchase grants coins or the ad-free unlock depending on its SKU. It
 * then reports a transaction to Google Analytics, marks the player as a purchaser and tells the
 * optional listener. Item data is forwarded to the listener unchanged, and purchase updates are
 * ignored.
 */
package com.zallavio.wordsinapic.norway.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;

public class AmazonPurchasingObserver extends BasePurchasingObserver {

	private Context context;
	/**
	 * This may be null; every callback checks it before use, so events that arrive without a
	 * listener are dropped.
	 */
	private AmazonStoreEventListener eventListener;

	public AmazonPurchasingObserver(Context c) {
		super(c);
		context = c;
	}
	
	public void setEventListener(AmazonStoreEventListener listener) {
		eventListener = listener;
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        if (eventListener != null) {
	        eventListener.amazonItemsReceived(itemDataResponse);
        }
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		if (purchaseResponse.getPurchaseRequestStatus() == PurchaseRequestStatus.SUCCESSFUL) {
			String sku = purchaseResponse.getReceipt().getSku();

			WordsInAPic wordsInAPic = ((WordsInAPic)context.getApplicationContext());
			
			// An unrecognised SKU leaves the price at 0 and grants nothing. A zero-value
			// transaction is still sent, and setHasPurchased is still called.
			float price = 0.0f;

            if (sku.equals("wordsinapic_350coins")) {
                price = 0.99f;
            	wordsInAPic.increaseCoins(350);
			}
            else if (sku.equals("wordsinapic_750coins")) {
                price = 1.99f;
                wordsInAPic.increaseCoins(750);
            }
            else if (sku.equals("wordsinapic_2000coins")) {
                price = 4.99f;
            	wordsInAPic.increaseCoins(2000);
			}
            else if (sku.equals("wordsinapic_4500coins")) {
                price = 9.99f;
            	wordsInAPic.increaseCoins(4500);
			}
            else if (sku.equals("wordsinapic_10000coins")) {
                price = 14.99f;
            	wordsInAPic.increaseCoins(10000);
			}
            else if (sku.equals("wordsinapic_adfree")) {
                price = 0.99f;
                wordsInAPic.setPurchased("wordsinapic_adfree");
            }

			// The transaction id joins the request id and user id. Amounts are in micros: 0.99
			// becomes about 990000, and the cast to long truncates any fraction.
			Transaction myTrans = new Transaction.Builder(purchaseResponse.getRequestId() + "_" + purchaseResponse.getUserId(), (long)(price * 1000000))
		        .setAffiliation("Amazon App Store - Android")
		        .setTotalTaxInMicros(0)
		        .setShippingCostInMicros(0)
		        .setCurrencyCode("USD")
		        .build();

		    myTrans.addItem(
					new Transaction.Item.Builder(sku, sku, (long)(price * 1000000), 1)
							.setProductCategory("Game products")
							.build()
			);
		    
			Tracker myTracker = EasyTracker.getTracker();
			myTracker.sendTransaction(myTrans);
			
			wordsInAPic.setHasPurchased();

            if (eventListener != null) {
                eventListener.amazonPurchaseCompleted();
            }
			
		} else if (purchaseResponse.getPurchaseRequestStatus() == PurchaseRequestStatus.ALREADY_ENTITLED) {
		    // An already-entitled response is always treated as the ad-free unlock, whatever SKU
		    // was requested.
		    WordsInAPic wordsInAPic = ((WordsInAPic)context.getApplicationContext());
		    wordsInAPic.setPurchased("wordsinapic_adfree");
			
			wordsInAPic.setHasPurchased();

            if (eventListener != null) {
                eventListener.amazonPurchaseCompleted();
            }
		} else if(purchaseResponse.getPurchaseRequestStatus() == PurchaseRequestStatus.FAILED
			|| purchaseResponse.getPurchaseRequestStatus() == PurchaseRequestStatus.INVALID_SKU) {
            // purchase cancelled
            if (eventListener != null) {
                // FAILED and INVALID_SKU are both reported as a cancellation, and no game state
                // changes. Any other status produces no callback.
                eventListener.amazonPurchaseCancelled();
            }
        }
	}
	
	public interface AmazonStoreEventListener {
		void amazonItemsReceived(ItemDataResponse purchaseResponse);
		void amazonPurchaseCompleted();
        void amazonPurchaseCancelled();
	}

	/**
	 * Because purchase updates are ignored, entitlements are never restored from this callback.
	 */
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		// does nothing
	}
}
