package com.mivorio.dev731714.app806925;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; it works within the app's own process. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
