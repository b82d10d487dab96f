/*
 * Third setup guide page that waits for a `.installed` marker file in the app folder on storage
 * and then opens MainActivity. Unless the "uri" extra equals "Tutorial", onCreate starts a daemon
 * Timer that checks checkIfPcisInsatlled every second. On the first hit the timer cancels itself
 * and posts Setup to the UI thread. Next finishes the page at once in tutorial mode or once the
 * marker exists; otherwise it shows a Yes/No warning. The timer field is shared by onCreate, the
 * timer task, Next and onDestroy, and any of them may cancel it.
 */
package com.galmetec.androidshadow.extend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.example.androidshadow.MainActivity;
import com.galmetec.odm.androidshadow.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class GuidPageThirdActivity extends VirtualActivity{

	/**
	 * Name of the private file that WriteInternalFile replaces; the same text is also written as
	 * the file's content when the flag is true.
	 */
	static final String INTERNALFILE = "Internal_File";
	/**
	 * Set only in onCreate from the extras. When true, no timer is created and Next skips the
	 * marker check.
	 */
	boolean m_bLaunchTutorial = false;
	
	SetupButton m_btnNext;
	
	/**
	 * Whether the marker already existed when the page was created.
	 */
	boolean m_bOriginalPCIsInstalled = false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guidpagethird_guid);
        
        // With no extras the page runs in normal, polling mode.
        Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String strData = bundle.getString("uri");
			if(!strData.isEmpty()){
				if (strData.equals("Tutorial")) {
					m_bLaunchTutorial = true;
				}
			}
		}
        
		// Screen size in pixels, which the button receives for its own sizing.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
        
        m_btnNext = (SetupButton) findViewById(R.id.btnNext);
        m_btnNext.SetParent(this, metric.widthPixels, metric.heightPixels, false);
        m_btnNext.setVisibility(View.VISIBLE);
        m_btnNext.SetParent(this, metric.widthPixels, metric.heightPixels, true);
        
        if (m_bLaunchTutorial == false) {
			m_bOriginalPCIsInstalled = checkIfPcisInsatlled();
			// Timer(true) runs on a daemon thread. The first check comes after 1000 ms, then one
			// every 1000 ms.
			timer = new Timer(true);
			timer.schedule(new autoMoveNextTimerTask(), 1000, 1000);
		}
	}
	
	Timer timer;
	/**
	 * run executes on the Timer's background thread, not the UI thread.
	 */
	public class autoMoveNextTimerTask extends TimerTask {
		public void run() {
			if (m_bLaunchTutorial == false){
				if (checkIfPcisInsatlled() == true){
					
						// Cancelling stops later ticks, while this run still completes, so Setup
						// is posted once.
						timer.purge();
						timer.cancel();
						// Setup starts an activity, so it is handed to the UI thread rather than
						// called from the timer thread.
						runOnUiThread(new Runnable() {
							public void run() {
								Setup();
							}
						});
					} 
			}
			
			return;
		}
	}	
	
	/**
	 * When the page is about to finish, the timer is cancelled first so that a tick cannot call
	 * Setup while this activity is finishing; behind the warning it keeps waiting.
	 */
	public void Next() {
		if(m_bLaunchTutorial == true || checkIfPcisInsatlled() == true){
			// timer stays null in tutorial mode because onCreate only creates it in normal mode.
			if (timer != null){
				timer.purge();
				timer.cancel();
			}
			Intent intent = new Intent();
			if (m_bLaunchTutorial == true){
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			finish();
		} else{
			AlertDialogAndFinish(getResources().getString(R.string.Warning), getResources().getString(R.string.ConfirmInstallationInPC));
		}
			
	}
	
	public void Cancel()
	{
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops polling once the page is destroyed, so no tick posts Setup afterwards.
		if (timer != null)
			timer.cancel();
	}
	
	/**
	 * Replaces the file's content with INTERNALFILE when the flag is true, or with nothing when it
	 * is false. MODE_PRIVATE truncates any earlier content.
	 */
	void WriteInternalFile(boolean bDoNotDisplay) {
		if (bDoNotDisplay == true) {
			FileOutputStream fos;
			try {
				fos = openFileOutput(INTERNALFILE, MODE_PRIVATE);
				try {
					String sDoNotDisplay = INTERNALFILE;
					byte[] buf = sDoNotDisplay.getBytes();
					fos.write(buf);
					fos.close();

				} catch (IOException e) {
				}
			} catch (FileNotFoundException e) {
			}
		} else {
			FileOutputStream fos;
			try {
				fos = openFileOutput(INTERNALFILE, MODE_PRIVATE);
				try {
					String sDoNotDisplay = "";
					byte[] buf = sDoNotDisplay.getBytes();
					fos.write(buf);
					fos.close();

				} catch (IOException e) {
				}
			} catch (FileNotFoundException e) {
			}

		}
	}
	
	/**
	 * Builds "<folder>/.installed" from getDefaultAcerEXTENDPath and reports whether that file
	 * exists. The folder is created on the way if it is missing.
	 */
	public boolean checkIfPcisInsatlled(){
		String folder = getDefaultAcerEXTENDPath();
		String path = folder+"/"+".installed";
		File checFile = new File(path);
		return checFile.exists();
	}
	
	/**
	 * Returns the absolute path of the app_folder directory under external storage. The data
	 * directory is used only when getExternalStorageState returns null. mkdir creates only the
	 * last level, and the path is returned whether or not creation succeeded.
	 */
	public String getDefaultAcerEXTENDPath(){
		File defaultExtendFolder = null;
		String defaultExtendPath = "";
		
		if(android.os.Environment.getExternalStorageState() == null) {   
			defaultExtendFolder = new File(android.os.Environment.getDataDirectory() + "/" +getResources().getString(R.string.app_folder));
			if(!defaultExtendFolder.exists())   
				defaultExtendFolder.mkdir();
		}else if(android.os.Environment.getExternalStorageState() != null){
			defaultExtendFolder = new File(android.os.Environment.getExternalStorageDirectory() + "/" +getResources().getString(R.string.app_folder));
			if(!defaultExtendFolder.exists())   
				defaultExtendFolder.mkdir();
		}
		if(defaultExtendFolder != null)
			defaultExtendPath = defaultExtendFolder.getAbsolutePath();
		
		return defaultExtendPath;
	}
	
	/**
	 * The dialog cannot be dismissed by back or outside taps. Yes finishes the page, while No
	 * closes only the dialog, so the page and its timer keep running.
	 */
	private void AlertDialogAndFinish(String strTitle, String strMessage) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(strTitle);
		dlgAlert.setMessage(strMessage);
		dlgAlert.setCancelable(false);
		dlgAlert.setPositiveButton(this.getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		dlgAlert.setNegativeButton(this.getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog alert = dlgAlert.create();
		alert.show();
	}
	
	@Override
	public void Setup(){
		MainActivity.hasPassThroughGuiding = true;
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}
}
