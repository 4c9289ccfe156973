/*
 * Binder that holds its service only through a WeakReference, so clients must check get() for null
 * before use.
 */
package com.elvenix.MaherZain;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a local service to its clients without keeping it alive. */
public class ServiceBinder<S> extends Binder
{
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service)
	{
		serviceReference= new WeakReference<>(service);
	}
}
