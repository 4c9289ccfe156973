package com.elvenix.MaherZain;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.BindException;

import mediaserver.MediaServer;

/** Runs the media-server stand-in on the port that the shipped track arrays name. */
public class MediaServerRule extends ExternalResource
{
	public static final int PORT= 8765;
	private MediaServer server;

	@Override
	protected void before() throws Exception
	{
		server= new MediaServer(new File("stubs/media"));
		try
		{
			server.start(PORT);
		}
		catch (BindException e)
		{
			server= null; // A stand-in already serves this port
		}
	}

	@Override
	protected void after()
	{
		if (server != null)
			server.stop();
	}
}
