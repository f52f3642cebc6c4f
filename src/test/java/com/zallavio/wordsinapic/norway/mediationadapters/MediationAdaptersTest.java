/*
 * Requests each mediation adapter with one listener that records its callbacks, by name and in
 * order, in events, then shows the ad, dismisses it and checks that order along with coins, views
 * and server requests. How each ad network answers is chosen through "stub." system properties,
 * which are cleared after every test. Much of the work finishes on background threads, so
 * waitUntil polls: it moves the main looper's clock forward, then sleeps real time, until a
 * condition holds. StubServer's request log, kept as "host path?query" strings, shows which calls
 * reached the servers.
 */
package com.zallavio.wordsinapic.norway.mediationadapters;

import static com.zallavio.wordsinapic.norway.Player.tile;
import static com.zallavio.wordsinapic.norway.Player.drag;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.activities.GameActivity;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.zallavio.wordsinapic.norway.drag.LetterTarget;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Each mediation adapter driven in a GameActivity as AdMob drives it: request, show, dismiss. */
@RunWith(RobolectricTestRunner.class)
public class MediationAdaptersTest {

	/**
	 * JUnit builds a new instance for each test, so the list starts empty; tests clear it between
	 * phases themselves.
	 */
	private final List<String> events = new ArrayList<String>();
	private final CustomEventInterstitialListener listener = new CustomEventInterstitialListener() {
		public void onReceivedAd() { events.add("received"); }
		public void onFailedToReceiveAd() { events.add("failed"); }
		public void onPresentScreen() { events.add("shown"); }
		public void onDismissScreen() { events.add("dismissed"); }
		public void onLeaveApplication() { events.add("left"); }
	};
	private WordsInAPic app;
	private GameActivity activity;
	private RelativeLayout root;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void openGame() {
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
		app.setIntroductionSeen();
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		root = (RelativeLayout) activity.findViewById(R.id.rootLayout);
	}

	@After
	public void clearNetworkSettings() {
		// System properties are shared by the whole JVM, so a network setting from one test would
		// carry into the next without this.
		for (String name : asList("vungle.available", "tapfortap.available", "tapfortap.action",
				"supersonic.ads", "supersonic.credits")) {
			System.clearProperty("stub." + name);
		}
	}

	@Test
	public void supersonicCreditsAndIncentivizedVungleCoinsReachTheCoinsItem() throws Exception {
		int coins = app.getCoins();
		// The credits count the test expects: after the ad is dismissed, the coins have risen by
		// exactly 35.
		System.setProperty("stub.supersonic.credits", "35");
		CustomEventInterstitial supersonic = request(new SupersonicMediationAdapter(), "supersonic-app-key");
		assertEquals(asList("received"), events);
		supersonic.showInterstitial();
		waitFor("dismissed");
		assertEquals(asList("received", "shown", "dismissed"), events);
		assertEquals(coins + 35, app.getCoins());
		assertEquals("" + (coins + 35), coinsItemText());

		events.clear();
		CustomEventInterstitial vungle = request(new VungleIncentivizedAdapter(), null);
		// The wait for a video keeps off the UI thread: the question comes later.
		assertFalse(videoQuestionShown());
		waitUntil(this::videoQuestionShown);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(asList("received"), events);
		vungle.showInterstitial();
		waitFor("dismissed");
		assertEquals(asList("received", "shown", "dismissed"), events);
		// Coins+45 is the 35 Supersonic credits plus 10 from the incentivized video, and the coins
		// item shows the same total.
		assertEquals(coins + 45, app.getCoins());
		assertEquals("" + (coins + 45), coinsItemText());
	}

