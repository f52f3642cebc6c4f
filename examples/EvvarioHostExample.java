package examples;

import com.evvario.android.evvarioAPI.Evvario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * A host of the ad SDK: it makes Evvario with its consumer key and secret, and pushes the session
 * (here with one ad view shown) off the UI thread.
 * Run: mvn -B test -Dtest=EvvarioHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class EvvarioHostExample {

	@Test
	public void pushASession() throws Exception {
		StubServer.start();
		final Evvario evvario = new Evvario(RuntimeEnvironment.getApplication(), "stub-consumer-key", "stub-consumer-secret");
		// This queues one adview event for zone "1", so the pushed session is not empty.
		evvario.registerAdView("1", "CampaignID");
		// pushSessionData blocks on the network, so it runs on its own thread. join keeps the test
		// alive until the result is printed.
		Thread push = new Thread(new Runnable() {
			public void run() {
				System.out.println("Session pushed: " + evvario.pushSessionData()
						+ ", token " + evvario.getEvvarioSession().auth.token);
			}
		});
		push.start();
		push.join();
	}
}
