package scratch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.activities.GameActivity;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.zallavio.wordsinapic.norway.drag.LetterTarget;

import java.io.File;
import java.nio.file.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchDragTest {
	GameActivity activity;
	@Test
	public void t() throws Exception {
		WordsInAPic app = (WordsInAPic) RuntimeEnvironment.getApplication();
		app.setIntroductionSeen();
		app.addDownloadedLevel("da", 1, "SOL", "HAV", "STRAND", 0);
		Files.copy(Paths.get("stubs/data/images/level_1.png"), new File(app.getCacheDir(), "level_1.jpg").toPath());
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup words = (ViewGroup) activity.findViewById(R.id.game_wordsContainer);
		int[] s = new int[2], w = new int[2];
		words.getLocationOnScreen(s); words.getLocationInWindow(w);
		System.out.println("SCRATCH screen " + s[0] + "," + s[1] + " window " + w[0] + "," + w[1] + " size " + words.getWidth());
		int placed = 0;
		for (int r = 0; r < 3; r++) {
			ViewGroup word = (ViewGroup) words.getChildAt(r);
			for (int i = 0; i < word.getChildCount(); i++) {
				LetterTarget t = (LetterTarget) word.getChildAt(i);
				drag(tile(t.letter), t);
				System.out.println("SCRATCH " + t.letter + " set=" + t.isSet() + " locked=" + t.isLocked());
			}
		}
		System.out.println("SCRATCH coins " + app.getCoins() + " level " + app.getLevel());
	}
	private Button tile(char letter) {
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.game_lettersContainer);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				Button tile = (Button) row.getChildAt(i);
				if (tile.getVisibility() == View.VISIBLE && tile.getText().toString().equals("" + letter)) return tile;
			}
		}
		throw new AssertionError("No tile " + letter);
	}
	private void drag(View from, View to) {
		shadowOf(Looper.getMainLooper()).idle();
		int[] a = new int[2];
		int[] b = new int[2];
		from.getLocationInWindow(a);
		to.getLocationInWindow(b);
		View window = activity.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		float x = b[0] + to.getWidth() / 2f;
		float y = b[1] + to.getHeight() / 2f;
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0] + from.getWidth() / 2f, a[1] + from.getHeight() / 2f, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
