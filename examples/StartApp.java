package examples;

import static com.zallavio.wordsinapic.norway.Player.tile;
import static com.zallavio.wordsinapic.norway.Player.await;
import static com.zallavio.wordsinapic.norway.Player.drag;
import static com.zallavio.wordsinapic.norway.Player.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.activities.GameActivity;
import com.zallavio.wordsinapic.norway.activities.SplashActivity;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.zallavio.wordsinapic.norway.drag.LetterTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start: launches the app from its launcher with the stand-in server running, plays the first
 * level by dragging tiles onto the slots as a player would, and writes a PNG of each screen it
 * reaches to target/screens/. Run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	private final File screens = new File("target/screens");
	/**
	 * This numbers the PNGs in the order they are taken, so the file names sort by screen:
	 * 01-splash, 02-introduction and so on.
	 */
	private int shots;
	/**
	 * This is the activity that root(), slots() and the drags work on. show() moves it to the
	 * screen being drawn.
	 */
	private Activity shown;

	@Test
	public void start() throws Exception {
		StubServer.start();
		screens.mkdirs();
		WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(splash, "splash");
		// This is 2 s of looper time, not wall time, so the splash's delayed start of the next
		// activity runs at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Robolectric records the intent instead of starting the activity, so the test builds the
		// next activity from it by hand.
		Intent next = shadowOf(splash).getNextStartedActivity();

		GameActivity game = Robolectric.buildActivity(GameActivity.class, next).setup().get();
		shown = game;
		// The level counts as laid out once its first word has slots.
		await(() -> slots(0).getChildCount() > 0);
		show(game, "introduction");
		// Each click moves on one introduction screen. The loop ends when no view shows the Next
		// text.
		while (click(app.getString(R.string.INTRODUCTION_NEXT))) {
			// the introduction's screens, one a tap
		}
		click(app.getString(R.string.INTRODUCTION_CLOSE));
		await(() -> find(root(), app.getString(R.string.INTRODUCTION_CLOSE)) == null);
		show(game, "level-1");

		JSONObject level = app.getDownloadedLevel(app.getLevel());
		// There are three words per level, read from the level JSON's keys word1 to word3.
		for (int w = 0; w < 3; w++) {
			ViewGroup row = slots(w);
			for (int i = 0; i < row.getChildCount(); i++) {
				LetterTarget slot = (LetterTarget) row.getChildAt(i);
				// Each slot gets the tile showing the word's letter at the slot's index.
				drag(tile(shown.getWindow().getDecorView(), level.getString("word" + (w + 1)).charAt(i)), slot);
			}
			show(game, "word-" + (w + 1));
		}
		await(() -> find(root(), app.getString(R.string.GAME_CONTINUE)) != null);
		show(game, "level-complete");
		click(app.getString(R.string.GAME_CONTINUE));
		// Level 2 counts as shown once the level number has advanced and its first word's slots
		// are laid out again.
		await(() -> app.getLevel() == 2 && slots(0).getChildCount() > 0);
		show(game, "level-2");
		System.out.println("Screens written to " + screens.getAbsolutePath());
	}

	private ViewGroup root() {
		return (ViewGroup) shown.getWindow().getDecorView();
	}

	private ViewGroup slots(int word) {
		ViewGroup words = (ViewGroup) shown.findViewById(R.id.game_wordsContainer);
		// A word not laid out yet gives an empty row. That way the await checks read zero children
		// instead of failing.
		return words.getChildCount() > word ? (ViewGroup) words.getChildAt(word)
				: new android.widget.LinearLayout(shown);
	}

	private void show(Activity activity, String name) throws Exception {
		shown = activity;
		// One second of looper time lets pending layout and animation timing finish before
		// drawing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View decor = activity.getWindow().getDecorView();
		clearDisappearing(decor);
		// The bitmap matches the decor's laid-out size. The qualifiers set the screen at 360x640
		// dp at xhdpi, which is 720x1280 px.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// For example, the third shot, named level-1, becomes 03-level-1.png.
		File file = new File(screens, String.format("%02d-%s.png", ++shots, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file);
	}

	/**
	 * Robolectric runs an animation's timing but draws no frames, so a drawing would show each view
	 * as at the start of its last animation, and views removed after one would stay. By the time a
	 * screen is drawn its animations have ended: drop them, as the frames would have.
	 */
	private static void clearDisappearing(View v) {
		v.clearAnimation();
		if (v instanceof ViewGroup) {
			((ViewGroup) v).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				clearDisappearing(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private boolean click(String text) {
		View v = find(root(), text);
		if (v == null) {
			// With no view showing the text, false is returned, which ends the caller's loop.
			return false;
		}
		v.performClick();
		// Running what the click posted lets the next find see the new screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return true;
	}
}
