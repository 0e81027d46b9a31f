/*
 * Fills one shared ChronoSettings from the private preferences file the first time get runs;
 * callers change its fields and then call save to write every field back. Enums are stored by
 * their names, and each key that is missing falls back to the field's starting value.
 */
package com.bririria.chrono;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Keeps the one ChronoSettings of the process in the app's private preferences.
 */
public class ChronoSettingsStore
{
	private static final String TAG = "ChronoSettingsStore";
	private static final String PREFS = "settings";

	/**
	 * Holds the application context, not the context passed to get.
	 */
	private static ChronoSettingsStore sChronoSettingsStore;
	private Context mAppContext;
	private ChronoSettings mChronoSettings = new ChronoSettings();

	public static ChronoSettingsStore get(Context context)
	{
		if (sChronoSettingsStore == null)
		{
			sChronoSettingsStore = new ChronoSettingsStore(context.getApplicationContext());
		}
		return sChronoSettingsStore;
	}

	private ChronoSettingsStore(Context appContext)
	{
		mAppContext = appContext;
		SharedPreferences p = mAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		ChronoSettings s = mChronoSettings;
		// One unknown name ends the enum reads there: earlier fields keep their stored values, and
		// that one and all later ones keep their defaults. For example, a bad "date" leaves unit
		// and loc read but date, time and temp at their defaults.
		try
		{
			s.mUnitType = ChronoSettings.UnitType.valueOf(p.getString("unit", s.mUnitType.name()));
			s.mLocType = ChronoSettings.LocType.valueOf(p.getString("loc", s.mLocType.name()));
			s.mDateFmtType = ChronoSettings.DateFormatType.valueOf(p.getString("date", s.mDateFmtType.name()));
			s.mTimeFmtType = ChronoSettings.TimeFormatType.valueOf(p.getString("time", s.mTimeFmtType.name()));
			s.mTempFmtType = ChronoSettings.TempFormatType.valueOf(p.getString("temp", s.mTempFmtType.name()));
		}
		catch (IllegalArgumentException ex)
		{
			Log.d(TAG, String.format("Unknown stored setting: %s", ex.getMessage()));
		}
		// Read outside the try, so a bad enum name cannot stop these from loading.
		s.mZipCode = p.getString("zip", s.mZipCode);
		s.mCompatibilityMode = p.getBoolean("compat", s.mCompatibilityMode);
		s.mBluetoothEnabled = p.getBoolean("btc", s.mBluetoothEnabled);
		s.mBluetoothLeEnabled = p.getBoolean("ble", s.mBluetoothLeEnabled);
	}

	public ChronoSettings getChronoSettings()
	{
		return mChronoSettings;
	}

	public void save()
	{
		ChronoSettings s = mChronoSettings;
		// commit writes before it returns, on the calling thread.
		mAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
			.putString("unit", s.mUnitType.name())
			.putString("loc", s.mLocType.name())
			.putString("zip", s.mZipCode)
			.putString("date", s.mDateFmtType.name())
			.putString("time", s.mTimeFmtType.name())
			.putString("temp", s.mTempFmtType.name())
			.putBoolean("compat", s.mCompatibilityMode)
			.putBoolean("btc", s.mBluetoothEnabled)
			.putBoolean("ble", s.mBluetoothLeEnabled)
			.commit();
	}
}
