/*
 * Runs the app's main screen and also acts as a share target and a small diagnostic endpoint,
 * choosing its role from the launching intent in onCreate. On a normal launch it rebuilds the
 * paired-PC list from XML kept in shared preferences, shows the selected PC, polls through
 * BroadcastListener every two seconds while resumed, and reacts to replies broadcast back on
 * BROATCAST_RECV by saving the XML, refreshing the list and syncing the switch button. The switch
 * and the lifecycle talk to a backend only through broadcasts that carry an "Action" extra. A SEND
 * intent forwards the shared text or file path by broadcast and finishes, while data intents "IME"
 * and "DETECT" exchange length-prefixed commands with a listener on 127.0.0.1. The selected PC,
 * its UUID and the PC list are public statics, and loadPCPairingData must run before
 * getCurrentSelectedPC because the latter reads allRegisteredPairingPC.
 */
package com.example.androidshadow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmetec.androidshadow.extend.AboutActivity;
import com.galmetec.androidshadow.extend.BroadcastListener;
import com.galmetec.androidshadow.extend.DummyBrightnessActivity;
import com.galmetec.androidshadow.extend.GuidPageSecondActivity;
import com.galmetec.androidshadow.extend.GuideToTurnOnAdb;
import com.galmetec.androidshadow.extend.LaunchButton;
import com.galmetec.androidshadow.extend.PairingPC;
import com.galmetec.androidshadow.extend.PopupMenuButton;
import com.galmetec.androidshadow.extend.SelectPCActivity;
import com.galmetec.odm.androidshadow.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity{

	//for UI
	public static MainActivity mainHandle;
	/**
	 * The switch button; the broadcast receiver reads its bEnable flag so it only calls
	 * UpdateEnableState when the reported state differs from what the button already shows.
	 */
	private LaunchButton	m_btnLaunch;
	/**
	 * Listens for BROATCAST_RECV; created in initBroadcastRec and unregistered in onDestroy, and
	 * stays null when onCreate returned early.
	 */
	private BroadcastReceiver receiver = null;
	/**
	 * Tracks the USB_STATE broadcast into bUsbConnect; same lifetime as receiver.
	 */
	private BroadcastReceiver usbStateReceiver = null;
	//for USB
	public static boolean bUsbConnect = false;

	/**
	 * Action this activity registers for; carries either the "sendGetPairedPCList" or the
	 * "RereadSelectedPC" extra.
	 */
	public static final String BROATCAST_RECV = "com.galmetec.androidshadow.MainActivity.BroadcastRecv";
	/**
	 * Action used to forward a shared item, with the text in the "uri" extra or a local path in
	 * the "file" extra.
	 */
	static final String BROATCAST_SEND 	= 	"com.galmetec.AndroidShadow.RemoteCallService";
	//for TCP
	private BroadcastListener tcpBroadcastSender = null;
	/**
	 * Polling timer: created in onCreate, cancelled and nulled in onPause, and recreated in
	 * onResume only while null, because a cancelled Timer cannot be scheduled again.
	 */
	private Timer checkPairedPCTimer = null;
	/**
	 * One-shot timer that turns the switch back off 500 ms after LaunchService refused to start;
	 * the task cancels it itself.
	 */
	private Timer SwitchOffTimer = null;
	/**
	 * Pending auto switch-off after the selected PC changed; showAutoConnectPCList cancels any
	 * previous one before making a new one.
	 */
	private Timer autoSwitchOff = null;

	/**
	 * When false and no PC can be resolved, onCreate opens the guide page instead of the ADB
	 * check.
	 */
	public static boolean hasPassThroughGuiding = false;
	public static int OTICOMM_TCP_LISTEN_PORT =  53112; //for comm session
	public static int OTICOMM_TCP_LISTEN_PORT_MNG = 53113; //for mng session
	public static int REMOTECALLLISENER_TCP_LISTEN_PORT_MNG = 9946; //for call session

	/**
	 * Size of the char buffer for socket replies; each read fills at most this many chars and the
	 * chunk is then compared as one string.
	 */
	private static final int MAX_BUFFER_SIZE = 10240;
	int m_nRetryTimes = 0;
	/**
	 * Number of ThreadToDetected calls since the last "detected" reply; reset by the reader thread
	 * and raised by checking threads, hence volatile.
	 */
	volatile int m_nDetectedTimes = 0;

	/**
	 * Display name of the chosen PC, set only by getCurrentSelectedPC.
	 */
	public static String currentSelectedPC = "";
	/**
	 * UUID sent with "turnOnSwitch"; an empty value makes LaunchService refuse to turn on.
	 */
	public static String currentSelectedPCUUID = "";
	/**
	 * UUID seen before the latest re-read; showAutoConnectPCList compares against it to detect a
	 * changed selection.
	 */
	public static String lastCurrentSelectedPCUUID = "";
	TextView selectedPCNameTextView;
	
	/**
	 * Preferences file holding "SelectedPC", "SelectedPCUUID" and the raw "PairingPCXML".
	 */
	public static String SHARED_PREFS_FILE = "AndroidshadowGuiderPreferences";
	/**
	 * Replaced by a new list on every loadPCPairingData call; null until the first call.
	 */
	public static ArrayList<PairingPC> allRegisteredPairingPC;
	
	private static final String LOG_TAG_FOR_THIS_APK = "AndroidShadowExtMainActivity";
	/**
	 * Set for the IME and DETECT launches so onResume neither polls nor broadcasts "startService".
	 */
	private boolean touchDianosticAction = false;
	String m_strIME;
	/**
	 * Path or text handed over by a share intent; for content URIs it stays null until a cursor or
	 * copy fills it.
	 */
	String m_strTriggerFile;
	/**
	 * Set by any ACTION_UP reaching this activity and polled by the detection threads; static
	 * volatile because those threads read it without locking.
	 */
	static volatile boolean m_bTouchWorking = false;
	
	/**
	 * Written by the probe thread in getOtiCaptureState and read after join, so the caller sees
	 * the final value.
	 */
	private boolean isOtiCaptureRunning = false;
	
	/**
	 * Every socket message is a header "Len<n>\n" followed by the data "<cmd> " or "<cmd> <arg>",
	 * where n is the data length; for example "StartDetect " gives "Len12\n".
	 */
	static final String SOCKET_CMD_STARTDETECT = "StartDetect";
	static final String SOCKET_CMD_IME = "IME";
	static final String SOCKET_CMD_LEN = "Len";
	static final String SOCKET_CMD_TOUCH_WORK = "TouchWorking";
	static final String SOCKET_CMD_TOUCH_NOTWORK = "TouchNotWorking";
	static final String SOCKET_CMD_KEYGUARD_LOCK = "KeyGuardLock";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Share and data intents are handled entirely here; returning skips all setup below, so
		// the receivers, polling timer and tcpBroadcastSender stay null for those launches.
		if( HandleShareToOpen() ) return;
		
		setContentView(R.layout.activity_main);
		// Static handle to the running instance, replaced by each new main-screen instance.
		mainHandle = this;
		
		// Receivers are registered before any broadcast request is sent, so replies from the first
		// poll are not missed.
		registerUsbStateReceiver();
		initBroadcastRec();
		
		selectedPCNameTextView = (TextView) findViewById(R.id.choosePCTextView);
		
		// Must precede every getCurrentSelectedPC call, which reads allRegisteredPairingPC.size().
		loadPCPairingData();
		
		DisplayMetrics outMetrics = new DisplayMetrics ();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		
		PopupMenuButton btnPopupMenu = (PopupMenuButton) findViewById(R.id.btnPopupMenu);
		btnPopupMenu.SetParent(this, outMetrics.widthPixels, outMetrics.heightPixels);
		
		
		ImageView barImage = (ImageView) findViewById(R.id.bar);
    	// Bar spans the screen width and 5.4% of its height; on a 1920-pixel-tall screen 1920 *
    	// 0.054 = 103.68, truncated to 103 px.
    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(outMetrics.widthPixels, 
    			(int) ( outMetrics.heightPixels * 0.054 ) );    	
    	barImage.setLayoutParams(layoutParams);
    	
		// Without a resolvable PC on an unguided start the guide page is shown; in every other
		// case the ADB setting is checked and its guide opened when disabled.
		if ( hasPassThroughGuiding == false ) {
			Intent intent = new Intent();
			
			if ( getCurrentSelectedPC(false) == false )
			{
				intent.setClass(this, GuidPageSecondActivity.class);
				startActivity(intent);
			}
			else
			{
				checkAndChangeAdbDebugMode( true );
			}
		}
		else
		{
			checkAndChangeAdbDebugMode( true );
		}

		tcpBroadcastSender = new BroadcastListener(this);
		// Daemon timer, so it never keeps the process alive; first poll after 1 s, then every 2 s.
		checkPairedPCTimer = new Timer(true);
		checkPairedPCTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				tcpBroadcastSender.getRemoteDeployedPlayProfileList("");
			}
		}, 1000, 2*1000);
		
		Button selectPCButton = (Button) findViewById(R.id.choosePCButton);
		selectPCButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {					
				// Started through the application context, which is why FLAG_ACTIVITY_NEW_TASK is
				// required; the text view below opens the same screen.
				Intent selectPairedPCActivity = new Intent(getBaseContext(),SelectPCActivity.class);
				selectPairedPCActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getApplication().startActivity(selectPairedPCActivity);
			}
		});		
		
		TextView btn = (TextView) findViewById(R.id.choosePCTextView);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {					
				Intent selectPairedPCActivity = new Intent(getBaseContext(),SelectPCActivity.class);
				selectPairedPCActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getApplication().startActivity(selectPairedPCActivity);
			}
		});	
		
		
		// Shows the resolved PC name, or hides the name and the select button when none is found.
		setAndSelectCurrentPC();
		
		m_btnLaunch = (LaunchButton) findViewById(R.id.btnSwitch);
		m_btnLaunch.SetParent(this);
		
		// Replaces the title only when no PC is known; the receiver switches it to the paired
		// variant once one appears.
		if ( getCurrentSelectedPC(false) == false )
		{
			TextView titleText = (TextView) findViewById(R.id.textTitle2);
        	titleText.setText( this.getResources().getString(R.string.MainSwitchOnTitleNoSoundtriggerNoPairedPC) );
		}
	}

	/**
	 * Only the enable path does anything: it reads the ADB setting and, when it is 0, opens
	 * GuideToTurnOnAdb for a result that onActivityResult checks again; passing false is a no-op.
	 */
	public void checkAndChangeAdbDebugMode( boolean enable ) {
		if ( enable ) {
			int currentAdbDebugSetting = 0;
			Log.i(LOG_TAG_FOR_THIS_APK, "before checking..." );
			try {
				// If the setting is missing the exception leaves the value at 0, so the guide is
				// shown.
				currentAdbDebugSetting = Settings.System.getInt( getContentResolver(), Settings.Secure.ADB_ENABLED);
			} catch (SettingNotFoundException e) {
				e.printStackTrace();
			}
			Log.i(LOG_TAG_FOR_THIS_APK, "after checking, currentAdbDebugSetting: " + 
					Integer.toString( currentAdbDebugSetting ) );
			
			if ( currentAdbDebugSetting == 0 )
			{
				Intent TurnOnAdbDebugActivity = new Intent(this, GuideToTurnOnAdb.class);
				startActivityForResult(TurnOnAdbDebugActivity, showGuideToOpenAdbCode );
			}
		}

	}	

	/**
	 * Request code that links the guide activity to the re-check in onActivityResult.
	 */
	final static int showGuideToOpenAdbCode = 1;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unRegisterReceiver checks both receivers for null, which covers instances whose onCreate
		// returned early.
		unRegisterReceiver();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ( item.getItemId() == R.id.menu_about )
			startActivity( new Intent( this, AboutActivity.class ) );

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stores the "connected" extra of every USB_STATE broadcast into the static bUsbConnect,
	 * defaulting to false when the extra is absent.
	 */
	private void registerUsbStateReceiver()
	{
		usbStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				bUsbConnect = intent.getBooleanExtra( "connected", false );
			}
		};
		registerReceiver( usbStateReceiver, new IntentFilter( "android.hardware.usb.action.USB_STATE" ) );
	}
	
	/**
	 * Both fields are cleared after unregistering; any exception from unregisterReceiver is only
	 * printed, so teardown never throws.
	 */
	private void unRegisterReceiver(){
		try 
		{
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
			if (usbStateReceiver != null) {
				unregisterReceiver(usbStateReceiver);
			}
			
			receiver = null;
			usbStateReceiver = null;
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Posts message 0 so the popup is built by handler, whose looper is the main one because the
	 * field is initialised while the activity is constructed on the main thread.
	 */
	public void PopupMenu(){
		handler.sendEmptyMessage(0);
	}
	
	Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        // Anchored to the popup button found through the decor view; it uses the same menu
		        // resource as the options menu.
		        PopupMenu popup = new PopupMenu(getBaseContext(), MainActivity.this.getWindow().getDecorView().findViewById(R.id.btnPopupMenu));
		        MenuInflater inflater = popup.getMenuInflater();
		        
		        inflater.inflate(R.menu.main, popup.getMenu());
		        
		        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

		            public boolean onMenuItemClick(MenuItem item) {
		            	
		        		// Only the about item opens a screen; every item click is reported as
		        		// handled.
		        		switch(item.getItemId()){
			        		case R.id.menu_about:
								Intent AboutActivity = new Intent(MainActivity.this, AboutActivity.class);
								startActivity(AboutActivity);
			        			break;
			        			
			        		default:
			        			break;
		        		}
		                return true;
		            }
		        });

		        popup.show();
		    }
	};
	
	/**
	 * Registers the receiver for BROATCAST_RECV; a bundle with "sendGetPairedPCList" refreshes
	 * data and UI, and one with "RereadSelectedPC" re-reads only the selection.
	 */
	public void initBroadcastRec(){
		
		receiver = new BroadcastReceiver() {
			
		 @Override
	     public void onReceive(Context context, Intent intent) {
			 
	    	 Bundle bundle = intent.getExtras();
	    	 
	    	if( bundle != null && bundle.containsKey("sendGetPairedPCList") )
    		{    	    	
	    		// get remote PC data
		    	boolean needToRefreshTitle = false;
    			// The reply XML carries the PC list tags read by loadPCPairingData and the
    			// "SwitchOn" tag read below.
    			String pairedPCListXML = bundle.getString("pairedPCXML");
    			// Persisting first lets loadPCPairingData, which reads only preferences, pick up
    			// the new list.
    			if ( ! pairedPCListXML.isEmpty() )
    			{
    				// save it first
    				checkAndSavePairingPC( pairedPCListXML );
    			}

    			Log.i( LOG_TAG_FOR_THIS_APK, "Recv sendGetPairedPCList" +
    					", pairedPCListXML: '" + pairedPCListXML + "'" );
    			
    			// trigger GUI to re-load the paired PC list, if necessary
    			if ( ( currentSelectedPCUUID.isEmpty() ||
    					( selectedPCNameTextView.getVisibility() == TextView.INVISIBLE ) ) &&
	    			( ! pairedPCListXML.isEmpty() ) )
    			{
	    			loadPCPairingData();
	    			showAutoConnectPCList();
	    			
	    			setAndSelectCurrentPC();
	    			needToRefreshTitle = true;
    			}
    				
    			// update UI according to UI flag
    	    	String switchStatus = QueryXML(pairedPCListXML, "SwitchOn");
    	    	if ( ( switchStatus.equals( "1" ) ) &&

    	    			( m_btnLaunch.bEnable == false ) )
    	    	{
    	    		runOnUiThread( new Runnable () {
    					public void run() {
    						m_btnLaunch.UpdateEnableState( true, false );
    					}
    	    		});
    	    	}
    	    	else if ( ( switchStatus.equals( "0" ) ) &&
    	    			( m_btnLaunch.bEnable == true ) )
    	    	{
    	    		runOnUiThread( new Runnable () {
    					public void run() {
    						m_btnLaunch.UpdateEnableState( false, false );
    					}
    	    		});
    	    	}
    	    	
		    	// The title moves to the paired wording only after a reload in this same broadcast
		    	// resolved a PC.
		    	if ( needToRefreshTitle )
		    	{
		    		if ( getCurrentSelectedPC(false) == true )
	    			{
			        	runOnUiThread( new Runnable() {
							public void run() {
								TextView titleText = (TextView) findViewById(R.id.textTitle2);
					        	titleText.setText( MainActivity.this.getResources().
					        			getString(R.string.MainSwitchOnTitleNoSoundtrigger) );
							}
			        	} );
	    			}
		    	}
    		}
	    	else if ( bundle != null && bundle.containsKey("RereadSelectedPC") )
	    	{
	    		// showAutoConnectPCList re-reads the saved selection without moving the last UUID,
	    		// so a changed choice can be detected.
	    		showAutoConnectPCList();
	    	}
	     }
	 };
	 
	 registerReceiver(receiver, new IntentFilter(BROATCAST_RECV));
	}

	/**
	 * Hides both the name and the button when no PC resolves; only showAutoConnectPCList makes
	 * them visible again.
	 */
	private void setAndSelectCurrentPC() {
		// get current selected PC, reload from shared preferences
		boolean sucecssGet = getCurrentSelectedPC(false);
		if ( sucecssGet == true )
		{
			Log.i(LOG_TAG_FOR_THIS_APK, "selectPCName(): "
					+ currentSelectedPC);
			selectedPCNameTextView = (TextView) findViewById(R.id.choosePCTextView);			
			selectedPCNameTextView.setText(currentSelectedPC);
		}
		else
		{
			selectedPCNameTextView = (TextView) findViewById(R.id.choosePCTextView);			
			selectedPCNameTextView.setVisibility(TextView.INVISIBLE);
			
			Button selectPCButton2 = (Button) findViewById(R.id.choosePCButton);
			selectPCButton2.setVisibility(TextView.INVISIBLE);
		}

	}

	/**
	 * Re-reads the ADB setting when the guide returns: still 0 with any result other than
	 * RESULT_CANCELED relaunches the guide, so the user is led back until it is on or they press
	 * Back; a missing setting is ignored.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		try
		{
			if ( requestCode == showGuideToOpenAdbCode )
			{
				int currentAdbDebugSetting = Settings.System.getInt( getContentResolver(), Settings.Secure.ADB_ENABLED);

				switch ( currentAdbDebugSetting )
				{
					case 0:
						// still disabled: Back from the guide (RESULT_CANCELED) stays here, else show the guide again
						if ( resultCode == RESULT_CANCELED ) break;
						Intent TurnOnAdbDebugActivity = new Intent(this, GuideToTurnOnAdb.class);
						startActivityForResult(TurnOnAdbDebugActivity, showGuideToOpenAdbCode );						
						break;
						
					case 1:
						break;
					
					default:
						break;
				}
			}
		}
		catch ( SettingNotFoundException e )
		{
			
		}
	}
	
	/**
	 * Resolves the selection from the saved "SelectedPC"/"SelectedPCUUID" pair, falling back to
	 * the first registered PC and then to the second when the first has no name. It updates the
	 * static name and UUID and, unless donotUpdateLastUUID, the last UUID, and returns whether the
	 * final name is non-empty. Example: nothing saved and a list with A/u1 gives A/u1 and true;
	 * nothing saved and an empty list leaves the statics untouched and returns false.
	 */
	public boolean getCurrentSelectedPC( boolean donotUpdateLastUUID )
	{
		boolean found = false;
		String pcName = "", pcUUID = "";
		
		Log.i( LOG_TAG_FOR_THIS_APK, "getCurrentSelectedPC(): enter..." );
		
		SharedPreferences prefs = this.getSharedPreferences( SHARED_PREFS_FILE, Context.MODE_PRIVATE );
		try
		{
			pcName = prefs.getString( "SelectedPC", "");
			pcUUID = prefs.getString( "SelectedPCUUID", "");
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
			
		Log.i( LOG_TAG_FOR_THIS_APK, "getCurrentSelectedPC(1): pcName: '" + pcName + "'" );

		// Both values must be present; a saved name without a UUID is treated as nothing saved.
		if ( pcName.isEmpty() || pcUUID.isEmpty() )
		{
			Log.i( LOG_TAG_FOR_THIS_APK, "getCurrentSelectedPC(): empty, paired count: " +
					Integer.toString ( allRegisteredPairingPC.size() ) );
			
			if ( allRegisteredPairingPC.size() > 0 )
			{
				PairingPC firstPC = allRegisteredPairingPC.get( 0 );
				pcName = firstPC.getPCName();
				pcUUID = firstPC.getPCUUID();
				
				currentSelectedPC = pcName;
				currentSelectedPCUUID = pcUUID;
				
				if ( donotUpdateLastUUID == false )
					lastCurrentSelectedPCUUID = pcUUID;
				
				// first PC has no name, fall back to the second one
				if ( pcName.isEmpty() && allRegisteredPairingPC.size() > 1 )
				{					
					firstPC = allRegisteredPairingPC.get( 1 );
					pcName = firstPC.getPCName();
					pcUUID = firstPC.getPCUUID();
					
					currentSelectedPC = pcName;
					currentSelectedPCUUID = pcUUID;
					
					if ( donotUpdateLastUUID == false )
						lastCurrentSelectedPCUUID = pcUUID;
				}
			}
		}
		else
		{
			currentSelectedPC = pcName;
			currentSelectedPCUUID = pcUUID;
			
			if ( donotUpdateLastUUID == false )
				lastCurrentSelectedPCUUID = pcUUID;
		}
		
		Log.i( LOG_TAG_FOR_THIS_APK, "getCurrentSelectedPC(2): pcName: '" + pcName + "'" );
		
		if ( pcName.isEmpty() == false )
			found = true;
		
		return found;
	}
	
	/**
	 * Stores the whole reply under "PairingPCXML", overwriting the previous one; commit writes
	 * synchronously and any failure is only printed.
	 */
	public void checkAndSavePairingPC( String pairedPCXML )
	{
		try
		{
			SharedPreferences prefs = this.getSharedPreferences( SHARED_PREFS_FILE, Context.MODE_PRIVATE );
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString( "PairingPCXML", pairedPCXML );
			editor.commit();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks numbered tags PC1Name/PC1ID, PC2Name/PC2ID and so on until the first index whose name
	 * is missing. An entry with a name but no ID is skipped while the index still advances, and
	 * each PairingPC keeps its tag number. Example: PC1=A/x, PC2=B without ID, PC3=C/z gives
	 * [A(1), C(3)] and stops at PC4.
	 */
	private void loadPCPairingData()
	{
		int nNext = 1;
		Log.i( LOG_TAG_FOR_THIS_APK, "loadPCPairingData enter..." );
		
		SharedPreferences prefs = this.getSharedPreferences( SHARED_PREFS_FILE, Context.MODE_PRIVATE );
		allRegisteredPairingPC = new ArrayList<PairingPC>();
		
		String exitingXML = prefs.getString( "PairingPCXML", "");
		
		Log.i( LOG_TAG_FOR_THIS_APK, "loadPCPairingData exitingXML: " + exitingXML );
				
		try
		{		
			while ( true )
			{
				String tag = String.format( "PC%dName", nNext );
				String name = QueryXML( exitingXML, tag );
				
				tag = String.format( "PC%dID", nNext );
				String uuid = QueryXML( exitingXML, tag );
				
				if ( name.isEmpty() )
				{
					// The size is logged in binary, so a list of 2 appears as "10".
					Log.i( LOG_TAG_FOR_THIS_APK, "loadPCPairingData size: " +
							Integer.toBinaryString( allRegisteredPairingPC.size() ) );
					return;
				}
				
				if ( ( name.isEmpty() == false ) &&
						( uuid.isEmpty() == false ) )
				{
					PairingPC addPC = new PairingPC( name, uuid, nNext );
					allRegisteredPairingPC.add( addPC );
				}
				
				nNext++;
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			Log.e( LOG_TAG_FOR_THIS_APK, "loadPCPairingData fail, reason: " + e.getMessage() );
		}		
		
	}
	
	/**
	 * Returns the text between the first "<tag>" and the first "</tag>", or "" when either is
	 * missing or the end precedes the start; nothing is unescaped or nested. Example:
	 * "<SwitchOn>1</SwitchOn>" with tag SwitchOn has begin 0 + 10 = 10 and end 11, giving "1".
	 */
	private String QueryXML( final String wholeXML, final String tag )
	{
		String data = "";
		
		String beginTag = String.format( "<%s>", tag );
		String endTag = String.format( "</%s>", tag );

		int beginIndex = wholeXML.indexOf( beginTag );
		int endIndex = wholeXML.indexOf( endTag );
		
		if ( ( beginIndex != -1 ) &&
			 ( endIndex != -1 ) )
		{
			beginIndex += beginTag.length();
			if ( beginIndex <= endIndex )
				data = wholeXML.substring( beginIndex, endIndex );
		}
		
		return data;
	}
	
	/**
	 * Turning on first probes the local capture listener, then needs a selected UUID, and only
	 * then broadcasts "turnOnSwitch" with "PCUUID". Either failure shows a warning and flips the
	 * button back off after 500 ms; turning off always broadcasts "turnOffSwitch".
	 * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in stopped packages.
	 */
	public void LaunchService( boolean bLaunch ) 
	{
    	if( bLaunch )
    	{
    		// Blocks the calling thread until the probe finishes, about 1.1 s when nothing is
    		// listening.
    		if ( getOtiCaptureState() == false )
    		{
    			AlertDialogAndFinish( getResources().getString(R.string.Warning), 
    					getResources().getString(R.string.noWirelessService) );
    			
				// Daemon one-shot timer; the task cancels its own timer so its thread ends, and
				// posts the button change to the UI thread.
				SwitchOffTimer = new Timer(true);
				SwitchOffTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						SwitchOffTimer.purge();
						SwitchOffTimer.cancel();
						
						runOnUiThread( new Runnable () {
							public void run() {
								m_btnLaunch.UpdateEnableState( false, true );
							}
						});    						
					}
				}, 500);
    		}
    		else if ( currentSelectedPCUUID.isEmpty() )
    		{
    			AlertDialogAndFinish( getResources().getString(R.string.Warning), 
    					getResources().getString(R.string.noPairedPCFound) );
    			
				SwitchOffTimer = new Timer(true);
				SwitchOffTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						SwitchOffTimer.purge();
						SwitchOffTimer.cancel();
						
						runOnUiThread( new Runnable () {
							public void run() {
								m_btnLaunch.UpdateEnableState( false, true );
							}
						});    						
					}
				}, 500);    			
    		}
    		else
    		{
    			Intent talkToSecBackendIntent = new Intent();
    			talkToSecBackendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    			talkToSecBackendIntent.setAction("com.galmetec.comm.intents.StartOtServiceAction");
    			talkToSecBackendIntent.putExtra( 
    					"Action", "turnOnSwitch" );
    			talkToSecBackendIntent.putExtra( "PCUUID", currentSelectedPCUUID );
    			sendBroadcast( talkToSecBackendIntent );
    		}

    	}
    	else
    	{
    		Intent talkToSecBackendIntent = new Intent();
    		talkToSecBackendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    		talkToSecBackendIntent.setAction("com.galmetec.comm.intents.StartOtServiceAction");
    		talkToSecBackendIntent.putExtra( "Action", "turnOffSwitch" );
    		sendBroadcast( talkToSecBackendIntent );
    	}
	}

    /**
     * Non-cancelable, so only the positive button dismisses it.
     */
    private void AlertDialogAndFinish( String strTitle, String strMessage )
    {
  	    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
   	  
  	 
  	    dlgAlert.setTitle(strTitle);
  	    dlgAlert.setMessage(strMessage);
  	    dlgAlert.setCancelable(false);
  	    dlgAlert.setPositiveButton(getString(android.R.string.yes), 
  		    new DialogInterface.OnClickListener() 
  		    {
  		      public void onClick(DialogInterface dialog, int which)
  		      {
  		    	  // a failed share closes with its warning; the main screen stays
  		    	  if ( "android.intent.action.SEND".equals( getIntent().getAction() ) )
  		    		  finish();
  		      }
  		    });
  	    
  	    AlertDialog alert = dlgAlert.create();
  	    alert.show();
    }

    public boolean getOtiCaptureState()
    {
    	Thread t = new Thread()
    	{
			@Override
		    public void run()
		    {
		    	boolean bInitSocket = false;
		    	int nRetryTimes = 0;
		    	
		    	while ( bInitSocket == false )
		    	{
					
					if ( nRetryTimes > 10 )
					{
						isOtiCaptureRunning = false;
						break;
					}
					
					try
					{
						Socket socket = new Socket( "127.0.0.1", 42380 );
						bInitSocket = true;
						
						// A Socket returned by the connecting constructor is already connected, so
						// success on any attempt reports true.
						if ( socket.isConnected() == true )
						{
							isOtiCaptureRunning = true;
						}
						else
						{
							isOtiCaptureRunning = false;
						}
						
						socket.close();
					}
					catch( IOException e )
					{
						try 
						{
							Thread.sleep(100);
						} 
						catch (InterruptedException e1) 
						{
						}
					}	
					
					nRetryTimes++;
				};
		    }    		
    	};
    	
    	t.start();
    	
    	// must wait...
    	try
    	{
    		t.join();        	
    	} 
    	catch( InterruptedException e )
    	{
    		e.printStackTrace();
		}
    	
    	return isOtiCaptureRunning;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// tcpBroadcastSender is null when onCreate returned early for a share or a data request
		if( touchDianosticAction == false && tcpBroadcastSender != null )
		{
			// onPause nulls the timer, so each resume restarts polling; "startService" is
			// broadcast on every resume of the main screen.
			if ( checkPairedPCTimer == null )
			{
				checkPairedPCTimer = new Timer(true);
				checkPairedPCTimer.schedule(new TimerTask() {
	
					@Override
					public void run() {
						tcpBroadcastSender.getRemoteDeployedPlayProfileList("");
					}
				}, 1000, 2*1000);
			}
			
			Intent talkToSecBackendIntent = new Intent();
			talkToSecBackendIntent.addFlags( Intent.FLAG_INCLUDE_STOPPED_PACKAGES );
			talkToSecBackendIntent.setAction( "com.galmetec.comm.intents.StartOtServiceAction" );
			talkToSecBackendIntent.putExtra( "Action", 
					"startService" );
			sendBroadcast( talkToSecBackendIntent );			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// purge and cancel stop further polls; nulling lets onResume build a new timer.
		if ( checkPairedPCTimer != null )
		{
			checkPairedPCTimer.purge();
			checkPairedPCTimer.cancel();
			checkPairedPCTimer = null;
		}
	}

    /**
     * Scheduled with a 500 ms period, but it cancels its timer on the first run, so it fires once
     * and then turns the switch off on the UI thread.
     */
    public class autoSwitchOffTimerTask extends TimerTask 
	{
		@Override
		public void run() 
		{
			autoSwitchOff.purge();
			autoSwitchOff.cancel();
			runOnUiThread( new Runnable() 
			{
				public void run(){
					LaunchService( false );
				}
			});
		}    						
	}
    
    /**
     * Returns true when the intent was handled here: SEND forwards the shared item, a data intent
     * starts the IME or DETECT exchange or a delayed finish, and any other intent returns false
     * for the normal screen.
     */
    private boolean HandleShareToOpen()
    {
    	if ((getIntent() != null)&&("android.intent.action.SEND".equals(getIntent().getAction())))
    	{
    		// The about layout stays visible briefly, showing the app version, while the share is
    		// forwarded.
    		setContentView(R.layout.about);
			try
			{
				String version = getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName;
				TextView versionText = (TextView) findViewById(R.id.textVersion);
				versionText.setText( getResources().getString( R.string.Verion ) + 
						version );
			}
			catch ( PackageManager.NameNotFoundException e )
			{
				e.printStackTrace();
			}
				
			if ( getIntent().hasExtra("android.intent.extra.TEXT") )
			{
				// Plain text is forwarded as is in the "uri" extra.
				m_strTriggerFile = getIntent().getStringExtra("android.intent.extra.TEXT");
				Log.v("AndroidShadowExtMainActivity", "TEXT : "+m_strTriggerFile);
				Intent BroadCast = new Intent(MainActivity.BROATCAST_SEND);
				BroadCast.putExtra("uri",m_strTriggerFile);
				sendBroadcast( BroadCast );
			}
			else if ( getIntent().hasExtra("android.intent.extra.STREAM") )
			{
				Uri imageUris = getIntent().getParcelableExtra("android.intent.extra.STREAM");
				if ( imageUris != null )
				{				
					if ( imageUris.toString().toLowerCase().startsWith("content") )
					{
						
						 // Contact URIs are not forwarded; DummyBrightnessActivity is opened with
						 // "Alert" instead.
						 if( imageUris.toString().contains("/contacts") )
						 {
							 Intent intent = new Intent ( this ,DummyBrightnessActivity.class);
							 intent.putExtra ("uri" , "Alert");
							 startActivity(intent);
							 finish();
							 return true;
						 }
						 else
						 {
							 // Asks the provider for a file path through the DATA column; when
							 // none is returned the stream is copied to local storage instead.
							 String[] filePathColumn = { MediaStore.Images.Media.DATA };
							 Cursor cursor = getContentResolver().query(imageUris, filePathColumn, null, null, null);	        
							 if ( cursor != null )
							 {
								 int columnIndex = cursor.getColumnIndex (filePathColumn [0]);
								 if ( cursor.moveToFirst() && columnIndex != -1 )
									 m_strTriggerFile = cursor.getString(columnIndex);	        
								 cursor.close ();
							 }
							 
							 if ( m_strTriggerFile == null )
							 {
								 m_strTriggerFile = ReadDataStreamAndSave(imageUris);
							 }
							
							 Log.v("AndroidShadowExtMainActivity", "content : "+m_strTriggerFile);
						 }
	
					}
					else if ( imageUris.toString().toLowerCase().startsWith("file") )
					{
						m_strTriggerFile = Uri.decode(imageUris.toString());
						m_strTriggerFile = m_strTriggerFile.substring ("file//".length()+1, m_strTriggerFile.length());
						Log.v("AndroidShadowExtMainActivity", "file : "+m_strTriggerFile);
						
						java.io.File f = new java.io.File(m_strTriggerFile);
						if (f != null)
						{
							try
							{
								// The canonical form resolves links and "..", and replaces the
								// path when it differs from the absolute one.
								String strCanonicalPath = f.getCanonicalPath();
								
								if (f.getAbsolutePath().equals (strCanonicalPath))
								{
									Log.v("AndroidShadowExtMainActivity", "file : real directory");
								}
								else
								{
									Log.v("AndroidShadowExtMainActivity", "file : possible symbolic link");
									
									m_strTriggerFile = strCanonicalPath;
								}
							}
							catch (java.io.IOException e)
							{
							}
							
							Log.v("AndroidShadowExtMainActivity", "file : "+m_strTriggerFile);
						}
					}
					else
					{
						AlertDialogAndFinish("Warning", "Fail to get shared file path!");
						return true;
					}
	
					// Forwards the path in the "file" extra; after a failed copy the value is "".
					Intent BroadCast = new Intent(MainActivity.BROATCAST_SEND);
				    
				    BroadCast.putExtra("file", m_strTriggerFile );
				    sendBroadcast( BroadCast );
				}
				else
				{
					AlertDialogAndFinish("Warning", "Fail to get shared file path!");
					return true;
				}
			}
			else
			{
				AlertDialogAndFinish("Warning", "Fail to get shared file path!");
				return true;
			}
			
			// Reached only after a successful forward; the failure paths above keep the activity
			// until the dialog is answered.
			finish();
			return true;
    	}
    	else if ( ( getIntent() != null ) && ( getIntent().getData() != null ) )
    	{
        	// "IME" sends the default input method over the socket; "DETECT" runs the touch check;
        	// any other data just finishes after 2 s.
        	if ( getIntent().getDataString().equals("IME") )
        	{
        		m_strIME = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        		ThreadToSendSocket();
        		touchDianosticAction = true;
        	}
        	else if ( getIntent().getDataString().equals("DETECT") )
        	{
        		setContentView(R.layout.touchdiag);
        		// Cleared before the detection thread starts so only touches made after launch
        		// count.
        		m_bTouchWorking = false;
        		
        		TextView txtViewTitle = (TextView) findViewById(R.id.textTitle);
    			TextView txtViewIntro = (TextView) findViewById(R.id.Title_Intro);
    			TextView txtVersion = (TextView) findViewById(R.id.textVersion);
    			txtViewTitle.setVisibility(TextView.VISIBLE);
    			txtViewIntro.setVisibility(TextView.VISIBLE);			
    			txtVersion.setVisibility(TextView.INVISIBLE);
        		
        		ThreadToConnectAfterDetect();
        		touchDianosticAction = true;
        	}
        	else
        	{
            	ThreadToFinish();
        	}
        	
        	return true;
    	}
    	else
    	{
    		return false;
    	}	    	
    }

	/**
	 * Copies the content into a subfolder of the public Downloads directory named after the URI's
	 * last path segment, returning the path or "" on any failure. A segment whose canonical path
	 * leaves that folder, such as "../x", is rejected before writing.
	 */
	private String ReadDataStreamAndSave(Uri uri)
	 {
		 String strRetValue = "";
		 
		 String strDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/AndroidShadow";
		 java.io.File f = new java.io.File(strDirectory);
		 // mkdir creates only the last level, so it relies on the Downloads directory already
		 // existing.
		 if ( f.exists() == false )
			 f.mkdir();
		 
		 try ( InputStream in  =  getContentResolver().openInputStream(uri) )
		 {
			strRetValue = String.format("%s/%s",strDirectory,uri.getLastPathSegment());
			java.io.File myFile = new java.io.File(strRetValue);
			if ( !myFile.getCanonicalPath().startsWith( f.getCanonicalPath() + java.io.File.separator ) )
				throw new IOException( "Invalid file name: " + uri.getLastPathSegment() );
			try ( FileOutputStream fOut = new FileOutputStream(myFile) )
			{
				copyFile( in, fOut );
			}
		 }	catch (Throwable t){ Log.v("AndroidShadowExtMainActivity",t.toString()); strRetValue = ""; }
		 
		 return strRetValue;
	 }
	  
	/**
	 * Re-reads the selection without moving the last UUID, then compares ignoring case: last "A1"
	 * and current "b2" schedules a switch-off in 500 ms and records "b2", while "a1" counts as
	 * unchanged. An empty last UUID simply adopts the current one.
	 */
	private void showAutoConnectPCList()
	{
		boolean gotData = getCurrentSelectedPC( true );
		
		if ( gotData )
		{
			Log.i( LOG_TAG_FOR_THIS_APK,
					"current: " + currentSelectedPCUUID +
					", last: '" + lastCurrentSelectedPCUUID + "'" );
			
	    	if ( ( lastCurrentSelectedPCUUID.isEmpty() == false ) &&
	    			( lastCurrentSelectedPCUUID.compareToIgnoreCase( currentSelectedPCUUID ) != 0 ) )
	    	{
	    		Log.i( LOG_TAG_FOR_THIS_APK, "user change the selected PC to, " + currentSelectedPC +
	    				", org: " + lastCurrentSelectedPCUUID );
	    		
	    		lastCurrentSelectedPCUUID = currentSelectedPCUUID;
	    		
	    		// has the pc selection change scenario
		    	// turn off the switch
	    		if ( autoSwitchOff != null )
	    		{
	    			// Cancelling any pending timer first keeps at most one auto switch-off queued.
	    			autoSwitchOff.cancel();
	    			autoSwitchOff = null;
	    		}
    			
	    		autoSwitchOff = new Timer(true);
	    		autoSwitchOff.schedule( new autoSwitchOffTimerTask(), 500, 500 );
	    	}
	    	
	    	if ( lastCurrentSelectedPCUUID.isEmpty() )
	    		lastCurrentSelectedPCUUID = currentSelectedPCUUID;
	    	
			Log.i( LOG_TAG_FOR_THIS_APK, "selectPCName(): " + currentSelectedPC );
			selectedPCNameTextView = (TextView) findViewById(R.id.choosePCTextView);			

			selectedPCNameTextView.setText(currentSelectedPC);
			// Visibility is restored here because setAndSelectCurrentPC may have hidden the name
			// and button.
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					selectedPCNameTextView = (TextView) findViewById(R.id.choosePCTextView);
					selectedPCNameTextView.setVisibility(TextView.VISIBLE);
					
					Button selectPCButton2 = (Button) findViewById(R.id.choosePCButton);
					selectPCButton2.setVisibility(TextView.VISIBLE);
				}
			});			
	    }
		
	}
	
	void ThreadToSendSocket()
	{
		Thread t = new Thread()
		{
			@Override
		    public void run()
			{
		    	boolean bInitSocket = false;
		    	int nRetryTimes = 0;
				while ( !bInitSocket )
				{
					if ( nRetryTimes > 50 )
					{
						ThreadToFinish();
						break;
					}
					
					try
					{
						Socket socket = new Socket( "127.0.0.1", 42380 );
						bInitSocket = true;
						ThreadToFinishAfterFiveSecond();
						WriteIME( socket );
						socket.close();
					}
					catch( IOException e )
					{
						try 
						{
							Thread.sleep(100);
						} 
						catch (InterruptedException e1) 
						{
							Log.v("AndroidShadow", e1.toString());
						}
					}	
					
					nRetryTimes++;
				};
		    }
		};
		
		t.start();
	}
	
	/**
	 * Retries without limit, waiting 1 s before each attempt and 100 ms after a failure, sends
	 * "StartDetect", then reads replies. "detected" resets the counter and starts the touch check;
	 * "touchexit" or end of stream closes the socket and finishes.
	 */
	void ThreadToConnectAfterDetect()
	{
		Thread t = new Thread()
		{
			// Local helper that sleeps and only logs an interrupt.
			void sleep(int time)
			{
				{
					try
					{
						Thread.sleep(time);
					}
					catch(InterruptedException e)
					{
						Log.v("AndroidShadow", e.toString() );
					}
				}
			}
			
			@Override
		    public void run()
		    {
		    	boolean bInitSocket = false;
				while ( !bInitSocket )
				{
					sleep(1000);
					
					Socket socket = null;
					try
					{
						socket = new Socket( "127.0.0.1", 42380 );
						bInitSocket = true;
						
						String strData = String.format("%s ", SOCKET_CMD_STARTDETECT);
						String strLen = String.format("%s%d\n", SOCKET_CMD_LEN, strData.length());
						
						BufferedWriter writer = new BufferedWriter( 
								new OutputStreamWriter( socket.getOutputStream() ));
						writer.write( strLen );
						writer.flush();
						
						writer.write( strData );
						writer.flush();
						
						InputStream is = socket.getInputStream();
						BufferedReader r = new BufferedReader( 
								new InputStreamReader( is ) );
						
						char temp[] = new char[MAX_BUFFER_SIZE];
						for (;;)
						{
							int read = r.read( temp, 0, MAX_BUFFER_SIZE );
							// Each chunk is compared exactly, without trimming, so a reply counts
							// only when it arrives as exactly "detected" or "touchexit" in one
							// read.
							String line = ( read == -1 ) ? "" : new String( temp, 0, read );
							
							if ( ( read == -1 ) ||
								 ( line.equals("touchexit") ) )
							{
								is.close();
								socket.close();
								
								finish();
							}
							
							if ( line.equals("detected") )
							{
								m_nDetectedTimes = 0;
								ThreadToDetected( writer );
							}
						}
					}
					catch( IOException e )
					{
						try
						{
							if ( socket != null )
								socket.close();
						}
						catch( IOException e1 )
						{
						}
						sleep(100);
					}			
				};
		    }
		};
		
		t.start();
	}
	
	/**
	 * Synchronized on the activity; each call bumps the counter and starts a thread that reports
	 * TouchWorking once a touch was seen, reports TouchNotWorking at 20 calls, or otherwise waits
	 * 100 ms and calls again. With the counter reset to 0 the 20th call comes about 1.9 s after
	 * "detected". A write failure retries the same way.
	 */
	synchronized void ThreadToDetected( final BufferedWriter writer )
	{
		m_nDetectedTimes++;
		
		Thread t = new Thread()
		{
			@Override
		    public void run()
		    {
				try
				{
					if( m_bTouchWorking )
					{
						String strData = String.format("%s ", SOCKET_CMD_TOUCH_WORK);
						String strLen = String.format("%s%d\n", SOCKET_CMD_LEN, strData.length());
						
						writer.write( strLen );
						writer.flush();
						
						writer.write( strData );
						writer.flush();				
					}
					else
					{
						if ( m_nDetectedTimes >= 20 )
						{
							String strData = String.format("%s ", SOCKET_CMD_TOUCH_NOTWORK);
							String strLen = String.format("%s%d\n", SOCKET_CMD_LEN, strData.length());
							
							writer.write( strLen );
							writer.flush();
							
							writer.write( strData );
							writer.flush();
						}
						else
						{
						
							try 
							{
								Thread.sleep(100);
							} 
							catch (InterruptedException e1) 
							{
								Log.v("AndroidShadow", e1.toString());
							}
							
							ThreadToDetected(writer);
						}
					}
				}
				catch( IOException e )
				{
					Log.v("AndroidShadow", e.toString());					
					
					try 
					{
						Thread.sleep(100);
					} 
					catch (InterruptedException e1) 
					{
						Log.v("AndroidShadow", e1.toString());
					}
					
					ThreadToDetected(writer);
				}
		    }
		};
		
		t.start();
	}	
	
	/**
	 * Finishes the activity 2 s later from a background thread; an interrupt cancels the finish.
	 */
	void ThreadToFinish()
	{
		Thread ThreadToFinish = new Thread()
		{
			@Override
			public void run()
			{
				try 
	            { 
					Thread.sleep(2000);
					finish();
	            }
	            catch (InterruptedException e) 
	            {
	            }
			}
		};
		
		ThreadToFinish.start();
	}	
	
	/**
	 * Same as ThreadToFinish with a 5 s delay, bounding how long the IME exchange keeps the
	 * activity open.
	 */
	void ThreadToFinishAfterFiveSecond()
	{
		Thread ThreadToFinish = new Thread()
		{
			@Override
			public void run()
			{
				try 
	            { 
					Thread.sleep(5000);
					finish();
	            }
	            catch (InterruptedException e) 
	            {
	            }
			}
		};
		
		ThreadToFinish.start();
	}	
	
	/**
	 * Sends "IME <id>" with its header, e.g. id "a/b" gives "Len7\n" then "IME a/b", then reads
	 * replies like the detect thread. Any IOException ends the exchange silently.
	 */
	void WriteIME( Socket socket )
	{
		try
		{
			String strData = String.format( "%s %s", SOCKET_CMD_IME, m_strIME);
			String strLen = String.format( "%s%d\n", SOCKET_CMD_LEN, strData.length() );
				
			BufferedWriter writer = new BufferedWriter( 
					new OutputStreamWriter( socket.getOutputStream() ));
			writer.write(strLen);
			writer.flush();
			
			writer.write(strData);
			writer.flush();
			
			InputStream is = socket.getInputStream();
			BufferedReader r = new BufferedReader( 
					new InputStreamReader( is ) );					
			char temp[] = new char[MAX_BUFFER_SIZE];
			for (;;)
			{
				int read = r.read( temp, 0, MAX_BUFFER_SIZE );
				String line = ( read == -1 ) ? "" : new String( temp, 0, read );
				
				if ( ( read == -1 ) ||
					 ( line.equals("touchexit") ) )
				{
					is.close();	
					socket.close();
					
					finish();
				}
				
				if ( line.equals("detected") )
				{
					m_nDetectedTimes = 0;
					ThreadToDetected( writer );
				}
			}
		}
		catch( IOException e )
		{
		}
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int eventaction = event.getAction(); 
		switch (eventaction) 
		{
		case MotionEvent.ACTION_DOWN:
		  break;
		 
		case MotionEvent.ACTION_MOVE:
		  break;
		 
		case MotionEvent.ACTION_UP:
			 // Only a lifted finger counts; the flag is never cleared here, so one touch marks the
			 // check as passed for the rest of the process.
			 m_bTouchWorking = true;
			 break;
		}
		
		// Every event that reaches the activity is consumed, whatever its action.
		return true;
	}
	
	
	
	private String extractPCInstallerAssets( String strModuleName ) throws IOException
	{
		AssetManager assetManager = this.getAssets();

		String[] files = null;
		String fullFilePath = "";

		//extract pc image execuation from assets
		File directory = new File( Environment.getExternalStorageDirectory() + "/TEAMCROSS" );       
	    if ( !directory.exists() )
	    {
	    	Log.i( LOG_TAG_FOR_THIS_APK, "the drirectory didn't existed (2), create it...'" + 
	    			directory.getAbsolutePath() + "'" );
	    	
	    	boolean success = directory.mkdirs();       
	    	Log.i( LOG_TAG_FOR_THIS_APK, "after create folder, success: " + Boolean.toString( success ) );		    	
	    }
		
		String path = directory.getAbsolutePath();
		Log.i( LOG_TAG_FOR_THIS_APK, "path: " + path );
		
		if ( path.lastIndexOf("sdcard") != -1 )
		{
		}
		
		try 
		{
	        files = assetManager.list("");
	    }
		catch ( IOException e ) 
	    {
	        Log.e( LOG_TAG_FOR_THIS_APK, "Failed to get asset file list.", e );
	    }
	    
	    for ( String filename : files )
	    {
	    	if ( filename.compareToIgnoreCase( strModuleName ) == 0 )
	    	{
		        InputStream in = null;
		        OutputStream out = null;
		        
		        try 
		        {
		          in = assetManager.open( filename );
		          File outFile = new File( path, filename );
		          
		          String filePath = path + "/" + filename;
		          
		          out = new FileOutputStream( outFile );
		          copyFile( in, out );
		          
		          in.close();
		          in = null;
		          
		          out.flush();
		          out.close();
		          out = null;
		          
		          String exePath = "/system/bin/chmod 777 " + filePath;
		          Runtime.getRuntime().exec( exePath );
		          
		          fullFilePath = filePath;
		          
		          //for refresh the file to display 
		          fileRefresh( outFile.toString() );
		          
		          Log.i( LOG_TAG_FOR_THIS_APK, "success extract pc image for installation: " + fullFilePath );
		        } 
		        catch( IOException e ) 
		        {
		        	Log.e( LOG_TAG_FOR_THIS_APK, "Failed to copy asset file: " + filename, e );
			    } 
	        }
	    }
		
		return fullFilePath;
	}
	
	private void copyTerminalFile( String sourceFile, String targetFile ) throws IOException
	{
        FileInputStream inStream = new FileInputStream( sourceFile );
        FileOutputStream outStream = new FileOutputStream( targetFile );
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        try 
        {
            inChannel.transferTo( 0, inChannel.size(), outChannel );
            inStream.close();
            outStream.close();
        }
        catch ( IOException e ) 
        {
			e.printStackTrace();
		}	         
	}
	
	private void fileRefresh( String filePath )
	{
		Uri data = Uri.parse( "file://" + filePath );
		sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data ) );
	}
	
	/**
	 * Copies in 1 KiB chunks until end of stream and neither flushes nor closes; the caller owns
	 * both streams. A 2500-byte stream with full reads is written as 1024, 1024 and 452 bytes.
	 */
	private void copyFile( InputStream in, OutputStream out ) throws IOException 
	{
	    byte[] buffer = new byte[1024];
	    int read;
	    while ( ( read = in.read(buffer) ) != -1 )
	    {
	    	out.write( buffer, 0, read );
	    }
	}	

	
	private static AlertDialog showDialog( Activity act, String title,
			String message, String buttonYes, String buttonNo ) 
	{
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
		downloadDialog.setTitle(title);
		downloadDialog.setMessage(message);
		downloadDialog.setPositiveButton(buttonYes,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) 
				{
					return;
				}
			});
		
		return downloadDialog.show();
	}	

}
