/*
 * Splash activity that runs its setup off the UI thread, then opens MainActivity and closes
 * itself. The setup copies a bundled installer from the app's assets to the external storage root.
 * It then compares another package's version code with the one stored in a private file. Last, it
 * removes a leftover downloaded APK. When the stored version is missing, unreadable or different,
 * it asks a local capture listener to stop over a loopback socket, records the new version and
 * deletes an install flag file. The private file named by INTERNALFILE is the state shared between
 * the version check and writeCurrentVersion.
 */
package com.galmetec.androidshadow.extend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;

import com.example.androidshadow.MainActivity;
import com.galmetec.odm.androidshadow.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;

public class SplashScreen extends Activity {

	private final String LOG_TAG_FOR_THIS_APK = "AndroidShadowMainActivity";
	/**
	 * Keywords of the length-prefixed message built in WriteVersion.
	 */
	static final String SOCKET_CMD_VERSION = "Version";
	static final String SOCKET_CMD_LEN = "Len";
	/**
	 * Name of the app-private file that holds the last seen version code as decimal text.
	 */
	static final String INTERNALFILE = "Internal_Check_Version";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This removes the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.splash_screen);
		// The file and socket work runs on a background thread, and the next activity starts only
		// from onPostExecute.
		new PrefetchData().execute();
	}

	/**
	 * Async Task that prepares the installer and version state, then opens the
	 * main activity
	 */
	private class PrefetchData extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {
				// The three steps share one try, so an IOException escaping the extraction skips
				// both the version check and the APK deletion.
				extractPCInstallerAssets("LinkWizardInstaller.exe");
				checkAndStopExistingOtiCapture();

				deletePreviousDownloadedAPKforUpgrade();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Runs on the UI thread after doInBackground returns, whether or not its steps failed.
			Intent i = new Intent(SplashScreen.this, MainActivity.class);
			startActivity(i);

			// close this activity
			finish();
		}
	};

	/**
	 * Copies each root asset whose name equals strModuleName, ignoring case, to the external
	 * storage root. It then sets mode 644 and asks the media scanner to index the file. It returns
	 * the written path, or an empty string when no asset matched or the copy failed; a failed copy
	 * is logged and its open streams closed.
	 */
	@SuppressWarnings("null")
	private String extractPCInstallerAssets(String strModuleName)
			throws IOException {
		AssetManager assetManager = getAssets();
		String[] files = null;
		String fileFullPath = "";

		File sdPath = Environment.getExternalStorageDirectory();

		String path = sdPath.getAbsolutePath();
		Log.i(LOG_TAG_FOR_THIS_APK, "path: " + path);
		if (path.lastIndexOf("sdcard") != -1) {
		}

		try {
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e(LOG_TAG_FOR_THIS_APK, "Failed to get asset file list.", e);
		}
		for (String filename : files) {
			InputStream in = null;
			OutputStream out = null;

			if (filename.compareToIgnoreCase(strModuleName) == 0) {
				try {
					in = assetManager.open(filename);
					File outFile = new File(path, filename);
					String outFileLocalPath = path + "/" + filename;
					out = new FileOutputStream(outFile);
					copyFile(in, out);

					in.close();
					in = null;
					out.flush();
					out.close();
					out = null;

					// chmod runs as a separate process and its exit status is not read.
					String strCMD = "/system/bin/chmod 644 " + outFileLocalPath;
					Runtime.getRuntime().exec(strCMD);

					fileFullPath = outFileLocalPath;

					fileRefresh(outFile.toString());
					Log.i(LOG_TAG_FOR_THIS_APK,
							"success extract pc image for installation: "
									+ fileFullPath);

				} catch (IOException e) {
					Log.e(LOG_TAG_FOR_THIS_APK,
							"Failed to copy asset file: " + filename, e);
					try {
						if (in != null)
							in.close();
						if (out != null)
							out.close();
					} catch (IOException ex) {
					}
				}
			}
		}

		return fileFullPath;
	}

	/**
	 * Copies a whole file by channel transfer, from offset 0 for the source's size; the output
	 * stream creates or truncates the destination.
	 */
	private void copyTerminalFile(String strSource, String strDest)
			throws IOException {
		FileInputStream inStream = new FileInputStream(strSource);
		FileOutputStream outStream = new FileOutputStream(strDest);
		FileChannel inChannel = inStream.getChannel();
		FileChannel outChannel = outStream.getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);

			inStream.close();
			outStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

 	/**
 	 * Broadcasts a media scanner request for the file URI so that the copied file is indexed.
 	 */
 	private void fileRefresh(String filePath) {

		Uri data = Uri.parse("file://" + filePath);
		this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				data));

	}

	/**
	 * Copies in 1 KB chunks until read returns -1; it neither flushes nor closes, which is left to
	 * the caller.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Returns true when an asset matching strModuleName (ignoring case) has no copy at the
	 * external storage root, or when the copy's length differs from the asset's byte count. It
	 * returns false if the asset list cannot be read or no name matches.
	 */
	private boolean checkIfPCInstallerExistedInAssets(String strModuleName)
			throws IOException {
		boolean bNeedToExtractInstaller = false;
		AssetManager assetManager = getAssets();

		File sdPath = Environment.getExternalStorageDirectory();
		String path = sdPath.getAbsolutePath();

		String[] files;

		try {
			files = assetManager.list("");
		} catch (IOException e) {
			return bNeedToExtractInstaller;
		}
		for (String filename : files) {
			InputStream in = null;

			if (filename.compareToIgnoreCase(strModuleName) == 0) {
				try {
					in = assetManager.open(filename);
					File outFile = new File(path, filename);
					long lngExistedSize = outFile.length();
					long lngAceessSize = getInoutStreamSize(in);

					if (outFile.exists() == false
							|| lngExistedSize != lngAceessSize)
						bNeedToExtractInstaller = true;
					in.close();
					in = null;

				} catch (IOException e) {
				}
			}
		}

		return bNeedToExtractInstaller;
	}

	/**
	 * Counts bytes by reading the stream to its end, so the stream is consumed and cannot be
	 * reread afterwards.
	 */
	private long getInoutStreamSize(InputStream in) throws IOException {
		long bytesTotal = 0;
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytesTotal += read;
		}
		return bytesTotal;
	}

	/**
	 * Treats a missing or unreadable version file, or stored text that differs from
	 * getVersionCode, as a changed version. If the other package is not installed,
	 * NameNotFoundException leaves the flag false, and nothing is stopped or written.
	 */
	private void checkAndStopExistingOtiCapture() {

		boolean bVersionisDiffent = false;
		String strVersion = "";
		try {
			strVersion = getVersionCode();

			FileInputStream fis;
			try {
				fis = openFileInput(INTERNALFILE);
				try {
					// The buffer is sized by available() and filled by a single read, matching the
					// short text that writeCurrentVersion stores.
					int nSize = fis.available();
					byte[] pbuffer = new byte[nSize];

					fis.read(pbuffer);
					String strInternalVersion = new String(pbuffer, "UTF-8");

					// Example: a stored "12" against a current code of 13 marks the version as
					// changed.
					if (!strInternalVersion.equals(strVersion)) {
						bVersionisDiffent = true;
					}
				} catch (IOException ex) {
					Log.v(LOG_TAG_FOR_THIS_APK,
							"can't read version internal file");
					bVersionisDiffent = true;
				} finally {
					try {
						fis.close();
					} catch (IOException ex) {
					}
				}
			} catch (FileNotFoundException ex) {
				Log.v(LOG_TAG_FOR_THIS_APK,
						"can't find version internal file to read");
				bVersionisDiffent = true;
			}
		} catch (NameNotFoundException e) {

			e.printStackTrace();
		}

		if (bVersionisDiffent) {
			// The versions are different
			Log.i(LOG_TAG_FOR_THIS_APK, "version is different!!!");
			// The listener is stopped first, then the new version is stored so the next launch
			// compares equal, and the install flag is removed last.
			stopCurrentRunningOtiCapture();
			writeCurrentVersion();

			deletePcisInsatlledFlag();

		} else {
			Log.i(LOG_TAG_FOR_THIS_APK, "version is same!!!");
		}

	}

	/**
	 * Overwrites INTERNALFILE with the decimal version code; open and write failures are silently
	 * ignored.
	 */
	private void writeCurrentVersion() {
		try {
			String strVersion = getVersionCode();
			FileOutputStream fos;
			try {
				fos = openFileOutput(INTERNALFILE, Context.MODE_PRIVATE);
				try {
					fos.write(strVersion.getBytes());
					fos.close();
				} catch (IOException e) {
				}
			} catch (FileNotFoundException e) {
			}

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads versionCode of the package named here, not of this app, and returns it as decimal
	 * text. It throws NameNotFoundException when that package is not installed.
	 */
	private String getVersionCode() throws NameNotFoundException {
		String PACKAGE_NAME = "com.galmetec.odm.teamcross";
		PackageInfo pinfo;

		pinfo = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);

		int versionNumber = pinfo.versionCode;
		String versioncode = Integer.toString(versionNumber);

		return versioncode;
	}

	private void stopCurrentRunningOtiCapture() {
		int nRetryTimes = 0;
		final int MAX_RETRY_TIMES = 50;
		boolean bInitSocket = false;

		boolean bListenerExisted = getOtiCaptureState();

		if (bListenerExisted) {
			// It means the capture exists, so we must kill it from the backend.

			while (!bInitSocket) {
				// nRetryTimes runs from 0 to 50 before this returns, giving 51 connection attempts
				// spaced 100 ms apart.
				if (nRetryTimes > MAX_RETRY_TIMES)
					return;
				try {
					Socket socket = new Socket("127.0.0.1", 22380);

					bInitSocket = true;

					// write version

					WriteVersion(socket);

					socket.close();
				} catch (IOException e) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						Log.v(LOG_TAG_FOR_THIS_APK, e1.toString());
					}
				}
				nRetryTimes++;
			}
			// Polls the port every 100 ms and gives up after the eleventh sleep, about 1.1 s. It
			// then broadcasts the stop action whether or not the port was freed.
			int timout = 0;
			try {
				while (getOtiCaptureState()) {
					Thread.sleep(100);

					timout++;
					if (timout <= 10)
						continue;
					else
						break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			startODMCommSecService("StopOtiCapture");
		}

	}

	/**
	 * Probes by binding a ServerSocket on port 42380. A successful bind means nothing holds the
	 * port and returns false, while any exception returns true. The probe socket is closed at once
	 * so the port is free again.
	 */
	private boolean getOtiCaptureState() {

		boolean b = false;
		int portNum = 42380;
		try {
			ServerSocket s = new ServerSocket(portNum);
			portNum = s.getLocalPort();
			if (portNum == 42380) {
				b = false;
			}
			s.close();
		} catch (Exception e) {
			b = true;
		}
		return b;
	}

	/**
	 * Sends a length line, then the payload. With nVersion 999, strData is "Version 999" (11
	 * characters), so "Len11\n" is written first and "Version 999" follows with no newline. The
	 * writer is flushed but not closed; the caller closes the socket.
	 */
	void WriteVersion(Socket socket) {

		String strData;
		String strLen;
		int nVersion = 999;

		try {
			strData = String.format("%s %d", SOCKET_CMD_VERSION, nVersion);
			strLen = String.format("%s%d\n", SOCKET_CMD_LEN, strData.length());

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream()));
			writer.write(strLen);
			writer.flush();
			writer.write(strData);
			writer.flush();

		} catch (IOException e) {
		}
	}

	/**
	 * Sends a broadcast carrying strAction in the "Action" extra. FLAG_INCLUDE_STOPPED_PACKAGES
	 * lets receivers in stopped packages get it too.
	 */
	public void startODMCommSecService(String strAction) {
		Intent talkToSecBackendIntent = new Intent();
		talkToSecBackendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		talkToSecBackendIntent
				.setAction("com.acer.ods.intents.StartServiceAction");
		talkToSecBackendIntent.putExtra("Action", strAction);
		sendBroadcast(talkToSecBackendIntent);
	}

	/**
	 * Removes the downloaded upgrade APK from the app folder; the result of delete is ignored, so
	 * a missing file is not an error.
	 */
	public void deletePreviousDownloadedAPKforUpgrade() {
		File fileToBeDeleted;
		try {
			fileToBeDeleted = new File(getDefaultDownloadPath(),
					"AcerEXTEND_Push.apk");

			fileToBeDeleted.delete();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Deletes the hidden .installed file in the app folder; the path helper creates that folder if
	 * it is absent.
	 */
	public void deletePcisInsatlledFlag() {
		File checFile;
		try {
			String strPath = getDefaultAcerEXTENDPath();
			strPath = strPath + "/" + ".installed";

			checFile = new File(strPath);
			checFile.delete();
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Builds the app_folder resource name under external storage, or under the data directory when
	 * the storage state is null, and creates the last level with mkdir if needed. It returns the
	 * absolute path, or an empty string only if no branch set sdDir.
	 */
	public String getDefaultAcerEXTENDPath() {

		File sdDir = null;
		String strDefaultPath = "";
		if (Environment.getExternalStorageState() == null) {
			sdDir = new File(Environment.getDataDirectory() + "/"
					+ getResources().getString(R.string.app_folder));

			if (!sdDir.exists()) {
				sdDir.mkdir();
			}

		} else if (Environment.getExternalStorageState() != null) {

			sdDir = new File(Environment.getExternalStorageDirectory() + "/"
					+ getResources().getString(R.string.app_folder));

			if (!sdDir.exists()) {
				sdDir.mkdir();
			}
		}
		if (sdDir != null)
			strDefaultPath = sdDir.getAbsolutePath();

		return strDefaultPath;
	}

	/**
	 * Resolves the same folder as the helper above but also logs whether mkdir succeeded.
	 */
	public String getDefaultDownloadPath() {

		File sdDir = null;
		String strDefaultPath = "";
		if (Environment.getExternalStorageState() == null) {
			sdDir = new File(Environment.getDataDirectory() + "/"
					+ getResources().getString(R.string.app_folder));
			if (!sdDir.exists()) {
				Log.i(LOG_TAG_FOR_THIS_APK,
						"the drirectory didn't existed, create it...'"
								+ sdDir.getAbsolutePath() + "'");
				sdDir.mkdir();

			}

		} else if (Environment.getExternalStorageState() != null) {

			sdDir = new File(Environment.getExternalStorageDirectory() + "/"
					+ getResources().getString(R.string.app_folder));
			if (!sdDir.exists()) {
				Log.i(LOG_TAG_FOR_THIS_APK,
						"the drirectory didn't existed (2), create it...'"
								+ sdDir.getAbsolutePath() + "'");
				boolean bSuccess = sdDir.mkdir();
				Log.i(LOG_TAG_FOR_THIS_APK,
						"after create folder, success: "
								+ Boolean.toString(bSuccess));
			}
		}
		if (sdDir != null)
			strDefaultPath = sdDir.getAbsolutePath();

		return strDefaultPath;
	}

}
