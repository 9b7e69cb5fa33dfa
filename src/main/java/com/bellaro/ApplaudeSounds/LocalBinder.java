package com.bellaro.ApplaudeSounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A binder for in-process clients, holding a weak reference to its service. */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
