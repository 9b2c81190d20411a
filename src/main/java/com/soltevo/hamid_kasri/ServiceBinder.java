/*
 * A bound client reaches the service through serviceReference.get() and has to check for null,
 * because the weak reference does not keep the service alive.
 */
package com.soltevo.hamid_kasri;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It keeps a weak reference to the service, so a
 * client may find it null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
