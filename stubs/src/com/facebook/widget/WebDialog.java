// Stand-in for the Facebook SDK 3 class com.facebook.widget.WebDialog with its RequestsDialogBuilder
// and OnCompleteListener. The requests dialog shows no web page: show() sends the app request
// through the Graph (POST me/apprequests with the builder's parameters, e.g. to and message) and
// completes on the main thread with a bundle holding the returned "request" id, or with a
// FacebookException when the request fails. With the System property "stub.facebook.dialog" set
// to "close" (default "send") the player closes the dialog without sending: nothing is sent, and it
// completes on the main thread with an empty bundle, as the SDK's dialog does then.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import org.json.JSONObject;

public class WebDialog {

	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
		this.session = session;
		this.parameters = parameters;
		this.listener = listener;
	}

	public void show() {
		if ("close".equals(System.getProperty("stub.facebook.dialog", "send"))) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.onComplete(new Bundle(), null);
					}
				}
			});
			return;
		}
		Request request = new Request(session, "me/apprequests", parameters, HttpMethod.POST, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				if (listener == null) {
					return;
				}
				if (response.getGraphObject() == null) {
					listener.onComplete(null, new FacebookException("The app request could not be sent"));
					return;
				}
				JSONObject json = response.getGraphObject().getInnerJSONObject();
				Bundle values = new Bundle();
				String requestId = json.optString("request", json.optString("id", null));
				if (requestId != null) {
					// Only the request id is given back; the SDK's requests dialog also gives the
					// recipients as to[0], to[1] and so on.
					values.putString("request", requestId);
				}
				listener.onComplete(values, null);
			}
		});
		Request.executeBatchAsync(request);
	}

	public static class RequestsDialogBuilder {
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.session = session;
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, parameters, listener);
		}
	}
}
