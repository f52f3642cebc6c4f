package com.zallavio.qiiwidb.net;

/**
 * Called on the UI thread when a task is done, with its result and the URL it went to.
 */
public interface AsyncTaskCompleteListener<T> {
	/**
	 * url tells apart the tasks when one listener serves several.
	 */
	public void onTaskComplete(T result, String url);
}
