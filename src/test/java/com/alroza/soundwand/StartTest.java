package com.alroza.soundwand;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alroza.learnstation.util.BasePaths;
import com.alroza.learnstation.util.Question;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertTrue;

/** The start: publishes two toons to the database, resolves the launcher, starts it and prints the feed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		// Index 0 gives the ID "ann-question-0".
		publish("ann", 0, "Dancing cat", "America");
		publish("bob", 0, "Rainy day song", "Europe");
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The launcher is read from the manifest, so the test follows whichever activity it names.
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		StringBuilder screen = new StringBuilder();
		// Up to 100 rounds until the second title shows: the feed fills in as database answers
		// come in.
		for (int i = 0; i < 100 && screen.indexOf("Rainy day song") < 0; i++) {
			settle();
			// Rebuilt each round, so it holds only what is on screen now.
			screen.setLength(0);
			print(activity.getWindow().getDecorView(), screen);
		}
		System.out.println("Launcher: " + activity.getClass().getName() + "\n" + screen);
		assertTrue(screen.indexOf("Dancing cat") >= 0 && screen.indexOf("Rainy day song") >= 0);
	}

	/** Writes a toon where ToonManager's publish writes it. */
	public static void publish(String user, int index, String title, String subject) {
		BasePaths paths = new BasePaths();
		Question q = new Question();
		q.creatorName = user;
		q.ID = user + "-question-" + index;
		q.title = title;
		q.subject = subject;
		// The toon goes in three places: its object, the "All" list and its subject's list.
		paths.getNodePath(paths.Questions, "QuestionObjects").child(q.ID).setValue(q);
		paths.getNodePath(paths.Questions, "All").child(q.ID).setValue(q.ID);
		paths.getNodePath(paths.Questions, subject).child(q.ID).setValue(q.ID);
	}

	/** Lets the app's background jobs and the main looper run. */
	public static void settle() throws InterruptedException {
		// Five rounds. Each sleep gives background threads time, then the looper runs 100 ms of
		// posted and delayed work, 500 ms in all.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
	}

	public static void print(View v, StringBuilder out) {
		// Views that are not visible are skipped with all their children.
		if (v.getVisibility() != View.VISIBLE) return;
		// Only text views with text are printed, two spaces in.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("  ").append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), out);
	}
}
