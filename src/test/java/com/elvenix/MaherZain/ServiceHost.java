/*
 * Runs the app's services inside Robolectric tests. A bind to an explicit component creates one
 * instance of the service and returns its onBind binder. Started intents wait in Robolectric's
 * record until deliverStarted passes them to onStartCommand. The static services map is shared by
 * binds, service(Class), idle and shutDown, so each component keeps a single instance until reset
 * or shutDown clears the map. All state is static, so reset must run before each test or instances
 * and bind records carry over.
 */
package com.elvenix.MaherZain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The host's part for the app's services, which Robolectric records but does not run: a bind
 * creates the service and hands its binder to the client, started intents are delivered by idle(),
 * AsyncTasks run in place, and every media source plays for a given time.
 */
@Implements(Instrumentation.class)
public class ServiceHost extends ShadowInstrumentation
{
	/**
	 * Every data source given to a shadowed MediaPlayer reports this duration in milliseconds,
	 * with zero preparation delay.
	 */
	public static final int TRACK_MILLIS= 5000;
	/**
	 * Keyed by component so each service class has at most one instance; insertion order means
	 * idle and shutDown visit services in the order they were created.
	 */
	private static final Map<ComponentName, Service> services= new LinkedHashMap<>();
	/**
	 * Holds the exact Intent objects passed to a bind, compared by reference, so deliverStarted
	 * can drop the start record Robolectric also makes for that bind.
	 */
	private static final Set<Intent> bindIntents= Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Never reset, so ids keep rising across tests; each delivered start gets the next value,
	 * beginning at 1.
	 */
	private static int startId;

	/** Called before each run: clears the services and sets the device's media answers. */
	public static void reset()
	{
		services.clear();
		bindIntents.clear();
		// AsyncTask background work now runs at once on the calling thread, so tests only need to
		// drain the main looper to see results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(ServiceHost::mediaInfo);
	}

	/**
	 * The source is ignored: every track, asset or URL, gets the same MediaInfo.
	 */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source)
	{
		return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
	}

	/**
	 * Supplies the component and binder that Robolectric hands to the client's ServiceConnection;
	 * an intent without a component falls back to Robolectric's default handling.
	 */
	@Override
	protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent)
	{
		ComponentName component= intent.getComponent();
		if (component == null)
			return super.getServiceConnectionDataWrapper(intent);
		bindIntents.add(intent);
		return new ServiceConnectionDataWrapper(component, service(component, intent).onBind(intent));
	}

	/**
	 * Returns the running instance or creates one; a created instance is built with an empty
	 * Intent that carries no extras.
	 */
	@SuppressWarnings("unchecked")
	public static <S extends Service> S service(Class<S> cls)
	{
		return (S) service(new ComponentName(RuntimeEnvironment.getApplication(), cls), new Intent());
	}

	/**
	 * On first use, loads the class named by the component, builds it with Robolectric and calls
	 * onCreate through create(); a class that is not a Service fails in asSubclass.
	 */
	private static Service service(ComponentName component, Intent intent)
	{
		Service service= services.get(component);
		if (service == null)
		{
			try
			{
				Class<? extends Service> cls= Class.forName(component.getClassName()).asSubclass(Service.class);
				service= Robolectric.buildService(cls, intent).create().get();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			services.put(component, service);
		}
		return service;
	}

	/** The screens are gone: the system destroys the services, then their last work runs. */
	public static void shutDown()
	{
		// Iterates over a copy, because a callback that binds or starts a service would add to the
		// map while it is being walked.
		for (Service service : services.values().toArray(new Service[0]))
			service.onDestroy();
		// With the map empty, idle drains the main looper plus any service that leftover work
		// creates afresh; the second clear drops those as well.
		services.clear();
		idle();
		services.clear();
	}

	/** Delivers the started intents and runs the main and the services' loopers until all is done. */
	public static void idle()
	{
		// Keeps looping until one whole pass finds nothing. For example, a start runs
		// onStartCommand, which queues work on an IntentService looper; that queued work posts to
		// the main looper, which the same or next pass drains.
		for (boolean busy= true; busy; )
		{
			busy= deliverStarted();
			for (Service service : services.values().toArray(new Service[0]))
			{
				// Only IntentService has a worker looper; other services are driven through the
				// main looper alone.
				Looper looper= workerLooper(service);
				if (looper != null && ! shadowOf(looper).isIdle())
				{
					busy= true;
					shadowOf(looper).idle();
				}
			}
			if (! shadowOf(Looper.getMainLooper()).isIdle())
			{
				busy= true;
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/** Delivers the started intents and runs the main looper until the condition holds, for work that does not end by itself. */
	public static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// Wall-clock limit of ten seconds, since the condition may depend on threads outside the
		// loopers.
		long end= System.currentTimeMillis() + 10000;
		while (! condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out");
			deliverStarted();
			shadowOf(Looper.getMainLooper()).idle();
			// Pauses between polls so real threads, such as network readers, can make progress.
			Thread.sleep(10);
		}
	}

	/** Hands each started intent to its service; true when there was one. */
	private static boolean deliverStarted()
	{
		boolean delivered= false;
		Intent intent;
		while ((intent= shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			// Set even when the only record was a bind, which costs idle one extra, empty pass.
			delivered= true;
			// Robolectric records a bind as a start too
			if (! bindIntents.remove(intent))
				service(intent.getComponent(), intent).onStartCommand(intent, 0, ++ startId);
		}
		return delivered;
	}

	/**
	 * Reads IntentService's private mServiceLooper by reflection; if the field is missing, the
	 * failure becomes an IllegalStateException.
	 */
	private static Looper workerLooper(Service service)
	{
		if (! (service instanceof IntentService))
			return null;
		try
		{
			Field field= IntentService.class.getDeclaredField("mServiceLooper");
			field.setAccessible(true);
			return (Looper) field.get(service);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
