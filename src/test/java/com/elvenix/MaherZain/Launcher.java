/*
 * Starts one launcher screen of the app under Robolectric at a fixed phone-sized configuration,
 * with the media server running for the class. It resolves the activity class from the manifest's
 * launcher entries and lets services and the main looper run. It then draws the decor view into a
 * PNG and prints the visible toolbar titles and texts as an indented tree.
 */
package com.elvenix.MaherZain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The host's part of a start: finds the launcher entry named by -Dscreen in the manifest, starts
 * it with the app's services served, writes a PNG of its window to target/ and prints what it shows.
 * Run: mvn -q test -Dtest=Launcher -Dscreen=Audio281062
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers= "w411dp-h731dp-xhdpi")
public class Launcher
{
	@ClassRule
	public static final MediaServerRule server= new MediaServerRule();

	@Test
	public void start() throws Exception
	{
		String screen= System.getProperty("screen", "Audio281062");
		ServiceHost.reset();
		Intent launch= new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String className= null;
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0))
		{
			// Matching is by the name after the last dot, so -Dscreen=Audio281062 picks the entry
			// ending in .Audio281062. If several entries match, the last one listed wins.
			if (info.activityInfo.name.endsWith("." + screen))
				className= info.activityInfo.name;
		}
		if (className == null)
			throw new IllegalArgumentException("No launcher entry " + screen + " in the manifest");
		launch.setClassName(RuntimeEnvironment.getApplication(), className);
		Activity activity= Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), launch).setup().get();
		// Twenty rounds of ServiceHost idling and 100 ms of looper time give the started screen
		// two seconds of simulated time before drawing.
		for (int i= 0; i < 20; ++ i)
		{
			ServiceHost.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View window= activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size from setup(). A zero width or height
		// would make createBitmap throw.
		Bitmap bitmap= Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png= new File("target/" + screen + ".png");
		try (FileOutputStream out= new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + className + "; window drawn to " + png);
		print(window, "");
	}

	private static void print(View view, String indent)
	{
		// A view that is not VISIBLE is skipped along with its whole subtree. Only children of the
		// R.id.recycler view get the extra "  - ", so list rows stand out while other groups keep
		// their parent's indent.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof Toolbar)
			System.out.println(indent + "[toolbar] " + ((Toolbar) view).getTitle());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup)
		{
			for (int i= 0; i < ((ViewGroup) view).getChildCount(); ++ i)
				print(((ViewGroup) view).getChildAt(i), view.getId() == R.id.recycler ? indent + "  - " : indent);
		}
	}
}
