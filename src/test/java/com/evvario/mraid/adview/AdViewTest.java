/*
 * Robolectric tests for AdView, each run with a fresh activity whose content is a FrameLayout
 * parent. showInterstitial builds an ad view in its own holder, together with a close button, the
 * given timings and an expand listener that logs to events. Delayed work is run by moving the main
 * looper's clock forward with idleFor. The last test loads an ad from the stub server, then drives
 * expand and close through the MRAID bridge and AdActivity.
 */
package com.evvario.mraid.adview;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The MRAID ad view: its interstitial form and its expanded form in AdActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

	/**
	 * Callbacks append their names here, and each test asserts on the order.
	 */
	private final List<String> events = new ArrayList<String>();
	private Activity activity;
	private FrameLayout parent;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void openScreen() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		parent = new FrameLayout(activity);
		activity.setContentView(parent);
	}

	@Test
	public void closeButtonShowsAtOnceAfterItsTimeOrNever() {
		// Times are in seconds: 0 shows the button at once, 3 shows it after three seconds, and -1
		// or null never show it.
		Button atOnce = showInterstitial(0, null);
		Button later = showInterstitial(3, null);
		Button never = showInterstitial(-1, null);
		Button unset = showInterstitial(null, null);
		assertEquals(View.VISIBLE, atOnce.getVisibility());
		assertEquals(View.INVISIBLE, later.getVisibility());

		// At 2900 ms the 3-second button is still hidden; another 200 ms takes the clock to 3100
		// ms, past its time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(View.INVISIBLE, later.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, later.getVisibility());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(View.INVISIBLE, never.getVisibility());
		assertEquals(View.INVISIBLE, unset.getVisibility());
	}

	@Test
	public void autoCloseHidesTheInterstitial() {
		// Auto-close after 2 seconds. The form is the holder, which is the close button's parent
		// and holds the ad view.
		Button close = showInterstitial(null, 2);
		ViewGroup form = (ViewGroup) close.getParent();
		assertEquals(asList("expand"), events);

		// Once the 2 seconds have passed, the holder is hidden and emptied, and close is reported
		// after expand.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.INVISIBLE, form.getVisibility());
		assertEquals(0, form.getChildCount());
		assertEquals(asList("expand", "close"), events);
	}

	@Test
	public void anExpandedAdShowsInAdActivityAndBackClosesIt() throws Exception {
		AdView adView = new AdView(activity, "1", "publisher", null);
		parent.addView(adView);
		adView.setJSONUtilityInterface(null);
		adView.setOnAdDownload(new AdViewCore.OnAdDownload() {
			public void begin(AdView sender) { events.add("begin"); }
			public void end(AdView sender) { events.add("end"); }
			public void error(AdView sender, String error) { events.add("error"); }
			public void noad(AdView sender) { events.add("noad"); }
		});
		adView.update();
		// The ad loads off the main thread, so this polls every 25 ms, running main-looper tasks,
		// for up to 200 rounds (5 s) until begin and end have both arrived.
		for (int i = 0; i < 200 && events.size() < 2; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(asList("begin", "end"), events);
		assertTrue(shadowOf(adView).getLastLoadDataWithBaseURL().data.contains("Sample ad (zone 1)"));

		// What the ad's mraid.expand() calls
		AdViewCore.MraidBridge mraid = (AdViewCore.MraidBridge) shadowOf(adView).getJavascriptInterface("mraidBridge");
		mraid.expand();
		shadowOf(Looper.getMainLooper()).idle();
		// Expanding starts AdActivity with an intent; building the activity from that intent moves
		// the ad view into the static expanded frame, which becomes the content's first child.
		Intent expand = shadowOf(activity).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), expand.getComponent().getClassName());
		AdActivity adActivity = Robolectric.buildActivity(AdActivity.class, expand).setup().get();
		ViewGroup frame = AdViewCore.getExpandedFrame();
		assertSame(frame, adView.getParent());
		assertSame(frame, ((ViewGroup) adActivity.findViewById(android.R.id.content)).getChildAt(0));

		// Back is sent as a key down followed by a key up.
		adActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		adActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// Back asks the page to close through mraid.close() and finishes the activity.
		assertEquals("javascript:mraid.close();", shadowOf(adView).getLastLoadedUrl());
		assertTrue(adActivity.isFinishing());

		// What the page's mraid.close() calls back
		mraid.close();
		shadowOf(Looper.getMainLooper()).idle();
		// When the page calls back, the view is returned to its first parent and the expanded
		// frame is cleared.
		assertSame(parent, adView.getParent());
		assertNull(AdViewCore.getExpandedFrame());
	}

	private Button showInterstitial(Integer closeButtonTime, Integer autoCloseTime) {
		FrameLayout holder = new FrameLayout(activity);
		parent.addView(holder);
		AdView adView = new AdView(activity, "1", "publisher", null);
		holder.addView(adView);
		Button close = new Button(activity);
		adView.setCloseButton(close);
		adView.setShowCloseButtonTime(closeButtonTime);
		adView.setAutoCloseInterstitialTime(autoCloseTime);
		adView.setAdExpandListener(new AdViewCore.OnAdExpandListener() {
			public void onExpand() { events.add("expand"); }
			public void onClose() { events.add("close"); }
		});
		adView.showInterstitial();
		// Checks that the ad view is the first child of the close button's parent, so the two
		// share one holder.
		assertSame(adView, ((ViewGroup) close.getParent()).getChildAt(0));
		return close;
	}
}
