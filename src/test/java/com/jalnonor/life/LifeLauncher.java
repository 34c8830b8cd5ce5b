/*
 * main starts the local server on a free port, points the JVM's HTTP proxy at it and passes key
 * and run length through system properties, since JUnitCore creates the test class itself. The
 * exit code reflects only whether launch() threw.
 */
package com.jalnonor.life;

/*
 * The start, not a test: LifeActivity launched from the manifest's launcher intent on a
 * device (Robolectric) with a network and a mounted SD card, against the portal stand-in
 * (stubs/portal) on a free loopback port. It prints the loaded URL and the title, hands the
 * user key to the inApk bridge as the portal's page does after a login, then runs the main
 * looper for some seconds, printing each toast and notification.
 *   mvn -q test-compile exec:exec -Dkey=USER_KEY [-Dseconds=N]
 */

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class LifeLauncher {

	public static void main(String[] args) throws Exception {
		HttpServer portal = Portal.start(new File("stubs/portal/data"), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + portal.getAddress().getPort());
		System.setProperty("life.key", args.length > 0 ? args[0] : "");
		// Without arguments the key is empty and the run lasts 15 seconds.
		System.setProperty("life.seconds", args.length > 1 ? args[1] : "15");
		Result result = new JUnitCore().run(LifeLauncher.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	// JUnit only brings up the device: surefire runs no *Launcher, and launch() asserts nothing
	@Test
	public void launch() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// The class comes from the manifest's launcher entry rather than a fixed name, and the
		// cast in the bridge call fails if that is not LifeActivity.
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, start).setup().get();
		WebView web = activity.findViewById(R.id.webview);
		System.out.println("loaded: " + shadowOf(web).getLastLoadedUrl());
		System.out.println("title: " + activity.getTitle());

		LifeActivityTest.bridge((LifeActivity) activity, "notify_user_key", System.getProperty("life.key"));

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		int toasts = 0;
		Notification shown = null;
		// A deadline in nanoseconds: 15 seconds gives 15 × 1,000,000,000 = 1.5e10 ns after now; a
		// non-numeric value throws before the loop.
		long end = System.nanoTime() + Long.parseLong(System.getProperty("life.seconds")) * 1000000000L;
		while (System.nanoTime() < end) {
			// Tasks run one at a time so each toast or notification is printed as it appears; an
			// idle looper sleeps 50 ms to let background threads post.
			if (looper.isIdle()) {
				Thread.sleep(50);
				continue;
			}
			looper.runOneTask();
			// Only the latest toast is printed, so if one task shows two, the count rises by 2 but
			// one line appears.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			Notification n = shadowOf(nm).getNotification(1);
			// Compared by identity: a new Notification object under id 1 is printed once, and the
			// same one is not repeated.
			if (n != null && n != shown) {
				shown = n;
				System.out.println("notification: " + n.tickerText + " | "
						+ n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
	}
}
