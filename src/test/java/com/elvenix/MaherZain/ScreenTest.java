package com.elvenix.MaherZain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
	@ClassRule
	public static final MediaServerRule server= new MediaServerRule();

	@Before
	public void setUp()
	{
		ServiceHost.reset();
	}

	@Test
	public void opensWithItsTracksListed()
	{
		ActivityController<Audio281062> controller= Robolectric.buildActivity(Audio281062.class).setup();
		ServiceHost.idle();
		Audio281062 screen= controller.get();
		RecyclerView list= (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Songs 1", screen.getSupportActionBar().getTitle());
		assertEquals("Morning Song", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
	}
}
