/*
 * Drives the app's first-run guide screens under Robolectric. Each test opens one page through
 * open(), then checks which activity the page starts, whether it finishes, or what it shows. setUp
 * resets the app, sets ADB to 1 and sets up MainActivity before any page, so a test that needs ADB
 * off calls setAdb(0) itself. Pages may get a "uri" extra; with "Tutorial" the second page passes
 * it on and the third page keeps no timer.
 */
package com.galmetec.androidshadow.extend;

import static com.galmetec.androidshadow.extend.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import com.example.androidshadow.MainActivity;
import com.galmetec.odm.androidshadow.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	/**
	 * Set up before each page and destroyed last in tearDown.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Holds only the most recently opened page; a test that tears the page down itself sets this
	 * to null so tearDown skips it.
	 */
	private ActivityController<? extends Activity> page;

	@Before
	public void setUp() {
		resetApp();
		setAdb(1);
		// as in the app, MainActivity comes first: SetupButton reads its handle
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Without this, later getNextStartedActivity queries could return what MainActivity
		// started during its own setup instead of what the page under test started.
		shadowOf(main.get()).clearNextStartedActivities();
	}

	@After
	public void tearDown() {
		if (page != null)
			page.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	/**
	 * The controller is stored in page before setup runs, so tearDown still reaches a page whose
	 * setup throws.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		page = controller;
		return controller.setup().get();
	}

	/**
	 * A null uri gives a plain explicit intent, so the page reads the "uri" extra as null, as
	 * secondPageWithAdbOnGoesToThirdPage checks.
	 */
	private static Intent withUri(Class<?> type, String uri) {
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
		return uri == null ? intent : intent.putExtra("uri", uri);
	}

	@Test
	public void secondPageNextFollowsAdbState() {
		// ADB at 0 before the page opens makes Next start GuideToTurnOnAdb for a result instead of
		// the third page.
		setAdb(0);
		GuidPageSecondActivity second = open(GuidPageSecondActivity.class, withUri(GuidPageSecondActivity.class, "Tutorial"));
		tap(second.findViewById(R.id.btnNext));
		ShadowActivity shadow = shadowOf(second);
		ShadowActivity.IntentForResult guide = shadow.getNextStartedActivityForResult();
		assertEquals(GuideToTurnOnAdb.class.getName(), guide.intent.getComponent().getClassName());

		// back from the guide with ADB still off: this page stays, Next opens the guide again
		shadow.receiveResult(guide.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedActivityForResult());
		tap(second.findViewById(R.id.btnNext));
		guide = shadow.getNextStartedActivityForResult();
		assertEquals(GuideToTurnOnAdb.class.getName(), guide.intent.getComponent().getClassName());

		// Only the ADB value changes before this second RESULT_CANCELED, yet now the page starts
		// the third page and passes the "Tutorial" extra on.
		setAdb(1);
		shadow.receiveResult(guide.intent, Activity.RESULT_CANCELED, null);
		Intent third = shadow.getNextStartedActivity();
		assertEquals(GuidPageThirdActivity.class.getName(), third.getComponent().getClassName());
		assertEquals("Tutorial", third.getStringExtra("uri"));
	}

	@Test
	public void secondPageWithAdbOnGoesToThirdPage() {
		GuidPageSecondActivity second = open(GuidPageSecondActivity.class, withUri(GuidPageSecondActivity.class, null));
		tap(second.findViewById(R.id.btnNext));
		Intent third = shadowOf(second).getNextStartedActivity();
		assertEquals(GuidPageThirdActivity.class.getName(), third.getComponent().getClassName());
		assertNull(third.getStringExtra("uri"));
	}

	@Test
	public void usbConnectedOpensThirdPage() throws Exception {
		GuidPageSecondActivity second = open(GuidPageSecondActivity.class, withUri(GuidPageSecondActivity.class, null));
		// The page is not asserted right after sendBroadcast; waitForStarted polls up to 3000 ms
		// for the started intent.
		second.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
		Intent third = waitForStarted(second, 3000);
		assertTrue(MainActivity.bUsbConnect);
		assertEquals(GuidPageThirdActivity.class.getName(), third.getComponent().getClassName());
	}

	@Test
	public void adbGuideOpensDeveloperSettingsAndClosesOnceAdbIsOn() {
		GuideToTurnOnAdb guide = open(GuideToTurnOnAdb.class, withUri(GuideToTurnOnAdb.class, null));
		assertEquals(guide.getString(R.string.show_guide_to_turn_on_adb_debugging),
				((TextView) guide.findViewById(R.id.stcDescription)).getText().toString());
		tap(guide.findViewById(R.id.btnDeveloper));
		ShadowActivity.IntentForResult settings = shadowOf(guide).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, settings.intent.getAction());

		// The result code is RESULT_CANCELED both times, so the ADB value alone decides: at 0 the
		// guide stays open, at 1 it finishes.
		setAdb(0);
		shadowOf(guide).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertFalse(guide.isFinishing());
		setAdb(1);
		shadowOf(guide).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void thirdPageOpensMainOnceInstalledMarkerAppears() throws Exception {
		GuidPageThirdActivity third = open(GuidPageThirdActivity.class, withUri(GuidPageThirdActivity.class, null));
		// The page waits for a file named .installed in the app_folder directory of external
		// storage.
		File marker = new File(new File(Environment.getExternalStorageDirectory(), third.getString(R.string.app_folder)), ".installed");
		// createNewFile returns false if the file exists and throws if the folder is missing, so
		// this also requires the folder to exist after the page is set up.
		assertTrue(marker.createNewFile());
		Intent next = waitForStarted(third, 3000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(MainActivity.hasPassThroughGuiding);
	}

	@Test
	public void thirdPageLeftBeforeInstallStopsWaiting() throws Exception {
		GuidPageThirdActivity third = open(GuidPageThirdActivity.class, withUri(GuidPageThirdActivity.class, null));
		// Cancel plus destroying the page must end the wait: the marker created afterwards leads
		// to nothing started within 2500 ms.
		third.Cancel();
		page.pause().stop().destroy();
		page = null;
		File marker = new File(new File(Environment.getExternalStorageDirectory(), third.getString(R.string.app_folder)), ".installed");
		assertTrue(marker.createNewFile());
		assertNull(waitForStarted(third, 2500));
	}

	@Test
	public void thirdPageNextWithoutInstallAsksToConfirm() {
		GuidPageThirdActivity third = open(GuidPageThirdActivity.class, withUri(GuidPageThirdActivity.class, null));
		third.Next();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(third.getString(R.string.ConfirmInstallationInPC), shadowOf(dialog).getMessage().toString());
		// The negative button leaves the page open; show() brings the dismissed dialog back so the
		// positive button can be clicked.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(third.isFinishing());
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(third.isFinishing());
	}

	@Test
	public void thirdPageForTutorialDoesNotWaitForInstall() throws Exception {
		GuidPageThirdActivity third = open(GuidPageThirdActivity.class, withUri(GuidPageThirdActivity.class, "Tutorial"));
		// With "Tutorial" the page keeps no timer, and Next finishes it at once without the
		// confirmation dialog.
		assertNull(third.timer);
		third.Next();
		assertTrue(third.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tutorialSwipesPagesAndIndicatorFollows() {
		TutorialMainActivity tutorial = open(TutorialMainActivity.class, withUri(TutorialMainActivity.class, null));
		TutorialPager pager = tutorial.findViewById(R.id.scrollView);
		TutorialIndicator indicator = tutorial.findViewById(R.id.tutorialindicator);
		assertEquals(4, pager.getPageCount());
		assertEquals(tutorial.getString(R.string.GettingStarted), tutorial.getActionBar().getTitle().toString());

		int width = pager.getPageWidth();
		long now = SystemClock.uptimeMillis();
		// The drag starts 10 px from the right edge and ends at x = 10; for a page width of 480 it
		// goes 470, 240, 10 within 40 ms, and the pager moves forward one page, from 0 to 1.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width - 10, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, width / 2, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 10, 50, 0));
		assertEquals(1, pager.getCurrentPage());

		Bitmap drawn = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(drawn));
		// Samples at y = twice the mark radius, and at x from the pager's page width: for 480 that
		// is x = 60, gray, and x = 180, white for the current second page.
		int y = indicator.getMarkRadius() * 2;
		assertEquals(Color.GRAY, drawn.getPixel(width / 8, y));
		assertEquals(Color.WHITE, drawn.getPixel(width * 3 / 8, y));

		// The home item finishes the tutorial.
		tutorial.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(tutorial.isFinishing());
	}
}
