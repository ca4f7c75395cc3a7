/*
 * Deletes the given paths on a background thread, then tells the listener on the main thread
 * whether every path ended up absent.
 */
package com.mivorio.dev731714.app806925;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells whether all of them are gone. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean deleted);
    }

    private final DeleteResultListener listener;

    public FileDeleter(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted. One failure makes the result
            // false, but the loop still tries the rest. No paths at all gives true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
