package com.bravenix.sholawat.walisongo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so that a client holding the
 * binder after the service is destroyed does not keep it alive.
 */
public class AudioServiceBinder<T> extends Binder {

	/**
	 * Reads null once the service has been collected, so check the result before each use.
	 */
	public final WeakReference<T> serviceRef;

	public AudioServiceBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
