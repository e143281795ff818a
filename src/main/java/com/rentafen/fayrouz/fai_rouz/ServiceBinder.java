/*
 * Wraps the bound service in a weak reference. serviceRef.get() returns null once the service has
 * been collected, so a client must check for null before using it.
 */
package com.rentafen.fayrouz.fai_rouz;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. Clients take the service
 * from serviceRef; the reference is weak, so a bound client does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
