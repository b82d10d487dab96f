/*
 * Tests BroadcastListener's traffic with pc over loopback. They cover pulling a PC file into the
 * media download folder, the TCP and UDP messages for clipboard, display requests, deployment
 * results and broadcast discovery, and the device ID in the broadcast reply. The tests wait for
 * the static duringPullFile to go false before checking saved files. setUp clears that flag, since
 * a static outlives a test that stopped in the middle of a pull.
 */
package com.galmetec.androidshadow.extend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pcside.PcStandIn;

@RunWith(RobolectricTestRunner.class)
public class BroadcastListenerTest {

	@Rule
	public TemporaryFolder pcFiles = new TemporaryFolder();
	private final PcStandIn pc = new PcStandIn();
	private final Context app = RuntimeEnvironment.getApplication();
	private BroadcastListener listener;

	@Before
	public void setUp() {
		listener = new BroadcastListener(app);
		BroadcastListener.duringPullFile = false;
	}

	@After
	public void tearDown() {
		pc.close();
	}

	private static boolean waitFor(File file, long timeoutMs) throws Exception {
		// Needs both the flag down and the file present, so a file still being written is not
		// read.
		return AppTestSupport.waitUntil(timeoutMs, () -> !BroadcastListener.duringPullFile && file.exists());
	}

	@Test
	public void pullFileSavesPCFileUnderMedia() throws Exception {
		Files.write(new File(pcFiles.getRoot(), "pic.png").toPath(), new byte[] { 1, 2, 3 });
		pc.servePC(53112, pcFiles.getRoot());
		// The PC path is sent as given after PULLFILEFM, and only its file name, pic.png, is kept
		// under the media path.
		listener.pullFile("127.0.0.1", "C:/Users/me/pic.png", true, false, false, "");
		File saved = new File(BroadcastListener.getDefaultMediaDownloadPath(), "pic.png");
		assertTrue(waitFor(saved, 5000));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(saved.toPath()));
		assertEquals("PULLFILEFM C:/Users/me/pic.png", pc.messages(53112).get(0));
		assertTrue(saved.getPath().endsWith("ADPlayer/Media/pic.png"));
	}

	@Test
	public void pullFileFromPCThatClosesSavesNothing() throws Exception {
		pc.servePC(53113, pcFiles.getRoot());
		// The served folder has no missing.png, so nothing may be saved.
		listener.pullFile("127.0.0.1", "/sdcard/missing.png", true, true, true, "");
		assertNotNull(pc.waitFor(53113, "PULLFILEFM /sdcard/missing.png", 5000));
		assertTrue(AppTestSupport.waitUntil(3000, () -> !BroadcastListener.duringPullFile));
		assertFalse(new File(BroadcastListener.getDefaultMediaDownloadPath(), "missing.png").exists());
	}

	@Test
	public void pullFileCutShortByPCSavesNothing() throws Exception {
		// The test plays the PC side itself on 53112 so it can send a reply that breaks off.
		try (ServerSocket server = new ServerSocket(53112, 50, InetAddress.getLoopbackAddress())) {
			listener.pullFile("127.0.0.1", "C:/Users/me/cut.png", true, false, false, "");
			try (Socket pcSide = server.accept()) {
				DataInputStream request = new DataInputStream(pcSide.getInputStream());
				request.readFully(new byte[10]);
				// Reads ten bytes and then a little-endian length-prefixed body. reverseBytes
				// turns DataInputStream's big-endian int around, so the whole request is consumed
				// before the reply is written.
				request.readFully(new byte[Integer.reverseBytes(request.readInt())]);
				// ten bytes announced, three sent, then the PC closes
				pcSide.getOutputStream().write(new byte[] { 10, 0, 0, 0, 1, 2, 3 });
			}
		}
		assertTrue(AppTestSupport.waitUntil(5000, () -> !BroadcastListener.duringPullFile));
		assertFalse(new File(BroadcastListener.getDefaultMediaDownloadPath(), "cut.png").exists());
	}

	@Test
	public void clipboardTextGoesToPC() throws Exception {
		pc.servePC(53112, pcFiles.getRoot());
		// The CRLF and the accented character must arrive unchanged.
		listener.sendClipboardDataViaTCP("127.0.0.1", "copied\r\ntext \u00e9");
		assertEquals("SNDCLIPBRD copied\r\ntext \u00e9", pc.waitFor(53112, "SNDCLIPBRD", 5000));
	}

	@Test
	public void commandsCarryTheirXml() throws Exception {
		pc.servePC(53112, pcFiles.getRoot());
		// Display requests go to 53112 and the deployment result goes to 53113, so both ports are
		// served.
		pc.servePC(53113, pcFiles.getRoot());
		listener.sendRequestForDisplayViaTCP("127.0.0.1", "/sdcard/a.png");
		listener.sendRequestForDisplayFileViaTCP("127.0.0.1", "/sdcard/b.mp4");
		listener.sendDeploymentResultViaTCP("127.0.0.1", "UUID-9", true, "done", true);
		String sender = "<Sender>" + Build.MODEL + "</Sender>";
		String display = pc.waitFor(53112, "PROCESSCMD<OTIMSG><CMD>ShowRequestForAcceptDisply</CMD>", 5000);
		assertTrue(display.contains(sender) && display.endsWith("<FilePath>/sdcard/a.png</FilePath></OTIMSG>"));
		String file = pc.waitFor(53112, "PROCESSCMD<OTIMSG><CMD>ShowRequestForAcceptDisplyFile</CMD>", 5000);
		assertTrue(file.contains(sender) && file.contains("<FilePath>/sdcard/b.mp4</FilePath>"));
		assertEquals("PROCESSCMD<OTIMSG><CMD>SendDeploymentResult</CMD><UUID>UUID-9</UUID>"
				+ "<Success>true</Success><Reason>done</Reason></OTIMSG>", pc.waitFor(53113, "PROCESSCMD", 5000));
	}

	@Test
	public void displayRequestGoesOverUdp() throws Exception {
		pc.serveUdp(53111);
		listener.sendRequestForDisplay("127.0.0.1", "/sdcard/c.png");
		String request = pc.waitFor(53111, "SNDIMGREQ<OTIMSG>", 5000);
		assertTrue(request.contains("<Sender>" + Build.MODEL + "</Sender>"));
		assertTrue(request.endsWith("<FilePath>/sdcard/c.png</FilePath></OTIMSG>"));
	}

	@Test
	public void udpBroadcastGoesToDhcpBroadcastAddress() throws Exception {
		pc.serveUdp(53111);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F; // 127.0.0.1, little-endian as DhcpInfo keeps it
		dhcp.netmask = 0xFFFFFFFF;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		listener.startUDPBroadcast();
		assertEquals("BCST", pc.waitFor(53111, "BCST", 5000));
	}

	@Test
	public void replyCarriesDeviceIdOfTwelveCharacters() {
		// With no ANDROID_ID set, the ID is twelve zeros.
		assertTrue(listener.getBroadcastReplyMsg().startsWith("RBCST<OTIMSG><ID>000000000000</ID>"));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		// Shorter IDs are padded on the right with zeros to twelve characters: "abc" plus nine
		// zeros.
		assertEquals("abc000000000", listener.getAndroidDeviceID());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// Longer IDs keep their last twelve characters: the sixteen-character "0123456789abcdef"
		// loses its first four.
		assertEquals("456789abcdef", listener.getAndroidDeviceID());
		assertTrue(listener.getBroadcastReplyMsg().contains("<M>" + Build.MODEL + "</M>"));
	}
}
