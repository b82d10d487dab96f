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

	/**
	 * Port 53111 stays bound after this test, so a second listener in the same JVM would fail.
	 */
	@Test
	public void listenerCollectsOtherDevices() throws Exception {
		new BroadcastListener(RuntimeEnvironment.getApplication()).initUDPListenerForBroadcast();
		try (DatagramSocket device = new DatagramSocket()) {
			for (String[] found : new String[][] { { "dev-1", "10.1.2.3", "Tablet" }, { "dev-1", "10.1.2.4", "Tablet" }, { "dev-2", "10.1.2.9", "Phone" } }) {
				byte[] reply = ("RBCST<OTIMSG><ID>" + found[0] + "</ID><IP>" + found[1] + "</IP><M>" + found[2] + "</M></OTIMSG>").getBytes("US-ASCII");
				// Up to 100 sends 50 ms apart (about 5 s) cover lost datagrams and a listener that
				// starts late. Polling with the upper-cased id also requires the lookup to ignore
				// case.
				for (int i = 0; i < 100 && !found[1].equals(BroadcastListener.getDeviceIPAddressByDeviceID(found[0].toUpperCase())); i++) {
					device.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 53111));
					Thread.sleep(50);
				}
			}
		}
		// The second reply for dev-1 replaced its first address.
		assertEquals("10.1.2.4", BroadcastListener.getDeviceIPAddressByDeviceID("dev-1"));
		// A device seen twice is listed once, as model-id, in first-seen order.
		assertEquals(Arrays.asList("Tablet-dev-1", "Phone-dev-2"), BroadcastListener.getAllDeviceList());
		assertNull(BroadcastListener.getDeviceIPAddressByDeviceID("other"));
		// ids follow the list's order; a device seen again keeps its id
		assertEquals("10.1.2.4", BroadcastListener.getIPAddressByID(0));
		assertEquals("10.1.2.9", BroadcastListener.getIPAddressByID(1));
		assertEquals("Tablet", BroadcastListener.getModelNameByID(0));
		// An id past the end gives "", not null.
		assertEquals("", BroadcastListener.getIPAddressByID(2));
		assertEquals("", BroadcastListener.getModelNameByID(2));
	}

}
