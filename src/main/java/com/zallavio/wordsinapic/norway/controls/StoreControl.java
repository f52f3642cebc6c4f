/*
 * Builds a dimmed, full-screen store overlay over a caller's layout and sells a fixed catalogue
 * through one of two billing paths chosen by WordsInAPic.AMAZON. showDialog connects billing and
 * adds a button for each product sold on that path; a tap calls buy, which sends the product's
 * store-prefixed SKU to Amazon or to the IabHelper purchase flow. A Google result reaches
 * purchaseFinishedListener, which maps the SKU back to its catalogue index, credits coins or
 * records the purchase, reports the sale and consumes coin packs. Amazon outcomes arrive through
 * the AmazonStoreEventListener methods, and the close button ends billing and fades the overlay
 * out.
 */
package com.zallavio.wordsinapic.norway.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.Animator;
import com.actionbarsherlock.internal.nineoldandroids.animation.AnimatorListenerAdapter;
import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Transaction;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.amazon.AmazonPurchasingObserver;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;

/**
 * The store overlay: coin packs, the ad-free version and the coin boosters. Buying goes through
 * Google billing (mHelper), or through Amazon's PurchasingManager when WordsInAPic.AMAZON is set.
 * The host activity hands its activity results to mHelper while the store is open.
 */
public class StoreControl implements AmazonPurchasingObserver.AmazonStoreEventListener {

	private static final String TAG = "StoreControl";
	/**
	 * Request code given to launchPurchaseFlow; the host passes the matching activity result on to
	 * mHelper.handleActivityResult.
	 */
	private static final int RC_REQUEST = 10001;

	/**
	 * Prepended to a PRODUCTS entry to form the Google SKU: "350coins" becomes
	 * "wordsinapicnorway_350coins". productOf recognises only this prefix.
	 */
	private static final String GOOGLE_PREFIX = "wordsinapicnorway_";
	/**
	 * The Amazon counterpart: "350coins" is sold as "wordsinapic_350coins".
	 */
	private static final String AMAZON_PREFIX = "wordsinapic_";

	// Products by the SKU suffix both stores share; coins > 0 marks a coin pack, which is consumed
	// after it is paid so it can be bought again. Prices (USD, for the tracker) are those
	// AmazonPurchasingObserver reports; the boosters, which it does not sell, get 1.99 and 2.99.
	private static final String[] PRODUCTS = { "350coins", "750coins", "2000coins", "4500coins", "10000coins",
			"adfree", "coinboosterx2", "coinboosterx3" };
	/**
	 * Indexed in step with PRODUCTS and PRODUCT_PRICES: entry i in each array describes the same
	 * product, so a new product needs an entry in all three.
	 */
	private static final int[] PRODUCT_COINS = { 350, 750, 2000, 4500, 10000, 0, 0, 0 };
	private static final float[] PRODUCT_PRICES = { 0.99f, 1.99f, 4.99f, 9.99f, 14.99f, 0.99f, 1.99f, 2.99f };

	/** Google billing while the store is open with Google billing, else null. */
	public IabHelper mHelper;

	/**
	 * Must be an Activity when Google billing buys, because buy casts it to start the purchase
	 * flow.
	 */
	private Context context;
	private RelativeLayout root;
	/**
	 * Replaced by each showDialog call, so removeOverlay keeps its own reference to the overlay it
	 * fades.
	 */
	private RelativeLayout overlay;
	private LinearLayout scrollViewContainer;
	private StoreControlEventListener eventListener;

	public StoreControl(Context c, RelativeLayout root) {
		context = c;
		this.root = root;
	}

	public void setEventListener(StoreControlEventListener elistener) {
		eventListener = elistener;
	}

