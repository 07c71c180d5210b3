/*
 * Runs TutuAdView under Robolectric against a local AdServer and checks the requests the banner
 * sends, its visibility and drawing, its daily cache file, and what a tap on an ad starts. The
 * server starts once per class on a free port, and the tutu.url property points the banner at it;
 * each test rewrites the shared ads file before building its banner. server.requests keeps growing
 * across tests, so each test first notes its size and checks only the entries after it. Tests poll
 * with await, which idles the main looper between checks so that posted work can run.
 */
package com.obmedor.adtutu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class TutuAdViewTest {

	/**
	 * This is the path prefix of the banner's URL; every request path asserted below starts with
	 * it.
	 */
	private static final String SDK_PATH = "/index/softer/sdk";
	private static File ads;
	private static AdServer server;
	private static String url;
	private Activity activity;

	@BeforeClass
	public static void startAdServer() throws Exception {
		// The file starts empty. banner() writes each test's ads into it, and AdServer reads it
		// again on each getAdv request.
		ads = File.createTempFile("ads", ".xml");
		// Port 0 lets the server take any free port, which is read back with getPort.
		server = new AdServer(0, ads);
		url = "http://127.0.0.1:" + server.getPort() + SDK_PATH;
		// tutu.url directs the banner to this server's base URL and is set before any banner is
		// built.
		System.setProperty("tutu.url", url);
	}

	private static String ad(String attributes) {
		// One ad with code 7 and two titles. Callers add downApk and detail, which the click tests
		// vary.
		return "<AdInfo code=\"7\" advmode=\"0\" showtag=\"0\" showimg=\"\" " + attributes + "><v>First title</v><v>Second title</v></AdInfo>";
	}

	/** A banner 320 px wide asking the stand-in, which serves adList. */
	private TutuAdView banner(String adList, String userId) throws Exception {
		// The ads are wrapped in one AdList element, so an empty adList gives an AdList with no
		// ads.
		Files.write(ads.toPath(), ("<AdList>" + adList + "</AdList>").getBytes(StandardCharsets.UTF_8));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		final TutuAdView view = new TutuAdView(activity);
		// The width is 320 and the height is left to the banner; the first test expects it to
		// settle at 70.
		activity.setContentView(view, new ViewGroup.LayoutParams(320, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The tests call SetUserID to start loading, and the first test calls it a second time to
		// load again.
		view.SetUserID(userId);
		return view;
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls for up to 10 seconds and fails with "timed out" if done is still false after that.
		final long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle runs anything posted while done was turning true, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private File cacheFile() {
		// The banner is expected to cache the day's reply in this file, which is named after
		// today's date as yyyyMMdd and sits in the activity's files directory.
		return new File(activity.getFilesDir(), new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".ad70");
	}

	private static void tap(View view, float x) {
		// A down event and then an up event at the same point; y = 35 is half of the 70 px banner
		// height.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 35, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 35, 0));
		// The idle lets a click's posted work, such as a started activity or a dialog, run before
		// anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showingAdsAsksTheServerOnceADay() throws Exception {
		final int before = server.requests.size();
		final TutuAdView view = banner(ad("downApk=\"\" detail=\"\""), "12345");
		// The cache file appearing shows that the reply was handled.
		await(() -> cacheFile().exists());
		assertEquals(before + 1, server.requests.size());
		// A user ID of 12345 goes out with the sid YOUR_DEFAULT_SID, while SID-123456 in the next
		// test is sent as the sid itself; the path also carries the width 320, the height 70 and a
		// hex id.
		assertTrue(server.requests.get(before).matches(SDK_PATH + "/getAdv/sid/YOUR_DEFAULT_SID/w/320/h/70/id/[0-9a-f]+/V/3"));
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(70, view.getHeight());
		final Bitmap bitmap = Bitmap.createBitmap(320, 70, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Counts pixels that aren't transparent; more than 100 shows the ad drew something into
		// the 320 x 70 bitmap.
		int drawn = 0;
		for (int x = 0; x < 320; x++) {
			for (int y = 0; y < 70; y++) {
				if (Color.alpha(bitmap.getPixel(x, y)) > 0) drawn++;
			}
		}
		assertTrue(drawn > 100);

		// the day's cache answers the next request: one without ads hides the banner
		Files.write(cacheFile().toPath(), "<AdList/>".getBytes(StandardCharsets.UTF_8));
		view.SetUserID("12345");
		await(() -> view.getVisibility() == View.GONE);
		// The count is unchanged, so no new request reached the server.
		assertEquals(before + 1, server.requests.size());
	}

	@Test
	public void aReplyWithoutAdsHidesTheBanner() throws Exception {
		final int before = server.requests.size();
		final TutuAdView view = banner("", "SID-123456");
		await(() -> view.getVisibility() == View.GONE);
		assertTrue(server.requests.get(before).startsWith(SDK_PATH + "/getAdv/sid/SID-123456/w/320/h/70/id/"));
		// A reply without ads leaves no cache file for the day.
		assertFalse(cacheFile().exists());
	}

	@Test
	public void anAdWithoutTitlesStillShows() throws Exception {
		// A self-closed AdInfo with no v titles.
		final TutuAdView view = banner("<AdInfo code=\"7\" advmode=\"0\" showtag=\"0\" showimg=\"\" downApk=\"\" detail=\"\"/>", "12345");
		// A click listener on the view shows the ad has been set up, as in the click tests below.
		await(view::hasOnClickListeners);
		assertEquals(View.VISIBLE, view.getVisibility());
		// Drawing must not throw when there are no titles; no pixels are checked here.
		view.draw(new Canvas(Bitmap.createBitmap(320, 70, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void clickingAnAdWithDetailsTellsTheServerAndOffersToViewIt() throws Exception {
		final TutuAdView view = banner(ad("downApk=\"\" detail=\"About this ad\""), "12345");
		await(view::hasOnClickListeners);
		// x = 100 is left of the point at 310 that the next test taps for the download.
		tap(view, 100);
		// Waits until the server has logged a hit for the ad's code 7.
		await(() -> server.requests.contains(SDK_PATH + "/hitAdv/id/7"));
		final AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About this ad", shadowOf(dialog).getMessage());
		// The neutral button opens the hit URL, which is the base URL plus /hitAdv/id/7, as a view
		// intent.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url + "/hitAdv/id/7", intent.getDataString());
	}

	@Test
	public void clickingOtherAdsViewsTheirDownloadOrTheirHit() throws Exception {
		// This ad has a download URL, so a tap at 310, near the right edge of the 320 px banner,
		// opens the download rather than the detail dialog.
		TutuAdView view = banner(ad("downApk=\"http://downloads.example/app.apk\" detail=\"About this ad\""), "12345");
		await(view::hasOnClickListeners);
		// on the download button at the right
		tap(view, 310);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://downloads.example/app.apk", intent.getDataString());

		// else the day's cache would answer with the ad above
		assertTrue(cacheFile().delete());
		view = banner(ad("downApk=\"\" detail=\"\""), "12345");
		await(view::hasOnClickListeners);
		// With both downApk and detail empty, a tap opens the hit URL directly.
		tap(view, 100);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url + "/hitAdv/id/7", intent.getDataString());
	}

}
