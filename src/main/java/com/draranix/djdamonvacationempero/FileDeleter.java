/*
 * Deletes the given paths on AsyncTask's background thread, then hands one combined result to the
 * callback in onPostExecute, which AsyncTask runs on the main thread.
 */
package com.draranix.djdamonvacationempero;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the outcome back on it.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= rather than && so every path is still tried after a failure; the result is true
            // only if each delete succeeded, and true when no paths are given.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onDeleteFinished(success);
    }
}
