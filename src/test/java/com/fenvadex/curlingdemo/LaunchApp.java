package com.fenvadex.curlingdemo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric from the manifest's launcher intent, as a device's launcher
 * does, and prints the texts its first screen shows. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.fenvadex.curlingdemo");
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		System.out.println("[" + activity.getTitle() + "]");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	private static void print(View v) {
		if (v instanceof TextView) {
			System.out.println(((TextView) v).getText() + (v.isEnabled() ? "" : " (disabled)"));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
