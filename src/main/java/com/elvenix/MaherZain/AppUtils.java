/*
 * Resolves the app's display name for share texts, preferring a string resource and falling back
 * to the package manager's label.
 */
package com.elvenix.MaherZain;

import android.content.Context;

/** The application's name, for share texts. */
public final class AppUtils
{
	private AppUtils()
	{
	}

	public static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int resId)
	{
		// labelRes is 0 when the manifest label is a literal string, so 0 falls through to
		// loadLabel.
		if (resId > 0)
			return context.getString(resId);
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
