/*
 * Opens the friends screen's store by clicking the coins item in the action bar, then taps store
 * buttons found by their exact label and checks the coins, the purchase flags, the booster factor
 * and the ad-free flag. The nested Host counts the store's purchased and cancelled callbacks
 * before passing each one on to the real screen. Each test needs openStore before any tap, because
 * tap searches only the root layout, and openStore checks that the store added one child there.
 * Both @After methods undo state that would otherwise reach the next test: the static AMAZON flag
 * and the coins redraw still waiting on the main looper.
 */
package com.zallavio.wordsinapic.norway.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IabHelper;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.activities.FacebookFriendsStatusActivity;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/** The store as a player opens it from the friends screen's coins item and taps its items. */
@RunWith(RobolectricTestRunner.class)
public class StoreControlTest {

	/** The friends screen as shipped, counting what its store tells it. */
	public static class Host extends FacebookFriendsStatusActivity {
		/**
		 * Each count is raised before the super call, so it records every callback the store made
		 * even when the screen's own handling does more.
		 */
		int purchased;
		int cancelled;

		@Override
		public void coinsPurchased() {
			purchased++;
			super.coinsPurchased();
		}

		@Override
		public void coinPurchaseCancelled() {
			cancelled++;
			super.coinPurchaseCancelled();
		}
	}

	private WordsInAPic app;
	private Host host;
	private RelativeLayout root;
	/**
	 * The root's child count with no store open; openStore expects one more than this, and closing
	 * the store must bring it back.
	 */
	private int rootChildren;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void openFriendsScreen() {
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
		host = Robolectric.buildActivity(Host.class).setup().get();
		// Runs the work that creation posted to the main looper, so the views are in place before
		// the root and its child count are read.
		idle();
		root = (RelativeLayout) host.findViewById(R.id.rootLayout);
		rootChildren = root.getChildCount();
	}

	@After
	public void googleFlavour() {
		// AMAZON is static, so the Amazon test would leave it set for every later test without
		// this reset.
		WordsInAPic.AMAZON = false;
	}

	/** The friends screen redraws its coins a second after a sale: that is done before the next test. */
	@After
	public void redrawCoins() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void asSoldAPackChangesNoCoinsAndIsCancelled() {
		openStore();
		int coins = app.getCoins();

		// No paid answer is queued before this tap, so the sale comes back cancelled: coins
		// unchanged, one cancellation, no purchase.
		tap(coinsLabel(350));

		assertEquals(coins, app.getCoins());
		assertEquals(1, host.cancelled);
		assertEquals(0, host.purchased);
		assertFalse(app.hasPurchased());

		tap(host.getString(R.string.STORE_CLOSE));
		// Removing the store after Close takes looper time, so the clock is moved a second before
		// the child count is compared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(rootChildren, root.getChildCount());
	}

	@Test
	public void aPaidPackCreditsItsCoinsAndReportsTheSale() {
		openStore();
		int coins = app.getCoins();

		// The queued answer covers only the next purchase, so each paid tap below queues its own.
		IabHelper.answerNextPurchasePaid();
		tap(coinsLabel(2000));

		assertEquals(coins + 2000, app.getCoins());
		assertTrue(app.hasPurchased());
		assertEquals(1, host.purchased);
		assertEquals(0, host.cancelled);
		// The friends screen shows the new count a second after the sale.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(String.valueOf(coins + 2000), coinsItem().getText().toString());
		boolean reported = false;
		// Scans every "Tracker" log line for a transaction entry that names the 2000-coin product.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker"))
			reported |= item.msg.startsWith("transaction") && item.msg.contains("wordsinapicnorway_2000coins");
		assertTrue(reported);
	}

	@Test
	public void aPaidBoosterAndThePaidAdFreeVersionChangeTheGame() {
		openStore();
		assertEquals(1, app.coinBoostFactor());

		IabHelper.answerNextPurchasePaid();
		tap(String.format(host.getString(R.string.STORE_COIN_BOOSTER), 2));
		assertEquals(2, app.coinBoostFactor());

		assertFalse(app.hasAdFreeVersion());
		IabHelper.answerNextPurchasePaid();
		tap(host.getString(R.string.STORE_AD_FREE));
		assertTrue(app.hasAdFreeVersion());
		// A splash ad is long due, yet the ad-free version shows none.
		app.getSharedPreferences("WordsInAPicSettingsFile", Context.MODE_PRIVATE).edit().putLong("lastSplash", 1).commit();
		assertFalse(app.shouldShowSplash());
		assertEquals(2, host.purchased);
	}

	@Test
	public void withAmazonTheObserverCreditsOrCancels() {
		WordsInAPic.AMAZON = true;
		openStore();
		// The Amazon store offers no coin booster, so no button with the factor-2 label exists and
		// find gives null.
		assertNull(find(root, String.format(host.getString(R.string.STORE_COIN_BOOSTER), 2)));
		int coins = app.getCoins();

		PurchasingManager.answerNextPurchase(PurchaseRequestStatus.SUCCESSFUL);
		tap(coinsLabel(750));
		assertEquals(coins + 750, app.getCoins());
		assertEquals(1, host.purchased);

		PurchasingManager.answerNextPurchase(PurchaseRequestStatus.ALREADY_ENTITLED);
		tap(host.getString(R.string.STORE_AD_FREE));
		assertTrue(app.hasAdFreeVersion());
		assertEquals(2, host.purchased);

		// A tap with no answer queued and a tap answered INVALID_SKU both count as cancellations:
		// two in all, and the coins stay at the 750 credit.
		tap(coinsLabel(350));
		PurchasingManager.answerNextPurchase(PurchaseRequestStatus.INVALID_SKU);
		tap(coinsLabel(350));
		assertEquals(2, host.cancelled);
		assertEquals(coins + 750, app.getCoins());
	}

	private void openStore() {
		View item = coinsItem();
		// The click listener sits on some ancestor of the text view, so the loop climbs parents
		// until it reaches the first view that has one.
		while (!item.hasOnClickListeners())
			item = (View) item.getParent();
		item.performClick();
		idle();
		assertEquals(rootChildren + 1, root.getChildCount());
	}

	private TextView coinsItem() {
		// The action bar item lives in the window's decor view, outside the root layout, so it is
		// searched for from there.
		TextView text = (TextView) host.getWindow().getDecorView().findViewById(R.id.coins_menu_item_text);
		assertNotNull("coins item in the action bar", text);
		return text;
	}

	private String coinsLabel(int coins) {
		return String.format(host.getString(R.string.STORE_COINS), coins);
	}

	private void tap(String text) {
		Button button = find(root, text);
		assertNotNull("store button " + text, button);
		button.performClick();
		idle();
	}

	/**
	 * Depth-first search that returns the first Button whose whole text equals text, or null when
	 * none matches.
	 */
	private static Button find(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return (Button) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void idle() {
		// Runs only the tasks already due without moving the clock; delayed work needs idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
