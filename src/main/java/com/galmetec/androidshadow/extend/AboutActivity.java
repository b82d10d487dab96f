/*
 * Shows the about screen, appending the app's version name to a localized label, and closes when a
 * touch is released.
 */
package com.galmetec.androidshadow.extend;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.galmetec.odm.androidshadow.R;

public class AboutActivity extends Activity {

	private final String LOG_TAG_FOR_THIS_APK = "AndroidShadowMainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.about);
        try {
			// versionName comes from this package's own PackageInfo; if the lookup throws
			// NameNotFoundException, the stack trace is printed and the label is left unchanged.
			String version = this.getPackageManager().
			    getPackageInfo(this.getPackageName(), 0).versionName;
			// extract the version name through the API
			TextView versionText = (TextView)findViewById(R.id.textVersion);
			versionText.setText(getResources().getString(R.string.Verion)+version);
        } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

    }

    @Override
    public boolean onTouchEvent (MotionEvent event){
    	final int eventaction = event.getAction();
    	// Finishing on ACTION_UP rather than ACTION_DOWN lets the whole tap complete before the
    	// activity goes away.
    	if(eventaction == MotionEvent.ACTION_UP){
    		finish();
    	}

		return true;
    }
    
}
