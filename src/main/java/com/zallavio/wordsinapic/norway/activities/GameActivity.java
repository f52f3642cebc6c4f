package com.zallavio.wordsinapic.norway.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;
import com.zallavio.wordsinapic.norway.controls.CompleteControl;
import com.zallavio.wordsinapic.norway.controls.EnlargeImageControl;
import com.zallavio.wordsinapic.norway.controls.IntroductionControl;
import com.zallavio.wordsinapic.norway.controls.InviteFacebookFriendsControl;
import com.zallavio.wordsinapic.norway.controls.LevelCompleteControl;
import com.zallavio.wordsinapic.norway.controls.RevealLetterControl;
import com.zallavio.wordsinapic.norway.controls.StoreControl;
import com.zallavio.wordsinapic.norway.dataaccess.LevelDownloader;
import com.zallavio.wordsinapic.norway.drag.DragController;
import com.zallavio.wordsinapic.norway.drag.DragLayer;
import com.zallavio.wordsinapic.norway.drag.LetterTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The game screen. It shows the player's level (its picture and three words of letter slots) with
 * the shuffled letter tiles, checks the words as tiles are dropped, pays the level's coins when
 * the third word is found and moves on to the next level. The board is built and the words are
 * checked the same way as the sponsored image puzzle of SponsoredImageAdapter.
 */
public class GameActivity extends SherlockActivity implements LetterTarget.LetterTargetListener, View.OnTouchListener, StoreControl.StoreControlEventListener {
	/** Coins paid for a finished level, before the coin booster. */
	public static final int LEVEL_COMPLETE_COINS = 3;
	/** Coins a revealed letter costs. */
	public static final int REVEAL_LETTER_COINS = 30;

	private WordsInAPic wordsInAPic;
	private Menu menu;
	private StoreControl store;
	private RelativeLayout rootLayout;
	private ProgressDialog progressDialog;
	private InterstitialAd interstitial;

	private DragController mDragController;
	private DragLayer mDragLayer;

	/**
	 * The level on the board. Callbacks that finish later compare against it to drop results for
	 * another level.
	 */
	private int currentLevel;
	private String word1, word2, word3;
	private Drawable image;
	/**
	 * True from the moment the third word is found until showLevel runs. While it is set,
	 * checkCorrect does nothing and a sync does not reload the board.
	 */
	private boolean isComplete;

	private ArrayList<LetterTarget> word1Letters = new ArrayList<LetterTarget>();
	private ArrayList<LetterTarget> word2Letters = new ArrayList<LetterTarget>();
	private ArrayList<LetterTarget> word3Letters = new ArrayList<LetterTarget>();

