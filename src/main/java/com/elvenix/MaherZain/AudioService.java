package com.elvenix.MaherZain;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service
{
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
