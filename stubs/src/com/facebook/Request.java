// Stand-in for the Facebook SDK 3 class com.facebook.Request: a real HTTPS call to
// https://graph.facebook.com/<graph path> with the request's parameters and the session's
// access_token, as a query string (GET) or as form fields (POST; newPostRequest adds the graph
// object's fields). executeAndWait runs on the calling thread and calls back there;
// executeBatchAsync runs on a new thread and calls back on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public class Request {

	private static final String GRAPH_URL = "https://graph.facebook.com/";

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private GraphObject graphObject;

	public interface Callback {
		void onCompleted(Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
		Request request = new Request(session, graphPath, null, HttpMethod.POST, callback);
		request.graphObject = graphObject;
		return request;
	}

	public static Response executeAndWait(Request request) {
		Response response = request.send();
		if (request.callback != null) {
			request.callback.onCompleted(response);
		}
		return response;
	}

	/**
	 * The SDK's executeBatchAsync returns a RequestAsyncTask and sends several requests as one
	 * Graph batch call; this stub returns nothing and sends each request by itself, one after
	 * another, on a single new thread.
	 */
	public static void executeBatchAsync(final Request... requests) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (final Request request : requests) {
					final Response response = request.send();
					if (request.callback != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								request.callback.onCompleted(response);
							}
						});
					}
				}
			}
		}).start();
	}

	private Response send() {
		try {
			StringBuilder fields = new StringBuilder();
			for (String key : parameters.keySet()) {
				appendField(fields, key, String.valueOf(parameters.get(key)));
			}
			if (graphObject != null) {
				JSONObject json = graphObject.getInnerJSONObject();
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					appendField(fields, key, String.valueOf(json.get(key)));
				}
			}
			if (session != null && session.getAccessToken() != null) {
				appendField(fields, "access_token", session.getAccessToken());
			}

			String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
			HttpURLConnection connection;
			if (httpMethod == HttpMethod.POST) {
				connection = (HttpURLConnection) new URL(GRAPH_URL + path).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(fields.toString().getBytes("UTF-8"));
				out.close();
			} else {
				String url = GRAPH_URL + path + (fields.length() > 0 ? "?" + fields : "");
				connection = (HttpURLConnection) new URL(url).openConnection();
			}

			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String body = in != null ? read(in) : "";
			connection.disconnect();

			// On a failed call the SDK's Response carries a FacebookRequestError; this stub only
			// logs the failure and answers with a Response that has no graph object, so callers
			// can tell failure only by that null.
			if (status >= 400) {
				Log.w("Request", graphPath + ": HTTP " + status + " " + body);
				return new Response(null);
			}
			Object parsed = new org.json.JSONTokener(body).nextValue();
			if (!(parsed instanceof JSONObject) || ((JSONObject) parsed).has("error")) {
				Log.w("Request", graphPath + ": " + body);
				return new Response(null);
			}
			return new Response((JSONObject) parsed);
		} catch (Exception e) {
			Log.w("Request", graphPath + ": " + e);
			return new Response(null);
		}
	}

	private static void appendField(StringBuilder fields, String key, String value) throws Exception {
		if (fields.length() > 0) {
			fields.append('&');
		}
		fields.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
