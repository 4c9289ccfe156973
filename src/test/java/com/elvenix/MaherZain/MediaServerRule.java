/*
 * Starts a MediaServer over the stubs/media folder at most once per JVM, guarded by a class lock
 * and the started flag. A BindException is swallowed and the flag is set anyway, so later test
 * classes never try the port again.
 */
package com.elvenix.MaherZain;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.BindException;

import mediaserver.MediaServer;

/**
 * Runs the media-server stand-in on the port that the shipped track arrays name, once for all the
 * test classes of a run (or uses one that already serves that port).
 */
public class MediaServerRule extends ExternalResource
{
	public static final int PORT= 8765;
	private static boolean started;

	@Override
	protected void before() throws Exception
	{
		synchronized (MediaServerRule.class)
		{
			if (started)
				return;
			try
			{
				new MediaServer(new File("stubs/media")).start(PORT);
			}
			catch (BindException e)
			{
				// A stand-in already serves this port
			}
			started= true;
		}
	}
}
