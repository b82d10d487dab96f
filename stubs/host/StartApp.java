package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.androidshadow.MainActivity;
import com.galmetec.androidshadow.extend.AppTestSupport;
import com.galmetec.androidshadow.extend.LaunchButton;
import com.galmetec.odm.androidshadow.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pcside.PcStandIn;

/**
 * The host's part of the start: Robolectric launches the app from its launcher intent, with the
 * PC stand-in serving stubs/pcside/PairedPCs.xml, and prints what the main screen shows after the
 * first poll. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		try (PcStandIn pc = new PcStandIn()) {
			pc.servePairedPCList(new File("stubs/pcside/PairedPCs.xml"));
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			String splashName = RuntimeEnvironment.getApplication().getPackageManager()
					.resolveActivity(launcher, 0).activityInfo.name;
			ActivityController<?> splash = Robolectric.buildActivity(
					Class.forName(splashName).asSubclass(android.app.Activity.class), launcher).setup();
			Intent next = AppTestSupport.waitForStarted(splash.get(), 10000);
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
			Intent onTop = shadowOf(main.get()).getNextStartedActivity();
			TextView pcName = main.get().findViewById(R.id.choosePCTextView);
			AppTestSupport.waitUntil(10000, () -> pcName.getVisibility() == View.VISIBLE);
			TextView title = main.get().findViewById(R.id.textTitle2);
			System.out.println("Started: " + splashName + " -> " + next.getComponent().getClassName());
			System.out.println("Title: " + title.getText());
			System.out.println("Selected PC: " + pcName.getText()
					+ (pcName.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
			LaunchButton launch = main.get().findViewById(R.id.btnSwitch);
			System.out.println("Switch: " + (launch.bEnable ? "on" : "off"));
			System.out.println("Opened on top: " + (onTop == null ? "nothing" : onTop.getComponent().getClassName()));
			main.pause().stop().destroy();
		}
	}
}
