/*
 * Guide page that asks the user to turn on USB debugging. Setup opens the system developer
 * settings for a result, and onActivityResult finishes the page only when the ADB setting then
 * reads 1. startODMCommSecService sends a broadcast that carries a requested action name.
 */
package com.galmetec.androidshadow.extend;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

import com.galmetec.odm.androidshadow.R;

import java.util.Locale;

public class GuideToTurnOnAdb extends VirtualActivity{

	/**
	 * Request code that onActivityResult matches to recognise the return from developer settings.
	 */
	static final int RQCode = 1;
	SetupButton btnDeveloper;
	boolean m_bDebbugingEnable = false;
	private final String LOG_TAG_FOR_THIS_APK = "AndroidShadowGuideToTurnOnAdb";
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String strLanguage = Locale.getDefault().getLanguage();
        Log.v(LOG_TAG_FOR_THIS_APK, strLanguage);
        
        setContentView(R.layout.guidetoturnonadb);
        btnDeveloper = (SetupButton) findViewById(R.id.btnDeveloper);
        
        TextView textView = (TextView) findViewById(R.id.stcDescription);
    	textView.setText(R.string.show_guide_to_turn_on_adb_debugging);
    	
    	DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
    	btnDeveloper.SetParent(this, metric.widthPixels, metric.heightPixels, true);
        
    }
    
    public void Setup(){
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
		startActivityForResult(intent, RQCode);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		
    	if (requestCode == RQCode) {
			try {
				// Only the value 1 finishes the page. Any other value, or a missing setting,
				// leaves the page shown so the button can be used again.
				int currentAdbDebugSetting = Settings.System.getInt(getContentResolver(), Settings.Global.ADB_ENABLED);

				switch (currentAdbDebugSetting) {
					case 1:
						finish();
						break;
				}
			} catch (Settings.SettingNotFoundException e) {
				
			}

		} else
			super.onActivityResult(requestCode, resultCode, resultIntent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items.
        return true;
    }
    
    private void AlertDialogAndFinish(String strTitle, String strMessage) {
	}
    
    private void AlertDialogToRemindOnlySupportCableConnection() {
		startODMCommSecService("StartAdb");
	}
    
    public void startODMCommSecService(String action) {

		Intent talkToSecBackendIntent = new Intent();

		// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps that are in the
		// stopped state.
		talkToSecBackendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		talkToSecBackendIntent.setAction("com.acer.ods.intents.StartServiceAction");
		// The requested action travels in the "Action" extra, for example "StartAdb" from
		// AlertDialogToRemindOnlySupportCableConnection.
		talkToSecBackendIntent.putExtra("Action", action);

		sendBroadcast(talkToSecBackendIntent);
	}
    
}
