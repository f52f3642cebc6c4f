package examples;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wordsinapic.norway.activities.GameActivity;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * AdMob's part for the app's mediation adapters: it makes each custom event from its class name,
 * requests an interstitial in the game screen with the server parameter of its mediation setting,
 * shows it once it is received, and reports what the adapter tells it (a dismiss ends the ad and
 * the adapter is destroyed). An ad that waits for the player (a question, a close button) reports
 * no more until the player answers.
 * Run: mvn -B test -Dtest=AdMobHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdMobHostExample {

	private static final String[][] MEDIATION = {
			{ "ChartboostMediationAdapter", "" },
			{ "SupersonicMediationAdapter", "supersonic-app-key" },
			{ "TapForTapMediationAdapter", "" },
			{ "VungleMediationAdapter", "" },
			{ "VungleIncentivizedAdapter", "" },
			{ "WebViewMediationAdapter", "https://api.puzzleapp.example/ad.php?id=1" },
			{ "MadsInterstitialAdapter", "1,mads-secret" },
			{ "SponsoredImageAdapter", "" } };

	@Test
	public void mediateEachAdapter() throws Exception {
		StubServer.start();
		((WordsInAPic) RuntimeEnvironment.getApplication()).setIntroductionSeen();
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

		for (String[] setting : MEDIATION) {
			final CustomEventInterstitial adapter = (CustomEventInterstitial) Class
					.forName("com.zallavio.wordsinapic.norway.mediationadapters." + setting[0]).newInstance();
			final List<String> report = new ArrayList<String>();
			adapter.requestInterstitialAd(new CustomEventInterstitialListener() {
				public void onReceivedAd() {
					report.add("received");
					adapter.showInterstitial();
				}

				public void onFailedToReceiveAd() {
					report.add("no fill");
				}

				public void onPresentScreen() {
					report.add("shown");
				}

				public void onDismissScreen() {
					report.add("dismissed");
					adapter.destroy();
				}

				public void onLeaveApplication() {
					report.add("left the app");
				}
			}, game, setting[0], setting[1], new MediationAdRequest(), null);

			for (int i = 0; i < 40 && !report.contains("dismissed") && !report.contains("no fill"); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			System.out.println(setting[0] + ": " + report);
		}
	}
}
