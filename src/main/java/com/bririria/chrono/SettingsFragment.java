/*
 * Shows a settings screen for units, location source, date, time and temperature formats,
 * compatibility mode and connection type, and offers clearing of stored data. onCreateView
 * inflates the layout and wires each radio pair to a Set… method. It disables choices the device
 * cannot support, then loads ChronoSettings from ChronoSettingsStore and pushes each value into
 * the widgets through those same setters. The setters keep the chosen enum in a field and check
 * one button of its pair. In onPause those fields, plus the checkbox and Bluetooth radio states
 * read directly, are copied back into the shared ChronoSettings and saved, so edits persist only
 * when the fragment pauses.
 */
package com.bririria.chrono;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Locale;

public class SettingsFragment extends Fragment
{
	final static String TAG = "Settings";
	
	/**
	 * Current selections, kept apart from the widgets so onPause can copy them back; these
	 * defaults are replaced in onCreateView by the stored settings.
	 */
	private ChronoSettings.UnitType mUnitType = ChronoSettings.UnitType.imperial;
	private ChronoSettings.LocType mLocType = ChronoSettings.LocType.zip;
	private ChronoSettings.DateFormatType mDateFmtType = ChronoSettings.DateFormatType.mmddyy;
	private ChronoSettings.TimeFormatType mTimeFmtType = ChronoSettings.TimeFormatType._12h;
	private ChronoSettings.TempFormatType mTempFmtType = ChronoSettings.TempFormatType.F;
	
	/**
	 * Widget references stay null until onCreateView assigns them, so the setters and onPause must
	 * not run before the view exists.
	 */
	private RadioButton mImperial_RadioButton = null;
	private RadioButton mMetric_RadioButton = null;
	
	private RadioButton mZipCode_RadioButton = null;
	private RadioButton mLatLong_RadioButton = null;
	private EditText mZipCode_EditText = null;
	
	private RadioButton mMMDDYY_RadioButton = null;
	private RadioButton mDDMMYY_RadioButton = null;
	
	private RadioButton m12h_RadioButton = null;
	private RadioButton m24h_RadioButton = null;

	private RadioButton mC_RadioButton = null;
	private RadioButton mF_RadioButton = null;
	
	private Button mClearData = null;
	private TextView mSizeOfStoreTextView = null;
	
	private CheckBox mCompatibilityMode = null;
	private RadioButton mSerialEnabled = null;
	private RadioButton mBTCEnabled = null;
	private RadioButton mBLEEnabled = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The flag goes on the hosting activity's window and is not cleared here, so the screen
		// stays on for as long as that window does.
		getActivity().getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		
		// Both branches set the same title; only the newer-API branch can also turn on Up
		// navigation.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.action_settings);
			
