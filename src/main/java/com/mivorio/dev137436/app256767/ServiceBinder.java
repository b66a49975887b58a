package com.mivorio.dev137436.app256767;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to the clients that bind it. It holds the service weakly, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
