/*
 * Stand-in for PurchasingManager of the Amazon In-App Purchasing SDK. No Amazon store is reached:
 * a purchase request answers the registered observer on the main thread, and the answer is
 * FAILED unless a test has called answerNextPurchase(...) first; that call covers the next
 * purchase request only.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;

import java.util.UUID;

public final class PurchasingManager {
	/** The Amazon customer that the stand-in answers for. */
	static final String USER_ID = "amzn1.account.stand-in-user";

	private static BasePurchasingObserver observer;
	private static PurchaseRequestStatus nextStatus = null;

	private PurchasingManager() {
	}

	/** A test's own call: the status the next purchase request answers. Without it, FAILED. */
	public static synchronized void answerNextPurchase(PurchaseRequestStatus status) {
		nextStatus = status;
	}

	private static synchronized PurchaseRequestStatus takeNextStatus() {
		PurchaseRequestStatus status = nextStatus == null ? PurchaseRequestStatus.FAILED : nextStatus;
		nextStatus = null;
		return status;
	}

	public static synchronized void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	/** Starts a purchase of the SKU and returns its request id; the answer comes to the observer. */
	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver target;
		synchronized (PurchasingManager.class) {
			target = observer;
		}
		PurchaseRequestStatus status = takeNextStatus();
		// Any SKU is bought once SUCCESSFUL is set, unlike the store, which answers INVALID_SKU
		// for a SKU it does not know.
		Receipt receipt = status == PurchaseRequestStatus.SUCCESSFUL ? new Receipt(sku) : null;
		final PurchaseResponse response = new PurchaseResponse(requestId, USER_ID, status, receipt);
		if (target != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					target.onPurchaseResponse(response);
				}
			});
		}
		return requestId;
	}
}
