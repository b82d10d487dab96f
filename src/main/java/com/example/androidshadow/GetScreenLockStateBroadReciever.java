/*
 * Handles a broadcast by sampling whether the screen is on and sending that state from a
 * background thread to the local TCP server on port 42380. The message is framed as a Len header
 * line followed by the payload. Connection attempts are retried up to 51 times, 100 ms apart on
 * failure. The socket is closed right after writing, and no reply is read.
 */
package com.example.androidshadow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class GetScreenLockStateBroadReciever extends BroadcastReceiver {
	static final String SOCKET_CMD_LEN = "Len";
	static final String SOCKET_CMD_SCREENLOCKSTATE = "ScreenLock";
	private static final int MAX_BUFFER_SIZE = 1024 * 10;

	boolean m_bIsScreenOn;
	boolean m_bLeft = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// The state is captured here, before the thread starts, so the value sent is the one at
		// broadcast time rather than at connection time.
		m_bIsScreenOn = pm.isScreenOn();
		ThreadToSendSocket();
	}

	void ThreadToSendSocket() {
		Thread t = new Thread() {
			public void run() {
				Socket socket = null;
				int nRetryTimes = 0;
				boolean bInitSocket = false;
				while (bInitSocket == false) {
					if (nRetryTimes <= 50) {
						try {
							socket = new Socket("127.0.0.1", 42380);
							bInitSocket = true;
							ThreadToFinishAfterFiveSecond();
							WriteScreenLockState(socket);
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

	void WriteScreenLockState(Socket socket) {
		try {
			// The screen state is sent as a number: screen on sends 0 and screen off sends 1. This
			// gives "ScreenLock 0", which has 12 chars, so the header is "Len12\n".
			String strData = String.format("%s %d", SOCKET_CMD_SCREENLOCKSTATE,
					(m_bIsScreenOn) ? 0 : 1);
			String strLen = String.format("%s%d\n", SOCKET_CMD_LEN,
					strData.length());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream()));
			writer.write(strLen);
			writer.flush();
			writer.write(strData);
			writer.flush();
			socket.close();
		} catch (IOException e) {
		}

	}

}
