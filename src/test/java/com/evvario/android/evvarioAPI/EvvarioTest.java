/*
 * Runs under Robolectric against a stub server that is started once for the class, and each test
 * first clears the communicator's static instance so that the next Evvario gets a fresh
 * communicator. The session tests count the stub server's recorded POSTs to the sessions endpoint,
 * taking the count before the first push and comparing against it, so requests from earlier tests
 * do not change the result. The last test calls the communicator's hmacSHA1 method through
 * reflection and checks that a signature beginning with a zero byte keeps its leading zeros.
 */
package com.evvario.android.evvarioAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Ad session reporting: Evvario's session pushed to the session endpoint. */
@RunWith(RobolectricTestRunner.class)
public class EvvarioTest {

	private static final String KEY = "stub-consumer-key";
	private static final String SECRET = "stub-consumer-secret";

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	/** The communicator keeps the first Evvario it is given: each test starts without one. */
	@Before
	public void forgetCommunicator() throws Exception {
		// Passing null as the target to set works because instance is a static field;
		// setAccessible lets the test write the field even if its access rules would not allow it.
		Field instance = EvvarioCommunicator.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void signedSignInGetsATokenThatLaterPushesReuseUntilRefused() throws Exception {
		Evvario evvario = new Evvario(RuntimeEnvironment.getApplication(), KEY, SECRET);
		evvario.registerAdView("Tromsø", "CampaignID");
		// The count is taken here so that only the posts made by this test are compared below.
		int before = sessionPosts().size();
		assertTrue(evvario.pushSessionData());
		String token = evvario.getEvvarioSession().auth.token;
		assertNotNull(token);
		List<String> posts = sessionPosts();
		// The first push signs in and then posts once; the sign-in itself does not add to the
		// session posts counted here.
		assertEquals(before + 1, posts.size());
		// The body carries the zone and campaign given to registerAdView, as JSON.
		assertTrue(posts.get(before).contains("\"zoneId\":\"Tromsø\",\"campaignId\":\"CampaignID\""));

		assertTrue(evvario.pushSessionData());
		// The second push reuses the stored token, so the token is unchanged and exactly one more
		// post is made.
		assertEquals(token, evvario.getEvvarioSession().auth.token);
		assertEquals(before + 2, sessionPosts().size());

		// A token the server never gave is refused (401); the push signs in again.
		evvario.getEvvarioSession().auth.token = "never-given";
		assertTrue(evvario.pushSessionData());
		// Two posts this time: the one refused with the bad token, then the one sent again after
		// signing in anew.
		assertEquals(before + 4, sessionPosts().size());
		assertNotEquals("never-given", evvario.getEvvarioSession().auth.token);
		assertNotEquals(token, evvario.getEvvarioSession().auth.token);
	}

	@Test
	public void afterARefusedSignInTheNextPushSignsInAgain() throws Exception {
		// With the wrong secret, sign-in is refused and each push answers false.
		Evvario evvario = new Evvario(RuntimeEnvironment.getApplication(), KEY, "not-the-secret");
		int before = sessionPosts().size();
		assertFalse(evvario.pushSessionData());
		assertFalse(evvario.pushSessionData());
		// Each of the two failed pushes still makes exactly one session post, which shows the
		// second push tries again rather than giving up after the first refusal.
		assertEquals(before + 2, sessionPosts().size());
	}

	private static List<String> sessionPosts() {
		List<String> posts = new ArrayList<String>();
		for (String request : StubServer.requests()) {
			// Requests are recorded as text of the form host, path, body; only those sent to
			// /sessions with a JSON body are kept.
			if (request.startsWith("sdk.adserver.example /sessions {")) {
				posts.add(request);
			}
		}
		return posts;
	}

	@Test
	public void aSignatureWithLeadingZerosHasFortyHexDigits() throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((KEY + SECRET).getBytes(), "HmacSHA1"));
		String message = null;
		byte[] signature = null;
		// Tries nonces 0, 1, 2 and so on until the first byte of the signature is zero, which
		// happens for about one message in 256; the null check makes the first pass run.
		for (int i = 0; signature == null || signature[0] != 0; i++) {
			message = "auth_nonce%3D" + i;
			signature = mac.doFinal(message.getBytes());
		}
		Method hmacSHA1 = EvvarioCommunicator.class.getDeclaredMethod("hmacSHA1", String.class, String.class);
		hmacSHA1.setAccessible(true);
		Evvario evvario = new Evvario(RuntimeEnvironment.getApplication(), KEY, SECRET);
		String hex = (String) hmacSHA1.invoke(EvvarioCommunicator.getInstance(KEY, SECRET, evvario), KEY + SECRET, message);
		// The signature is 20 bytes, so 40 hex digits; without the %040x padding, BigInteger would
		// drop the leading zero byte and give 38 digits.
		assertEquals(String.format("%040x", new BigInteger(1, signature)), hex);
		assertTrue(hex.matches("00[0-9a-f]{38}"));
	}
}