	/**
	 * Connects to the store's billing, builds the overlay over root and fades it in.
	 */
	public void showDialog() {
		// A view hit is sent every time the store opens.
		EasyTracker.getTracker().sendView("Store");

		// On this path mHelper stays null, so the host's check of mHelper finds no helper and
		// takes no activity result.
		if (WordsInAPic.AMAZON) {
			AmazonPurchasingObserver observer = new AmazonPurchasingObserver(context);
			observer.setEventListener(this);
			PurchasingManager.registerObserver(observer);
		} else {
			mHelper = new IabHelper(context, context.getResources().getString(R.string.STORE_GOOGLE_PLAY_KEY));
			// Setup finishes asynchronously, and only a failure changes anything here.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (result.isFailure()) {
						// No billing on this device: every purchase ends as cancelled.
						Log.w(TAG, "In-app billing set-up failed: " + result);
						mHelper = null;
					}
				}
			});
		}

		Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");
		// scaledDensity truncated to a whole factor that multiplies every padding: 1.5 gives 1,
		// 3.0 gives 3, and anything under 1 gives 0.
		int scale = (int) context.getResources().getDisplayMetrics().scaledDensity;

		overlay = new RelativeLayout(context);
		overlay.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Clickable, so touches do not fall through to the views under the dimmed background.
		overlay.setClickable(true);
		// Black at alpha 0xDD, about 87% opaque.
		overlay.setBackgroundColor(0xDD000000);
		overlay.setPadding(10 * scale, 30 * scale, 10 * scale, 30 * scale);

		RelativeLayout purchaseView = new RelativeLayout(context);
		purchaseView.setPadding(10 * scale, 10 * scale, 10 * scale, 10 * scale);
		RelativeLayout.LayoutParams purchaseViewLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		purchaseViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		purchaseView.setLayoutParams(purchaseViewLP);

		TextView textViewTitle = new TextView(context);
		textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
		textViewTitle.setText(context.getResources().getString(R.string.STORE_TITLE));
		textViewTitle.setTextColor(Color.WHITE);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textViewTitle.setTypeface(typefaceHeader);
		// Ids 1001 (title), 1003 (list) and 1004 (close) chain the BELOW and ABOVE rules.
		textViewTitle.setId(1001);
		textViewTitle.setShadowLayer(2, 1, 1, Color.BLACK);
		purchaseView.addView(textViewTitle);

		RelativeLayout.LayoutParams textViewTitleLP = (RelativeLayout.LayoutParams) textViewTitle.getLayoutParams();
		textViewTitleLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textViewTitle.setLayoutParams(textViewTitleLP);

		Button closeButton = new Button(context);
		closeButton.setId(1004);
		closeButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.orange_small));
		closeButton.setTypeface(typefaceHeader);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		closeButton.setTextColor(Color.WHITE);
		closeButton.setShadowLayer(1, 1, 1, Color.BLACK);
		closeButton.setText(context.getResources().getString(R.string.STORE_CLOSE));
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeButtonClicked();
			}
		});
		purchaseView.addView(closeButton);

		// Pinned to the bottom, so together with the title it bounds the scroll view between them.
		RelativeLayout.LayoutParams closeButtonLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		closeButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		closeButtonLP.setMargins(0, 5 * scale, 0, 0);
		closeButton.setLayoutParams(closeButtonLP);

		ScrollView scrollView = new ScrollView(context);
		scrollView.setPadding(5, 10, 5, 5);
		scrollView.setId(1003);
		// The full height is cut down by the BELOW and ABOVE rules to the space between the title
		// and the close button.
		RelativeLayout.LayoutParams scrollViewLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scrollViewLP.addRule(RelativeLayout.BELOW, 1001);
		scrollViewLP.addRule(RelativeLayout.ABOVE, 1004);
		scrollView.setLayoutParams(scrollViewLP);
		purchaseView.addView(scrollView);

		scrollViewContainer = new LinearLayout(context);
		scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
		scrollViewContainer.setLayoutParams(new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		scrollView.addView(scrollViewContainer);

		// Buttons appear in PRODUCTS order. A product with no coins that is not "adfree" is
		// treated as a booster, labelled 3 for "coinboosterx3" and 2 otherwise.
		for (int i = 0; i < PRODUCTS.length; i++) {
			if (PRODUCT_COINS[i] > 0) {
				// STORE_COINS is used as a format string and receives the coin count, e.g. 350.
				addItemButton(i, String.format(context.getResources().getString(R.string.STORE_COINS), PRODUCT_COINS[i]), typefaceHeader);
			} else if (PRODUCTS[i].equals("adfree")) {
				addItemButton(i, context.getResources().getString(R.string.STORE_AD_FREE), typefaceHeader);
			} else if (!WordsInAPic.AMAZON) {
				// Boosters are sold through Google only: AmazonPurchasingObserver credits no booster.
				addItemButton(i, String.format(context.getResources().getString(R.string.STORE_COIN_BOOSTER),
						PRODUCTS[i].equals("coinboosterx3") ? 3 : 2), typefaceHeader);
			}
		}

		overlay.addView(purchaseView);
		root.addView(overlay);

		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(overlay, "alpha", 0f, 1f);
		fadeIn.setDuration(500);
		fadeIn.start();
	}

	/**
	 * product is the catalogue index that the tap later passes to buy.
	 */
	private void addItemButton(final int product, String text, Typeface typeface) {
		Button itemButton = new Button(context);
		itemButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.store_item_button));
		itemButton.setTypeface(typeface);
		itemButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		itemButton.setTextColor(Color.WHITE);
		itemButton.setShadowLayer(1, 1, 1, Color.BLACK);
		itemButton.setText(text);
		// Only coin packs get the coin icon, drawn to the left of the text.
		if (PRODUCT_COINS[product] > 0) {
			itemButton.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.single_coin), null, null, null);
		}
		itemButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buy(product);
			}
		});
		scrollViewContainer.addView(itemButton);

		// The container created these LinearLayout params during addView, which is why the cast
		// holds; the margin of 10 is in raw pixels and is not scaled.
		LinearLayout.LayoutParams itemButtonLP = (LinearLayout.LayoutParams) itemButton.getLayoutParams();
		itemButtonLP.bottomMargin = 10;
		itemButton.setLayoutParams(itemButtonLP);
	}

	private void buy(int product) {
		if (WordsInAPic.AMAZON) {
			// The answer comes to the registered AmazonPurchasingObserver, which credits it.
			PurchasingManager.initiatePurchaseRequest(AMAZON_PREFIX + PRODUCTS[product]);
		} else if (mHelper != null) {
			// Starts the purchase screen for RC_REQUEST with an empty developer payload; the
			// outcome reaches purchaseFinishedListener once the host hands the result to mHelper.
			mHelper.launchPurchaseFlow((Activity) context, GOOGLE_PREFIX + PRODUCTS[product], RC_REQUEST,
					purchaseFinishedListener, "");
		} else if (eventListener != null) {
			eventListener.coinPurchaseCancelled();
		}
	}

	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Log.d(TAG, "Purchase not made: " + result);
				if (eventListener != null)
					eventListener.coinPurchaseCancelled();
				return;
			}
			// Maps the SKU back to its catalogue index, e.g. "wordsinapicnorway_750coins" gives 1.
			// A SKU outside the catalogue throws here, before anything is credited or reported.
			int product = productOf(purchase.getSku());
			WordsInAPic wordsInAPic = (WordsInAPic) context.getApplicationContext();
			if (PRODUCT_COINS[product] > 0) {
				wordsInAPic.increaseCoins(PRODUCT_COINS[product]);
			} else {
				// The keys hasAdFreeVersion and coinBoostFactor read.
				wordsInAPic.setPurchased(purchase.getSku());
			}
			// Set for every successful purchase, whatever its kind.
			wordsInAPic.setHasPurchased();
			// The price comes from the catalogue, not from the store's answer.
			sendTransaction(purchase.getOrderId(), purchase.getSku(), PRODUCT_PRICES[product]);

			// Only coin packs are consumed, so ad-free and boosters stay owned. Coins are already
			// credited before consuming starts, and a failed consume is only logged.
			if (PRODUCT_COINS[product] > 0) {
				mHelper.consumeAsync(purchase, consumeFinishedListener);
			}
			// Called right after consuming starts, without waiting for it to finish.
			if (eventListener != null)
				eventListener.coinsPurchased();
		}
	};

	private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isFailure())
				Log.w(TAG, "Consuming " + purchase.getSku() + " failed: " + result);
		}
	};

	/**
	 * Linear search over PRODUCTS with the Google prefix; the first match wins.
	 */
	private static int productOf(String sku) {
		for (int i = 0; i < PRODUCTS.length; i++) {
			if ((GOOGLE_PREFIX + PRODUCTS[i]).equals(sku))
				return i;
		}
		throw new IllegalArgumentException("Not sold here: " + sku);
	}

	/** Reports a Google purchase to the tracker as AmazonPurchasingObserver reports Amazon's. */
	private void sendTransaction(String orderId, String sku, float price) {
		// Prices become micros by multiplying by a million and truncating, so 1.99 gives about
		// 1990000. The same amount is used as the transaction total and as the price of its single
		// item, with quantity 1.
		Transaction transaction = new Transaction.Builder(orderId, (long) (price * 1000000))
				.setAffiliation("Google Play Store - Android")
				.setTotalTaxInMicros(0)
				.setShippingCostInMicros(0)
				.setCurrencyCode("USD")
				.build();
		transaction.addItem(new Transaction.Item.Builder(sku, sku, (long) (price * 1000000), 1)
				.setProductCategory("Game products")
				.build());
		EasyTracker.getTracker().sendTransaction(transaction);
	}

	@Override
	public void amazonItemsReceived(ItemDataResponse purchaseResponse) {
		// The store asks Amazon for no item data, so there is nothing to show from it.
	}

	@Override
	public void amazonPurchaseCompleted() {
		// Only the outcome is passed on here.
		if (eventListener != null)
			eventListener.coinsPurchased();
	}

	@Override
	public void amazonPurchaseCancelled() {
		if (eventListener != null)
			eventListener.coinPurchaseCancelled();
	}

	/**
	 * Ends the billing connection and drops mHelper, so the host's next activity result is not
	 * handed to a closed helper.
	 */
	private void closeButtonClicked() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		removeOverlay();
	}

	/**
	 * Fades out, then detaches the overlay when the fade ends; it takes touches until then.
	 */
	private void removeOverlay() {
		// Held in a local so the end callback removes this overlay even if showDialog has since
		// replaced the field.
		final RelativeLayout fading = overlay;
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(fading, "alpha", 1f, 0f);
		fadeOut.setDuration(500);
		fadeOut.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				root.removeView(fading);
			}
		});
		fadeOut.start();
	}

	/**
	 * Implemented by the host; handlePurchaseResponse is where the host routes activity results to
	 * mHelper.
	 */
	public interface StoreControlEventListener {
		void coinsPurchased();
		void coinPurchaseCancelled();
		boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data);
	}
}