	@Test
	public void vungleTapForTapAndChartboostShowWhatTheyReceived() throws Exception {
		// Vungle's wait for a video keeps off the UI thread: the answer comes later.
		CustomEventInterstitial vungle = request(new VungleMediationAdapter(), null);
		// Right after request and idle nothing has arrived yet, because Vungle's received callback
		// comes from a background thread.
		assertEquals(asList(), events);
		waitFor("received");
		vungle.showInterstitial();
		waitFor("dismissed");
		assertEquals(asList("received", "shown", "dismissed"), events);

		// A tap on Tap for Tap's ad leaves the app.
		events.clear();
		System.setProperty("stub.tapfortap.action", "tap");
		request(new TapForTapMediationAdapter(), null).showInterstitial();
		waitFor("dismissed");
		assertEquals(asList("received", "shown", "left", "dismissed"), events);

		// Chartboost reports ready only once its cache holds an ad.
		waitUntil(() -> ChartboostManager.sharedChartboostManager(activity).hasAdReady());
		events.clear();
		request(new ChartboostMediationAdapter(), null).showInterstitial();
		waitFor("dismissed");
		// Only the first three events are compared, so anything recorded after the dismissal does
		// not fail the test.
		assertEquals(asList("received", "shown", "dismissed"), events.subList(0, 3));
	}

	@Test
	public void networksWithoutAnAdFail() throws Exception {
		System.setProperty("stub.vungle.available", "false");
		System.setProperty("stub.tapfortap.available", "false");
		System.setProperty("stub.supersonic.ads", "0");
		request(new VungleMediationAdapter(), null);
		request(new VungleIncentivizedAdapter(), null);
		request(new TapForTapMediationAdapter(), null);
		request(new SupersonicMediationAdapter(), "supersonic-app-key");
		// All four requests fail on their own schedules, so the test waits for four events before
		// checking they are all "failed".
		waitUntil(() -> events.size() == 4);
		assertEquals(asList("failed", "failed", "failed", "failed"), events);

		// A video the player declines, and any video once the player has paid, fail too.
		System.clearProperty("stub.vungle.available");
		events.clear();
		request(new VungleIncentivizedAdapter(), null);
		waitUntil(this::videoQuestionShown);
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		app.setHasPurchased();
		// This request fails at once, with no polling, once the player has paid: events already
		// holds both failures, the decline's and this one.
		request(new VungleIncentivizedAdapter(), null);
		assertEquals(asList("failed", "failed"), events);
	}

	@Test
	public void webViewAdapterShowsAnAdPageAndFailsWithoutOne() throws Exception {
		// Id 99 has no ad page, so the server's page reads "No ad found" and the adapter reports
		// failed.
		request(new WebViewMediationAdapter(), "https://api.puzzleapp.example/ad.php?id=99");
		waitFor("failed");

		events.clear();
		CustomEventInterstitial adapter = request(new WebViewMediationAdapter(), "https://api.puzzleapp.example/ad.php?id=1");
		waitFor("received");
		adapter.showInterstitial();
		// The shown ad is the last child of the root: a WebView at index 0 and its close control
		// at index 1.
		ViewGroup overlay = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
		WebView page = (WebView) overlay.getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadData().data.contains("Sample ad"));
		assertFalse(activity.getSupportActionBar().isShowing());

