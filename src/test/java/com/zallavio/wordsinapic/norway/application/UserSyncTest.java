package com.zallavio.wordsinapic.norway.application;

import static com.zallavio.wordsinapic.norway.Player.await;
import static com.zallavio.wordsinapic.norway.Player.offline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.facebook.Session;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.qiiwidb.ZallavioUser;
import com.zallavio.wordsinapic.norway.activities.GameActivity;

import java.lang.reflect.Field;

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

/** Job 8: syncZallavioDBUser against the backend and the Graph of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserSyncTest {
	/** The Facebook id of the player whose token the Facebook stand-in uses. */
	private static final String PLAYER = "100001";
	/**
	 * Set only by the listener of the latest sync. It is reset to false before each sync so that
	 * an await sees that sync's call and not an earlier one.
	 */
	private WordsInAPic app;
	private Activity activity;
	private boolean synced;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void setUp() throws Exception {
		StubServer.reset();
		// Also runs before each test, because a test of another class can leave the user or
		// session set and those classes never sign out.
		signOut();
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A player who connected Facebook starts the game in a process where no session is open yet. */
	@Test
	public void atTheGameStartWithoutUserSignsUpThroughFacebookProfileAndLinksInstallation() throws Exception {
		// These are set before GameActivity is built so that the sign-up it starts carries them:
		// 340 coins and level 3 for "da" must reach the server.
		app.setCoins(340);
		app.setLevel(3, "da");
		app.setIntroductionSeen();
		app.setFacebookConnected();
		Robolectric.buildActivity(GameActivity.class).setup();
		// The sign-up runs in the background, so the test polls until a user exists.
		await(() -> ZallavioUser.getCurrentUser() != null);
		assertEquals(PLAYER, ZallavioUser.getCurrentUser().facebookId);
		assertEquals(340, StubServer.userCoins(PLAYER));
		assertEquals(3, StubServer.userLevel(PLAYER, "da"));
		String deviceId = ZallavioInstallation.getCurrentInstallation().getInstallationId();
		// The installation is linked only after the user exists, so it needs its own wait.
		await(() -> PLAYER.equals(StubServer.installationUser(deviceId)));
	}

	@Test
	public void withUserTakesServerCoinsUploadsHigherLevelAndAsksForHigherServerLevel() throws Exception {
		sync();
		String deviceId = ZallavioInstallation.getCurrentInstallation().getInstallationId();
		await(() -> PLAYER.equals(StubServer.installationUser(deviceId)));
		assertEquals(200, StubServer.userCoins(PLAYER));

		// The local coin count loses to the server's 200. Local level 4 is higher than the
		// server's level, so it is uploaded.
		app.setCoins(5);
		app.setLevel(4, "da");
		sync();
		assertEquals(200, app.getCoins());
		await(() -> StubServer.userLevel(PLAYER, "da") == 4);

		app.setLevel(2, "da");
		// This calls syncZallavioDBUser directly instead of sync(). Here the listener fires only
		// after the dialog is answered, so sync()'s wait would never end.
		synced = false;
		app.syncZallavioDBUser(activity, () -> synced = true);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(question).getMessage().toString().contains("4"));
		// The local level stays at 2 until the player accepts the server's higher level.
		assertEquals(2, app.getLevel("da"));
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> synced);
		assertEquals(4, app.getLevel("da"));
		assertEquals(1, app.getLevelSync());
	}

	@Test
	public void withNetworkDownStillCallsListener() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Active, mobile and Wi-Fi information are all cleared, so any connectivity check the app
		// makes finds no network.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		int from = StubServer.requests().size();
		offline(() -> sync());
		// With no network, the sync sends no request at all.
		assertEquals(from, StubServer.requests().size());
		assertEquals(null, ZallavioUser.getCurrentUser());
	}

	@Test
	public void aFailedSignUpOrFetchStillCallsListener() throws Exception {
		// Two syncs at once: both find no user, and the second sign-up is refused, as the first
		// one has made the user by then.
		Session.openActiveSession(activity, true, null);
		boolean[] done = new boolean[2];
		app.syncZallavioDBUser(activity, () -> done[0] = true);
		app.syncZallavioDBUser(activity, () -> done[1] = true);
		await(() -> done[0] && done[1]);
		assertEquals(PLAYER, ZallavioUser.getCurrentUser().facebookId);

		// The signed-in user's fetch fails with the network down
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		synced = false;
		app.syncZallavioDBUser(activity, () -> synced = true);
		// There is no await: with the network down, the listener is called before
		// syncZallavioDBUser returns.
		assertTrue(synced);
	}

	/**
	 * The signed-in user and the Facebook session are static: they would pass from one test of
	 * this JVM to the next.
	 */
	@After
	public void signOut() throws Exception {
		// Reflection is used to null the private static fields.
		Field current = ZallavioUser.class.getDeclaredField("currentUser");
		current.setAccessible(true);
		current.set(null, null);
		Field session = Session.class.getDeclaredField("activeSession");
		session.setAccessible(true);
		session.set(null, null);
	}

	/** Syncs with the session open, as the friends screen and the invite overlay open it. */
	private void sync() throws InterruptedException {
		Session.openActiveSession(activity, true, null);
		synced = false;
		app.syncZallavioDBUser(activity, () -> synced = true);
		await(() -> synced);
	}
}
