/*
 * Robolectric tests of MainActivity's main screen and of the SelectPCActivity and AboutActivity
 * that it opens. They check what the title, PC name and choose-PC button show for a stored or
 * served paired-PC list, which guide starts, what the launch switch broadcasts, and where the menu
 * leads. Each test starts from resetApp's cleared statics. It then puts PCs into the app's
 * preferences or has pc serve them, and builds MainActivity through startMain. tearDown ends that
 * activity and closes pc, so a later test sees neither.
 */
package com.example.androidshadow;

import static com.galmetec.androidshadow.extend.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galmetec.androidshadow.extend.AboutActivity;
import com.galmetec.androidshadow.extend.GuidPageSecondActivity;
import com.galmetec.androidshadow.extend.GuideToTurnOnAdb;
import com.galmetec.androidshadow.extend.LaunchButton;
import com.galmetec.androidshadow.extend.SelectPCActivity;
import com.galmetec.odm.androidshadow.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import pcside.PcStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * MainActivity sends the start and switch requests under this one action, and its "Action"
	 * extra tells startService, turnOnSwitch and turnOffSwitch apart.
	 */
	private static final String START_SERVICE = "com.galmetec.comm.intents.StartOtServiceAction";
	/**
	 * JUnit builds a new test instance for each test, so each test gets its own pc, and tearDown
	 * closes it.
	 */
	private final PcStandIn pc = new PcStandIn();
	/**
	 * Set only by startMain, so it stays null in tests that build no MainActivity, and tearDown
	 * checks for that.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() {
		// MainActivity keeps its PC list and selection in static fields, which outlive a test
		// instance, so without this one test's selection would change what the next one shows.
		resetApp();
	}

	@After
	public void tearDown() {
		// Ends the activity in lifecycle order; tests that never called startMain skip this.
		if (main != null)
			main.pause().stop().destroy();
		pc.close();
	}

	private MainActivity startMain() {
		// setup drives the activity through create, start and resume and makes it visible, so
		// whatever those steps do has already run when the test looks.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	private void storePCs(String selectedName, String selectedUUID) {
		// commit writes at once, so MainActivity reads these values when it is created; the
		// selection is given both by name and by UUID.
		prefs().edit().putString("PairingPCXML", TWO_PCS).putString("SelectedPC", selectedName)
				.putString("SelectedPCUUID", selectedUUID).commit();
	}

	private String text(int id) {
		// Reads from main's activity, so it works only after startMain.
		return ((TextView) main.get().findViewById(id)).getText().toString();
	}

	private static Intent lastServiceBroadcast() {
		List<Intent> sent = broadcasts(START_SERVICE);
		// Takes the newest matching broadcast; if none was sent, get(-1) throws and the test
		// fails.
		return sent.get(sent.size() - 1);
	}

	private String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog gives null when no alert has been shown, and that null is passed
		// through.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void mainScreenWithoutPairedPCShowsNoPCTitleAndOpensGuide() {
		MainActivity activity = startMain();
		assertEquals(activity.getString(R.string.MainSwitchOnTitleNoSoundtriggerNoPairedPC), text(R.id.textTitle2));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.choosePCButton).getVisibility());
		// getNextStartedActivity takes starts in the order they were queued, so this is the first
		// activity MainActivity started.
		assertEquals(GuidPageSecondActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainScreenWithPCAndAdbOffAsksForAdbGuide() {
		storePCs("Home-PC", "UUID-2");
		// With ADB off, MainActivity starts the guide for a result, so the next check looks at
		// starts for result.
		setAdb(0);
		MainActivity activity = startMain();
		assertEquals("Home-PC", text(R.id.choosePCTextView));
		Intent guide = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(GuideToTurnOnAdb.class.getName(), guide.getComponent().getClassName());
		// Back from the guide with ADB still off leaves the main screen as it is
		shadowOf(activity).receiveResult(guide, android.app.Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void pollShowsFirstPCAndSwitchFollowsPC() throws Exception {
		pc.servePairedPCList(TWO_PCS);
		setAdb(1);
		final MainActivity activity = startMain();
		// The start request is broadcast during setup, before any answer from pc.
		assertFalse(broadcasts(START_SERVICE).isEmpty());
		assertEquals("startService", broadcasts(START_SERVICE).get(0).getStringExtra("Action"));
		final LaunchButton launch = activity.findViewById(R.id.btnSwitch);
		// The list comes back in real time, so a single idle is not enough; waitUntil keeps
		// running the looper for up to ten seconds until the switch is enabled.
		assertTrue(waitUntil(10000, () -> launch.bEnable));
		assertEquals("GETPRPCLST", pc.messages(9946).get(0));
		assertEquals(TWO_PCS, prefs().getString("PairingPCXML", ""));
		// No PC is stored as selected, so the first PC in TWO_PCS, Office-PC, is shown.
		assertEquals("Office-PC", text(R.id.choosePCTextView));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.choosePCButton).getVisibility());
		assertEquals(activity.getString(R.string.MainSwitchOnTitleNoSoundtrigger), text(R.id.textTitle2));

		main.pause();
		// The count is taken only after this pause, so a poll already in flight at pause time is
		// not counted as a new one.
		Thread.sleep(500); // a poll already under way may still land
		int polls = pc.messages(9946).size();
		Thread.sleep(2500);
		assertEquals(polls, pc.messages(9946).size());
		// Resumed again so that tearDown's pause, stop and destroy run from the resumed state.
		main.resume();
	}

	@Test
	public void pairedPCListKeepsOnlyPCsWithNameAndIdUpToTheFirstGap() {
		// PC1 has a name but no ID and is dropped. PC2 is kept. PC3 is absent, so reading stops
		// there and PC4 is never taken, which leaves one PC.
		prefs().edit().putString("PairingPCXML", "<PC1Name>NoId</PC1Name><PC2Name>Two</PC2Name><PC2ID>U2</PC2ID>"
				+ "<PC4Name>Four</PC4Name><PC4ID>U4</PC4ID>").commit();
		setAdb(1);
		startMain();
		assertEquals(1, MainActivity.allRegisteredPairingPC.size());
		assertEquals("Two", MainActivity.allRegisteredPairingPC.get(0).getPCName());
		// The ID is the number in the tag, 2, not the PC's position 0 in the list.
		assertEquals(2, MainActivity.allRegisteredPairingPC.get(0).getID().intValue());
		// no PC stored as selected: the first of the list is taken
		assertEquals("U2", MainActivity.currentSelectedPCUUID);
		assertEquals("Two", text(R.id.choosePCTextView));
	}

	@Test
	public void switchWithoutCaptureWarnsAndTurnsBackOff() throws Exception {
		// pc serves no capture here, which is what brings the noWirelessService warning.
		storePCs("Office-PC", "UUID-1");
		setAdb(1);
		MainActivity activity = startMain();
		final LaunchButton launch = activity.findViewById(R.id.btnSwitch);
		tap(launch);
		assertEquals(activity.getString(R.string.noWirelessService), latestDialogMessage());
		// The switch turns back off some time after the dialog, so the test waits rather than
		// checking at once.
		assertTrue(waitUntil(3000, () -> !launch.bEnable));
		assertTrue(broadcasts(START_SERVICE).stream().noneMatch(i -> "turnOnSwitch".equals(i.getStringExtra("Action"))));
	}

	@Test
	public void switchWithCaptureTurnsPCOnAndOff() throws Exception {
		pc.serveCapture(42380);
		storePCs("Home-PC", "UUID-2");
		setAdb(1);
		MainActivity activity = startMain();
		LaunchButton launch = activity.findViewById(R.id.btnSwitch);
		tap(launch);
		Intent on = lastServiceBroadcast();
		assertEquals("turnOnSwitch", on.getStringExtra("Action"));
		assertEquals("UUID-2", on.getStringExtra("PCUUID"));
		// Checked straight after the tap, with no wait, so the on state is set as the tap is
		// handled.
		assertTrue(launch.bEnable);
		tap(launch);
		Intent off = lastServiceBroadcast();
		assertEquals("turnOffSwitch", off.getStringExtra("Action"));
		assertFalse(launch.bEnable);
	}

	@Test
	public void switchWithCaptureButNoPCWarns() throws Exception {
		// Capture is served but no PC is stored, so the warning concerns the PC and not the
		// capture.
		pc.serveCapture(42380);
		MainActivity activity = startMain();
		tap(activity.findViewById(R.id.btnSwitch));
		assertEquals(activity.getString(R.string.noPairedPCFound), latestDialogMessage());
	}

	@Test
	public void choosingAnotherPCStoresItAndSwitchesOff() throws Exception {
		storePCs("Office-PC", "UUID-1");
		setAdb(1);
		MainActivity activity = startMain();
		activity.findViewById(R.id.choosePCButton).performClick();
		Intent choose = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(SelectPCActivity.class.getName(), choose.getComponent().getClassName());

		// Built from the captured intent, so SelectPCActivity gets whatever MainActivity put into
		// it.
		SelectPCActivity select = Robolectric.buildActivity(SelectPCActivity.class, choose).setup().get();
		ListView list = select.findViewById(R.id.PCList);
		// Two stored PCs plus the NewPairedPC row at index 2; the stored selection, Office-PC at
		// index 0, starts out checked.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(select.getString(R.string.NewPairedPC), list.getAdapter().getItem(2).toString());
		assertEquals(0, list.getCheckedItemPosition());
		// Row 1 is Home-PC, so UUID-2 becomes the stored selection.
		shadowOf(list).performItemClick(1);
		assertTrue(select.isFinishing());
		assertEquals("UUID-2", prefs().getString("SelectedPCUUID", ""));
		assertFalse(broadcasts("com.galmetec.androidshadow.MainActivity.BroadcastRecv").isEmpty());
		// The turnOffSwitch request comes after the BroadcastRecv broadcast has been handled, so
		// the test waits for it.
		assertTrue(waitUntil(3000, () -> broadcasts(START_SERVICE).stream()
				.anyMatch(i -> "turnOffSwitch".equals(i.getStringExtra("Action")))));
		assertEquals("Home-PC", text(R.id.choosePCTextView));
	}

	@Test
	public void newPCRowInformsAndCancelCloses() {
		storePCs("Office-PC", "UUID-1");
		setAdb(1);
		startMain();
		// Built without an intent, since the rows come from the stored preferences.
		SelectPCActivity select = Robolectric.buildActivity(SelectPCActivity.class).setup().get();
		ListView list = select.findViewById(R.id.PCList);
		// The new-PC row only shows information, so the activity stays open until the close button
		// is pressed.
		shadowOf(list).performItemClick(2);
		assertEquals(select.getString(R.string.AddNewPairedPCInfo), latestDialogMessage());
		assertFalse(select.isFinishing());
		((Button) select.findViewById(R.id.close_button)).performClick();
		assertTrue(select.isFinishing());
	}

	@Test
	public void menuButtonOpensAboutWithVersion() throws Exception {
		setAdb(1);
		MainActivity activity = startMain();
		tap(activity.findViewById(R.id.btnPopupMenu));
		// A view turns ACTION_UP into a posted click, so the looper must run before the popup
		// exists.
		idle();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals(activity.getString(R.string.About), popup.getMenu().getItem(0).getTitle().toString());
		// Calls the popup's listener directly, as a real item click would.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
		Intent about = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

		// The options-menu path, given the same item, also starts AboutActivity.
		activity.onOptionsItemSelected(popup.getMenu().getItem(0));
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("Version 1.0", ((TextView) aboutActivity.findViewById(R.id.textVersion)).getText().toString());
		// A tap anywhere on the About screen closes it.
		tap(aboutActivity.getWindow().getDecorView());
		assertTrue(aboutActivity.isFinishing());
	}
}
