/*
 * Robolectric tests of what MainActivity does when it is opened by an ACTION_SEND share or by IME,
 * DETECT or other data. They also cover the receivers and DummyBrightnessActivity that report the
 * input method, touch and screen lock to pc. Share tests read the "uri" or "file" extra of the
 * REMOTE_CALL broadcast. Content URIs under media.test are answered by MediaProvider, whose static
 * fields each test sets before sharing. Tests that talk to pc have it serve capture on a port,
 * then wait in real time for the expected message.
 */
package com.example.androidshadow;

import static com.galmetec.androidshadow.extend.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import com.galmetec.androidshadow.extend.DummyBrightnessActivity;
import com.galmetec.odm.androidshadow.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import pcside.PcStandIn;

@RunWith(RobolectricTestRunner.class)
public class ShareAndCaptureTest {

	/**
	 * Shares reach the service under this action, with text in the "uri" extra and a file path in
	 * the "file" extra.
	 */
	private static final String REMOTE_CALL = "com.galmetec.AndroidShadow.RemoteCallService";
	/**
	 * setUp writes this as the default input method, and the IME tests expect it back after "IME
	 * ".
	 */
	private static final String IME_ID = "com.example.keyboard/.Ime";
	private final PcStandIn pc = new PcStandIn();
	/**
	 * Holds whichever MainActivity or DummyBrightnessActivity controller a test built last, so
	 * tearDown can end it.
	 */
	private ActivityController<?> controller;

