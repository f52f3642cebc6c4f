package com.zallavio.wordsinapic.norway;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the start do as a player would: wait for the screen, find a text or a tile,
 * drag, or play with the network down.
 */
public final class Player {
	private Player() {
	}

	/** Runs the main looper, 50 ms at a time, until the condition holds (15 s at most). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// 300 rounds of 50 ms bound the wait at 15 s.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		// Checked once more, so a condition that turned true in the last round still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** What runs while the network is down. */
	public interface Steps {
		void run() throws Exception;
	}

	/** Runs the steps with every socket of this JVM sent through a proxy port that nothing listens on. */
	public static void offline(Steps steps) throws Exception {
		int closedPort;
		// Port 0 takes any free port. Closing the socket leaves nothing listening there, so every
		// connection through the proxy is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// These java.net properties are JVM-wide and apply to sockets opened after they are set.
		System.setProperty("socksProxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("socksProxyPort", String.valueOf(closedPort));
		try {
			steps.run();
		} finally {
			// Cleared even when the steps fail, so later tests reach the stub server.
			System.clearProperty("socksProxyHost");
			System.clearProperty("socksProxyPort");
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The topmost text view under v that shows the text, or null. */
	public static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			// Walks children from last to first, because the last-added child is drawn on top.
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A tile with the letter that is still in the pool (game_lettersContainer) of the screen. */
	public static Button tile(View screen, char letter) {
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.game_lettersContainer);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				Button tile = (Button) row.getChildAt(i);
				// Tiles placed in a slot are hidden, so only visible tiles are still in the pool.
				if (tile.getVisibility() == View.VISIBLE && tile.getText().toString().equals("" + letter)) {
					return tile;
				}
			}
		}
		throw new AssertionError("No tile " + letter);
	}

	/** A finger goes down on from, moves to to and lifts there. */
	public static void drag(View from, View to) {
		int[] a = center(from), b = center(to);
		// All four events share one down time, so the view sees them as one gesture.
		long down = SystemClock.uptimeMillis();
		// Events go to the root, so they are routed by position as a finger's would be, not
		// straight to from.
		View window = from.getRootView();
		touch(window, down, MotionEvent.ACTION_DOWN, a);
		// A move halfway gives the drag a path before it reaches the target.
		touch(window, down, MotionEvent.ACTION_MOVE, new int[] { (a[0] + b[0]) / 2, (a[1] + b[1]) / 2 });
		touch(window, down, MotionEvent.ACTION_MOVE, b);
		touch(window, down, MotionEvent.ACTION_UP, b);
		idle();
	}

	private static int[] center(View v) {
		int[] p = new int[2];
		v.getLocationOnScreen(p);
		// Screen coordinates of the middle: a view at (100, 40) sized 60 × 30 gives (130, 55).
		return new int[] { p[0] + v.getWidth() / 2, p[1] + v.getHeight() / 2 };
	}

	private static void touch(View window, long down, int action, int[] p) {
		MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
		window.dispatchTouchEvent(ev);
		// The event is not used after dispatch, so it goes back to the pool.
		ev.recycle();
	}
}
