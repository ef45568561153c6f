package com.mivorio.dev455392.app803231;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback, on the main thread, whether all of
 * them were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths, the result is true.
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried after a failure. A missing file
            // counts as not deleted.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