	/** The test's stand-in for MediaStore: one row whose DATA column the test chooses. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Robolectric builds the provider itself, so tests steer it through these statics; a null
		 * data value means the row has no path.
		 */
		static String data;
		static boolean noCursor;
		static File file;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (noCursor)
				return null;
			// The single-value row fits only a one-column projection such as DATA; a wider
			// projection makes addRow throw.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { data });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Ignores the URI and mode and always opens the one file the test chose.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		resetApp();
		// The static flag survives from one test to the next, so it is cleared here; data and file
		// are set by each test that reads them.
		MediaProvider.noCursor = false;
		Robolectric.setupContentProvider(MediaProvider.class, "media.test");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD, IME_ID);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		pc.close();
	}

	private MainActivity share(Intent extras) {
		Intent send = new Intent(Intent.ACTION_SEND).putExtras(extras);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, send);
		// Only create runs, so each share test sees what onCreate alone does; the controller is
		// kept so tearDown can end it.
		MainActivity activity = main.create().get();
		controller = main;
		return activity;
	}

	private MainActivity shareStream(Uri uri) {
		return share(new Intent().putExtra(Intent.EXTRA_STREAM, uri));
	}

	private String sharedFile() {
		// Reads the first REMOTE_CALL broadcast, so tests that share twice clear the broadcasts
		// between shares.
		return broadcasts(REMOTE_CALL).get(0).getStringExtra("file");
	}

	@Test
	public void sharedTextGoesToPC() {
		MainActivity activity = share(new Intent().putExtra(Intent.EXTRA_TEXT, "hello PC"));
		assertEquals("hello PC", broadcasts(REMOTE_CALL).get(0).getStringExtra("uri"));
		assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.textVersion)).getText().toString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharedFileUriIsDecodedAndLinksResolved() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		File real = new File(dir, "My Photo.png");
		Files.write(real.toPath(), new byte[] { 1 });
		// The %20 in the URI must be decoded to a space for the path to match the file on disk.
		MainActivity activity = shareStream(Uri.parse("file://" + dir.getAbsolutePath() + "/My%20Photo.png"));
		assertEquals(real.getAbsolutePath(), sharedFile());
		assertTrue(activity.isFinishing());

		File link = new File(dir, "link.png");
		Files.createSymbolicLink(link.toPath(), real.toPath());
		// Cleared so that sharedFile reads the second share and not the first.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		shareStream(Uri.fromFile(link));
		// Compared with the canonical path, so links anywhere in the storage path resolve the same
		// way on both sides.
		assertEquals(real.getCanonicalPath(), sharedFile());
	}

	@Test
	public void sharedContentUsesMediaStorePath() {
		MediaProvider.data = "/sdcard/DCIM/photo.jpg";
		shareStream(Uri.parse("content://media.test/images/5"));
		// When the provider gives a DATA path, that path is sent unchanged and nothing is copied.
		assertEquals("/sdcard/DCIM/photo.jpg", sharedFile());
	}

	private String sharedCopy(String name, InputStream stream) throws Exception {
		// The copy is expected under Downloads/AndroidShadow under the URI's last segment, and its
		// contents are returned for the caller to compare.
		Uri uri = Uri.parse("content://media.test/files/" + name);
		// With no stream registered, the bytes must come through the provider's openFile.
		if (stream != null)
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, stream);
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		shareStream(uri);
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"AndroidShadow/" + name);
		assertEquals(copy.getAbsolutePath(), sharedFile());
		return new String(Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void sharedContentWithoutPathIsCopiedToDownloads() throws Exception {
		// A null DATA value means no path is known, which forces the copy.
		MediaProvider.data = null;
		// a stream that offers its bytes in parts, as a pipe does
		assertEquals("note", sharedCopy("note.txt", new SequenceInputStream(
				new ByteArrayInputStream("no".getBytes()), new ByteArrayInputStream("te".getBytes()))));
		// With no cursor at all, the copy still has to be made.
		MediaProvider.noCursor = true;
		// a provider that gives its bytes through openFile, as another app's file provider does
		MediaProvider.file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "memo");
		Files.write(MediaProvider.file.toPath(), "memo".getBytes());
		assertEquals("memo", sharedCopy("memo.txt", null));
	}

	@Test
	public void sharedContentNameLeavingDownloadsIsRefused() {
		MediaProvider.data = null;
		// The last segment decodes to ../../escape.txt, which from Downloads/AndroidShadow would
		// land in the folder above Downloads; the test expects an empty "file" extra and no file
		// there.
		Uri uri = Uri.parse("content://media.test/files/..%2F..%2Fescape.txt");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(uri, new ByteArrayInputStream("x".getBytes()));
		shareStream(uri);
		assertEquals("", sharedFile());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.getParentFile(), "escape.txt").exists());
	}

	@Test
	public void sharedContactAlertsThroughDummyActivity() {
		MainActivity activity = shareStream(Uri.parse("content://com.android.contacts/contacts/1"));
		// A contact is not sent; the activity hands the "Alert" case to DummyBrightnessActivity
		// instead.
		Intent alert = shadowOf(activity).getNextStartedActivity();
		assertEquals(DummyBrightnessActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals("Alert", alert.getStringExtra("uri"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharedStreamOfOtherKindWarns() {
		// An http URI is neither a file nor content, so a warning shows and nothing is sent.
		MainActivity activity = shareStream(Uri.parse("http://example.org/a.png"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(dialog).getTitle().toString());
		assertTrue(broadcasts(REMOTE_CALL).isEmpty());
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog button's handler runs through a message on the main looper, so the looper
		// must run before the activity finishes.
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void imeRequestSendsDefaultInputMethod() throws Exception {
		pc.serveCapture(42380);
		// Built with create only; the IME reply is sent to pc without the activity being resumed.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent().setData(Uri.parse("IME"))).create();
		assertEquals("IME " + IME_ID, pc.waitFor(42380, "IME", 5000));
		final MainActivity activity = (MainActivity) controller.get();
		// Finishing comes after the send, in real time, so the test waits for it.
		assertTrue(waitUntil(3000, activity::isFinishing));
	}

	@Test
	public void imeReceiverSendsDefaultInputMethod() throws Exception {
		pc.serveCapture(42380);
		// Calls the receiver directly, with no activity involved.
		new GetIMEBroadReciever().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		assertEquals("IME " + IME_ID, pc.waitFor(42380, "IME", 5000));
	}

	@Test
	public void dummyActivityWithoutExtrasSendsInputMethodOn22380() throws Exception {
		pc.serveCapture(22380);
		// Without extras the activity does not show an alert and sends the input method to 22380
		// instead.
		controller = Robolectric.buildActivity(DummyBrightnessActivity.class).create();
		assertEquals("IME " + IME_ID, pc.waitFor(22380, "IME", 5000));
		assertTrue(waitUntil(3000, controller.get()::isFinishing));
	}

	@Test
	public void otherDataFinishesAfterTwoSeconds() throws Exception {
		final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// A failure on the background thread that finishes the activity would not fail the test by
		// itself, so such failures are collected here and checked after the wait.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			controller = Robolectric.buildActivity(MainActivity.class, new Intent().setData(Uri.parse("OTHER"))).setup();
			// The activity must not finish at once; it is given up to four seconds to finish after
			// its two-second delay.
			assertFalse(controller.get().isFinishing());
			assertTrue(waitUntil(4000, controller.get()::isFinishing));
		} finally {
			// Restored in finally so that later tests keep the earlier handler even when an
			// assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Compared with an empty list so that any collected failures appear in the assertion
		// message.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	private MainActivity startTouchCheck() {
		new DetectTouchBroadReciever().onReceive(RuntimeEnvironment.getApplication(), new Intent());
		Intent detect = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("DETECT", detect.getDataString());
		// Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from a receiver's
		// non-activity context.
		assertTrue((detect.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		controller = Robolectric.buildActivity(MainActivity.class, detect).setup();
		return (MainActivity) controller.get();
	}

	@Test
	public void touchCheckWithoutTouchReportsNotWorking() throws Exception {
		pc.serveCapture(42380);
		final MainActivity activity = startTouchCheck();
		assertEquals(activity.getString(R.string.TouchDiagnosticTitle),
				((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(activity.getString(R.string.TouchDiagnosticIntro),
				((TextView) activity.findViewById(R.id.Title_Intro)).getText().toString());
		// With no touch, StartDetect is followed within six seconds by TouchNotWorking.
		assertNotNull(pc.waitFor(42380, "StartDetect ", 5000));
		assertNotNull(pc.waitFor(42380, "TouchNotWorking ", 6000));
		assertTrue(waitUntil(3000, activity::isFinishing));
	}

	@Test
	public void touchCheckAfterTouchReportsWorking() throws Exception {
		pc.serveCapture(42380);
		MainActivity activity = startTouchCheck();
		// One tap on the decor view is enough for TouchWorking to be reported.
		tap(activity.getWindow().getDecorView());
		assertNotNull(pc.waitFor(42380, "TouchWorking ", 6000));
		assertFalse(pc.messages(42380).contains("TouchNotWorking "));
	}

	@Test
	public void screenLockStateFollowsScreen() throws Exception {
		pc.serveCapture(42380);
		Context app = RuntimeEnvironment.getApplication();
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// An interactive screen is reported as ScreenLock 0, and a non-interactive one as
		// ScreenLock 1.
		shadowOf(power).setIsInteractive(true);
		new GetScreenLockStateBroadReciever().onReceive(app, new Intent());
		assertNotNull(pc.waitFor(42380, "ScreenLock 0", 5000));
		shadowOf(power).setIsInteractive(false);
		new GetScreenLockStateBroadReciever().onReceive(app, new Intent());
		assertNotNull(pc.waitFor(42380, "ScreenLock 1", 5000));
	}

	@Test
	public void shareAlertsShowWarningAndOkFinishes() {
		// Each pair maps a "uri" extra to the message string its warning must show; both cases use
		// the Warning title.
		Object[][] cases = { { "Alert", R.string.NotSupportFormat },
				{ "NotconnectAlert", R.string.Connect_Before_Use_Share } };
		for (Object[] alert : cases) {
			Intent intent = new Intent().putExtra("uri", (String) alert[0]);
			// Only create runs, so the dialog shown in onCreate is what is checked.
			DummyBrightnessActivity activity = Robolectric.buildActivity(DummyBrightnessActivity.class, intent).create().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString((Integer) alert[1]), shadowOf(dialog).getMessage().toString());
			assertEquals(activity.getString(R.string.Warning), shadowOf(dialog).getTitle().toString());
			assertFalse(activity.isFinishing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(activity.isFinishing());
		}
	}
}
