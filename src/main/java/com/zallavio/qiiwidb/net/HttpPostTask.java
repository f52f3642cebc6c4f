/*
 * Posts form-encoded name/value pairs to a URL on a background thread and hands the response text,
 * along with that URL, to an optional listener on the UI thread. doInBackground reads only the
 * first PostURL, copies its Params into a UrlEncodedFormEntity, and stores the URL in a field so
 * onPostExecute can pass it on.
 */
package com.zallavio.qiiwidb.net;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpPostTask extends AsyncTask<PostURL, Integer, String> {

	private AsyncTaskCompleteListener<String> callback;
	private String url;

	public HttpPostTask() {
	}

	public HttpPostTask(AsyncTaskCompleteListener<String> cb) {
		this.callback = cb;
	}

	@Override
	protected String doInBackground(PostURL... urls) {
		try {
			// Stored before any network work, so the listener still gets the URL when the request
			// fails.
			this.url = urls[0].Url;
			DefaultHttpClient hc = new DefaultHttpClient();
			ResponseHandler<String> res = new BasicResponseHandler();
			HttpPost postMethod = new HttpPost(urls[0].Url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			for (NameValuePair param : urls[0].Params) {
				nameValuePairs.add(new BasicNameValuePair(param.getName(),
						param.getValue()));
			}
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// BasicResponseHandler returns the body for 2xx statuses and otherwise throws a
			// ClientProtocolException subclass, so a non-2xx reply reaches the listener as that
			// exception's message.
			return hc.execute(postMethod, res);
		} catch (ClientProtocolException e) {
			return e.getMessage();
		} catch (IOException e) {
			return e.getMessage();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (callback != null) {
			callback.onTaskComplete(result, url);
		}
	}

}
