/*
 * Stand-in for the Google Play in-app billing helper (IabHelper of Google's in-app billing v3
 * sample code), which talks to the Play Store's billing service. No store is reached: set-up
 * always succeeds, and a purchase flow opens nothing but hands its answer back to the activity's
 * onActivityResult, as the Play Store's purchase screen does when it closes; the activity gives it
 * to handleActivityResult. The answer is UNPAID (cancelled by the player) unless a test has called
 * answerNextPurchasePaid() first; that call covers the next purchase flow only.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	private static boolean nextPurchasePaid = false;

	/** A test's own call: the next purchase flow is paid. Without it every flow is cancelled. */
	public static synchronized void answerNextPurchasePaid() {
		nextPurchasePaid = true;
	}

	private static synchronized boolean takeNextPurchasePaid() {
		boolean paid = nextPurchasePaid;
		nextPurchasePaid = false;
		return paid;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<String> ownedTokens = new HashSet<String>();
	private int requestCode;
	private OnIabPurchaseFinishedListener purchaseListener;
	// Token of the purchase the open flow was answered paid with; stands in for the signature check.
	private String paidToken;

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * Answers before startSetup returns, unlike IabHelper, which answers only once the billing
	 * service connects.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Nothing checks that set-up is done or that no other flow is open, unlike IabHelper, which
	 * throws IllegalStateException then.
	 */
	public void launchPurchaseFlow(final Activity act, String sku, final int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		this.requestCode = requestCode;
		purchaseListener = listener;
		paidToken = null;
		final Intent data = new Intent();
		final int resultCode;
		if (takeNextPurchasePaid()) {
			paidToken = UUID.randomUUID().toString();
			JSONObject purchase = new JSONObject();
			try {
				purchase.put("orderId", "GPA.stand-in." + paidToken);
				purchase.put("packageName", act.getPackageName());
				purchase.put("productId", sku);
				purchase.put("purchaseTime", System.currentTimeMillis());
				purchase.put("purchaseState", 0);
				purchase.put("developerPayload", extraData);
				purchase.put("purchaseToken", paidToken);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, purchase.toString());
			resultCode = Activity.RESULT_OK;
		} else {
			data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
			resultCode = Activity.RESULT_CANCELED;
		}
		// The purchase screen closes: its result reaches the activity on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
							int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(act, requestCode, resultCode, data);
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof RuntimeException)
						throw (RuntimeException) e.getCause();
					throw new IllegalStateException(e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	/** Takes the result of the purchase flow this helper launched, and answers false to any other. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != this.requestCode)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		String token = paidToken;
		purchaseListener = null;
		paidToken = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			Purchase purchase;
			try {
				purchase = purchaseData == null ? null : new Purchase(purchaseData);
			} catch (JSONException e) {
				purchase = null;
			}
			if (purchase == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			} else if (token == null || !token.equals(purchase.getToken())) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), null);
			} else {
				ownedTokens.add(token);
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else {
			// Any result code but RESULT_OK counts as cancelled here; IabHelper gives
			// IABHELPER_USER_CANCELLED only for RESULT_CANCELED, and
			// IABHELPER_UNKNOWN_PURCHASE_RESPONSE for others.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		return true;
	}

	/** Uses up an owned purchase so that its product can be bought again; answers on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IabResult result = ownedTokens.remove(purchase.getToken())
				? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
				: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** Ends the billing connection; a purchase result that arrives later is no longer taken. */
	public void dispose() {
		purchaseListener = null;
		paidToken = null;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
}
