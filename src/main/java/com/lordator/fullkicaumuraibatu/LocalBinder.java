package com.lordator.fullkicaumuraibatu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound local service to its client.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