			// Up is offered only when the activity declares a parent, and setHasOptionsMenu is
			// what routes the home press to onOptionsItemSelected.
			if(NavUtils.getParentActivityName(getActivity()) != null)
			{
				((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				setHasOptionsMenu(true);
			}
		}
		else
		{
			((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.action_settings);
		}
		
		mImperial_RadioButton = (RadioButton)v.findViewById(R.id.imperial_radioButton);
		mMetric_RadioButton = (RadioButton)v.findViewById(R.id.metric_radioButton);
		
		mImperial_RadioButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetUnitType(ChronoSettings.UnitType.imperial);
				}
			});
		
		mMetric_RadioButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetUnitType(ChronoSettings.UnitType.metric);
				}
			});
		
		mZipCode_RadioButton = (RadioButton)v.findViewById(R.id.zipcode_radioButton);
		mLatLong_RadioButton = (RadioButton)v.findViewById(R.id.latlong_radioButton);
		   
		LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		boolean positionViaPermittedProvider = false;
		
		// Check to see if the device has one of the permitted network or
		// gps providers. If it has neither, the LAT/LONG option is
		// disabled. The fall back will be ZIP CODE.
		for( String p : lm.getAllProviders() )
		{
			// Only the presence of a provider in the list is tested, not whether it is enabled;
			// either name sets the flag and the loop does not stop early.
			if( p.equals(LocationManager.NETWORK_PROVIDER) || p.equals(LocationManager.GPS_PROVIDER) )
			{
				positionViaPermittedProvider = true;
			}
		}
		
		mZipCode_EditText = (EditText)v.findViewById(R.id.zipcode_editText);
		// Hidden by default; SetLocType(zip), called near the end of this method, is what makes it
		// visible.
		mZipCode_EditText.setVisibility(View.GONE);
		// When the field loses focus while empty, it is refilled with the fixed default, so the
		// text never stays blank after editing; gaining focus only logs.
		mZipCode_EditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					String zipCode = mZipCode_EditText.getText().toString();

					if( hasFocus )
					{
						Log.d(TAG, "onFocusChange() called. [hasFocus=true]");
					}
					else
					{
						Log.d(TAG, "onFocusChange() called. [hasFocus=false]");
						if( zipCode.equals("") )
						{
							Log.d(TAG, "Empty Zip encountered will use default.");
							zipCode = "94043";  // Use default.
							mZipCode_EditText.setText(zipCode);
						}
					}
				}
			});
		
		mZipCode_RadioButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetLocType(ChronoSettings.LocType.zip);
				}
			});
		
		mLatLong_RadioButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetLocType(ChronoSettings.LocType.latlong);
				}
			});
		
		// With no network or GPS provider listed, latlong cannot be chosen by click, though a
		// stored latlong value is still shown by SetLocType below.
		if( positionViaPermittedProvider )
		{
			mLatLong_RadioButton.setEnabled(true);
		}
		else
		{
			mLatLong_RadioButton.setEnabled(false);
		}
		
		mMMDDYY_RadioButton = (RadioButton)v.findViewById(R.id.mmddyy_radioButton);
		mDDMMYY_RadioButton = (RadioButton)v.findViewById(R.id.ddmmyy_radioButton);
		
		mMMDDYY_RadioButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetDateFmtType(ChronoSettings.DateFormatType.mmddyy);
				}
			});
		
		mDDMMYY_RadioButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetDateFmtType(ChronoSettings.DateFormatType.ddmmyy);
				}
			});
		
		m12h_RadioButton = (RadioButton)v.findViewById(R.id._12h_radioButton);
		m24h_RadioButton = (RadioButton)v.findViewById(R.id._24h_radioButton);
		
		m12h_RadioButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetTimeFmtType(ChronoSettings.TimeFormatType._12h);
				}
			});
		
		m24h_RadioButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetTimeFmtType(ChronoSettings.TimeFormatType._24h);
				}
			});
		
		mC_RadioButton = (RadioButton)v.findViewById(R.id.degC_radioButton);
		mF_RadioButton = (RadioButton)v.findViewById(R.id.degF_radioButton);
		
		mC_RadioButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetTempFmtType(ChronoSettings.TempFormatType.C);
				}
			});
		
		mF_RadioButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SetTempFmtType(ChronoSettings.TempFormatType.F);
				}
			});
		
		mCompatibilityMode = (CheckBox)v.findViewById(R.id.compatMode_CheckBox);
		
		mSerialEnabled = (RadioButton)v.findViewById(R.id.serialEnabled_radioButton);
		mBTCEnabled = (RadioButton)v.findViewById(R.id.btcEnabled_radioButton);
		mBLEEnabled = (RadioButton)v.findViewById(R.id.bleEnabled_radioButton);
		
		Context context = getActivity();
		PackageManager packageManager = context.getPackageManager();
		
		// Devices without the Bluetooth LE system feature get the BLE option greyed out.
		if( !packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) )
		{
			mBLEEnabled.setEnabled(false);
		}
		
		mClearData = (Button)v.findViewById(R.id.clearData_Button);
		mClearData.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Clearing focus here also fires the zip field's focus listener, so an empty
					// zip is filled with the default before the dialog opens.
					hideKeyboard();
					
					// Get the context I am called from
					final Context context = view.getContext();
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.clear_msg);
					
					// The neutral button clears only saved groups, while the positive button below
					// clears all data; both save afterwards so the size read by updateStoreSize
					// reflects the cleared store.
					builder.setNeutralButton(R.string.clear_saved_groups,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								ChronoDataStore ds = ChronoDataStore.get(getActivity());
								ds.clearSavedGroups();
								ds.save();
								
								// Update the size of the file.
								updateStoreSize();
							}
						});

					builder.setPositiveButton(R.string.clear_all_data,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								ChronoDataStore ds = ChronoDataStore.get(getActivity());
								ds.clear();
								ds.save();
								
								// Update the size of the file.
								updateStoreSize();
							}
						});

					// The negative button does nothing beyond dismissing the dialog.
					builder.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id) { }
						});

					builder.show();
				}
			});
		
		mSizeOfStoreTextView = (TextView)v.findViewById(R.id.sizeOfStore_TextView);
		// Fills the label once at creation; it is refreshed again only after a clear.
		updateStoreSize();
		
		ChronoSettingsStore chronoSettingsStore = ChronoSettingsStore.get(getActivity());
		ChronoSettings chronoSettings = chronoSettingsStore.getChronoSettings();
		
		// The checkbox mirrors the stored flag; onPause reads it back directly rather than through
		// a field.
		if( chronoSettings.mCompatibilityMode == true )
		{
			mCompatibilityMode.setChecked(true);
		}
		else
		{
			mCompatibilityMode.setChecked(false);
		}
		
		// The serial port is disabled the moment the user
		// selects BTC or BLE. The radio button is here to
		// serve as an indicator.
		mSerialEnabled.setChecked(true);
		
		// Either stored Bluetooth flag unchecks the serial indicator set just above; if both flags
		// are false, serial stays checked.
		if( chronoSettings.mBluetoothEnabled == true )
		{
			mBTCEnabled.setChecked(true);
			mSerialEnabled.setChecked(false);
		}
		else
		{
			mBTCEnabled.setChecked(false);
		}
		
		if( chronoSettings.mBluetoothLeEnabled == true )
		{
			mBLEEnabled.setChecked(true);
			mSerialEnabled.setChecked(false);
		}
		else
		{
			mBLEEnabled.setChecked(false);
		}
		
		// The zip text is set before SetLocType so that, when zip is the mode, the field becomes
		// visible already holding the stored code.
		SetUnitType(chronoSettings.mUnitType);
		mZipCode_EditText.setText(chronoSettings.mZipCode);
		SetLocType(chronoSettings.mLocType);
		SetDateFmtType(chronoSettings.mDateFmtType);
		SetTimeFmtType(chronoSettings.mTimeFmtType);
		SetTempFmtType(chronoSettings.mTempFmtType);
			
		return v;
	}
	
	/**
	 * Reads the store size in KB and formats it with two decimals under Locale.US so the separator
	 * is always a dot, e.g. 3.456 becomes "Size of File: 3.46 KB".
	 */
	void updateStoreSize()
	{
		float size = ChronoDataStore.getSizeOfStoreInKB(getActivity());
		mSizeOfStoreTextView.setText(String.format(Locale.US, "Size of File: %.2f KB", size));
	}
	
	/**
	 * Returns early when the activity has no focused view, which is the usual case during
	 * onCreateView; otherwise it drops focus first and then hides the soft keyboard.
	 */
	void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getActivity().getCurrentFocus();
		if( view == null )
			return;
		view.clearFocus();
		imm.hideSoftInputFromWindow( view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
	}
	
	/**
	 * Records the unit and checks exactly one of the pair by hand, since each button has its own
	 * click listener rather than relying on grouping; an enum value outside these cases updates
	 * the field but leaves the buttons as they were.
	 */
	void SetUnitType(ChronoSettings.UnitType ut)
	{
		mUnitType = ut;
		
		hideKeyboard();
		
		switch(ut)
		{
			case imperial:
				mImperial_RadioButton.setChecked(true);
				mMetric_RadioButton.setChecked(false);
				break;
				
			case metric:
				mImperial_RadioButton.setChecked(false);
				mMetric_RadioButton.setChecked(true);
				break;
		}
	}
	
	/**
	 * Besides toggling the pair, this shows the zip field only for zip mode and hides it for
	 * latlong.
	 */
	void SetLocType(ChronoSettings.LocType lt)
	{
		mLocType = lt;
		
		hideKeyboard();
		
		switch(lt)
		{
			case zip:
				mZipCode_RadioButton.setChecked(true);
				mLatLong_RadioButton.setChecked(false);
				mZipCode_EditText.setVisibility(View.VISIBLE);
				break;
				
			case latlong:
				mZipCode_RadioButton.setChecked(false);
				mLatLong_RadioButton.setChecked(true);
				mZipCode_EditText.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Same pattern for date order: store the choice, hide the keyboard, check one button of the
	 * pair.
	 */
	void SetDateFmtType(ChronoSettings.DateFormatType dft)
	{
		mDateFmtType = dft;
		
		hideKeyboard();
		
		switch(dft)
		{
			case mmddyy:
				mMMDDYY_RadioButton.setChecked(true);
				mDDMMYY_RadioButton.setChecked(false);
				break;
				
			case ddmmyy:
				mMMDDYY_RadioButton.setChecked(false);
				mDDMMYY_RadioButton.setChecked(true);
				break;
		}
	}
	
	/**
	 * Same pattern for the 12h/24h clock choice.
	 */
	void SetTimeFmtType(ChronoSettings.TimeFormatType tft)
	{
		mTimeFmtType = tft;
		
		hideKeyboard();
		
		switch(tft)
		{
			case _12h:
				m12h_RadioButton.setChecked(true);
				m24h_RadioButton.setChecked(false);
				break;
				
			case _24h:
				m12h_RadioButton.setChecked(false);
				m24h_RadioButton.setChecked(true);
				break;
		}
	}
	
	/**
	 * Same pattern for temperature; the F case is listed first but behaves symmetrically to C.
	 */
	void SetTempFmtType(ChronoSettings.TempFormatType tft)
	{
		mTempFmtType = tft;
		
		hideKeyboard();
		
		switch(tft)
		{
			case F:
				mC_RadioButton.setChecked(false);
				mF_RadioButton.setChecked(true);
				break;
				
			case C:
				mC_RadioButton.setChecked(true);
				mF_RadioButton.setChecked(false);
				break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				// This ID represents the Home or Up button.
				if(NavUtils.getParentActivityName(getActivity()) != null)
				{
					NavUtils.navigateUpFromSameTask(getActivity());
				}
				
				// The home press is reported as handled even when no parent exists and nothing
				// navigates.
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Copies every selection into the shared settings object and saves it before calling super, so
	 * leaving the screen in any way persists the edits.
	 */
	@Override
	public void onPause()
	{
		ChronoSettingsStore chronoSettingsStore = ChronoSettingsStore.get(getActivity());
		ChronoSettings chronoSettings = chronoSettingsStore.getChronoSettings();
		
		chronoSettings.mUnitType = mUnitType;
		chronoSettings.mLocType = mLocType;
		String zipCode = mZipCode_EditText.getText().toString();
		// Applies the same default as the focus listener, covering an empty field that never lost
		// focus.
		if( zipCode.equals("") )
		{
			Log.d(TAG, "Empty Zip encountered will use default.");
			zipCode = "94043"; // Use default.
		}
		
		if( mCompatibilityMode.isChecked() )
		{
			chronoSettings.mCompatibilityMode = true;
		}
		else
		{
			chronoSettings.mCompatibilityMode = false;
		}
		
		// The serial port is disabled the moment the user
		// selects BTC or BLE. All radio buttons regardless of
		// state are read here.
		if( mBTCEnabled.isChecked() == true )
		{
			// BTC clears the BLE flag, but the BLE block below runs afterwards, so if both buttons
			// were checked BLE wins with BT false; if neither is checked both flags end false,
			// which means serial.
			chronoSettings.mBluetoothEnabled = true;
			chronoSettings.mBluetoothLeEnabled = false;
		}
		else
		{
			chronoSettings.mBluetoothEnabled = false;
		}
		
		if( mBLEEnabled.isChecked() == true )
		{
			chronoSettings.mBluetoothLeEnabled = true;
			chronoSettings.mBluetoothEnabled = false;
		}
		else
		{
			chronoSettings.mBluetoothLeEnabled = false;
		}
		
		// Written after the default substitution above, so a blank zip is never stored.
		chronoSettings.mZipCode = zipCode;
		chronoSettings.mDateFmtType = mDateFmtType;
		chronoSettings.mTimeFmtType = mTimeFmtType;
		chronoSettings.mTempFmtType = mTempFmtType;
		chronoSettingsStore.save();
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Logs only; all persistence already happened in onPause.
		Log.d(TAG, "onStop() called.");
	}
}
