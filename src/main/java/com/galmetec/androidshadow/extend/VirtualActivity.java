/*
 * Base activity whose Next, Cancel, Setup, onSwipe and onDoubleTap hooks have empty bodies;
 * subclasses such as TutorialMainActivity override the ones they use.
 */
package com.galmetec.androidshadow.extend;

import android.app.Activity;
import android.os.Bundle;

public class VirtualActivity extends Activity {

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	public void Next() {
		
	}
	public void Cancel() {
		
	}
	public void Setup() {
		
	}
	
	public void onSwipe(int direction) {
		
	}
	public void onDoubleTap() {
		
	}
	

}
