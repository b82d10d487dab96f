package com.galmetec.androidshadow.extend;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The UDP listener holds port 53111 for the rest of its process, so this test class runs in a
 * JVM of its own (surefire does not reuse forks).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {

	@Test
	public void listenerCollectsOtherDevices() throws Exception {
		new BroadcastListener(RuntimeEnvironment.getApplication()).initUDPListenerForBroadcast();
		try (DatagramSocket device = new DatagramSocket()) {
			for (String ip : Arrays.asList("10.1.2.3", "10.1.2.4")) {
				byte[] reply = ("RBCST<OTIMSG><ID>dev-1</ID><IP>" + ip + "</IP><M>Tablet</M></OTIMSG>").getBytes("US-ASCII");
				for (int i = 0; i < 100 && !ip.equals(BroadcastListener.getDeviceIPAddressByDeviceID("DEV-1")); i++) {
					device.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 53111));
					Thread.sleep(50);
				}
			}
		}
		assertEquals("10.1.2.4", BroadcastListener.getDeviceIPAddressByDeviceID("dev-1"));
		assertEquals(Arrays.asList("Tablet-dev-1"), BroadcastListener.getAllDeviceList());
		assertNull(BroadcastListener.getDeviceIPAddressByDeviceID("other"));
	}

}
