/*
 * Shows a dialog-themed list of the PCs held in MainActivity.allRegisteredPairingPC, followed by
 * one extra "add new paired PC" row, and lets the user choose one. onCreate copies each non-null
 * registry entry into a new list, appends the extra row tagged with addNewPairedPCUUID, and
 * pre-checks the row whose UUID matches MainActivity.currentSelectedPCUUID. Picking a real PC
 * stores its name and UUID in MainActivity's static fields and in shared preferences, sends a
 * broadcast carrying RereadSelectedPC, and closes. Picking the extra row shows an information
 * alert, and dismissing the alert closes the activity.
 */
package com.galmetec.androidshadow.extend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.androidshadow.MainActivity;
import com.galmetec.odm.androidshadow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectPCActivity extends Activity {
	private ListView listView;
	/**
	 * Marks the extra "add new" row; the click listener tells that row apart from real PCs by
	 * comparing UUIDs with this value.
	 */
	public static String addNewPairedPCUUID = "NewPiaredPC";

	private static final String THIS_CLASS_TAG = "AndroidShadowSelectPCActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so that the views are built
		// with the dialog theme.
		setTheme(android.R.style.Theme_Dialog);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_pc_dialog);
		TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(getString(R.string.titleForChoosingComputerToAutoOpen));
		listView = (ListView) findViewById(R.id.PCList);
		Button closeButton = (Button) findViewById(R.id.close_button);
		
		closeButton.setText(getString(android.R.string.cancel));
			
		// Define a List for ListView
		final List<PairingPC> list = new ArrayList<PairingPC>();
		// Null registry slots get no row, so a list position can be lower than the registry index
		// it came from.
		for (int i = 0; i < MainActivity.allRegisteredPairingPC.size(); i++) {
			PairingPC orgone = MainActivity.allRegisteredPairingPC.get(i);
			if (orgone == null)
				continue;
			
			PairingPC newone = new PairingPC(orgone.getPCName(), orgone.getPCUUID() ,orgone.getID());
			list.add(newone);
		}
	
		// The extra row's ID is the registry size plus one. For example, a registry of 3 slots
		// gives it ID 4.
		PairingPC newone = new PairingPC(getResources().getString(R.string.NewPairedPC)
					,addNewPairedPCUUID, MainActivity.allRegisteredPairingPC.size() + 1);
		list.add(newone);

		final StableArrayAdapter adapter = new StableArrayAdapter(this,
				android.R.layout.simple_list_item_single_choice, list);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);



		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				final PairingPC itemValue = (PairingPC) listView.getItemAtPosition(position);

				// Only the row carrying the sentinel UUID goes to the alert, and that path leaves
				// the current selection unchanged.
				if (itemValue.getPCUUID().equals(addNewPairedPCUUID)) {
					AlertDialogAndFinish(getResources().getString(R.string.Information)
							, getResources().getString(R.string.AddNewPairedPCInfo));
				} else {
					// The static fields are updated first so that the persisted values, the log
					// line and any broadcast receiver all see the same selection.
					MainActivity.currentSelectedPC = itemValue.getPCName();
					MainActivity.currentSelectedPCUUID = itemValue.getPCUUID();
					setCurrentSelectedPC(
							MainActivity.currentSelectedPC
							,MainActivity.currentSelectedPCUUID);
					Log.i(THIS_CLASS_TAG,"PC name: " + MainActivity.currentSelectedPC + ", UUID: " + MainActivity.currentSelectedPCUUID);
					
					Intent BroadCast = new Intent("com.galmetec.androidshadow.MainActivity.BroadcastRecv");
					BroadCast.putExtra("RereadSelectedPC",  "1");
					SelectPCActivity.this.sendBroadcast(BroadCast);
					
					finish();
				}
			}		
		});
		 
		 closeButton.setOnClickListener(new View.OnClickListener() {
	            
	            @Override
	            public void onClick(View v) {
	                finish();  
	            }
	        });
		 
		// This runs after the adapter and single-choice mode are set, so setItemChecked has rows
		// to check.
		preSlectedCurrentSelection();
	}

	/**
	 * The dialog cannot be cancelled, so its positive button is the only way out, and that button
	 * finishes the activity.
	 */
	private void AlertDialogAndFinish(String strTitle, String strMessage) {

		// setup the alert builder
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

		dlgAlert.setTitle(strTitle);
		
		dlgAlert.setMessage(strMessage);

		dlgAlert.setCancelable(false);
		dlgAlert.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						finish();
					}
				});

		AlertDialog alert = dlgAlert.create();
		// 顯示
		alert.show();
	}

	/**
	 * Row IDs come from mIdMap, keyed by PC name and filled once in the constructor. Rows that
	 * share a name therefore share the ID of the last one put.
	 */
	private class StableArrayAdapter extends ArrayAdapter<PairingPC> {

		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
				List<PairingPC> objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); i++) {
				if (objects.get(i) != null)
					mIdMap.put(objects.get(i).getPCName(), objects.get(i).getID());
			}
		}

		@Override
		public long getItemId(int position) {
			PairingPC item = getItem(position);
			// A null item gives ID 0. Otherwise the name is looked up in mIdMap.
			return  item == null ? 0 : mIdMap.get(item.getPCName());
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {       
		    // The row built by ArrayAdapter is reused and recoloured white on black.
		    View view = super.getView(position, convertView, parent);
			{
		        TextView textView=(TextView) view.findViewById(android.R.id.text1);		        
		        textView.setTextColor(Color.WHITE);
		        view.setBackgroundColor(Color.BLACK);
		    }

		    return view;
		}

	}
	
	/**
	 * Checks the row whose UUID matches the current selection, ignoring case. The adapter has no
	 * rows for the registry's null slots, so those before the match are left out of the position.
	 */
	public void preSlectedCurrentSelection() {
		int postion = -1;
		int nullSlots = 0;
		for (int i = 0; i < MainActivity.allRegisteredPairingPC.size(); i++) {
			PairingPC pc = MainActivity.allRegisteredPairingPC.get(i);
			if (pc == null)	{ nullSlots++; continue; }
			// The comparison ignores case. For example, with the registry [A, null, B] and B
			// selected, i is 2 and nullSlots is 1, so list position 1 is checked.
			if(pc.getPCUUID().compareToIgnoreCase(MainActivity.currentSelectedPCUUID) == 0) {
				postion = i - nullSlots;
				break;
			}
		}
		// When no UUID matches, nothing is checked.
		if (postion != -1)  {
			listView.setItemChecked(postion,true); //Pre-Selection
		}
	}
	
	/**
	 * Writes SelectedPC and SelectedPCUUID to MainActivity.SHARED_PREFS_FILE. commit writes
	 * synchronously, and any exception is printed and not rethrown.
	 */
	public void setCurrentSelectedPC(String pcName, String pcUUID) {
		SharedPreferences prefs = getSharedPreferences(MainActivity.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    try {
			editor.putString("SelectedPC", pcName);
			editor.putString("SelectedPCUUID", pcUUID);
			editor.commit();
	    }
	    catch(Exception e) {
	    	e.printStackTrace();
	    }
	}
}
