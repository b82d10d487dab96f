/*
 * Checks the start path through SplashScreen. The first test resolves the launcher intent to
 * SplashScreen, waits for it to start MainActivity and finish, and finds LinkWizardInstaller.exe
 * copied to external storage. The second installs a package at versionCode 7, creates the
 * .installed marker, serves ports 42380 and 22380 through PcStandIn and runs the splash twice. The
 * first run sends one "Version 999" frame to 22380, one StopOtiCapture broadcast, writes "7" to
 * Internal_Check_Version and deletes the marker; the second run with the same version adds neither
 * and keeps the marker.
 */
package com.galmetec.androidshadow.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import com.example.androidshadow.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pcside.PcStandIn;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void launcherOpensSplashWhichCopiesInstallerAndOpensMain() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// Only the first resolved activity is checked.
		assertEquals(SplashScreen.class.getName(), found.get(0).activityInfo.name);

		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
		SplashScreen splash = controller.get();
		Intent next = AppTestSupport.waitForStarted(splash, 10000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		File copied = new File(Environment.getExternalStorageDirectory(), "LinkWizardInstaller.exe");
		assertTrue(copied.exists());
		controller.pause().stop().destroy();
	}

	/**
	 * Each call builds and destroys a fresh SplashScreen, so the two runs in the version test do
	 * not share an activity.
	 */
	private static Intent runSplash() throws Exception {
		ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
		Intent next = AppTestSupport.waitForStarted(controller.get(), 10000);
		controller.pause().stop().destroy();
		return next;
	}

	/**
	 * messages returns a copy, so this counts the exact "Version 999" frames recorded on 22380 up
	 * to this call.
	 */
	private static int versionFrames(PcStandIn pc) {
		int count = 0;
		for (String frame : pc.messages(22380))
			if (frame.equals("Version 999"))
				count++;
		return count;
	}

	/**
	 * Counts every broadcast sent since the test began, so the totals stay cumulative across both
	 * splash runs.
	 */
	private static int stopBroadcasts() {
		int count = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("StopOtiCapture".equals(intent.getStringExtra("Action")))
				count++;
		return count;
	}

	@Test
	public void newPCPartVersionStopsRunningCaptureOnce() throws Exception {
		PackageInfo pcPart = new PackageInfo();
		pcPart.packageName = "com.galmetec.odm.teamcross";
		pcPart.versionCode = 7;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pcPart);
		File folder = new File(Environment.getExternalStorageDirectory(),
				RuntimeEnvironment.getApplication().getString(com.galmetec.odm.androidshadow.R.string.app_folder));
		File marker = new File(folder, ".installed");
		// createNewFile does not create parent folders, so mkdirs comes first.
		folder.mkdirs();
		marker.createNewFile();
		// Closing PcStandIn at the end closes the 42380 and 22380 server sockets.
		try (PcStandIn pc = new PcStandIn()) {
			pc.serveCapture(42380);
			pc.serveCapture(22380);

			assertEquals(MainActivity.class.getName(), runSplash().getComponent().getClassName());
			assertEquals(1, versionFrames(pc));
			assertEquals(1, stopBroadcasts());
			assertEquals("7", new String(Files.readAllBytes(
					RuntimeEnvironment.getApplication().getFileStreamPath("Internal_Check_Version").toPath())));
			assertFalse(marker.exists());

			// the same version again: nothing is stopped, the marker stays
			marker.createNewFile();
			runSplash();
			// The totals stay at 1: the same versionCode 7 triggers no second frame or broadcast.
			assertEquals(1, versionFrames(pc));
			assertEquals(1, stopBroadcasts());
			assertTrue(marker.exists());
		}
	}
}
