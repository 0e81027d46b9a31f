/*
 * Plain holder whose public fields are read and written directly; each field starts at the value
 * used when nothing is stored.
 */
package com.bririria.chrono;

/**
 * The app-wide settings. SettingsFragment edits them and ChronoSettingsStore keeps them.
 */
public class ChronoSettings
{
	public enum UnitType { imperial, metric }
	public enum LocType { zip, latlong }
	public enum DateFormatType { mmddyy, ddmmyy }
	/**
	 * The underscores are there because a Java name cannot begin with a digit.
	 */
	public enum TimeFormatType { _12h, _24h }
	public enum TempFormatType { F, C }

	public UnitType mUnitType = UnitType.imperial;
	public LocType mLocType = LocType.zip;
	public String mZipCode = "94043";
	public DateFormatType mDateFmtType = DateFormatType.mmddyy;
	public TimeFormatType mTimeFmtType = TimeFormatType._12h;
	public TempFormatType mTempFmtType = TempFormatType.F;
	public boolean mCompatibilityMode = false;
	public boolean mBluetoothEnabled = false;
	public boolean mBluetoothLeEnabled = false;
}
