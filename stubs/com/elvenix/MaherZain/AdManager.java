package com.elvenix.MaherZain;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: the screens' calls are accepted and show no
 * ads. The layout may be null.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	public static void setup(Activity activity, LinearLayout adLayout)
	{
	}

	public static void refresh()
	{
	}
}
