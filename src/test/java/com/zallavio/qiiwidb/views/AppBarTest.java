/*
 * Robolectric tests of the promoted-apps strip against the stub server, which startServer starts
 * once for the class. The first test inflates two strip layouts into a live activity and runs the
 * main looper until the second tile's icon has loaded. It then checks that tile's label, icon,
 * width and click target, that the list was requested, and that the text-layout strip got no
 * tiles. The second test builds a strip in code, lets the looper run for about half a second, and
 * checks that the strip stays empty and that no thread ended with an uncaught exception.
 */
package com.zallavio.qiiwidb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallavio.wordsinapic.norway.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The strip of promoted apps, filled from the list at its app_bar_url. */
@RunWith(RobolectricTestRunner.class)
public class AppBarTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Test
	public void oneTilePerAppOfTheJsonListAndNoneForOtherBodies() throws Exception {
		// setup() takes the activity through create, start and resume, so its content view exists
		// for inflate to attach the strips to.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewGroup tiles = inflate(activity, R.layout.ads_app_bar);
		ViewGroup noTiles = inflate(activity, R.layout.ads_app_bar_text);
		// Polls up to 200 times, 25 ms apart (about 5 s). The list and icons arrive from
		// background work only through main-looper messages. The loop stops once a second tile
		// exists and its image view holds a drawable.
		for (int i = 0; i < 200 && (tiles.getChildCount() < 2 || ((ImageView) ((ViewGroup) tiles.getChildAt(1)).getChildAt(0)).getDrawable() == null); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, tiles.getChildCount());
		AppBarApp second = (AppBarApp) tiles.getChildAt(1);
		assertEquals("Picture Quiz", ((TextView) second.getChildAt(1)).getText().toString());
		assertNotNull(((ImageView) second.getChildAt(0)).getDrawable());
		// Each tile is 100 dp wide, so the expected pixel width is 100 times the display density,
		// truncated; at density 1.5 that is 150.
		assertEquals((int) (100 * activity.getResources().getDisplayMetrics().density), second.getLayoutParams().width);
		second.performClick();
		// Robolectric records started intents instead of launching them, so the click's target is
		// read back from the shadow activity.
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://api.puzzleapp.example/ad.php?id=2", open.getDataString());

		// Stub requests are recorded as host, a space, then path; this checks that the strip
		// fetched its list from that host.
		assertTrue(StubServer.requests().stream().anyMatch(r -> r.equals("api.puzzleapp.example /apps.txt")));
		// Checked after the loop, so the text-layout strip has had as long as the first strip to
		// fill.
		assertEquals(0, noTiles.getChildCount());
	}

	/** On a device, an exception that ends a background thread ends the app. */
	@Test
	public void builtInCodeWithoutAnAddressTheStripStaysEmpty() throws Exception {
		// A copy-on-write list, because the handler may add to it from a background thread while
		// the test thread reads it.
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Replaces the process-wide default handler so that an exception ending the strip's
		// loading thread is recorded rather than lost; the finally block puts the previous handler
		// back.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			AppBar bar = new AppBar(activity);
			// 20 rounds of 25 ms, about half a second, for any loading thread to finish or fail.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Same path as inflate: the strip's first child is the scroll view, whose first child
			// holds the tiles.
			assertEquals(0, ((ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0)).getChildCount());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Asserted only after the old handler is restored, so a failure here cannot leave the
		// recording handler installed for other tests.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	/** The strip's tile container (inside its scroll view), the AppBar shown on the screen. */
	private static ViewGroup inflate(Activity activity, int layout) {
		// Inflated without a parent and then added to the content view by hand, so the strip is
		// attached to the activity's window.
		AppBar bar = (AppBar) LayoutInflater.from(activity).inflate(layout, null);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(bar);
		return (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0);
	}
}
