package com.almebex.sega;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, which has no launcher of its own: opens the activity that the
 * manifest names as launcher and prints the texts that its screen shows. Not part of the test run;
 * the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Robolectric builds the launch intent from the manifest's launcher entry.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws if the launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Idles so work posted during start shows before the texts are printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Started " + launcher.getName() + ", showing:");
		for (String text : CatalogTestCase.texts(activity.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
