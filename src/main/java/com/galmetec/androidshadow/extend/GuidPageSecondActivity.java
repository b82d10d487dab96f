/*
 * Second guide page. Next, also reached through Setup, checks whether ADB debugging is enabled: if
 * not, it opens GuideToTurnOnAdb for a result; if so, it moves to GuidPageThirdActivity. When the
 * guide returns, onActivityResult reads the setting again and either reopens the guide or moves
 * on. Separately, a Timer polls MainActivity.bUsbConnect every second and, once it is true,
 * cancels itself and opens the third page on the UI thread. A "Tutorial" uri extra sets
 * m_bLaunchTutorial, which each of these paths forwards to the third page as the same extra.
 */
package com.galmetec.androidshadow.extend;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.example.androidshadow.MainActivity;
import com.galmetec.odm.androidshadow.R;

import java.util.Timer;
import java.util.TimerTask;

public class GuidPageSecondActivity extends VirtualActivity {
	private final String LOG_TAG_FOR_THIS_APK = "WelcomePageActivity";
	static final int showGuideToOpenAdbCode = 1;
	boolean m_bLaunchTutorial=false;
	Timer timer;
	SetupButton m_btnNext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guidpagesecond_guid); 
		Bundle bundle =getIntent().getExtras();
		if(bundle!=null){
			String strData =bundle.getString("uri");
			if(strData!=null && !strData.isEmpty() && strData.equals("Tutorial")){
				m_bLaunchTutorial=true;
			}
		}
		
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		m_btnNext = (SetupButton)findViewById(R.id.btnNext);
		m_btnNext.SetParent(this, dm.widthPixels, dm.heightPixels, false);
		m_btnNext.setVisibility(View.VISIBLE);
		m_btnNext.SetParent(this, dm.widthPixels, dm.heightPixels, true);

		// Checks every second whether USB got connected, as GuidPageThirdActivity checks its marker.
		timer = new Timer(true);
		// The first check runs one second after creation; Timer(true) uses a daemon thread, and
		// onDestroy cancels it so polling stops with the page.
		timer.schedule(new autoMoveNextTimerTask(), 1000, 1000);
	}
	public void onDoubleTap(){}
	public void Next(){
		checkAndChangeAdbDebugMode(true);
	}
	
	public void checkAndChangeAdbDebugMode(boolean enable){
		if(enable){
			int currentAdbDebugSetting=0;
			Log.i(LOG_TAG_FOR_THIS_APK,"before checking...");
			try {
				// If the setting is missing, the exception is only printed and the value stays 0,
				// which sends the user to the ADB guide.
				currentAdbDebugSetting = Settings.System.getInt(this.getContentResolver(),Settings.Secure.ADB_ENABLED);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			Log.i(LOG_TAG_FOR_THIS_APK,"after checking, currentAdbDebugSetting: "+Integer.toString(currentAdbDebugSetting));
			if(currentAdbDebugSetting==0){
				Intent TurnOnAdbDebugActivity = new Intent(this, GuideToTurnOnAdb.class);
				// The guide's result returns to onActivityResult under request code
				// showGuideToOpenAdbCode, which is 1.
				startActivityForResult(TurnOnAdbDebugActivity,showGuideToOpenAdbCode);
			}else{//already is set when come into this page
				Intent intent = new Intent();
				if(m_bLaunchTutorial)intent.putExtra("uri","Tutorial");
				intent.setClass(this,GuidPageThirdActivity.class);
				startActivity(intent);
			}
		}
		
	}
	
	public void Cancel(){
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling a Timer that autoMoveNextTimerTask has already cancelled has no further
		// effect, so this is valid on both paths.
		timer.cancel();
	}
	private void AlertDialogAndFinish(String strTitle, String strMessage){
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(strTitle);
        dlgAlert.setMessage(strMessage);
        dlgAlert.setCancelable(false);
        dlgAlert.setPositiveButton(getString(android.R.string.yes),
            new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
                }
            });
        AlertDialog alert = dlgAlert.create();
        alert.show();
    };
    public void Setup(){
		Next();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == showGuideToOpenAdbCode) {

				// The setting is read again, so the choice follows its current value rather than
				// the guide's resultCode alone; if the setting is missing, the exception is
				// swallowed and nothing happens.
				int currentAdbDebugSetting = Settings.System.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED);
				switch (currentAdbDebugSetting) {
				case 0:
					//ADB is still off; Back from the guide (RESULT_CANCELED) stays on this page,
					//any other return guides the user to turn it on again.
					if (resultCode == RESULT_CANCELED) break;
					Intent TurnOnAdbDebugActivity = new Intent(this, GuideToTurnOnAdb.class);
					startActivityForResult(TurnOnAdbDebugActivity,showGuideToOpenAdbCode);

					break;
				case 1:
					//ADB is on, go on to the third guide page.
					Intent intent = new Intent();
					if(m_bLaunchTutorial)intent.putExtra("uri","Tutorial");
					intent.setClass(this,GuidPageThirdActivity.class);
					startActivity(intent);

					break;
				// Any value other than 0 or 1 leaves the user on this page.
				default:

					break;
				}
			}
		} catch (Settings.SettingNotFoundException e) {
		}

	}
	/**
	 * Scheduled by onCreate; opens the third page once MainActivity has seen USB connected.
	 */
	public class autoMoveNextTimerTask extends TimerTask {
		public void run() {
			// Runs on the timer's own thread every second; until bUsbConnect becomes true, each
			// run does nothing.
			if (MainActivity.bUsbConnect == true) {
				// Cancelling from inside run lets this execution finish but stops all later ones,
				// so each timer opens the third page at most once.
				timer.purge();
				timer.cancel();
				// The activity is started through runOnUiThread because this code runs on the
				// timer thread, not the main thread.
				runOnUiThread(new Runnable(){  
			        public void run() {
			        	Intent intent = new Intent();
						if(m_bLaunchTutorial)intent.putExtra("uri","Tutorial");
						intent.setClass(GuidPageSecondActivity.this, GuidPageThirdActivity.class);
						GuidPageSecondActivity.this.startActivity(intent);
					}
				});
			}
		}
	}
}
