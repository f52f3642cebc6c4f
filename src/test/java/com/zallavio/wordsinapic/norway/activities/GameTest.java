/*
 * Robolectric tests that drive the game screen, its overlays, push messages and the splash screen
 * as a player would, with the stub server serving downloads, Facebook and ads. setUp marks the
 * introduction and the invite overlay as seen and stores level 1 with its words and picture, so
 * open can show a playable level without a download. Tests drag pool tiles into word slots with
 * drag or solve, click views they find by text, and read the results back from the app and the
 * view tree. A test clears a settings key with unsee to bring back a first-start overlay.
 */
package com.zallavio.wordsinapic.norway.activities;

import static com.zallavio.wordsinapic.norway.Player.await;
import static com.zallavio.wordsinapic.norway.Player.drag;
import static com.zallavio.wordsinapic.norway.Player.find;
import static com.zallavio.wordsinapic.norway.Player.idle;
import static com.zallavio.wordsinapic.norway.Player.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.InterstitialAd;
import com.google.android.gcm.GCMRegistrar;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.zallavio.wordsinapic.norway.drag.LetterTarget;
import com.zallavio.wordsinapic.norway.gcm.GCMReceiver;
import com.zallavio.wordsinapic.norway.models.FacebookUser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The launcher and the game screen as a player uses them: tiles are dragged with touch events. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private WordsInAPic app;
	/**
	 * Set by open. Every helper that reads views goes through it, so open must run before them.
	 */
	private GameActivity game;

	@Before
	public void setUp() throws Exception {
		// Started in every setUp; only the tests that check recorded posts or invites also reset
		// it.
		StubServer.start();
		app = (WordsInAPic) RuntimeEnvironment.getApplication();
		// Both overlays are marked seen so open lands on the bare game; tests that need one clear
		// its key with unsee.
		app.setIntroductionSeen();
		app.setFacebookInviteSeen();
		// Level 1 stored as LevelDownloader stores it: its words, and its picture in the cache.
		app.addDownloadedLevel("da", 1, "SOL", "HAV", "STRAND", 0);
		// REPLACE_EXISTING lets each test's setUp copy over the file left by the previous test.
		Files.copy(Paths.get("stubs/data/images/level_1.png"), new File(app.getCacheDir(), "level_1.jpg").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	@Test
	public void solvingALevelPaysTheBoostedRewardAndContinueShowsTheNextLevel() throws Exception {
		// The booster purchase doubles the level reward, so the 200 starting coins grow by twice
		// LEVEL_COMPLETE_COINS.
		app.setPurchased("wordsinapicnorway_coinboosterx2");
		open();
		solve();
		// The overlay's three coins pop in one after another.
		ViewGroup overlay = (ViewGroup) root().getChildAt(root().getChildCount() - 1);
		await(() -> visibleCoins(overlay) == 3);
		assertEquals(200 + GameActivity.LEVEL_COMPLETE_COINS * 2, app.getCoins());
		// The level moves to 2 as soon as level 1 is solved, before continue is clicked.
		assertEquals(2, app.getLevel());
		assertEquals("" + app.getCoins(), ((TextView) game.findViewById(R.id.coins_menu_item_text)).getText().toString());

		// Level 2 is not on the device: continue downloads it from the levels server.
		click(text(R.string.GAME_CONTINUE));
		// Waits for the download: the first word row must exist and its slots must expect the
		// first word of level 2.
		await(() -> word(0).size() > 0 && "TRE".equals(spelled(0)));
		assertEquals("SKOG", spelled(1));
		assertEquals("BLAD", spelled(2));
		// 3 + 4 + 4 letters: the pool shows exactly the 11 tiles of level 2's words.
		assertEquals(11, pool().size());
	}

	@Test
	public void wordsAreCheckedAsPlacedAndATileDraggedOutGoesBackToThePool() throws Exception {
		open();
		List<LetterTarget> sol = word(0), hav = word(1);
		drag(poolTile('L'), sol.get(0));
		drag(poolTile('O'), sol.get(1));
		drag(poolTile('S'), sol.get(2));
		// The letters are in the wrong order, so the slot stays unlocked.
		assertFalse(sol.get(0).isLocked());

		// currentLetter is the pool tile placed in the slot. While it sits there the tile is
		// hidden, not removed from the pool.
		Button l = sol.get(0).currentLetter;
		assertEquals(View.GONE, l.getVisibility());
		// Dragging from the slot onto the picture takes the letter out: the tile shows in the pool
		// again and the slot is empty.
		drag(sol.get(0), game.findViewById(R.id.game_imageView));
		assertEquals(View.VISIBLE, l.getVisibility());
		assertFalse(sol.get(0).isSet());

		// HAV in the first word's slots (the tiles there go back to the pool) and SOL in the second's.
		drag(poolTile('H'), sol.get(0));
		drag(poolTile('A'), sol.get(1));
		drag(poolTile('V'), sol.get(2));
		// Each word is now in the other word's slots, yet the assertions below expect all six
		// slots to lock.
		for (int i = 0; i < 3; i++) {
			drag(poolTile("SOL".charAt(i)), hav.get(i));
		}
		for (int i = 0; i < 3; i++) {
			assertTrue(sol.get(i).isLocked());
			assertTrue(hav.get(i).isLocked());
		}
		// Two of the three words are done, so the level has not advanced.
		assertEquals(1, app.getLevel());
	}

	@Test
	public void aRevealFillsTheNextSlotForCoinsAndWithoutCoinsOpensTheStore() throws Exception {
		open();
		List<LetterTarget> strand = word(2);
		// S is placed before the tile counts are taken, so the reveal must go to the next unset
		// slot and leave S alone.
		drag(poolTile('S'), strand.get(0));
		int sTiles = count('S'), tTiles = count('T');

		// Help, then the overlay's close: no letter, no coins, and the overlay goes.
		int views = root().getChildCount();
		click(game.findViewById(R.id.game_helpButton));
		click(text(R.string.GAME_HELP_REVEAL_CLOSE));
		await(() -> root().getChildCount() == views);
		assertEquals(200, app.getCoins());
		assertEquals(tTiles, count('T'));
		assertTrue(strand.get(0).isSet());
		assertFalse(strand.get(1).isSet());

		click(game.findViewById(R.id.game_helpButton));
		// A second tap while the overlay fades out reveals nothing more.
		View word3 = text(R.string.GAME_HELP_REVEAL_CHOOSE_WORD3);
		click(word3);
		click(word3);
		// Two clicks made only one reveal: slot 1 is locked and correct, and slot 0 keeps the
		// player's unlocked S.
		assertTrue(strand.get(1).isLocked());
		assertTrue(strand.get(1).isCorrect());
		assertFalse(strand.get(0).isLocked());
		// The revealed T is taken from the pool, leaving one visible T fewer, while the S count is
		// unchanged.
		assertEquals(tTiles - 1, count('T'));
		assertEquals(sTiles, count('S'));
		assertEquals(200 - GameActivity.REVEAL_LETTER_COINS, app.getCoins());

		// One coin short of a reveal: help opens the store instead, and neither the coins nor the
		// slots change.
		app.setCoins(GameActivity.REVEAL_LETTER_COINS - 1);
		click(game.findViewById(R.id.game_helpButton));
		assertNotNull(text(R.string.STORE_TITLE));
		assertEquals(GameActivity.REVEAL_LETTER_COINS - 1, app.getCoins());
		assertFalse(strand.get(2).isLocked());
	}

	@Test
	public void pastTheLastLevelTheGameCompleteOverlayShows() throws Exception {
		// Level 5 is past the last level, so open builds no word rows and shows the game-complete
		// overlay.
		app.setLevel(5);
		open();
		await(() -> find(root(), app.getString(R.string.GAME_COMPLETE_TITLE)) != null);
		assertEquals(0, word(0).size());

		click(text(R.string.GAME_LEVEL_COMPLETE_RATE));
		Intent rate = shadowOf(game).getNextStartedActivity();
		// The rate button opens the market page for the app's own package.
		assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
	}

	@Test
	public void levelCompleteSharesTheLevelOnFacebookAndOpensTheFriendsScreen() throws Exception {
		// Reset so that the posted levels for the player's id hold only this test's post.
		StubServer.reset();
		open();
		solve();
		click(text(R.string.LEVEL_COMPLETE_SHARE));
		// The share reaches the stub as a post of level 1, the only entry for that id.
		await(() -> StubServer.postedLevels("100001").equals(Arrays.asList(1)));

		click(text(R.string.LEVEL_COMPLETE_CHECKOUT_FRIENDS));
		Intent friends = shadowOf(game).getNextStartedActivity();
		assertEquals(FacebookFriendsStatusActivity.class.getName(), friends.getComponent().getClassName());
		// The next level is loaded, and the overlay goes as on continue.
		await(() -> find(root(), app.getString(R.string.GAME_CONTINUE)) == null);
	}

	@Test
	public void theIntroductionWalksFiveScreensOnFirstStartAndThePictureEnlarges() throws Exception {
		// With the key cleared, open shows the introduction as on a first start.
		unsee("introduction_seen");
		open();
		assertNotNull(text(R.string.INTRODUCTION_SCREEN1_TITLE));
		for (int title : new int[] { R.string.INTRODUCTION_SCREEN2_TITLE, R.string.INTRODUCTION_SCREEN3_TITLE,
				R.string.INTRODUCTION_SCREEN4_TITLE, R.string.INTRODUCTION_SCREEN5_TITLE }) {
			click(text(R.string.INTRODUCTION_NEXT));
			// Each click on next shows the following screen; await covers the change between
			// screens.
			await(() -> find(root(), app.getString(title)) != null);
		}
		// The introduction is the root's last child. After it closes the count drops by one, and
		// that count is also the index the enlarged picture takes.
		int views = root().getChildCount() - 1;
		click(text(R.string.INTRODUCTION_CLOSE));
		await(() -> root().getChildCount() == views);
		assertTrue(app.isIntroductionSeen());

		ImageView picture = (ImageView) game.findViewById(R.id.game_imageView);
		click(picture);
		ImageView enlarged = (ImageView) ((ViewGroup) root().getChildAt(views)).getChildAt(0);
		// The enlarged view shows the same drawable object as the picture.
		assertSame(picture.getDrawable(), enlarged.getDrawable());
		click(enlarged);
		await(() -> root().getChildCount() == views);
	}

	@Test
	public void theInviteOverlayPaysAHundredCoinsOnceTenFriendsAreInvited() throws Exception {
		StubServer.reset();
		// The invite overlay appears after continue only while this key is unset.
		unsee("facebook_invite_seen");
		open();
		solve();
		click(text(R.string.GAME_CONTINUE));
		click(text(R.string.INVITE_FRIENDS_PUFF_CONNECT));
		ListView list = list(root());
		// The stub returns ten friends who can be invited.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);

		// An invite dialog the player closes without sending does not count.
		System.setProperty("stub.facebook.dialog", "close");
		try {
			list.getAdapter().getView(0, null, list).findViewById(R.id.facebookUser_inviteText).performClick();
			idle();
		} finally {
			System.clearProperty("stub.facebook.dialog");
		}
		int coins = app.getCoins();
		for (int i = 0; i < 10; i++) {
			list.getAdapter().getView(i, null, list).findViewById(R.id.facebookUser_inviteText).performClick();
			String id = ((FacebookUser) list.getAdapter().getItem(i)).UserId;
			await(() -> app.hasInvited(id));
			// Coins stay the same for the first nine invites and rise by 100 with the tenth, when
			// i is 9.
			assertEquals(i < 9 ? coins : coins + 100, app.getCoins());
		}
		assertNotNull(text(R.string.INVITE_FRIENDS_PUFF_TEXT_DONE));
		assertEquals("" + (coins + 100), ((TextView) game.findViewById(R.id.coins_menu_item_text)).getText().toString());
	}

	@Test
	public void continueShowsTheMediatedAdOnceTheLastAdIsLongerAgoThanTheInterval() throws Exception {
		// The sponsored image adapter's question
		assertTrue(continueWithTheLastAdLongAgo().contains("Solve a sponsored puzzle and earn 25 coins?"));
	}

	@Test
	public void continueShowsNoAdForTheAdFreeVersion() throws Exception {
		// Same flow as the previous test, but with the ad-free purchase, so the sponsored question
		// must not show.
		app.setPurchased("wordsinapicnorway_adfree");
		assertFalse(continueWithTheLastAdLongAgo().contains("Solve a sponsored puzzle and earn 25 coins?"));
	}

	@Test
	public void pushPaysAndRevokesOfferwallCoinsAndTheRegistrationReachesTheServer() throws Exception {
		GCMReceiver receiver = new GCMReceiver();
		// An offerwall push of 50 coins takes the 200 starting coins to 250 and posts one
		// notification.
		receiver.onReceive(app, push("OFFERWALL", "{\"coins\":50}"));
		assertEquals(250, app.getCoins());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// A revoke of the same amount takes the 50 back and posts no new notification.
		receiver.onReceive(app, push("OFFERWALL_REVOKE", "{\"coins\":50}"));
		assertEquals(200, app.getCoins());
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());

		// A generic message has no type
		receiver.onReceive(app, push(null, "{\"title\":\"Nye brett\",\"message\":\"Ti nye brett venter\"}"));
		// A message without a type posts a second notification.
		assertEquals(2, shadowOf(notifications).getAllNotifications().size());

		// Starting the splash screen registers for push messages; the await below waits until the
		// stub holds that registration id for this installation.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		String regId = GCMRegistrar.getRegistrationId(app);
		assertFalse(regId.isEmpty());
		String device = ZallavioInstallation.getCurrentInstallation().getInstallationId();
		await(() -> StubServer.gcmTokens(device).contains(regId));

		// Two seconds of looper time are enough here for the splash to start the game screen and
		// finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(GameActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	// ---- helpers ----

	private void solve() {
		// For each slot of each of the three words, drags a pool tile with the slot's own letter,
		// so every word ends up spelled right.
		for (int w = 0; w < 3; w++) {
			for (LetterTarget slot : word(w)) {
				drag(poolTile(slot.letter), slot);
			}
		}
	}

	/**
	 * The last ad was 7 minutes ago: level 1 is solved once the game's ad is loaded, then continue.
	 * The messages of the dialogs that show then.
	 */
	private List<String> continueWithTheLastAdLongAgo() throws Exception {
		// Storing lastSplash seven minutes back makes the next continue eligible for an ad under
		// the server's interval.
		app.getSharedPreferences("WordsInAPicSettingsFile", Context.MODE_PRIVATE).edit()
				.putLong("lastSplash", System.currentTimeMillis() - 7 * 60 * 1000).commit();
		open();
		// Reads the private interstitial field by reflection, so the test can wait for the ad to
		// load before the level is solved.
		Field field = GameActivity.class.getDeclaredField("interstitial");
		field.setAccessible(true);
		InterstitialAd ad = (InterstitialAd) field.get(game);
		await(ad::isReady);
		solve();
		click(text(R.string.GAME_CONTINUE));
		List<String> messages = new ArrayList<String>();
		// Keeps only the alert dialogs still showing; dialogs that were shown and dismissed are
		// left out.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				messages.add("" + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		return messages;
	}

	/** Clears a flag of the app's settings, as on a first start. */
	private void unsee(String key) {
		app.getSharedPreferences("WordsInAPicSettingsFile", Context.MODE_PRIVATE).edit().remove(key).commit();
	}

	private static int visibleCoins(View v) {
		// Counts every visible ImageView in the subtree, this view included. A parent's visibility
		// is not checked.
		int coins = v instanceof ImageView && v.getVisibility() == View.VISIBLE ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			coins += visibleCoins(((ViewGroup) v).getChildAt(i));
		}
		return coins;
	}

	private static ListView list(View v) {
		// Depth-first search for the first ListView in child order; a ListView's own children are
		// not searched.
		for (int i = 0; v instanceof ViewGroup && !(v instanceof ListView) && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = list(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return v instanceof ListView ? (ListView) v : null;
	}

	private Intent push(String type, String message) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// A null type still puts a msg_type extra, with a null value.
		intent.putExtra("msg_type", type);
		intent.putExtra("message", message);
		return intent;
	}

	private void open() {
		// Builds the activity through resume, then runs 50 ms of the looper so that work posted
		// during start-up has run.
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
		idle();
	}

	private ViewGroup root() {
		return (ViewGroup) game.findViewById(R.id.rootLayout);
	}

	/** The slots of word w (0..2), in order. */
	private List<LetterTarget> word(int w) {
		List<LetterTarget> slots = new ArrayList<LetterTarget>();
		ViewGroup words = (ViewGroup) game.findViewById(R.id.game_wordsContainer);
		// Returns an empty list when the row does not exist, for example before a download or past
		// the last level.
		if (words.getChildCount() > w) {
			ViewGroup row = (ViewGroup) words.getChildAt(w);
			for (int i = 0; i < row.getChildCount(); i++) {
				slots.add((LetterTarget) row.getChildAt(i));
			}
		}
		return slots;
	}

	private String spelled(int w) {
		StringBuilder s = new StringBuilder();
		for (LetterTarget slot : word(w)) {
			// letter is the letter the slot expects, as solve relies on, so this spells the slot's
			// word and not what has been placed.
			s.append(slot.letter);
		}
		return s.toString();
	}

	/** The tiles shown in the pool. */
	private List<Button> pool() {
		List<Button> tiles = new ArrayList<Button>();
		ViewGroup letters = (ViewGroup) game.findViewById(R.id.game_lettersContainer);
		for (int r = 0; r < letters.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) letters.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				// Placed tiles are hidden rather than removed, so only visible buttons count as in
				// the pool.
				if (row.getChildAt(i).getVisibility() == View.VISIBLE) {
					tiles.add((Button) row.getChildAt(i));
				}
			}
		}
		return tiles;
	}

	private Button poolTile(char c) {
		// Searched from the decor view, so the lookup covers the whole window.
		return tile(game.getWindow().getDecorView(), c);
	}

	private int count(char c) {
		int n = 0;
		for (Button b : pool()) {
			if (b.getText().toString().equals("" + c)) {
				n++;
			}
		}
		return n;
	}

	private View text(int stringId) {
		View v = find(root(), app.getString(stringId));
		// Fails with the missing string as the message when no view shows it.
		assertNotNull(app.getString(stringId), v);
		return v;
	}

	private void click(View v) {
		v.performClick();
		// One 50 ms looper step after the click lets the handlers the click posted run.
		idle();
	}
}
