/*
 * Fetches the text at one URL with HTTP GET in the background and hands it, together with the URL,
 * to an AsyncTaskCompleteListener on the UI thread. The lines of a 200 reply are joined without
 * their line breaks. Any other status returns just its number as text, and a network error returns
 * what was read so far, often nothing, so callers that parse JSON see both as parse failures.
 */
package com.zallavio.wordsinapic.norway.dataaccess;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class JsonDownloadTask  extends AsyncTask<String, Object, String> {

    private AsyncTaskCompleteListener<String> callback;
    private String url;

    public JsonDownloadTask() {}

    public JsonDownloadTask(AsyncTaskCompleteListener<String> callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // Kept so onPostExecute can tell the listener which request this result belongs to.
        url = params[0];
        StringBuilder builder = new StringBuilder();
        HttpProtocolParams.setContentCharset(new BasicHttpParams(), "utf-8");
        HttpClient client = new DefaultHttpClient();
        // Sends a User-Agent of the form Android <release> (SDK <level>).
        HttpProtocolParams.setUserAgent(client.getParams(), "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        HttpGet httpGet = new HttpGet(params[0]);

        try{
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if(statusCode == 200){
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while((line = reader.readLine()) != null){
                    builder.append(line);
                }
            } else {
                // e.g. a 500 reply returns "500", not an error body.
                return statusCode + "";
            }
        } catch(ClientProtocolException e){

        } catch(IOException e){

        } finally {
            // Closes the connection, and with it the body's stream
            client.getConnectionManager().shutdown();
        }
        return builder.toString();
    }
    @Override
    protected void onPostExecute(String result) {
        if (callback != null) {
            callback.onTaskComplete(result, url);
        }
    }
}