		overlay.getChildAt(1).performClick();
		// This adapter reports no "shown" event: only received and dismissed, and the overlay is
		// gone from the root.
		assertEquals(asList("received", "dismissed"), events);
		assertNull(overlay.getParent());
	}

	@Test
	public void madsAdapterShowsTheAdServersAdOverTheGame() throws Exception {
		// The part before the comma is the zone, as the zone=1 request checked below shows; zone 2
		// has no ad and fails.
		request(new MadsInterstitialAdapter(), "2,mads-secret");
		waitFor("failed");

		events.clear();
		int children = root.getChildCount();
		CustomEventInterstitial adapter = request(new MadsInterstitialAdapter(), "1,mads-secret");
		waitFor("received");
		// The ad waits for the caller's show.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(600);
		idle();
		assertEquals(children, root.getChildCount());
		adapter.showInterstitial();
		// Waits for the container and both of its children, the ad's WebView and its close
		// control, since the container may be added before it is filled.
		waitUntil(() -> root.getChildCount() == children + 1
				&& ((ViewGroup) root.getChildAt(children)).getChildCount() == 2);
		ViewGroup container = (ViewGroup) root.getChildAt(children);
		WebView ad = (WebView) container.getChildAt(0);
		assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("Sample ad (zone 1)"));
		// The ad request must carry zone 1 first and the SDK version last, with the user agent in
		// between.
		assertTrue(StubServer.requests().stream().anyMatch(r -> r.startsWith("sdk.adserver.example /ad?zone=1&ua=")
				&& r.endsWith("&sdk_version=4.3.4")));
		assertFalse(activity.getSupportActionBar().isShowing());

		container.getChildAt(1).performClick();
		assertEquals(asList("received", "shown", "dismissed"), events);
		assertNull(container.getParent());
	}

	@Test
	public void solvingTheSponsoredPuzzlePaysItsCoinsAndReportsTheResult() throws Exception {
		int coins = app.getCoins();
		CustomEventInterstitial adapter = request(new SponsoredImageAdapter(), null);
		waitFor("received");
		adapter.showInterstitial();
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		ViewGroup puzzle = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
		ViewGroup words = (ViewGroup) puzzle.findViewById(R.id.game_wordsContainer);
		// The puzzle's words are filled in later; the test goes on once all three are present.
		waitUntil(() -> words.getChildCount() == 3);

		for (int w = 0; w < 3; w++) {
			ViewGroup word = (ViewGroup) words.getChildAt(w);
			for (int i = 0; i < word.getChildCount(); i++) {
				LetterTarget target = (LetterTarget) word.getChildAt(i);
				// Drags the tile bearing each target's letter onto that target, which solves all
				// three words and pays 25 coins.
				drag(tile(puzzle, target.letter), target);
			}
		}
		assertEquals(coins + 25, app.getCoins());
		assertTrue(app.hasSeenSponsoredImage(1));

		// "Back", then "Visit" while the overlay fades out: only the first choice counts.
		puzzle.findViewById(1004).performClick();
		puzzle.findViewById(1003).performClick();
		waitFor("dismissed");
		assertEquals(asList("received", "shown", "dismissed"), events);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The result report is sent in the background, so the server's log is polled until it
		// appears.
		waitUntil(() -> StubServer.requests().stream().anyMatch(r -> r.startsWith(
				"api.puzzleapp.example /save-sponsored-image-results.php?sponsored_image_id=1&ad_time=")
				&& r.endsWith("&completed_words=1&went_to_target=0")));
	}

	@Test
	public void aDeclinedSponsoredPuzzleIsNotOfferedAgain() throws Exception {
		CustomEventInterstitial adapter = request(new SponsoredImageAdapter(), null);
		waitFor("received");
		adapter.showInterstitial();
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		// Declining still yields shown and dismissed and marks image 1 as seen, so the next
		// request below fails.
		assertEquals(asList("received", "shown", "dismissed"), events);
		assertTrue(app.hasSeenSponsoredImage(1));

		events.clear();
		request(new SponsoredImageAdapter(), null);
		waitFor("failed");
	}

	private CustomEventInterstitial request(CustomEventInterstitial adapter, String serverParameter) {
		// Every adapter is requested with the same label, an empty MediationAdRequest and no
		// extras; idle then runs what the request posted to the main thread.
		adapter.requestInterstitialAd(listener, activity, "label", serverParameter, new MediationAdRequest(), null);
		idle();
		return adapter;
	}

	/** Whether Vungle's question, does the player watch a video, is on the screen. */
	private boolean videoQuestionShown() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// "" + the message turns the CharSequence into a String for the comparison; it holds only
		// while the latest dialog is still showing.
		return dialog != null && dialog.isShowing()
				&& app.getString(R.string.WATCH_VIDEO_AD_TEXT).equals("" + shadowOf(dialog).getMessage());
	}

	private void answerDialog(int which) {
		// Idle after the click runs the work that the button's listener posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	private String coinsItemText() {
		return ((TextView) activity.getWindow().getDecorView().findViewById(R.id.coins_menu_item_text)).getText().toString();
	}

	private void waitFor(String event) throws Exception {
		waitUntil(() -> events.contains(event));
	}

	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		// At most 200 rounds of 100 ms of looper time and 25 ms of sleep: about 20 s of looper
		// time and at least 5 s of real time before it fails.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("Timed out");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
