package com.lordator.fullkicaumuraibatu;

import android.os.AsyncTask;

/**
 * A task that gets a track's info for the "Track info" dialog. A cancelled task reports nothing.
 */
public abstract class InfoLoadingTask<P, R> extends AsyncTask<P, Void, R> {
}
