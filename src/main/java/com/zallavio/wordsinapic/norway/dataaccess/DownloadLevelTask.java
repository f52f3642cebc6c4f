/*
 * Downloads one level's image into cacheDir as level_<level>.jpg and reports the outcome together
 * with the level number. A file already present counts as done, with no request. Otherwise the
 * body is copied over HTTP GET; an empty body or any exception deletes the file and yields false,
 * logging the server's error body when there is one. The execute arguments are ignored. The
 * directory, URL and level come only from the three-argument constructor, and the listener from
 * setCompleteListener or the one-argument constructor, so set both before execute.
 */
package com.zallavio.wordsinapic.norway.dataaccess;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class DownloadLevelTask extends AsyncTask<String, Object, Boolean> {

    private File cacheDir;
    private String image_url;
    private int level;
    private LevelDownloadTaskCompleteListener<Boolean> callback;

    public DownloadLevelTask() {}

    public DownloadLevelTask(File cacheDir, String image_url, int level) {
        this.cacheDir = cacheDir;
        this.image_url = image_url;
        this.level = level;
    }

    /**
     * Instantiates a new AsyncTask. This constructor will create a new AsyncTask
     * that will call the <code>onTaskComplete</code> method when the task is
     * completed.
     *
     * @param callback
     *            The <code>LevelDownloadTaskCompleteListener</code> that will be
     *            notified when the task is completed.
     */
    public DownloadLevelTask(LevelDownloadTaskCompleteListener<Boolean> callback) {
        this.callback = callback;
    }

    public void setCompleteListener(LevelDownloadTaskCompleteListener<Boolean> callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... ignore) {
        // e.g. level 7 is cached as level_7.jpg, the same name later runs check for.
        String level_image_name = "level_" + level + ".jpg";
        File cacheFile = new File(cacheDir, level_image_name);
        // An existing file is trusted without being read, and the task returns true.
        if (!cacheFile.exists()) {
            HttpURLConnection conn = null;
            try {
                URL imageURL = new URL(image_url);
                conn = (HttpURLConnection) imageURL.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/4.0");
                conn.setUseCaches(false);
                // Bounds the connect phase at 30 seconds.
                conn.setConnectTimeout(30000);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.connect();
                // For an HTTP error status this throws, which sends control to the catch that
                // reads the error body.
                InputStream imageStream = conn.getInputStream();

                OutputStream output = new FileOutputStream(cacheFile);
                // Stays false for a zero-length body, so an empty file is not left behind as a
                // cached level.
                boolean somethingDownloaded = false;
                try {
                    byte[] buffer = new byte[1024];
                    int bytesRead = 0;
                    while ((bytesRead = imageStream.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);     // write
                        somethingDownloaded = true;
                    }
                    output.flush();
                } finally {
                    output.close();
                    imageStream.close();
                }

                if (somethingDownloaded)
                    return true;
                else {
                    cacheFile.delete();
                    return false;
                }
            }
            catch(Exception e) {
                // A download cut off midway leaves no file, so a later run tries again
                cacheFile.delete();
                try {
                    // No connection or no error body when the request failed before a response
                    if (conn != null) {
                        final InputStream errorStream = conn.getErrorStream();
                        if (errorStream != null) {
                            final StringWriter writer = new StringWriter();
                            IOUtils.copy(errorStream, writer, "UTF-8");
                            final String theString = writer.toString();
                            Log.e("Words in a Pic - norway", theString);
                            errorStream.close();
                        }
                        // Also closes the response stream when the cache file could not be made
                        conn.disconnect();
                    }
                } catch (IOException ee) {

                }
                return false;
            }
        } else {
            return true;
        }
    }
    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread; with no listener the result is dropped.
        if (callback != null) { callback.onTaskComplete(result, level); }
    }

    public interface LevelDownloadTaskCompleteListener<T> {
        public void onTaskComplete(T result, int level);
    }
}
