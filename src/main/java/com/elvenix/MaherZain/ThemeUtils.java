/*
 * Resolves theme attributes to resource ids or colours, either on the context's own theme or on a
 * ContextThemeWrapper, and derives dimmed and contrast colours for player controls. getAttrColor
 * returns the fallback when the attribute is unset, the default colour of the state list when the
 * attribute names a resource, and the raw value otherwise.
 */
package com.elvenix.MaherZain;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the toolbar theme, for tinting the player controls. */
public final class ThemeUtils
{
	private static final int DEFAULT_COLOR= 0xDFFFFFFF;

	private ThemeUtils()
	{
	}

	/** The resource id that the theme attribute names, or 0 when it is unset. */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedValue tv= new TypedValue();
		if (! context.getTheme().resolveAttribute(attr, tv, true))
			return 0;
		return tv.resourceId;
	}

	/** The given theme applied over the context. */
	public static Context getTheme(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The colour of the toolbar title in the themed context. */
	public static int getThemeTextColor(Context themed)
	{
		return getAttrColor(themed, android.R.attr.textColorPrimary, DEFAULT_COLOR);
	}

	/** The active colour dimmed, for indicators that are off. */
	public static int getDimmedColor(Context themed, int activeColor)
	{
		// Keeps RGB and halves alpha, e.g. 0xDFFFFFFF has alpha 223, which halves to 111 (0x6F)
		// and gives 0x6FFFFFFF. The context is not read.
		return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
	}

	public static int getAttrColor(Context context, int attr)
	{
		return getAttrColor(context, attr, 0);
	}

	/** The primary colour of the given theme over the context. */
	public static int getThemePrimaryColor(Context context, int themeResId)
	{
		return getAttrColor(getTheme(context, themeResId), R.attr.colorPrimary, 0);
	}

	/** Black or white, whichever reads better on the given colour. */
	public static int getContrastColor(int color)
	{
		// Weighted brightness from 0 to 1: white gives 1.0 and gets 0xDF000000, while pure red
		// gives 0.299 and gets DEFAULT_COLOR.
		double luminance= (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? 0xDF000000 : DEFAULT_COLOR;
	}

	public static int getInactiveColor(int primaryColor, int activeColor)
	{
		// primaryColor is not read; the result is just the dimmed active colour.
		return getDimmedColor(null, activeColor);
	}

	private static int getAttrColor(Context context, int attr, int fallback)
	{
		TypedValue tv= new TypedValue();
		if (! context.getTheme().resolveAttribute(attr, tv, true))
			return fallback;
		if (tv.resourceId != 0)
			return ContextCompat.getColorStateList(context, tv.resourceId).getDefaultColor();
		return tv.data;
	}
}
