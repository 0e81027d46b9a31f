/*
 * Holds shared constants: a meter-to-foot factor, six short values in two groups of three, eight
 * event and extra name strings, and eight state codes numbered 0 through 7.
 */
package com.bririria.chrono;

public final class Typed
{
	/**
	 * Multiply meters by this to get feet, e.g. 100 m × 3.28084 = 328.084 ft.
	 */
	public static final float METERTOFT = 3.28084f;
	
	public static final short MV_1 = 6500;
	public static final short MV_2 = 7000;
	public static final short MV_3 = 8000;
	public static final short G2_MV_1 = 3000;
	public static final short G2_MV_2 = 3300;
	public static final short G2_MV_3 = 3700;
	
	/**
	 * Each string is distinct, so receivers can match events and extras by value.
	 */
	public static final String CONDITIONS_UPDATED_NOTIFICATION = "conditions_updated_event";
	public static final String SHOT_NOTIFICATION = "shot_event";
	public static final String SHOT_VELOCITY_EXTRA = "shot";
	public static final String SHOT_BATTERY_EXTRA = "battery";
	public static final String SHOT_UNIT_EXTRA = "unit";
	public static final String SHOT_ERR_EXTRA = "error";
	public static final String SYNC_NOTIFICATION = "sync_event";
	public static final String SYNC_NOTIFICATION_EXTRA = "synced";
	
	/**
	 * The eight codes are consecutive and distinct, so they can be compared or used in a switch
	 * directly.
	 */
	public static final short NOTSYNCED = 0;
	public static final short BECOMINGUNSYNCED = 1;
	public static final short BECAMESYNCED = 2;
	public static final short SYNCED = 3;
	public static final short SYNCABORT = 4;
	public static final short CONNECTING = 5;
	public static final short CONNECTED = 6;
	public static final short DISCONNECTED = 7;
}
