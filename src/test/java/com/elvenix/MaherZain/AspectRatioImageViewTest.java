/*
 * Robolectric tests that measure AspectRatioImageView with a 2:1 drawable. heightFromWidth derives
 * height from an exact width, widthFromHeight the reverse, and both together fit the drawable
 * inside AT_MOST bounds. With parentId and ratios set, the box is capped at a fraction of the
 * named ancestor.
 */
package com.elvenix.MaherZain;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity= Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * aspectMode is always set; parentId, widthRatio and heightRatio are added only when
	 * withParent is true.
	 */
	private AspectRatioImageView view(String mode, String widthRatio, String heightRatio, boolean withParent)
	{
		Robolectric.AttributeSetBuilder builder= Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
		if (withParent)
			builder.addAttribute(R.attr.parentId, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.heightRatio, heightRatio);
		AttributeSet attrs= builder.build();
		AspectRatioImageView v= new AspectRatioImageView(activity, attrs);
		// A 200x100 drawable
		v.setImageDrawable(new ColorDrawable(0xFF336699)
		{
			@Override
			public int getIntrinsicWidth()
			{
				return 200;
			}

			@Override
			public int getIntrinsicHeight()
			{
				return 100;
			}
		});
		return v;
	}

	private static int spec(int size, int mode)
	{
		return View.MeasureSpec.makeMeasureSpec(size, mode);
	}

	@Test
	public void sizesOneSideFromTheOtherOrFitsBoth()
	{
		AspectRatioImageView v= view("heightFromWidth", null, null, false);
		v.measure(spec(300, View.MeasureSpec.EXACTLY), spec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(300, v.getMeasuredWidth());
		// 300 wide at 2:1 gives 150 high.
		assertEquals(150, v.getMeasuredHeight());

		v= view("widthFromHeight", null, null, false);
		v.measure(spec(1000, View.MeasureSpec.AT_MOST), spec(150, View.MeasureSpec.EXACTLY));
		// 150 high at 2:1 gives 300 wide.
		assertEquals(300, v.getMeasuredWidth());

		v= view("heightFromWidth|widthFromHeight", null, null, false);
		v.measure(spec(400, View.MeasureSpec.AT_MOST), spec(300, View.MeasureSpec.AT_MOST));
		// Within 400x300 the width limits first: 400 wide gives 200 high, which fits under 300.
		assertEquals(400, v.getMeasuredWidth());
		assertEquals(200, v.getMeasuredHeight());
	}

	@Test
	public void capsTheBoxAtAFractionOfTheNamedAncestor()
	{
		FrameLayout content= (FrameLayout) activity.findViewById(android.R.id.content);
		content.setLayoutParams(new FrameLayout.LayoutParams(1000, 800));
		AspectRatioImageView v= view("heightFromWidth|widthFromHeight", "0.5", "0.5", true);
		v.setPadding(10, 0, 10, 0);
		content.addView(v);
		// The 900 bounds exceed the ancestor cap, so the cap governs the size.
		v.measure(spec(900, View.MeasureSpec.AT_MOST), spec(900, View.MeasureSpec.AT_MOST));
		// Box 480x400 (half the ancestor, less padding): the 200x100 drawable scales by 2.4
		assertEquals(500, v.getMeasuredWidth());
		assertEquals(240, v.getMeasuredHeight());
	}
}
