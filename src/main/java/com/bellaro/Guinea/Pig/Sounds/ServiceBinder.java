/*
 * Lets a client bound to a local service reach the service object through a weak reference carried
 * by the binder. The client must check get() for null before using the service.
 */
package com.bellaro.Guinea.Pig.Sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients from onBind. A client casts the IBinder it gets in
 * onServiceConnected to this class and reads the service from {@link #serviceReference}.
 *
 * @param <T> the service class
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a binder the system still holds does not keep a destroyed service in memory. get()
     * returns null once the service has been collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
