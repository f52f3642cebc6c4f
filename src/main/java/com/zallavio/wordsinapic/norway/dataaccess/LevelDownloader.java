/*
 * Fetches one level and saves it, starting as soon as it is constructed. With a network up, it
 * asks the server for the highest level. If the wanted level is within it, it fetches that level's
 * JSON and then downloads its image with DownloadLevelTask. On success the words and unlock time
 * are stored through WordsInAPic, and syncMoreLevels may start another downloader for the next
 * level. Each step runs in its task's onPostExecute, so the listener is called on the UI thread.
 * The quiet flag silences both the listener and the no-network toast.
 */
package com.zallavio.wordsinapic.norway.dataaccess;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelDownloader {

    private LevelDownloaderCompleteListener eventListener;
    private WordsInAPic wordsInAPic;
    private int downloadLevel;


    /**
     * Same as passing preload false: the listener and the no-network toast are both used.
     */
    public LevelDownloader(WordsInAPic wordsInAPic, LevelDownloaderCompleteListener eventListener, int level) {
        this.wordsInAPic = wordsInAPic;
        this.eventListener = eventListener;
        downloadLevel = level;
        syncLevel(level, false);
    }

    /**
     * With preload true the download runs quietly, through syncLevel's quiet flag.
     */
    public LevelDownloader(WordsInAPic wordsInAPic, LevelDownloaderCompleteListener eventListener, int level, boolean preload) {
        this.wordsInAPic = wordsInAPic;
        this.eventListener = eventListener;
        downloadLevel = level;
        syncLevel(level, preload);
    }

    private void syncLevel(final int level, final boolean quiet) {
        if (isDataAvailable()) {
            JsonDownloadTask maxLevelTask = new JsonDownloadTask(new AsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskComplete(String result, String requestURL) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A reply that is a bare status code such as "500", or that lacks
                        // max_level, throws here and ends in the catch below.
                        int max_level = json.getInt("max_level");
                        // e.g. asking for level 12 when max_level is 10 fetches nothing and
                        // reports completion only.
                        if (level <= max_level) {
                            JsonDownloadTask levelTask = new JsonDownloadTask(new AsyncTaskCompleteListener<String>() {
                                @Override
                                public void onTaskComplete(String result, String requestURL) {
                                    try {
                                        final JSONObject jsonLevel = new JSONObject(result);
                                        // The level number stored and reported is the one in the
                                        // reply, not the one requested.
                                        DownloadLevelTask imageTask = new DownloadLevelTask(wordsInAPic.getCacheDir(), jsonLevel.getString("image_url"), jsonLevel.getInt("level"));
                                        imageTask.setCompleteListener(new DownloadLevelTask.LevelDownloadTaskCompleteListener<Boolean>() {
                                            @Override
                                            public void onTaskComplete(Boolean result, int level_result) {
                                                // A failed image is reported as completed only,
                                                // with nothing recorded.
                                                if (result) {
                                                    try {
                                                        // A missing word throws JSONException and nothing is
                                                        // stored; optLong gives 0 when unlock_time is
                                                        // absent.
                                                        wordsInAPic.addDownloadedLevel(wordsInAPic.getResources().getString(R.string.LANGUAGE_CODE), level_result, jsonLevel.getString("word1"), jsonLevel.getString("word2"), jsonLevel.getString("word3"), jsonLevel.optLong("unlock_time"));
                                                    } catch (Resources.NotFoundException e) {

                                                    } catch (JSONException e) {

                                                    } finally {
                                                        // Runs even when storing failed, so after every
                                                        // saved image the listener hears levelDownloaded and
                                                        // then levelDownloadCompleted, in that order.
                                                        if (eventListener != null && !quiet) { eventListener.levelDownloaded(); }
                                                        if (eventListener != null && !quiet) { eventListener.levelDownloadCompleted(); }
                                                        // Runs in quiet mode too, so a preload can still
                                                        // chain further downloads.
                                                        syncMoreLevels();
                                                    }
                                                } else if (eventListener != null && !quiet) {
                                                    eventListener.levelDownloadCompleted();
                                                }
                                            }
                                        });
                                        imageTask.execute();
                                    } catch (JSONException e2) {
                                        // The level request failed or lacked a field
                                        if (eventListener != null && !quiet) eventListener.levelDownloadCompleted();
                                    }
                                }
                            });
                            levelTask.execute("https://api.levels.example/get-level.php?level=" + level + "&language_code=" + wordsInAPic.getResources().getString(R.string.LANGUAGE_CODE));
                        } else {
                            if (eventListener != null && !quiet) eventListener.levelDownloadCompleted();
                        }
                    } catch (JSONException e) {
                        // The max-level request failed or answered no max level
                        if (eventListener != null && !quiet) eventListener.levelDownloadCompleted();
                    }
                }
            });
            maxLevelTask.execute("https://api.levels.example/get-android-max-level.php?language_code=" + wordsInAPic.getResources().getString(R.string.LANGUAGE_CODE));
        } else {
            // In quiet mode with no network nothing happens, and the listener is never called.
            if (!quiet) {
                Toast.makeText(wordsInAPic.getBaseContext(), "Could not download level. Enable mobile data to get the new levels...", Toast.LENGTH_LONG).show();
                if (eventListener != null) { eventListener.levelDownloadCompleted(); }
            }
        }
    }

    private void syncMoreLevels() {
        String language_code = wordsInAPic.getResources().getString(R.string.LANGUAGE_CODE);
        // e.g. at level 8 with a max level of 12, 8 + 5 > 12 starts a download of level 13; at
        // level 5 nothing starts.
        int maxLevel = wordsInAPic.getMaxLevel(language_code);
        int myLevel = wordsInAPic.getLevel(language_code);
        if (myLevel + 5 > maxLevel) {
            Log.e("Words in a Pic", "Should download more levels!");
            // The new downloader's listener does nothing. When that download succeeds it runs this
            // check again, so downloads can go on level by level while the check holds and the
            // server has more levels.
            new LevelDownloader(wordsInAPic, new LevelDownloaderCompleteListener() {
                @Override
                public void levelDownloaded() {}
                @Override
                public void levelDownloadCompleted() {}
            }, maxLevel + 1, false);
        }
    }

    private boolean isDataAvailable() {
        ConnectivityManager conxMgr = (ConnectivityManager) wordsInAPic.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNwInfo = conxMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only mobile and Wi-Fi are checked; any other kind of connection counts as no data.
        return (mobileNwInfo != null && mobileNwInfo.isConnected())
            || (wifiNwInfo != null && wifiNwInfo.isConnected());
    }

    /**
     * levelDownloaded comes only after a level image was saved and is followed by
     * levelDownloadCompleted; levelDownloadCompleted alone ends the failure and no-new-level
     * paths.
     */
    public interface LevelDownloaderCompleteListener {
        void levelDownloaded();
        void levelDownloadCompleted();
    }
}
