package pcside;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the PC side of the app, on loopback only: the companion's paired-PC service
 * (9946), the capture listener (42380) and its version/IME port (22380), a PC's TCP command port
 * (53112, 53113 for an Android peer) and a UDP port. It speaks the frames as the app writes and
 * reads them, and records what reaches it, per port, as text.
 */
public class PcStandIn implements AutoCloseable {

	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private final List<AutoCloseable> sockets = new ArrayList<>();
	private final Map<Integer, List<String>> received = new ConcurrentHashMap<>();

	/** What each message that reached the port said, in order. */
	public List<String> messages(int port) {
		List<String> list = received.computeIfAbsent(port, p -> new ArrayList<>());
		synchronized (list) {
			return new ArrayList<>(list);
		}
	}

	/** Waits up to timeoutMs for a message on port that starts with prefix; null if none came. */
	public String waitFor(int port, String prefix, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			for (String message : messages(port))
				if (message.startsWith(prefix))
					return message;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	private void record(int port, String message) {
		List<String> list = received.computeIfAbsent(port, p -> new ArrayList<>());
		synchronized (list) {
			list.add(message);
		}
	}

	/** 9946: answers GETPRPCLST with a little-endian byte count and the XML in UTF-16LE. */
	public void servePairedPCList(final String xml) throws IOException {
		serve(9946, (port, socket) -> {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] cmd = new byte[10];
			in.readFully(cmd);
			record(port, new String(cmd, StandardCharsets.US_ASCII));
			byte[] data = xml.getBytes(StandardCharsets.UTF_16LE);
			OutputStream out = socket.getOutputStream();
			out.write(littleEndian(data.length));
			out.write(data);
			out.flush();
		});
	}

	public void servePairedPCList(File xmlFile) throws IOException {
		servePairedPCList(new String(Files.readAllBytes(xmlFile.toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * 42380 or 22380: reads Len frames. StartDetect is answered with "detected"; a touch result
	 * or an IME report with "touchexit", which ends the session; anything else waits for the
	 * phone to close.
	 */
	public void serveCapture(int capturePort) throws IOException {
		serve(capturePort, (port, socket) -> {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String frame;
			while ((frame = readLenFrame(in)) != null) {
				record(port, frame);
				String reply = frame.startsWith("StartDetect") ? "detected"
						: frame.startsWith("Touch") || frame.startsWith("IME") ? "touchexit" : null;
				if (reply != null) {
					out.write(reply.getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
			}
		});
	}

	/**
	 * 53112 / 53113: PULLFILEFM sends the bytes of the named file from folder (a missing file
	 * closes the link before the size); SNDCLIPBRD and PROCESSCMD are recorded as
	 * "SNDCLIPBRD text" and "PROCESSCMD xml".
	 */
	public void servePC(int pcPort, File folder) throws IOException {
		serve(pcPort, (port, socket) -> {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] cmdBytes = new byte[10];
			in.readFully(cmdBytes);
			String cmd = new String(cmdBytes, StandardCharsets.US_ASCII);
			if (cmd.equals("PROCESSCMD")) {
				record(port, cmd + new String(readAll(in), StandardCharsets.US_ASCII));
				return;
			}
			byte[] size = new byte[4];
			in.readFully(size);
			byte[] data = new byte[ByteBuffer.wrap(size).order(ByteOrder.LITTLE_ENDIAN).getInt()];
			in.readFully(data);
			if (cmd.equals("SNDCLIPBRD")) {
				record(port, cmd + " " + new String(data, StandardCharsets.UTF_16LE));
			} else if (cmd.equals("PULLFILEFM")) {
				String path = new String(data, StandardCharsets.UTF_16);
				record(port, cmd + " " + path);
				File file = new File(folder, path.substring(Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/')) + 1));
				if (!file.isFile())
					return;
				byte[] content = Files.readAllBytes(file.toPath());
				OutputStream out = socket.getOutputStream();
				out.write(littleEndian(content.length));
				out.write(content);
				out.flush();
				readAll(in); // until the phone closes
			}
		});
	}

	/** Records each UDP message that reaches the port. */
	public void serveUdp(int udpPort) throws IOException {
		final DatagramSocket socket = new DatagramSocket(udpPort, loopback);
		sockets.add(socket);
		daemon(() -> {
			byte[] buffer = new byte[2048];
			while (!socket.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				record(udpPort, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
			}
		});
	}

	@Override
	public void close() {
		for (AutoCloseable socket : sockets) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
		sockets.clear();
	}

	private interface Session {
		void run(int port, Socket socket) throws IOException;
	}

	private interface Work {
		void run() throws IOException;
	}

	private void serve(final int port, final Session session) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, loopback);
		sockets.add(server);
		daemon(() -> {
			while (!server.isClosed()) {
				final Socket socket = server.accept();
				daemon(() -> {
					try (Socket s = socket) {
						session.run(port, s);
					}
				});
			}
		});
	}

	private static void daemon(final Work work) {
		Thread t = new Thread(() -> {
			try {
				work.run();
			} catch (IOException e) {
				// the peer or close() ended it
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** "Len<n>\n" then n chars; null at the end of the stream. */
	private static String readLenFrame(InputStream in) throws IOException {
		StringBuilder header = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1)
				return null;
			header.append((char) c);
		}
		int n = Integer.parseInt(header.substring("Len".length()));
		byte[] payload = new byte[n];
		new DataInputStream(in).readFully(payload);
		return new String(payload, StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}

	private static byte[] littleEndian(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}
}
