/*
 * A client gets the service through serviceRef.get(), which returns null once the service has been
 * garbage-collected, so every caller must check for null.
 */
package uk.dralarix.donmoen;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client: it gives the client the service itself. The reference is weak
 * so a client that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
