package com.mivorio.dev455392.app803231;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: it hands bound clients the service itself,
 * held weakly so a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Empty once the service has been collected, so callers must check get() for null.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
