/*
 * Gives every audio screen the same creation sequence. onCreate first lets the subclass set its
 * layout through the abstract setContentView() hook. If the toolbar is enabled and the layout has
 * one, the toolbar becomes the support action bar, and the Up arrow appears only when
 * isParentReachable() returns true. onPostCreate then reports toolbar colours of -1. Up is handled
 * by finishing the screen rather than by starting a parent. ParentNavigation checks the names a
 * subclass returns from getParentClassNamesArray against the package manager.
 */
package com.elvenix.MaherZain;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the content through the setContentView() hook, installs the
 * toolbar as the support action bar and shows Up only when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Answers whether a parent screen of the activity is declared in the manifest. */
	public static class ParentNavigation
	{
		/**
		 * Returns true at the first listed name that resolves to an activity in this app's
		 * package. Null names, empty names and the screen's own class are skipped, so a screen
		 * never counts as its own parent, and an empty array gives false.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			String[] names= activity.getParentClassNamesArray();
			if (names == null)
				return false;
			for (String name : names)
			{
				if (name == null || name.length() == 0 || name.equals(activity.getClass().getName()))
					continue;
				try
				{
					// Only whether the lookup succeeds matters and its result is discarded;
					// NameNotFoundException moves the loop on to the next name.
					activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
					return true;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Not declared: not reachable
				}
			}
			return false;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public String[] getParentClassNamesArray()
	{
		// Empty by default, so ParentNavigation finds no parent unless a subclass overrides this.
		return new String[0];
	}

	/** Called once the toolbar colours are known; -1 means take them from the toolbar theme. */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before findViewById, because the toolbar view exists only once the subclass has
		// set its layout.
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar= findViewById(R.id.toolbar);
			// A layout without R.id.toolbar keeps whatever action bar the theme gives, which may
			// be none; the null check below covers that case.
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
		ActionBar actionBar= getSupportActionBar();
		if (actionBar != null && isParentReachable())
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The subclass has inflated its controls by now.
		onToolbarSwatchReady(- 1, - 1);
	}

	protected void setToolbarTitle(int resId)
	{
		ActionBar actionBar= getSupportActionBar();
		// With no action bar at all, the title goes to the window instead, so the call never fails
		// for lack of a toolbar.
		if (actionBar != null)
			actionBar.setTitle(resId);
		else
			setTitle(resId);
	}

	/** Shows the menu the subclass inflated; the base adds no common items of its own. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Up closes this screen and returns to whatever lies beneath it on the back stack; no
			// parent screen is launched.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
