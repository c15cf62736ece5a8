package com.mivorio.dev137436.app216468;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it went.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteComplete(deleted);
    }
}
