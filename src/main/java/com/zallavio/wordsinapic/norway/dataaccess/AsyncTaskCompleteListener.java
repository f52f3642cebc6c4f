package com.zallavio.wordsinapic.norway.dataaccess;

/**
 * Callback for a string download, given the result and the URL it was fetched from.
 */
public interface AsyncTaskCompleteListener<T> {

    /**
     * Invoked when the AsyncTask has completed its execution.
     *
     * @param result The resulting object from the AsyncTask.
     */
    public void onTaskComplete(T result, String requestURL);
}
