/*
 * Either shows a warning dialog chosen by the "uri" extra and closes when it is confirmed, or
 * reads the default input method and sends it from a background thread to a local TCP server on
 * port 22380. The send uses a Len header line and then the payload, and waits for touchexit or end
 * of stream before finishing the activity. Helper threads also finish the activity five seconds
 * after a connection, or two seconds after every connection attempt fails. So the activity closes
 * even if the exchange stalls or never starts.
 */
package com.galmetec.androidshadow.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.galmetec.odm.androidshadow.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class DummyBrightnessActivity extends Activity {

	static final String SOCKET_CMD_LEN = "Len";
	static final String SOCKET_CMD_IME = "IME";
	private static final int MAX_BUFFER_SIZE = 1024 * 10;

	String m_strIME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle =getIntent().getExtras();
        if(bundle!=null){
        	String strData =bundle.getString("uri");
        	if(strData!=null){
        		// Only the exact values Alert and NotconnectAlert pick a dialog; any other value,
        		// a missing key or no extras at all fall through to sending the input method.
        		if(!strData.isEmpty() && strData.equals("Alert")){ 
        			AlertDialogAndFinish(getResources().getString(R.string.Warning),getResources().getString(R.string.NotSupportFormat));
        			// Returning skips the socket thread entirely, so on this path only the
        			// dialog's OK button finishes the activity.
        			return;
        		}
        		else if(!strData.isEmpty() && strData.equals("NotconnectAlert")){
        			AlertDialogAndFinish(getResources().getString(R.string.Warning),getResources().getString(R.string.Connect_Before_Use_Share));
        			return;
        		}
        	}
        }
		m_strIME = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);

        ThreadToSendSocket();
    }
    
    private void AlertDialogAndFinish(String strTitle, String strMessage){
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(strTitle);
        dlgAlert.setMessage(strMessage);
        // Not cancelable, so Back cannot dismiss the dialog and leave an empty activity open; OK
        // is the way out, and it finishes the activity.
        dlgAlert.setCancelable(false);
        dlgAlert.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    DummyBrightnessActivity.this.finish();
                }
            });
        AlertDialog alert = dlgAlert.create();
        alert.show();
    }

	void ThreadToSendSocket() {
		Thread t = new Thread() {
			public void run() {
				Socket socket = null;
				int nRetryTimes = 0;
				boolean bInitSocket = false;
				while (bInitSocket == false) {
					// The check runs before each attempt. Attempts use nRetryTimes 0 through 50,
					// with 100 ms between failures, and on the pass where it reaches 51 the
					// activity is scheduled to close two seconds later.
					if (nRetryTimes > 50) {
						ThreadToFinish();
						break;
					}

					try {
						socket = new Socket("127.0.0.1", 22380);
						bInitSocket = true;
						// Started only after connecting, this timer closes the activity five
						// seconds later even if the server never replies.
						ThreadToFinishAfterFiveSecond();
						WriteIME(socket);
						socket.close();
					} catch (IOException e) {
						try { // wait before retrying
							Thread.sleep(100);
						} catch (InterruptedException e1) {
						}
					}
					nRetryTimes++;
				}

			}
		};
		t.start();
	}

	void ThreadToFinish() {
		Thread ThreadToFinish = new Thread() {
			public void run() {
				try {
					Thread.sleep(2 * 1000);
					finish();
				} catch (InterruptedException e) {
				}

			}
		};
		ThreadToFinish.start();
	}

	void ThreadToFinishAfterFiveSecond() {
		Thread ThreadToFinish = new Thread() {
			public void run() {
				try {
					Thread.sleep(5 * 1000);
					finish();
				} catch (InterruptedException e) {
				}

			}
		};
		ThreadToFinish.start();
	}

	void WriteIME(Socket socket) {
		try {
			String strData = String.format("%s %s", SOCKET_CMD_IME, m_strIME);
			String strLen = String.format("%s%d\n", SOCKET_CMD_LEN,
					strData.length());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream()));
			writer.write(strLen);
			writer.flush();
			writer.write(strData);
			writer.flush();

			// wait for "touchexit" or end of stream
			InputStream is = socket.getInputStream();
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			char[] buffer = new char[MAX_BUFFER_SIZE];
			String line;
			int read;
			while (true) {
				read = r.read(buffer, 0, MAX_BUFFER_SIZE);

				if (read == -1)
					break; // EOF

				line = new String(buffer, 0, read);

				// Unlike the broadcast sender, this loop has no timeout flag, so it waits until a
				// single read returns exactly touchexit or the stream ends.
				if (line.equals("touchexit"))
					break;
			}

			is.close();
			socket.close();
			Log.v("DummyBright", "Send IME Success");
			// Reached only without an IOException; after an I/O failure the five second thread is
			// what closes the activity.
			finish();
		} catch (IOException e) {
		}

	}

}
