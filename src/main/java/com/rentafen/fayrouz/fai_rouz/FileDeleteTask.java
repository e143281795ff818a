/*
 * An AsyncTask that deletes the given paths in doInBackground and passes the combined result to
 * the callback in onPostExecute.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback, on the main thread, whether every
 * one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= keeps looping after a failure, so every path is still tried, and one failed
            // delete makes the whole result false; with no paths at all the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleteFinished(success);
        }
    }
}
