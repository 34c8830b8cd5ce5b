/*
 * Robolectric tests run LifeActivity against a local HTTP server started per test on a fresh
 * temporary folder, where the files a test writes (apk.txt, 3g.apk, messages.txt) decide the
 * answers. JVM-wide proxy properties route the activity's HttpURLConnection requests for the
 * portal host to that server. Background work shows up only when a test idles the main looper,
 * which waitFor does while polling, and tearDown stops the activity's threads before the server.
 */
package com.jalnonor.life;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import portal.Portal;

@RunWith(RobolectricTestRunner.class)
public class LifeActivityTest {

	/**
	 * Start page the activity must load; tests build the expected URLs by appending page names,
	 * e.g. HOME + "bbs.php".
	 */
	static final String HOME = "http://www.life-portal.example/life/3g/";
	File data;
	HttpServer portal;

	@Before
	public void setUp() throws Exception {
		data = Files.createTempDirectory("portal").toFile();
		portal = Portal.start(data, 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + portal.getAddress().getPort());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() throws Exception {
		// Threads are stopped before the server, and each join is bounded at five seconds so a
		// stuck thread cannot hang the run.
		for (Thread t : threads()) {
			t.interrupt(); // the message polling
			t.join(5000);
		}
		portal.stop(0);
	}

	@Test
	public void startOnlineLoadsPortalInWebView() {
		LifeActivity a = start(null);
		WebView web = a.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(HOME, shadow.getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, HOME + "bbs.php"));
		assertEquals(HOME + "bbs.php", shadow.getLastLoadedUrl());
		// Portal links stay in the WebView; an outside link is consumed too, but the WebView keeps
		// its last URL and the address goes out as a started activity instead.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/"));
		assertEquals(HOME + "bbs.php", shadow.getLastLoadedUrl());
		assertEquals("http://www.example.com/", shadowOf(a).getNextStartedActivity().getDataString());

		// Progress below 100 shows a ProgressDialog; reaching 100 dismisses it and sets the title
		// back to the app name.
		shadow.getWebChromeClient().onProgressChanged(web, 10);
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		shadow.getWebChromeClient().onProgressChanged(web, 100);
		assertFalse(wait.isShowing());
		assertEquals(a.getString(R.string.app_name), a.getTitle().toString());
	}

