/*
 * Handles a broadcast by starting MainActivity in a new task, with the intent data set to the URI
 * parsed from "DETECT".
 */
package com.example.androidshadow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DetectTouchBroadReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent MainActivityActivity = new Intent(context, MainActivity.class);
		// A receiver's context is not an activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		MainActivityActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MainActivityActivity.setData(Uri.parse("DETECT"));
		context.startActivity(MainActivityActivity);
	}
}
