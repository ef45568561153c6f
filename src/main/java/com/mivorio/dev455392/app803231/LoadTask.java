package com.mivorio.dev455392.app803231;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks: loads from its one argument off the main thread, then hands
 * the result to its listener on the main thread (a cancelled task hands over nothing).
 */
public abstract class LoadTask<P> extends AsyncTask<P, Void, Void> {

    @Override
    protected final Void doInBackground(P... params) {
        // Only the first argument is loaded, so the task must be executed with at least one or
        // this throws.
        load(params[0]);
        return null;
    }

    @Override
    protected final void onPostExecute(Void unused) {
        // AsyncTask does not call onPostExecute for a cancelled task, so deliver never runs after
        // a cancel.
        deliver();
    }

    /**
     * Runs off the main thread and keeps what it found for {@link #deliver()}.
     */
    abstract void load(P param);

    /**
     * Calls the listener with what {@link #load} found.
     */
    abstract void deliver();
}
