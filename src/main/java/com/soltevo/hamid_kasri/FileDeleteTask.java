/*
 * doInBackground tries to delete every given path off the main thread. onPostExecute hands the
 * combined result to the listener on the main thread, or drops it when the listener is null.
 */
package com.soltevo.hamid_kasri;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether they are all gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A path fails only if delete returns false and the file still exists, so a missing
            // file counts as deleted. Every path is still tried after a failure.
            if (!file.delete() && file.exists()) {
                result = false;
            }
        }
        // An empty list of paths gives true.
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onDeleteResult(result);
        }
    }
}
