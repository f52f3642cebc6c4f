package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallavio.wordsinapic.norway.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * A host screen with the strip of promoted apps: its layout (res/layout/ads_app_bar.xml) sets
 * AppBar's app_bar_url, and the strip fills itself from that list.
 * Run: mvn -B test -Dtest=AppBarHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppBarHostExample {

	@Test
	public void showTheStrip() throws Exception {
		StubServer.start();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.setContentView(R.layout.ads_app_bar);

		ViewGroup content = (ViewGroup) host.findViewById(android.R.id.content);
		// The tiles' container is reached as the first child three levels below the layout's root.
		// A change to the nesting of ads_app_bar.xml moves it.
		ViewGroup tiles = (ViewGroup) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
		// The strip fills after the layout is set, so the test polls. It allows up to 100 rounds
		// of 50 ms, about 5 s, and runs the main looper's queued work each round until a tile
		// appears.
		for (int i = 0; i < 100 && tiles.getChildCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = 0; i < tiles.getChildCount(); i++) {
			// Each tile's second child is read as its TextView label.
			System.out.println("Tile: " + ((TextView) ((ViewGroup) tiles.getChildAt(i)).getChildAt(1)).getText());
		}
	}
}
