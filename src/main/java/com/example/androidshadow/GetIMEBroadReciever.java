/*
 * Handles a broadcast by reading the default input method setting and sending it from a background
 * thread to a local TCP server on port 42380. The sending thread retries the connection, writes a
 * length header line and then the payload, and waits for a reply. A second thread sets m_bLeft
 * after five seconds so the read loop can stop. m_bLeft is shared between these threads and is
 * never set back to false, so once set it stays true for this receiver instance.
 */
package com.example.androidshadow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class GetIMEBroadReciever extends BroadcastReceiver {
	static final String SOCKET_CMD_LEN = "Len";
	static final String SOCKET_CMD_IME = "IME";

	private static final int MAX_BUFFER_SIZE = 1024 * 10;

	String m_strIME;
	boolean m_bLeft = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		m_strIME = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
		ThreadToSendSocket();
	}

	void ThreadToSendSocket() {
		Thread t = new Thread() {
			public void run() {
				Socket socket = null;
				int nRetryTimes = 0;
				boolean bInitSocket = false;
				while (bInitSocket == false) {
					// Attempts run with nRetryTimes from 0 through 50, which is 51 tries with a
					// 100 ms pause after each failure, so the thread gives up after roughly five
					// seconds without a server.
					if (nRetryTimes <= 50) {
						try {
							socket = new Socket("127.0.0.1", 42380);
							bInitSocket = true;
							// The five second timer starts only once a connection exists, so it
							// limits the wait for a reply, not the connection attempts.
							ThreadToFinishAfterFiveSecond();
							WriteIME(socket);
							socket.close();
						} catch (IOException e) {
							try { // wait before retrying
								Thread.sleep(100);
							} catch (InterruptedException e1) {
							}
						}
					} else {
						break;
					}

					nRetryTimes++;
				}
			}
		};
		t.start();
	}

	void ThreadToFinishAfterFiveSecond() {
		Thread ThreadToFinish = new Thread() {
			public void run() {
				try {
					Thread.sleep(5 * 1000);
					m_bLeft = true;
				} catch (InterruptedException e) {
				}
			}
		};
		ThreadToFinish.start();
	}

	void WriteIME(Socket socket) {
		try {
			String strData = String.format("%s %s", SOCKET_CMD_IME, m_strIME);
			// The header is Len, then the payload length in chars, then a newline; for example,
			// the payload "IME abc" has 7 chars, so the header is "Len7\n".
			String strLen = String.format("%s%d\n", SOCKET_CMD_LEN,
					strData.length());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream()));
			writer.write(strLen);
			writer.flush();
			writer.write(strData);
			writer.flush();

			// wait for "touchexit", end of stream or the five second timeout
			InputStream is = socket.getInputStream();
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			char[] buffer = new char[MAX_BUFFER_SIZE];
			String line;
			int read;
			while (true) {
				// read blocks until data arrives, so m_bLeft is only checked after some chunk is
				// received, and touchexit is recognised only when a single read returns exactly
				// that text.
				read = r.read(buffer, 0, MAX_BUFFER_SIZE);

				if (read == -1)
					break; // EOF

				line = new String(buffer, 0, read);

				if (line.equals("touchexit")) {
					break;
				}
				if (m_bLeft)
					break;
			}

			is.close();
			socket.close();
			Log.v("DummyBright", "Send IME Success");
		} catch (IOException e) {
		}

	}
}
