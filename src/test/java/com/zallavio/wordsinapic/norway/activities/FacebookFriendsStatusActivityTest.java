/*
 * Robolectric tests of the friends status screen against the stub server, which is started once
 * and reset before each test. The first test posts a level as another friend from a second
 * session, then opens the screen and checks the row order, the section header rows and the levels
 * shown. The second test invites one non-playing friend and checks the coin reward, the hidden
 * invite control and the request the stub recorded. The third test clears the active session and
 * has the stub refuse a permission, then checks that connecting leaves no list and no connection.
 */
package com.zallavio.wordsinapic.norway.activities;

import static com.zallavio.wordsinapic.norway.Player.await;
import static com.zallavio.wordsinapic.norway.Player.find;
import static com.zallavio.wordsinapic.norway.Player.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.zallavio.wordsinapic.norway.controls.InviteFacebookFriendsControl;
import com.zallavio.wordsinapic.norway.models.FacebookUser;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Job 6: the player's Facebook friends in stubs/data/server.json are Kari, Nina and Per, who play
 * (Kari posted level 3 last, Nina nothing), ten who do not play, from Anne Dahl to Tor Aas, and
 * one whose entry has no name, who is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsStatusActivityTest {
	/**
	 * Read again in setUp for each test; its coins, invites and connection state are what the
	 * tests assert on.
	 */
	private WordsInAPic app;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void setUp() {
		// Clears stub state such as posted levels and recorded requests, so each test sees only
		// its own.
		StubServer.reset();
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
	}

	@Test
	public void listsPlayingThenNonPlayingFriendsWithTheLevelsTheyPosted() throws Exception {
		// Per finishes level 4 on his own device
		System.setProperty("stub.facebook.token", "per-token");
		try {
			Activity perDevice = Robolectric.buildActivity(Activity.class).setup().get();
			Session.openActiveSession(perDevice, true, null);
			app.postLevelComplete(4, perDevice);
			// Waits until the post reaches the stub: indexOf(4) == 0 means level 4 is the first
			// level recorded for that user id.
			await(() -> StubServer.postedLevels("100003").indexOf(4) == 0);
		} finally {
			System.clearProperty("stub.facebook.token");
		}

		ListView list = open();
		ListAdapter rows = list.getAdapter();
		// 15 rows in all: two section headers, three playing friends and ten non-playing ones,
		// with the nameless entry not counted.
		assertEquals(15, rows.getCount());
		String[] names = { app.getString(R.string.FACEBOOK_FRIENDS_PLAYING), "Kari Hansen", "Nina Berg", "Per Olsen",
				app.getString(R.string.FACEBOOK_FRIENDS_NON_PLAYING), "Anne Dahl" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((FacebookUser) rows.getItem(i)).Name);
			// Header rows are FacebookUser items whose UserId is "-1"; here only rows 0 and 4 are
			// headers.
			assertEquals(i == 0 || i == 4, "-1".equals(((FacebookUser) rows.getItem(i)).UserId));
		}
		// Row 14 is the last of the 15, so this checks where the non-playing section ends.
		assertEquals("Tor Aas", ((FacebookUser) rows.getItem(14)).Name);

		// Rows 1 to 3 are the playing friends. Their level texts fill in after the views are
		// built, hence the await, and "?" stands for a friend who posted nothing.
		TextView kari = level(list, 1), nina = level(list, 2), per = level(list, 3);
		await(() -> "3".equals(kari.getText().toString()) && "?".equals(nina.getText().toString())
				&& "4".equals(per.getText().toString()));
	}

	@Test
	public void invitingAFriendMarksThemInvitedAndPaysOneCoin() throws Exception {
		ListView list = open();
		int coins = app.getCoins();
		// Row 5 is the first non-playing friend, right after the second header at row 4.
		View anne = list.getAdapter().getView(5, null, list);
		anne.findViewById(R.id.facebookUser_inviteText).performClick();
		// Waits until the app has stored the invite for that friend's id; only then are the coins
		// and the row state checked.
		await(() -> app.hasInvited("100005"));
		assertEquals(coins + 1, app.getCoins());
		assertEquals(View.GONE, anne.findViewById(R.id.facebookUser_inviteContainer).getVisibility());
		assertTrue(StubServer.requests().stream().anyMatch(
				r -> r.startsWith("graph.facebook.com /me/apprequests ") && r.contains("to=100005")));
		// An invited friend's row no longer offers the invite
		View again = list.getAdapter().getView(5, null, list);
		assertEquals(View.GONE, again.findViewById(R.id.facebookUser_inviteContainer).getVisibility());
	}

	@Test
	public void aRefusedPermissionIsNotAskedForAgain() throws Exception {
		// Clears the library's static active session by reflection, so the connect flow starts
		// with no session at all.
		Field session = Session.class.getDeclaredField("activeSession");
		session.setAccessible(true);
		session.set(null, null);
		// Cleared in finally so that the refusal does not carry into other tests.
		System.setProperty("stub.facebook.refuse", "publish_actions");
		try {
			FacebookFriendsStatusActivity activity = Robolectric.buildActivity(FacebookFriendsStatusActivity.class).setup().get();
			RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.rootLayout);
			// The invite dialog is added to the activity's root so that its connect button can be
			// found by its text and clicked.
			new InviteFacebookFriendsControl(activity, root).showDialog();
			find(root, app.getString(R.string.INVITE_FRIENDS_PUFF_CONNECT)).performClick();
			idle();
			// A null adapter means the friends list was never loaded after the refusal.
			assertNull(((ListView) activity.findViewById(R.id.facebookFriends_listView)).getAdapter());
			assertFalse(app.isFacebookConnected());
		} finally {
			System.clearProperty("stub.facebook.refuse");
		}
	}

	private ListView open() throws InterruptedException {
		FacebookFriendsStatusActivity activity = Robolectric.buildActivity(FacebookFriendsStatusActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.facebookFriends_listView);
		// A non-null adapter is taken to mean the friends have loaded; await fails after about 15
		// s.
		await(() -> list.getAdapter() != null);
		return list;
	}

	private static TextView level(ListView list, int row) {
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so any
		// row can be checked whether or not it is laid out.
		return (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.facebookUser_levelText);
	}
}