	/**
	 * The tiles of the board in their shuffled order; getLetter searches them in this order.
	 */
	private ArrayList<Button> letters = new ArrayList<Button>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bg));

		wordsInAPic = (WordsInAPic) getApplicationContext();
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
		mDragLayer = (DragLayer) findViewById(R.id.drag_layer);

		findViewById(R.id.game_imageView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enlargeImage();
			}
		});
		findViewById(R.id.game_enlargeView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enlargeImage();
			}
		});
		findViewById(R.id.game_helpButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRevealLetter();
			}
		});

		loadLevel();

		// The ad shown between levels: AdMob mediates it through the adapters of mediationadapters.
		// A shown ad is used up, so the next one loads once it is dismissed.
		interstitial = new InterstitialAd(this, getResources().getString(R.string.admob_interstitial_unit_id));
		interstitial.setAdListener(new AdListener() {
			public void onReceiveAd(Ad ad) { }

			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) { }

			public void onPresentScreen(Ad ad) { }

			public void onDismissScreen(Ad ad) {
				interstitial.loadAd(new AdRequest());
			}

			public void onLeaveApplication(Ad ad) { }
		});
		interstitial.loadAd(new AdRequest());

		if (!wordsInAPic.isIntroductionSeen()) {
			new IntroductionControl(this, rootLayout).showDialog();
		}

		syncUser();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_mainmenu, menu);

		this.menu = menu;
		updateCoins();

		return true;
	}

	/**
	 * Shows the player's coins on the coins item; a tap on it opens the store.
	 */
	public void updateCoins() {
		// The options menu may not exist yet; onCreateOptionsMenu calls this again once it does.
		if (menu == null) {
			return;
		}
		MenuItem menuItemCoins = menu.findItem(R.id.coins_menu_item);
		TextView tv = (TextView) menuItemCoins.getActionView().findViewById(R.id.coins_menu_item_text);
		// Made into a String first, since setText with an int would read it as a resource id.
		tv.setText("" + wordsInAPic.getCoins());
		// Set again on every call, replacing the last listener.
		menuItemCoins.getActionView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStore();
			}
		});
	}

	/**
	 * Syncs the user with the backend once the Facebook session is open. A player who never
	 * connected Facebook has no user to sync: the user is made from the Facebook profile, so the
	 * session (the device's cached one, without the login screen) is opened first.
	 */
	private void syncUser() {
		if (!wordsInAPic.isFacebookConnected()) {
			return;
		}
		// false opens only a cached session, with no login screen. The callback may run for
		// several states, and each OPENED call starts another sync.
		Session.openActiveSession(this, false, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (state == SessionState.OPENED) {
					syncOpenedUser();
				}
			}
		});
	}

	/**
	 * Syncs the user with the backend off the UI thread; coins and level are shown again once it
	 * is done, since the sync may have changed them.
	 */
	private void syncOpenedUser() {
		new Thread(new Runnable() {
			public void run() {
				wordsInAPic.syncZallavioDBUser(GameActivity.this, new WordsInAPic.ZallavioDBSyncCompletedListener() {
					public void syncCompleted() {
						// Posted to the UI thread, since syncCompleted may come from the worker
						// thread.
						runOnUiThread(new Runnable() {
							public void run() {
								updateCoins();
								// A finished board keeps its overlay; otherwise a level the sync
								// changed replaces the board.
								if (!isComplete && wordsInAPic.getLevel() != currentLevel) {
									loadLevel();
								}
							}
						});
					}
				});
			}
		}).start();
	}

	// ----------------------------------------
	// Level
	// ----------------------------------------

	/**
	 * Shows the player's level when its words and picture are on the device, or downloads it
	 * first.
	 */
	private void loadLevel() {
		currentLevel = wordsInAPic.getLevel();
		if (isLevelDownloaded(currentLevel)) {
			showLevel();
		} else {
			downloadLevel();
		}
	}

	private File levelImageFile(int level) {
		// One cached image per level. The system may delete cache files, and isLevelDownloaded
		// then reports the level as not downloaded.
		return new File(getCacheDir(), "level_" + level + ".jpg");
	}

	private boolean isLevelDownloaded(int level) {
		// Both the words (key word1) and the image file must be present; if either is missing, the
		// level is downloaded again.
		return wordsInAPic.getDownloadedLevel(level).has("word1") && levelImageFile(level).exists();
	}

	/**
	 * Downloads the current level. It is shown once the download is done; when the levels server
	 * has no such level, the player has solved them all.
	 */
	private void downloadLevel() {
		// Copied so the callback can tell whether the board moved on during the download.
		final int level = currentLevel;
		progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.GAME_DOWNLOADING_LEVEL), true);
		new LevelDownloader(wordsInAPic, new LevelDownloader.LevelDownloaderCompleteListener() {
			@Override
			public void levelDownloaded() {
			}

			@Override
			public void levelDownloadCompleted() {
				progressDialog.dismiss();
				// A download for a level that is no longer current shows nothing.
				if (level != currentLevel) {
					return;
				}
				// Still nothing usable after the download means there is no such level: all levels
				// are solved.
				if (isLevelDownloaded(level)) {
					showLevel();
				} else {
					showGameComplete();
				}
			}
		}, level);
	}

	private void showLevel() {
		isComplete = false;
		EasyTracker.getTracker().sendView("Game - Level " + currentLevel);

		JSONObject levelJson = wordsInAPic.getDownloadedLevel(currentLevel);
		word1 = levelJson.optString("word1");
		word2 = levelJson.optString("word2");
		word3 = levelJson.optString("word3");

		// decodeFile gives null for a file it cannot read.
		image = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(levelImageFile(currentLevel).getPath()));
		((ImageView) findViewById(R.id.game_imageView)).setImageDrawable(image);

		// A new controller per board, so the slots of the last level are no longer drop targets.
		mDragController = new DragController(this);
		mDragLayer.setDragController(mDragController);

		// Emptied before loadWords refills them, so no slot of the last board is checked.
		word1Letters.clear();
		word2Letters.clear();
		word3Letters.clear();

		loadWords();
		loadLetters();
	}

	private void showGameComplete() {
		CompleteControl completeControl = new CompleteControl(this, rootLayout);
		completeControl.setEventListener(new CompleteControl.CompleteControlEventListener() {
			@Override
			public void rateWordsInAPic() {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			}

			@Override
			public void likeOnFacebook() {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + getResources().getString(R.string.facebook_app_id))));
			}
		});
		completeControl.showDialog();
	}

	// ----------------------------------------
	// Board
	// ----------------------------------------

	/**
	 * One row of slots per word, each row below the last.
	 */
	private void loadWords() {
		RelativeLayout wordsContainer = (RelativeLayout) findViewById(R.id.game_wordsContainer);
		wordsContainer.removeAllViews();

		String[] words = { word1, word2, word3 };
		List<ArrayList<LetterTarget>> wordLetters = new ArrayList<ArrayList<LetterTarget>>();
		wordLetters.add(word1Letters);
		wordLetters.add(word2Letters);
		wordLetters.add(word3Letters);

		for (int i = 0; i < 3; i++) {
			LinearLayout currentWord = new LinearLayout(this);
			// Ids 2000, 2001 and 2002. Each row is BELOW the id before it, so the words stack in
			// order.
			currentWord.setId(i + 2000);
			currentWord.setOrientation(LinearLayout.HORIZONTAL);
			wordsContainer.addView(currentWord);

			// Not null: addView gave the row the container's default RelativeLayout params.
			RelativeLayout.LayoutParams currentWordLP = (RelativeLayout.LayoutParams) currentWord.getLayoutParams();
			if (i > 0) {
				currentWordLP.addRule(RelativeLayout.BELOW, (i + 2000) - 1);
			}
			currentWordLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			currentWordLP.setMargins(0, 0, 0, 8);
			currentWord.setLayoutParams(currentWordLP);

			// The index of a slot in its list is the letter's place in the word, which
			// areLettersCorrect and flipLetters rely on.
			for (char c : words[i].toUpperCase().toCharArray()) {
				LetterTarget letter = createWordLetter(c);
				wordLetters.get(i).add(letter);
				currentWord.addView(letter);

				LinearLayout.LayoutParams letterLP = (LinearLayout.LayoutParams) letter.getLayoutParams();
				letterLP.rightMargin = 1;
				letter.setLayoutParams(letterLP);
			}
		}
	}

	private LetterTarget createWordLetter(char c) {
		LetterTarget letterTarget = new LetterTarget(this, mDragController, mDragLayer);
		letterTarget.setLetter(c);
		letterTarget.setEventListener(this);
		// The slot takes drops only through the controller it is registered with, the one
		// showLevel just made.
		mDragController.addDropTarget(letterTarget);

		return letterTarget;
	}

	/**
	 * The letters of the three words in random order, as tiles in rows of 8.
	 */
	private void loadLetters() {
		// All letters of the three words, upper-cased the same way as the slots so tiles match
		// them.
		String letterString = (word1 + word2 + word3).toUpperCase();

		List<Character> characters = new ArrayList<Character>();
		for (char c : letterString.toCharArray()) {
			characters.add(c);
		}
		StringBuilder output = new StringBuilder(letterString.length());
		// Each pick takes any remaining letter with equal chance, so every order is equally
		// likely.
		while (characters.size() != 0) {
			// Math.random() is below 1, so the index is always below size.
			int randPicker = (int) (Math.random() * characters.size());
			output.append(characters.remove(randPicker));
		}
		letterString = output.toString();

		RelativeLayout lettersContainer = (RelativeLayout) findViewById(R.id.game_lettersContainer);
		lettersContainer.removeAllViews();

		// Tile width is an eighth of the screen width less 20 pixels, rounded: (720 - 20) / 8 =
		// 87.5, so 88 pixels.
		final int pixels = (int) ((getResources().getDisplayMetrics().widthPixels - 20) / 8.0f + 0.5f);
		// Rows round up, with at least one row: 17 letters need (17 + 7) / 8 = 3 rows.
		int rowsNeeded = Math.max(1, (letterString.length() + 7) / 8);

		LinearLayout.LayoutParams lettersContainerLP = (LinearLayout.LayoutParams) lettersContainer.getLayoutParams();
		// Rows are 1.12 tiles tall plus 10 pixels: 88 * 1.12 * 3 + 10 = 305.68, so 305.
		lettersContainerLP.height = (int) ((double) (pixels * 1.12) * rowsNeeded + 10.0f);
		lettersContainer.setLayoutParams(lettersContainerLP);

		int rowCount = 0;
		// Row ids start at 1001. The first row is BELOW 1000, which no row has, so the rule is
		// ignored and it sits at the top.
		int lastRowId = 1000;
		LinearLayout currentRow = null;

		letters.clear();
		for (char c : letterString.toCharArray()) {
			final Button letter = createButton(c, pixels);
			letters.add(letter);

			// A new row starts with the first tile and after every 8th.
			if (rowCount == 8 || currentRow == null) {
				rowCount = 0;

				currentRow = new LinearLayout(this);
				currentRow.setId(lastRowId + 1);
				currentRow.setOrientation(LinearLayout.HORIZONTAL);
				lettersContainer.addView(currentRow);
				lastRowId++;

				RelativeLayout.LayoutParams currentRowLP = (RelativeLayout.LayoutParams) currentRow.getLayoutParams();
				currentRowLP.addRule(RelativeLayout.BELOW, lastRowId - 1);
				currentRowLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
				currentRow.setLayoutParams(currentRowLP);
			}

			currentRow.addView(letter);

			LinearLayout.LayoutParams letterLP = (LinearLayout.LayoutParams) letter.getLayoutParams();
			letterLP.rightMargin = 1;
			letter.setLayoutParams(letterLP);

			rowCount++;
		}
	}

	private Button createButton(char c, int pixels) {
		Button letterButton = new Button(this);
		letterButton.setText("" + c);
		letterButton.setOnTouchListener(this);
		letterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.letter));

		final Typeface typefaceHeader = Typeface.createFromAsset(getAssets(), "fonts/LilitaOne-Regular.ttf");
		letterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		letterButton.setTypeface(typefaceHeader);
		letterButton.setTextColor(0xFF0F0F0F);
		letterButton.setShadowLayer(1, 0, 0, Color.WHITE);

		// The height is 1.12 times the width, the same factor the container height uses.
		letterButton.setLayoutParams(new LinearLayout.LayoutParams(pixels, (int) (pixels * 1.12)));

		return letterButton;
	}

	/**
	 * A touch on a tile starts its drag.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Returning true for ACTION_DOWN claims the gesture for the drag; other events return
		// false.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDragController.startDrag(v, mDragLayer, v, DragController.DRAG_ACTION_MOVE);
			return true;
		}
		return false;
	}

	// ----------------------------------------
	// Checking the words
	// ----------------------------------------

	private ArrayList<LetterTarget> wordLetters(int word) {
		// Any number but 1 or 2 gives word 3.
		switch (word) {
			case 1:
				return word1Letters;
			case 2:
				return word2Letters;
			default:
				return word3Letters;
		}
	}

	/**
	 * Called after each drop on a slot. A word whose slots are all filled is correct when it spells
	 * its own word, or another word of the same length (then the two rows swap words). Correct
	 * words lock; the third one completes the level.
	 */
	@Override
	public void checkCorrect() {
		// An empty list means no board is built yet. Once the level is complete, later drops
		// change nothing.
		if (word1Letters.size() == 0 || word2Letters.size() == 0 || word3Letters.size() == 0 || isComplete) {
			return;
		}
		boolean allComplete = true;
		for (int word = 1; word <= 3; word++) {
			if (!checkWordCorrect(word)) {
				allComplete = false;
			}
		}
		if (allComplete) {
			levelComplete();
		}
	}

	/**
	 * Checks one word as SponsoredImageAdapter.checkCorrect does for each of its three words.
	 */
	private boolean checkWordCorrect(int word) {
		ArrayList<LetterTarget> letters = wordLetters(word);
		int check = checkWord(word);
		// check is 1 for a full row and 2 for a correct one, as checkWord returns them.
		boolean allSet = check == 1 || check == 2;
		boolean complete = check == 2;

		// A full row that is not its own word may still spell another row's word of the same
		// length.
		if (allSet && !complete) {
			// The other two words, in order
			for (int other = 1; other <= 3 && !complete; other++) {
				ArrayList<LetterTarget> otherLetters = wordLetters(other);
				// The first match wins. After the flip, both rows' slots expect each other's
				// letters.
				if (other != word && letters.size() == otherLetters.size() && areLettersCorrect(letters, otherLetters)) {
					flipLetters(letters, otherLetters);
					complete = true;
				}
			}
			// checkCorrect checks every row after each drop, so a full wrong row plays this sound
			// again on every later drop.
			if (!complete && wordsInAPic.getGameSounds(this)) {
				wordsInAPic.playIncorrect();
			}
		}

		if (complete) {
			boolean unlocked = false;
			for (LetterTarget target : letters) {
				if (!target.isLocked()) {
					unlocked = true;
				}
			}
			// The sound and the locking happen once, the first time the word is complete.
			if (unlocked) {
				if (wordsInAPic.getGameSounds(this)) {
					wordsInAPic.playCorrect();
				}
				for (LetterTarget target : letters) {
					if (!target.isLocked()) {
						target.lockLetter();
					}
				}
			}
		}
		return complete;
	}

	/**
	 * Whether the tiles placed on word spell otherWord, letter by letter.
	 */
	private boolean areLettersCorrect(ArrayList<LetterTarget> word, ArrayList<LetterTarget> otherWord) {
		for (int i = 0; i < word.size(); i++) {
			// Called only for rows whose slots all report isSet.
			if (!word.get(i).currentLetter.getText().equals(otherWord.get(i).letter + "")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Swaps the expected letters of two rows, so each slot expects the tile sitting on it.
	 */
	private void flipLetters(ArrayList<LetterTarget> word, ArrayList<LetterTarget> otherWord) {
		// Both lists have the same length, which the caller checks.
		for (int i = 0; i < word.size(); i++) {
			char tmpLetter = otherWord.get(i).letter;
			otherWord.get(i).letter = word.get(i).letter;
			word.get(i).letter = tmpLetter;
		}
	}

	// 0 = word has yet to be set, 1 = word is set, 2 = word is complete
	private int checkWord(int word) {
		// A word with no slots counts as complete; checkCorrect returns early before that can
		// happen.
		boolean wordComplete = true;
		boolean wordAllSet = true;

		for (LetterTarget target : wordLetters(word)) {
			if (!target.isCorrect()) { wordComplete = false; }
			if (!target.isSet()) { wordAllSet = false; }
		}

		return wordComplete ? 2 : wordAllSet ? 1 : 0;
	}

	/**
	 * The third word is found: the level's coins are paid (times the coin booster), the player
	 * moves on to the next level, and the level complete overlay shows.
	 */
	private void levelComplete() {
		// Set first, so drops made while the overlay shows are ignored and a sync keeps this
		// board.
		isComplete = true;
		// Kept for the brag callback, which may run after the next level has loaded.
		final int finishedLevel = currentLevel;

		if (wordsInAPic.getGameSounds(this)) {
			wordsInAPic.playComplete();
		}

		// The base coins times the factor: with a factor of 3 that is 9 coins.
		wordsInAPic.increaseCoins(LEVEL_COMPLETE_COINS * wordsInAPic.coinBoostFactor());
		wordsInAPic.nextLevel();
		updateCoins();

		if (wordsInAPic.isFacebookConnected()) {
			wordsInAPic.postLevelComplete(finishedLevel, this);
		}

		LevelCompleteControl levelCompleteControl = new LevelCompleteControl(this, rootLayout);
		levelCompleteControl.setEventListener(new LevelCompleteControl.LevelCompleteControlEventListener() {
			@Override
			public void loadNextLevel() {
				// Acts only while the finished board is up; showLevel clears isComplete.
				if (isComplete) {
					// The ad pacing (never for the ad-free version) decides; the next level loads at once.
					if (interstitial.isReady() && wordsInAPic.shouldShowSplash()) {
						interstitial.show();
					}
					loadLevel();
					if (!wordsInAPic.isFacebookInviteSeen()) {
						showInviteFriends();
					}
				}
			}

			@Override
			public void checkoutFriends() {
				startActivity(new Intent(GameActivity.this, FacebookFriendsStatusActivity.class));
			}

			@Override
			public void bragLevelComplete() {
				wordsInAPic.postLevelComplete(finishedLevel, GameActivity.this);
			}
		});
		levelCompleteControl.showDialog();
	}

	private void showInviteFriends() {
		InviteFacebookFriendsControl inviteControl = new InviteFacebookFriendsControl(this, rootLayout);
		inviteControl.setEventListener(new InviteFacebookFriendsControl.InviteFacebookFriendsControlEventListener() {
			@Override
			public void inviteCompleted() {
				updateCoins();
			}
		});
		inviteControl.showDialog();
	}

	// ----------------------------------------
	// Help: reveal a letter
	// ----------------------------------------

	/**
	 * Lets the player pick the word to reveal a letter in; without the coins for it the store
	 * opens instead.
	 */
	private void showRevealLetter() {
		// Checked before the dialog opens; the coins are taken in revealLetter.
		if (wordsInAPic.getCoins() < REVEAL_LETTER_COINS) {
			showStore();
			return;
		}
		RevealLetterControl revealLetterControl = new RevealLetterControl(this, rootLayout);
		revealLetterControl.setEventListener(new RevealLetterControl.RevealLetterControlEventListener() {
			@Override
			public void revealLetterInWord(int wordNo) {
				revealLetter(wordNo);
			}

			@Override
			public void revealLetterCanceled() {
			}
		});
		revealLetterControl.showDialog();
	}

	/**
	 * Reveals the first slot of the word that does not yet hold its letter: a tile with that
	 * letter leaves the pool (or a slot where it does not belong) for the slot, which locks.
	 */
	private void revealLetter(int wordNo) {
		for (LetterTarget target : wordLetters(wordNo)) {
			// Locked slots already hold their letter. A slot whose tile is correct is skipped too.
			if (!target.isLocked() && !target.isCorrect()) {
				Button tile = getLetter("" + target.letter);
				if (tile == null) {
					// Every such tile sits in a slot: take one from a slot that is not locked.
					for (int word = 1; word <= 3 && tile == null; word++) {
						for (LetterTarget other : wordLetters(word)) {
							if (!other.isLocked() && other.currentLetter != null && other.currentLetter.getText().toString().equals("" + target.letter)) {
								tile = other.currentLetter;
								other.setButton(null);
								break;
							}
						}
					}
				}
				// The tile goes on the slot from the pool, or from the slot it was taken off just
				// above.
				target.setButton(tile);
				target.reveal();

				// A negative increase pays for the reveal.
				wordsInAPic.increaseCoins(-REVEAL_LETTER_COINS);
				updateCoins();
				if (wordsInAPic.getGameSounds(this)) {
					wordsInAPic.playFlip();
				}
				// The revealed letter may complete its word or the level.
				checkCorrect();
				return;
			}
		}
	}

	/**
	 * The first tile in the pool with the letter, or null when none is left there.
	 */
	private Button getLetter(String letter) {
		for (Button b : letters) {
			// Only VISIBLE tiles count as left in the pool.
			if (b.getText().toString().equals(letter) && b.getVisibility() == View.VISIBLE) {
				return b;
			}
		}
		return null;
	}

	private void enlargeImage() {
		new EnlargeImageControl(this, rootLayout).showDialog(image);
	}

	// ----------------------------------------
	// Store
	// ----------------------------------------

	private void showStore() {
		// A new store each time; activity results go to the latest one.
		store = new StoreControl(this, rootLayout);
		store.setEventListener(this);
		store.showDialog();
	}

	@Override
	public void coinsPurchased() {
		// Posted to the UI thread, since the store's callbacks may come on another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateCoins();
			}
		});
	}

	@Override
	public void coinPurchaseCancelled() { }

	@Override
	public boolean handlePurchaseResponse(int requestCode, int resultCode, Intent data) {
		if (store != null && store.mHelper != null) {
			return store.mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result the store takes goes no further.
		if (handlePurchaseResponse(requestCode, resultCode, data)) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Results the store did not take may belong to the Facebook login.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