	@Test
	public void startOfflineOffersOnlyExit() {
		// With no active network the activity is expected to toast, then offer a dialog whose
		// positive button exits and sends a HOME intent.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LifeActivity a = start(null);
		assertEquals("网络处于断开状态,请先设置开通网络！", ShadowToast.getTextOfLatestToast());
		assertTrue(exits(ShadowAlertDialog.getLatestAlertDialog()));
		assertHome(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void backKeyGoesBackOrReloadsStartPage() {
		LifeActivity a = start(null);
		WebView web = a.findViewById(R.id.webview);
		// With history the back key goes back once and is consumed.
		shadowOf(web).setCanGoBack(true);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// Without history it reloads HOME instead of leaving, so the last URL changes from bbs.php
		// back to HOME.
		shadowOf(web).setCanGoBack(false);
		web.loadUrl(HOME + "bbs.php");
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void startFromMessageNotificationOpensThatMessage() {
		// The extras page=pm, mid=7 and user_key=k1 map to pm.php?job=read&mid=7&user_key=k1 under
		// HOME.
		LifeActivity a = start(new Intent(RuntimeEnvironment.getApplication(), LifeActivity.class)
				.putExtra("page", "pm").putExtra("mid", "7").putExtra("user_key", "k1"));
		assertEquals(HOME + "pm.php?job=read&mid=7&user_key=k1",
				shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void bridgeAndroidGotoOpensUrlOutside() throws Exception {
		LifeActivity a = start(null);
		bridge(a, "androidGoto", "http://www.example.com/");
		idle();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/", view.getDataString());
		// After androidGoto, back loads the portal root without a trailing slash or /3g/, not
		// HOME.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("http://www.life-portal.example/life",
				shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void menuExitAsksFirst() {
		LifeActivity a = start(null);
		// msg_time is preset to 5 so the test can tell Cancel, which keeps it, from exit, which
		// resets it to 0.
		a.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putLong("msg_time", 5).commit();
		shadowOf(a).clickMenuItem(1);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(5, msgTime(a));
		assertNull(shadowOf(a).getNextStartedActivity());

		shadowOf(a).clickMenuItem(1);
		assertTrue(exits(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(0, msgTime(a));
		assertHome(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void updateCheckAtStartToastsOnlyNewer() throws Exception {
		write("apk.txt", "1.1");
		start(null);
		waitFor(() -> ShadowToast.showedToast("有新版，请尽快升级为最新版！"));

		ShadowToast.reset();
		for (String version : new String[] { "1.0", "1.2.3" }) { // not newer; not one number
			write("apk.txt", version);
			start(null);
			// Joining lets each check finish and idle() shows any toast it posted; without this a
			// late toast would go uncounted.
			for (Thread t : threads()) {
				t.join(5000);
			}
			idle();
		}
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void menuUpdateDownloadsAndInstalls() throws Exception {
		write("apk.txt", "1.1");
		write("3g.apk", "PK-new");
		LifeActivity a = update();
		waitFor(() -> ShadowToast.showedToast("数据下载成功！"));
		File apk = new File(Environment.getExternalStorageDirectory(), "qb_life.apk");
		assertEquals("PK-new", Files.readString(apk.toPath()));
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertTrue(a.isFinishing());
	}

	@Test
	public void menuUpdateFailsWithoutFileAndSaysWhenNewest() throws Exception {
		write("apk.txt", "1.1");
		// No 3g.apk is written, so the server answers 404 and the download is expected to report
		// failure.
		update();
		waitFor(() -> ShadowToast.showedToast("数据下载失败！"));

		ShadowToast.reset(); // no SD card: the download can't be saved
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		write("3g.apk", "PK-new");
		update();
		waitFor(() -> ShadowToast.showedToast("数据下载失败！"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		write("apk.txt", "1.0");
		LifeActivity b = start(null);
		// Waits until the start-up check has stored the server's 1.0, so the menu below sees its
		// result.
		waitFor(() -> b.newEdition.equals("1.0"));
		shadowOf(b).clickMenuItem(2);
		TextView says = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("当前版本已经是最新的，不需要更新！", says.getText().toString());
	}

	@Test
	public void newMessagePostsNotification() throws Exception {
		// One message line: number 3, user key k1, sender 小王, title 你好, tab-separated.
		write("messages.txt", "3\tk1\t小王\t你好\n");
		LifeActivity a = start(null);
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Handing over the key starts polling; the server finds message 3 above the stored time,
		// and the notification with id 1 follows.
		bridge(a, "notify_user_key", "k1");
		waitFor(() -> shadowOf(nm).getNotification(1) != null);

		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("网站有新消息了", n.tickerText.toString());
		assertEquals("网站的消息，发件人：小王", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("你好", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("3", open.getStringExtra("mid"));
		assertEquals("k1", open.getStringExtra("user_key"));
		assertEquals(3, msgTime(a));

		a.finish();
		for (Thread t : threads()) {
			t.join(5000);
			assertFalse("polling after finish", t.isAlive());
		}
	}

	@Test
	public void noNotificationForNoneOlderOrBadNumberNorPollingForEmptyKey() throws Exception {
		LifeActivity a = start(null);
		// send_msg is driven directly with code set as if the server had answered: "0" (no
		// message), mid 4 (not above msgTime 5) and "x9" (not a number).
		Field msgTime = LifeActivity.class.getDeclaredField("msgTime");
		Field code = LifeActivity.class.getDeclaredField("code");
		Method send = LifeActivity.class.getDeclaredMethod("send_msg");
		msgTime.setAccessible(true);
		code.setAccessible(true);
		send.setAccessible(true);
		msgTime.set(a, 5L);
		for (String mid : new String[] { null, "4", "x9" }) {
			code.set(a, mid == null ? "0" : "{\"mid\":\"" + mid + "\",\"title\":\"t\",\"username\":\"u\"}");
			send.invoke(a);
		}
		assertEquals(0, shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// None of them notifies, and msg_time stays unwritten, so the default -1 comes back.
		assertEquals(-1, msgTime(a));

		// An empty key leaves msgUrl empty, so no polling URL is built.
		bridge(a, "notify_user_key", "");
		assertEquals("", a.msgUrl);
	}

	LifeActivity start(Intent intent) {
		return Robolectric.buildActivity(LifeActivity.class, intent).setup().get();
	}

	// 检查更新, then 立即更新
	LifeActivity update() throws Exception {
		LifeActivity a = start(null);
		// Waits until the start-up check has stored 1.1 so the update dialog offers the download.
		waitFor(() -> a.newEdition.equals("1.1"));
		shadowOf(a).clickMenuItem(2);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		return a;
	}

	void write(String name, String text) throws Exception {
		Files.writeString(new File(data, name).toPath(), text);
	}

	static void bridge(LifeActivity a, String method, String arg) throws Exception {
		// Called by reflection as the page's JavaScript would; setAccessible lets a public method
		// on a non-public class be invoked.
		Object inApk = shadowOf((WebView) a.findViewById(R.id.webview)).getJavascriptInterface("inApk");
		Method m = inApk.getClass().getMethod(method, String.class);
		m.setAccessible(true);
		m.invoke(inApk, arg);
	}

	// the activity's own threads: the update check, the download and the message polling
	static Set<Thread> threads() {
		// Only Thread subclasses nested in LifeActivity match the prefix LifeActivity$; a plain
		// Thread running a Runnable would be missed.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(LifeActivity.class.getName() + "$"))
				.collect(Collectors.toSet());
	}

	static long msgTime(LifeActivity a) {
		return a.getSharedPreferences("user", Context.MODE_PRIVATE).getLong("msg_time", -1);
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 100 tries 100 ms apart, about 10 seconds, idling the main looper each time so
		// toasts and notifications posted from other threads appear.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static void assertHome(Intent intent) {
		assertEquals(Intent.ACTION_MAIN, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
	}

	// clicks the dialog's positive button with System.exit trapped; true when it exited
	static boolean exits(AlertDialog dialog) {
		// checkPermission allows everything, including removing this manager in finally; only
		// System.exit is refused, with a SecurityException carrying "exit".
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			click(dialog, AlertDialog.BUTTON_POSITIVE);
			return false;
		} catch (RuntimeException e) {
			// The exception may arrive wrapped by the click path, so the cause chain is searched
			// for the marker; any other failure is rethrown.
			for (Throwable t = e; t != null; t = t.getCause()) {
				if ("exit".equals(t.getMessage())) {
					return true;
				}
			}
			throw e;
		} finally {
			System.setSecurityManager(null);
		}
	}
}
