/*
 * Shows a four-page tutorial in a TutorialPager with a TutorialIndicator bound to it. It sets up
 * the action bar with an up arrow, a title from resources, a transparent icon and a gray
 * background. Pressing home closes the screen, and Setup opens GuideToTurnOnAdb.
 */
package com.galmetec.androidshadow.extend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.galmetec.odm.androidshadow.R;

public class TutorialMainActivity extends VirtualActivity {

	private final String LOG_TAG_FOR_THIS_APK = "AndroidShadowTutorialMainActivity";

	private TutorialPager m_TutorialPager;
	private TutorialIndicator m_TutorialIndicator;

	/**
	 * Holds the most recently created instance; it is set in onCreate and never cleared here.
	 */
	public static TutorialMainActivity mainHandle; // Handle of TutorialMainActivity

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorialmain);
		mainHandle = this;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		m_TutorialPager = (TutorialPager) findViewById(R.id.scrollView);
		m_TutorialIndicator = (TutorialIndicator) findViewById(R.id.tutorialindicator);
		// The indicator gets the pager and the screen width in pixels, taken from the display
		// metrics just above.
		m_TutorialIndicator.setPager(m_TutorialPager, metrics.widthPixels);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		// Each page is inflated with no parent and added in the order input, copy, drag, share.
		view = inflater.inflate(R.layout.tutorialpageinput, null);
		m_TutorialPager.addPage(view);
		view = inflater.inflate(R.layout.tutorialpagecopy, null);
		m_TutorialPager.addPage(view);
		view = inflater.inflate(R.layout.tutorialpagedrag, null);
		m_TutorialPager.addPage(view);
		view = inflater.inflate(R.layout.tutorialpageshare, null);
		m_TutorialPager.addPage(view);

		sendNotificationForConnnection();

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.GettingStarted));
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.GRAY));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The up arrow enabled in onCreate arrives as android.R.id.home and just finishes this
		// activity.
		case android.R.id.home:

			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void Setup() {

		Log.i(LOG_TAG_FOR_THIS_APK, "Setup() enter...");
		Intent intent = new Intent();

		intent.setClass(TutorialMainActivity.this, GuideToTurnOnAdb.class);
		startActivity(intent);
	}

	/**
	 * Empty body; onCreate calls it after the pages are added.
	 */
	public void sendNotificationForConnnection() {

	}
}
