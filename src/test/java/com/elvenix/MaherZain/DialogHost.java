/*
 * Shadows Activity.showDialog so that, when the activity already holds a dialog for the id, its
 * protected onPrepareDialog runs by reflection before the usual show. A first show, with no dialog
 * yet, goes straight to ShadowActivity. A failed reflective call becomes an IllegalStateException.
 */
package com.elvenix.MaherZain;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

/** The host prepares a managed dialog on every show, as a device does, not only when it is created. */
@Implements(Activity.class)
public class DialogHost extends ShadowActivity
{
	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		Dialog dialog= getDialogById(id);
		if (dialog != null)
		{
			try
			{
				Method prepare= Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
				prepare.setAccessible(true);
				prepare.invoke(realActivity, id, dialog);
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException(e);
			}
		}
		return super.showDialog(id, args);
	}
}
