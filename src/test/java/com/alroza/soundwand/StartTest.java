package com.alroza.soundwand;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;

/** The start: resolves the launcher from the package manager, starts it and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		if (launcher == null) {
			System.out.println("No launcher activity in the build yet");
			return;
		}
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Class<? extends Activity> type;
		try {
			type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			System.out.println("Launcher " + launcher.activityInfo.name + " is not in the build yet");
			return;
		}
		Activity activity = Robolectric.buildActivity(type, main).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("Launcher: " + type.getName());
		print(activity.getWindow().getDecorView(), "  ");
		assertNotNull(activity);
	}

	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
