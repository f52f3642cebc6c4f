/*
 * Keeps the game's app-wide state for the whole process. Progress, coins, purchases and one-shot
 * flags live in a single private SharedPreferences file, and each setter commits at once. At
 * start-up it applies a saved language and preloads six sound effects, and onConfigurationChanged
 * re-applies the chosen locale later. syncZallavioDBUser reconciles device levels and coins with a
 * remote ZallavioUser record; when there is no current user, it first creates one from a Facebook
 * /me request. shouldShowSplash limits how often a splash may show, using an interval that
 * JsonDownloadTask fetches and hands back through onTaskComplete.
 */
package com.zallavio.wordsinapic.norway.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.zallavio.qiiwidb.ZallavioDB;
import com.zallavio.qiiwidb.ZallavioInstallation;
import com.zallavio.qiiwidb.ZallavioUser;
import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.norway.dataaccess.JsonDownloadTask;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AsyncTaskCompleteListener so that the JsonDownloadTask started in shouldShowSplash
 * reports its result to onTaskComplete on this same object.
 */
public class WordsInAPic extends Application implements
		AsyncTaskCompleteListener<String> {
	/**
	 * Callback for syncZallavioDBUser, invoked when a sync run ends, including the fetch, sign-up
	 * and exception failure paths. Callers may pass null. When the level question dialog is shown,
	 * no call happens in that run; it comes from the run that the dialog answer starts.
	 */
	public static interface ZallavioDBSyncCompletedListener {
		public void syncCompleted();
	}

	// Flavor settings
	public static boolean AMAZON = false;

	/**
	 * Every preference in this class goes into this one file. Language-specific values add a
	 * language code to the key, for example "max_level_da" or "da_level".
	 */
	private static final String PREFS_NAME = "WordsInAPicSettingsFile";

	private boolean isSSAVideoAvaliable;

	/**
	 * Splash interval in minutes. -1 means the settings download has not been started in this
	 * process. shouldShowSplash sets it to 6 while the download runs, and onTaskComplete replaces
	 * it with the server value.
	 */
	private long minuteInterval = -1;
	/**
	 * Stays 0 until onTaskComplete parses the settings response; then it holds the server value,
	 * or 50 when the field is absent.
	 */
	private int vunglePercentage;

	/**
	 * Filled the same way as vunglePercentage, from "free_store_vungle_percentage" with 50 as the
	 * default.
	 */
	private int freeStoreVunglePercentage;

	// audio specific variables
	private MediaPlayer mPlayerAchievementComplete;
	/**
	 * Each player is created once in setupSounds. A player is null when MediaPlayer.create fails,
	 * and the play methods check for that.
	 */
	private MediaPlayer mPlayerComplete;
	private MediaPlayer mPlayerCorrect;
	private MediaPlayer mPlayerDrop;
	private MediaPlayer mPlayerFlip;
	private MediaPlayer mPlayerIncorrect;

	private SupersonicAdsPublisherAgent mSupersonicAdsAgent;

	/**
	 * Null until a user-selected language has been applied, in onCreate or setLocale.
	 * onConfigurationChanged only re-applies the locale when this is set.
	 */
	private Locale locale = null;

	// reapply the selected locale
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A configuration change, such as rotation, delivers the system locale. Overwriting
		// newConfig.locale and updating the base resources keeps the chosen language instead of
		// reverting to the device language.
		super.onConfigurationChanged(newConfig);

		if (locale != null) {
			newConfig.locale = locale;
			Locale.setDefault(locale);
			getBaseContext().getResources().updateConfiguration(newConfig,
					getBaseContext().getResources().getDisplayMetrics());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		Configuration config = getBaseContext().getResources()
				.getConfiguration();

		// An empty saved language means none was ever chosen. The switch only happens when a
		// language is saved and it differs from the current configuration language.
		String lang = settings.getString("SELECTED_LANGUAGE", "");
		if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
			locale = new Locale(lang);
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext()
					.getResources()
					.updateConfiguration(
							config,
							getBaseContext().getResources()
									.getDisplayMetrics());
		} else {
			// Reached on first run, and also when the saved language already matches the
			// configuration. In both cases the resource LANGUAGE_CODE is stored as the selected
			// language, so later runs always find a non-empty value.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("SELECTED_LANGUAGE", getBaseContext()
					.getResources().getString(R.string.LANGUAGE_CODE));
			editor.commit();
		}

		// The sounds are loaded once per process, so the play methods called from anywhere in the
		// app reuse the same players.
		setupSounds();

		// The install time is written only when none is stored, so it keeps the first launch time
		// across restarts.
		if (getInstallTime() == -1) {
			setInstallTime();
		}
		// Must run before any ZallavioUser or ZallavioInstallation call, which syncZallavioDBUser
		// and increaseCoins make.
		ZallavioDB.initialize(this, "api.puzzle-host.example");

	}

	// ----------------------------------------
	// Video handling
	// ----------------------------------------

	public boolean isSSAVideoAvaliable() {
		return isSSAVideoAvaliable;
	}

	public int getVunglePercentage() {
		return vunglePercentage;
	}

	public int getFreeStoreVunglePercentage() {
		return freeStoreVunglePercentage;
	}

	// ----------------------------------------
	// ZALLAVIO handling
	// ----------------------------------------

	public void removeDownloadedLevel(String language_code, int level) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Key format is "downloaded_level_<language>_<level>", for example
		// "downloaded_level_da_12". It matches the key that addDownloadedLevel writes.
		editor.remove("downloaded_level_" + language_code + "_" + level);
		editor.commit();
	}

	public void addDownloadedLevel(String language_code, int level,
			String word1, String word2, String word3, Number unlockTime) {
		try {
			// Stores the three words and the unlock time as one JSON string, so getDownloadedLevel
			// can rebuild the object in one parse.
			JSONObject levelJson = new JSONObject();
			levelJson.put("word1", word1);
			levelJson.put("word2", word2);
			levelJson.put("word3", word3);
			levelJson.put("unlock_time", unlockTime);

			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("downloaded_level_" + language_code + "_" + level,
					levelJson.toString());
			editor.commit();

			// Max level and last sync level only move upward. With a stored max of 4, adding level
			// 6 sets both to 6; adding level 3 later leaves both at 6. With no stored value
			// getMaxLevel yields 0, so any positive level raises it.
			int currentMaxLevel = getMaxLevel(language_code);
			if (currentMaxLevel == -1 || currentMaxLevel < level) {
				setMaxLevel(language_code, level);
				setLastSyncLevel(level, language_code);
			}

		} catch (JSONException e) {
			// this should never happen, the App wont work anyway
		}
	}

	/**
	 * Always reads the language of the current resources (LANGUAGE_CODE), not a caller-given one.
	 * A level never downloaded gives an empty JSONObject from the "{}" default; null is returned
	 * only if the stored text fails to parse.
	 */
	public JSONObject getDownloadedLevel(int level) {
		JSONObject object = null;
		try {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			String levelJsonString = settings.getString("downloaded_level_"
					+ getResources().getString(R.string.LANGUAGE_CODE) + "_"
					+ level, "{}");
			object = new JSONObject(levelJsonString);
		} catch (JSONException e) {
			// this should never happen, the App wont work anyway
		}

		return object;
	}

	public long getInstallTime() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// -1 means no install time has been recorded; onCreate relies on that value.
		return settings.getLong("install_time", -1);
	}

	public void setInstallTime() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Stored in seconds since the epoch. The invite and splash timestamps elsewhere in this
		// class use milliseconds.
		editor.putLong("install_time", new Date().getTime() / 1000);
		editor.commit();
	}

	public int getMaxLevel(String language_code) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Defaults to 0 when no level has been downloaded for the language.
		return settings.getInt("max_level_" + language_code, 0);
	}

	public void setMaxLevel(String language_code, int maxLevel) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("max_level_" + language_code, maxLevel);
		editor.commit();
	}

	public int getLastSyncLevel(String language_code) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getInt("last_sync_level_" + language_code, 0);
	}

	public void setLastSyncLevel(int level, String language_code) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("last_sync_level_" + language_code, level);
		editor.commit();
	}

	public void saveLevelState(String levelState) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Scoped to the current resource language, so each language keeps its own saved level
		// state. getLevelState returns null when nothing has been saved for it.
		editor.putString(
				"level_state_" + getResources().getString(R.string.LANGUAGE_CODE),
				levelState);
		editor.commit();
	}

	public String getLevelState() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getString(
				"level_state_" + getResources().getString(R.string.LANGUAGE_CODE),
				null);
	}

	/**
	 * Stores the answer to the level sync question. 0 means not asked yet, 1 means take higher
	 * server levels, and 2 means keep device levels. This follows from the dialog buttons in
	 * syncZallavioDBUser.
	 */
	public void setLevelSync(int levelSync) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("level_sync_mode", levelSync);
		editor.commit();
	}

	public int getLevelSync() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		return settings.getInt("level_sync_mode", 0);
	}

	public void setInvited(String userId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// One flag per invited user id, so repeat invites to the same id can be detected with
		// hasInvited.
		editor.putBoolean("invited_" + userId, true);
		editor.commit();
	}

	public boolean hasInvited(String userId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		return settings.getBoolean("invited_" + userId, false);
	}

	public void setEarlyBirdPurchased(int level) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("early_bird_level_" + level, true);
		editor.commit();
	}

	public boolean hasPurchasedEarlyBird(int level) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		return settings.getBoolean("early_bird_level_" + level, false);
	}

	public void setSeenSponsoredImage(long imageId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("sponsored_image_" + imageId, true);
		editor.commit();
	}

	public boolean hasSeenSponsoredImage(long imageId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		return settings.getBoolean("sponsored_image_" + imageId, false);
	}

	public void setFacebookConnected() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("facebook_connected", true);
		editor.commit();
	}

	public void setHasPurchased() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("has_purchased_coins", true);
		editor.commit();
	}

	public boolean hasPurchased() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getBoolean("has_purchased_coins", false);
	}

	/**
	 * Uses the product id itself as the key. This is the same key that setPurchased and
	 * isPurchased use, so all three share these flags.
	 */
	public boolean hasPurchased(String productId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getBoolean(productId, false);
	}

	public int coinBoostFactor() {
		// The x3 booster takes precedence. Owning both boosters gives 3, only x2 gives 2, and
		// neither gives 1.
		return hasPurchased("wordsinapicnorway_coinboosterx3") ? 3
				: (hasPurchased("wordsinapicnorway_coinboosterx2") ? 2 : 1);
	}

	public void syncZallavioDBUser(final Context context,
			final ZallavioDBSyncCompletedListener syncCompleted) {
		// Passes forceAskSync as false, so the level question appears only while the sync mode is
		// still 0.
		syncZallavioDBUser(context, syncCompleted, false);
	}

	/**
	 * Builds a JSON map from language code to device level for the languages listed. A language is
	 * included only when its level is above the default of 1. For example, "da" at level 5 gives
	 * {"da":5}, and "da" at level 1 gives {}.
	 */
	private JSONObject getLevelJson() {
		List<String> languageCodes = Arrays
				.asList(new String[] { "da" });
		JSONObject levelsJson = new JSONObject();
		for (String languageCode : languageCodes) {
			int level = getLevel(languageCode);
			if (level > 1) {
				try {
					levelsJson.put(languageCode, level);
				} catch (JSONException e) {
					// This cant happen
				}
			}
		}
		return levelsJson;
	}

	/**
	 * Has two branches. With a current user, it fetches the remote record and merges levels and
	 * coins. Without one, it asks Facebook for the profile, then logs in or signs up a
	 * ZallavioUser. Any exception thrown while the calls are set up falls through to the outer
	 * catch, which reports completion.
	 */
	public void syncZallavioDBUser(final Context context,
			final ZallavioDBSyncCompletedListener syncCompleted,
			final boolean forceAskSync) {
		try {
			ZallavioUser currentUser = ZallavioUser.getCurrentUser();
			if (currentUser != null) {
				currentUser.fetchInBackground(new ZallavioUser.ZallavioUserResultListener() {
					@Override
					public void userFetched(ZallavioUser u) {

						if (u != null) {
							Log.e("Words in a Pic", "Fetched user");

							// Starts with the device levels. Each language the server also knows
							// is removed in the loop below, so what remains afterwards is the set
							// of languages only the device has.
							JSONObject localLevels = getLevelJson();

							if (u.getLevels() != null) {
								Iterator<String> it = u.getLevels().keys();
								while (it.hasNext()) {
									String languageCode = it.next();
									try {
										final int level = u.getLevels().getInt(
												languageCode); // this
																// is
																// the
																// server
																// level
										localLevels.remove(languageCode);
										// When the server level is higher, the code asks the user
										// if the mode is 0, or if a forced ask is requested and
										// the mode is not 1. Example: mode 2 with forceAskSync
										// true shows the dialog again; mode 1 copies the server
										// level silently.
										if (getLevel(languageCode) < level) { // server
																				// has
																				// higher
																				// level
																				// than
																				// device
											if (getLevelSync() == 0
													|| (getLevelSync() != 1 && forceAskSync)) {
												((Activity) context)
														.runOnUiThread(new Runnable() {
															public void run() {
																// The dialog is posted to the UI thread because the
																// fetch callback may run elsewhere. The context must
																// be an Activity for the cast above to work.
																AlertDialog.Builder builder = new AlertDialog.Builder(
																		context);
																builder.setTitle(
																		context.getResources()
																				.getString(
																						R.string.LEVEL_SYNC_QUESTION_TITLE))
																		.setMessage(
																				String.format(
																						context.getResources()
																								.getString(
																										R.string.LEVEL_SYNC_QUESTION_TEXT),
																						level))
																		.setCancelable(
																				false)
																		.setPositiveButton(
																				getResources()
																						.getText(
																								R.string.COMMON_YES),
																				new DialogInterface.OnClickListener() {
																					public void onClick(
																							DialogInterface dialog,
																							int id) {
																						// "Yes" stores mode 1 and restarts the whole sync
																						// without forcing. The new run copies the higher
																						// server levels instead of asking again.
																						setLevelSync(1);
																						syncZallavioDBUser(
																								context,
																								syncCompleted);
																					}
																				})
																		.setNegativeButton(
																				getResources()
																						.getText(
																								R.string.COMMON_NO),
																				new DialogInterface.OnClickListener() {
																					public void onClick(
																							DialogInterface dialog,
																							int id) {
																						// "No" stores mode 2 and restarts the sync. The new
																						// run keeps the device levels, unless a later sync
																						// forces the question.
																						setLevelSync(2);
																						syncZallavioDBUser(
																								context,
																								syncCompleted);
																					}
																				});
																AlertDialog alert = builder
																		.create();
																alert.show();

															}
														});
												// Leaves this run before the remaining languages,
												// coins and installation link are handled. The
												// restarted sync redoes all of them and then calls
												// syncCompleted.
												return; // The dialog answer
														// starts a new sync
											} else {
												// Mode 1 adopts the server level. Mode 2 keeps the
												// device level, and the remote value is not lowered
												// either.
												if (getLevelSync() == 1) {
													setLevel(level,
															languageCode); // This
																			// level
																			// is
																			// from
																			// the
																			// server
												} // else keep the local level
											}
										} else if (getLevel(languageCode) > level) {
											// The device level is higher, so the remote record is
											// raised to match it.
											u.setLevel(
													getLevel(languageCode),
													languageCode); // Set the
																	// remote
																	// level to
																	// the value
																	// we have on
																	// the
																	// device
										}
									} catch (JSONException e) {
										// this is bad, got a level which
										// didn't have a numeric value
									}
								}
							}
							// Pushes the levels of languages the server record did not list at
							// all.
							Iterator<String> localLevelsIt = localLevels.keys();
							while (localLevelsIt.hasNext()) {
								try {
									String languageCode = localLevelsIt.next();
									int level = localLevels
											.getInt(languageCode);
									u.setLevel(level, languageCode);
								} catch (JSONException e) {
									// Can't happen
								}
							}
							// Always set coins to the most recent number
							setCoins(u.getCoins());

							// The installation is linked to this user only when it has no user or
							// a different one. Either way the sync then reports completion.
							ZallavioInstallation installation = ZallavioInstallation
									.getCurrentInstallation();

							if (installation.getUser() != null
									&& installation.getUser().equals(u)) {
								if (syncCompleted != null)
									syncCompleted.syncCompleted();
								return;
							}

							installation.setUser(u);
							installation.saveInstallationUserInBackground();

							if (syncCompleted != null)
								syncCompleted.syncCompleted();
							return;
						} else if (syncCompleted != null) {
							// The fetch failed (no network or no answer): the sync ends here.
							syncCompleted.syncCompleted();
						}
					}
				});
			} else { // No current user, try and make an user
				// Without a current user, the Facebook profile supplies the ids used to log in or
				// create the remote user.
				Bundle params = new Bundle();
				params.putString("fields", "email,name,id,third_party_id");
				Request meRequest = new Request(Session.getActiveSession(),
						"/me", params, null, new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
								try {
									GraphObject meGO = response
											.getGraphObject();
									// A missing graph object, or a missing id, third_party_id or
									// email field, throws. The catch below then ends the sync
									// through syncCompleted.
									JSONObject me = meGO.getInnerJSONObject();
									final String facebookId = me
											.getString("id");
									final String thirdPartyId = me
											.getString("third_party_id");
									final String email = me.getString("email");

									// When login finds an existing remote user, the whole sync
									// runs again with the same listener and force flag. When it
									// finds none, a new user is created.
									ZallavioUser.loginInBackground(facebookId,
											thirdPartyId,
											new ZallavioUser.ZallavioUserResultListener() {

												@Override
												public void userFetched(
														ZallavioUser u) {
													if (u != null) {
														// We already have
														// user on server, sync
														// again
														syncZallavioDBUser(
																context,
																syncCompleted,
																forceAskSync);
													} else { // Need to create
																// the user on
																// the server
														ZallavioUser zallavioUser = new ZallavioUser();
														zallavioUser.facebookId = facebookId;
														zallavioUser.thirdPartyId = thirdPartyId;
														zallavioUser.email = email;
														zallavioUser.coins = getCoins();
														zallavioUser.levels = getLevelJson();
														zallavioUser
																.signupInBackground(new ZallavioUser.ZallavioUserResultListener() {

																	@Override
																	public void userFetched(
																			ZallavioUser u) {
																		if (u != null) {
																			// Links the installation exactly as the fetch branch
																			// does, then reports completion.
																			ZallavioInstallation installation = ZallavioInstallation
																					.getCurrentInstallation();

																			if (installation
																					.getUser() != null
																					&& installation
																							.getUser()
																							.equals(u)) {
																				if (syncCompleted != null)
																					syncCompleted
																							.syncCompleted();
																				return;
																			}

																			installation
																					.setUser(u);
																			installation
																					.saveInstallationUserInBackground();

																			if (syncCompleted != null)
																				syncCompleted
																						.syncCompleted();
																			return;
																		} else if (syncCompleted != null) {
																			// The sign-up failed: the sync ends here.
																			syncCompleted
																					.syncCompleted();
																		}
																	}
																});
													}
												}
											});
								} catch (Exception e) {
									if (syncCompleted != null) {
										// FALLBACK since we can't get server
										// sync right now
										// maybe there is no internet connection
										// or similar
										syncCompleted.syncCompleted();
									}
								}
							}
						});
				// Runs the /me request synchronously, blocking the calling thread until the
				// request completes.
				Request.executeAndWait(meRequest);
			}
		} catch (Exception e) {
			// FALLBACK since we can't get server sync right now
			// maybe there is no internet connection or similar
			if (syncCompleted != null) {
				// Any exception raised while setting up the sync ends it here, so the caller is
				// not left waiting.
				syncCompleted.syncCompleted();
			}
		}
	}

	// -------------------------------
	// ZALLAVIO End
	// -------------------------------

	public boolean isFacebookConnected() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Only setFacebookConnected writes this flag, and nothing in this class clears it.
		return settings.getBoolean("facebook_connected", false);
	}

	public void setIntroductionSeen() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("introduction_seen", true);
		editor.commit();
	}

	public boolean isIntroductionSeen() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getBoolean("introduction_seen", false);
	}

	public void setFacebookInviteSeen() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("facebook_invite_seen", true);
		editor.commit();
	}

	public void setFacebookInviteCancelled() {
		// Milliseconds since the epoch. isFacebookInviteSeen compares this value against the
		// current time.
		final long now = new Date().getTime();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong("facebook_invite_cancelled", now);
		editor.commit();
	}

	public void setFacebookInviteCompleted() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// -1 clears any pending cancellation, so the invite stays seen for good.
		editor.putLong("facebook_invite_cancelled", -1);
		editor.commit();
	}

	/**
	 * Returns false when the invite was never seen. If it was seen but cancelled more than 48
	 * hours ago, the timestamp is cleared and false is returned once. Example: cancelled at time T
	 * and checked at T+49h gives false, and the next check gives true because the timestamp is now
	 * -1.
	 */
	public boolean isFacebookInviteSeen() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean seen = settings.getBoolean("facebook_invite_seen", false);
		if (seen) {
			final long cancelledTime = settings.getLong(
					"facebook_invite_cancelled", -1);
			if (cancelledTime != -1) {
				final long now = new Date().getTime();
				final long minTime = 172800 * 1000; // 48 hours in milliseconds
				if (now - cancelledTime > minTime) { // More than 48 hours since
														// the user had cancelled
					SharedPreferences.Editor editor = settings.edit();

					editor.putLong("facebook_invite_cancelled", -1);
					editor.commit();
					return false;
				}
			}
		}
		return seen;
	}

	public void setPopupSeen(String identifier) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// One flag per popup identifier, for example "popup_seen_store".
		editor.putBoolean("popup_seen_" + identifier, true);
		editor.commit();
	}

	public boolean isPopupSeen(String identifier) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getBoolean("popup_seen_" + identifier, false);
	}

	/**
	 * Saves the code so onCreate applies it on the next launch. It also sets the locale field so
	 * onConfigurationChanged keeps re-applying it during this process.
	 */
	public void setLocale(String code) {
		// We have changed the language settings
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("SELECTED_LANGUAGE", code);
		editor.commit();

		Configuration config = getBaseContext().getResources()
				.getConfiguration();

		locale = new Locale(code);
		Locale.setDefault(locale);
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(
				config,
				getBaseContext().getResources().getDisplayMetrics());
	}

	// ----------------------------------------
	// Handle audio sounds
	// ----------------------------------------
	public void setupSounds() {
		// MediaPlayer.create returns null if a sound cannot be prepared. That is why every play
		// method checks for null first.
		mPlayerAchievementComplete = MediaPlayer.create(this, R.raw.complete);
		mPlayerComplete = MediaPlayer.create(this, R.raw.applause);
		mPlayerCorrect = MediaPlayer.create(this, R.raw.correct);
		mPlayerIncorrect = MediaPlayer.create(this, R.raw.incorrect_new);
		mPlayerFlip = MediaPlayer.create(this, R.raw.flip);
		mPlayerDrop = MediaPlayer.create(this, R.raw.drop);
	}

	// Sound player
	public void playAchievementComplete() {
		// A sound that is already playing is rewound to the start rather than started twice. A
		// finished or idle player is started again, which plays it from the beginning.
		if (mPlayerAchievementComplete != null) {
			if (mPlayerAchievementComplete.isPlaying()) {
				mPlayerAchievementComplete.seekTo(0);
			} else {
				mPlayerAchievementComplete.start();
			}
		}
	}

	public void playComplete() {
		if (mPlayerComplete != null) {
			if (mPlayerComplete.isPlaying()) {
				mPlayerComplete.seekTo(0);
			} else {
				mPlayerComplete.start();
			}
		}
	}

	public void playCorrect() {
		if (mPlayerCorrect != null) {
			if (mPlayerCorrect.isPlaying()) {
				mPlayerCorrect.seekTo(0);
			} else {
				mPlayerCorrect.start();
			}
		}
	}

	public void playIncorrect() {
		if (mPlayerIncorrect != null) {
			if (mPlayerIncorrect.isPlaying()) {
				mPlayerIncorrect.seekTo(0);
			} else {
				mPlayerIncorrect.start();
			}
		}
	}

	public void playFlip() {
		if (mPlayerFlip != null) {
			if (mPlayerFlip.isPlaying()) {
				mPlayerFlip.seekTo(0);
			} else {
				mPlayerFlip.start();
			}
		}
	}

	public void playDrop() {
		if (mPlayerDrop != null) {
			if (mPlayerDrop.isPlaying()) {
				mPlayerDrop.seekTo(0);
			} else {
				mPlayerDrop.start();
			}
		}
	}

	// end sound player

	public List<String> getMissingPermissions(List<String> required) {
		// With no open session, the given list itself is returned, and every permission counts as
		// missing. Otherwise a new list holds the required permissions the session lacks, in their
		// original order.
		if (Session.getActiveSession() == null
				|| !Session.getActiveSession().isOpened())
			return required;
		List<String> newPermissions = new ArrayList<String>();
		List<String> permissions = Session.getActiveSession().getPermissions();
		for (final String required_permission : required) {
			if (!permissions.contains(required_permission)) {
				newPermissions.add(required_permission);
			}
		}
		return newPermissions;
	}

	public void setPurchased(String skuId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// The SKU id is the raw key, shared with isPurchased and hasPurchased(String).
		editor.putBoolean(skuId, true);
		editor.commit();
	}

	public boolean isPurchased(String skuId) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getBoolean(skuId, false);
	}

	public void setAchievementPosted(int level) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("achievement_posted_" + level, true);
		editor.commit();
	}

	public boolean isAchievementPosted(int level) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getBoolean("achievement_posted_" + level, false);
	}

	public boolean hasAdFreeVersion() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The flavor flag AMAZON picks which ad-free product key is checked.
		return settings.getBoolean(AMAZON ? "wordsinapic_adfree" : "wordsinapicnorway_adfree", false);
	}

	public void increaseCoins(int addCoins) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// An absent value counts as 200. On a fresh install, adding 50 stores 250. A negative
		// amount subtracts, and no lower bound is applied.
		int coins = settings.getInt("coins", 200);
		coins = coins + addCoins;
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("coins", coins);
		editor.commit();

		// The same delta is forwarded to the remote user when one is logged in, so both counts
		// move together until the next sync overwrites the local value.
		if (ZallavioUser.getCurrentUser() != null) {
			ZallavioUser.getCurrentUser().increaseCoins(addCoins);
		}
	}

	public void setCoins(int coins) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("coins", coins);
		editor.commit();
	}

	public int getCoins() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// 200 is the starting balance returned until coins are first stored.
		return settings.getInt("coins", 200);
	}

	public int getLevel() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The key is "<language>_level" for the current resource language. Levels start at 1 when
		// nothing is stored.
		return settings.getInt(
				getResources().getString(R.string.LANGUAGE_CODE) + "_"
						+ "level", 1);
	}

	public int getLevel(String languageCode) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Uses the same key format as getLevel() but for any language. getLevelJson and the sync
		// logic compare against this value.
		return settings.getInt(languageCode + "_" + "level", 1);
	}

	/**
	 * Raises only the local level of the current resource language. The remote record catches up
	 * on the next syncZallavioDBUser.
	 */
	public void nextLevel() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		int level = settings.getInt(
				getResources().getString(R.string.LANGUAGE_CODE) + "_"
						+ "level", 1);
		level = level + 1;

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(getResources().getString(R.string.LANGUAGE_CODE) + "_"
				+ "level", level);
		editor.commit();
	}

	public void setLevel(int level) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(getResources().getString(R.string.LANGUAGE_CODE) + "_"
				+ "level", level);
		editor.commit();
	}

	public void setLevel(int level, String languageCode) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(languageCode + "_" + "level", level);
		editor.commit();
	}

	public boolean getGameSounds(Context c) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Sounds are on by default until setGameSounds stores false.
		return settings.getBoolean("gameSounds", true);
	}

	public void setGameSounds(boolean value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("gameSounds", value);
		editor.commit();
	}

	/**
	 * The id is generated once and then reused. It joins two 40-character SHA-1 hex strings into
	 * an 80-character id. If hashing throws, "-1" is returned and nothing is saved, so the next
	 * call tries again.
	 */
	public String getMyDeviceId(Context c) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		String myId = settings.getString("myDeviceId", "-1");
		if (myId.equals("-1")) {
			String device_id = Settings.Secure.getString(
					this.getContentResolver(), Settings.Secure.ANDROID_ID);
			Date d = new Date();
			try {
				myId = SHA1(device_id + d.getTime() + d.toString()
						+ (Math.random() * 10000));
				myId = myId + SHA1(myId + (Math.random() * 10000));

				SharedPreferences.Editor editor = settings.edit();
				editor.putString("myDeviceId", myId);
				editor.commit();
			} catch (Exception e) {
			}
		}
		return myId;
	}

	public static String SHA1(String text)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 encodes each character as one byte, so text.length() matches the byte count
		// as long as every character fits that charset.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		byte[] sha1hash = md.digest();
		return convertToHex(sha1hash);
	}

	/**
	 * Writes the high nibble of each byte, then the low nibble, as lowercase hex. Byte 0x3F
	 * becomes "3f". Byte -1 becomes "ff", because the mask keeps only four bits after the
	 * sign-extending shift.
	 */
	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();
		int length = data.length;
		for (int i = 0; i < length; i++) {
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while (++two_halfs < 2);
		}
		return buf.toString();
	}

	/**
	 * Never shows the splash in the ad-free version. The first call only records the current time
	 * and returns false. Later calls return true once the interval has passed, and reset the
	 * timestamp when they do.
	 */
	public boolean shouldShowSplash() {
		if (hasAdFreeVersion()) {
			return false;
		}
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		long lastSplash = settings.getLong("lastSplash", -1);
		long now = new Date().getTime();

		if (lastSplash == -1) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("lastSplash", now);
			editor.commit();
		} else {

			// Make the asynch task which updates the variable if possible and
			// catches exceptions if we got no connection or similar

			try {
				// The settings download starts at most once per process. Meanwhile 6 minutes is
				// used, until onTaskComplete supplies the server value.
				if (minuteInterval == -1) {
					JsonDownloadTask minuteIntervalTask = new JsonDownloadTask(
							this);
					minuteIntervalTask
							.execute("https://api.puzzle-host.example/ads/settings.php");
					minuteInterval = 6;
				}
			} catch (Exception e) {
			}
			if (minuteInterval < 0) {
				// Guards against a negative server value by falling back to 5 minutes.
				minuteInterval = 5;
			}

			long interval = minuteInterval * 60 * 1000;

			// With a 6-minute interval the limit is 360000 ms. A splash last shown 7 minutes ago
			// returns true and restarts the clock; one shown 4 minutes ago returns false.
			if (lastSplash < (now - interval)) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("lastSplash", now);
				editor.commit();
				return true;
			}
		}
		return false;
	}



	@Override
	public void onTaskComplete(String result, String url) {
		// Only the ads settings response is handled. "interval" is required: if it is missing, the
		// exception skips both percentage fields, which keep their previous values.
		if (url.contains("settings.php")) {
			try {
				JSONObject interval = new JSONObject(result);
				minuteInterval = interval.getLong("interval");

				vunglePercentage = interval.optInt("vungle_percentage", 50);
				freeStoreVunglePercentage = interval.optInt(
						"free_store_vungle_percentage", 50);

			} catch (Exception e) {

			}
		}
	}

	// ---------------------------------------------------------------
	// Facebook achievement stuff
	// ---------------------------------------------------------------

	public void postLevelComplete(final int currentLevel,
			final Context context) {
		// With no open session, a session is opened with the login UI shown. The callback retries
		// the post once the state is opened, so context must be an Activity.
		if (Session.getActiveSession() == null
				|| !Session.getActiveSession().isOpened()) {
			Session.openActiveSession((Activity) context, true,
					new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state,
								Exception exception) {
							if (state.isOpened()) {
								postLevelComplete(currentLevel, context);
							}
						}
					});
		} else {
			try {

				// The action object carries a level link containing currentLevel as its query
				// value.
				JSONObject object = new JSONObject(
						" { \"level\": \"http://www.puzzle-host.example/level.php?level="
								+ currentLevel + "\" } ");
				final GraphObject graphObject = GraphObject.Factory
						.create(object);

				// Posts the completion action for the session's user asynchronously. The response
				// is ignored, so failures go unnoticed.
				Request request = Request.newPostRequest(
						Session.getActiveSession(), "me/wordsinapic-norge:complete", graphObject,
						new Request.Callback() {
							@Override
							public void onCompleted(Response response) {
							}
						});
				Request.executeBatchAsync(request);
			} catch (JSONException e) {

			}
		}

	}

	public void postAchievementComplete(final int currentLevel,
			final Context context) {
	}

}
