/*
 * Holds one shot: the moment it was recorded and a velocity kept as a short, shown as FPS or
 * converted to a metric value. Shots round-trip through JSON, with the date as epoch milliseconds
 * under "date" and the velocity as a number under "velocity".
 */
package com.bririria.chrono;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChronoShot implements Serializable {

    private Date mDate;
    private short mVelocity;

    static final String JSON_DATE = "date";
    static final String JSON_VELOCITY = "velocity";



    /**
     * Stamps the shot with the current time and a velocity of zero.
     */
    public ChronoShot() {
        mDate = new Date();
        mVelocity = 0;
    }

    public ChronoShot(short velocity) {
        mDate = new Date();
        mVelocity = velocity;
    }

    /**
     * Initialize with date
     */
    public ChronoShot(Date date, short velocity) {
        mDate = date;
        mVelocity = velocity;
    }

    /**
     * Inverse of toJSON. A missing key throws JSONException, and the short cast keeps only the low
     * 16 bits, so 70000 becomes 4464.
     */
    public ChronoShot(JSONObject jsonObject) throws JSONException {
        mDate = new Date(jsonObject.getLong(JSON_DATE));
        mVelocity = (short)(jsonObject.getInt(JSON_VELOCITY));

    }
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(JSON_DATE, mDate.getTime());
        jsonObject.put(JSON_VELOCITY, mVelocity);
        return jsonObject;
    }

    /**
     * This is just an accessor method.
     */
    public Date getDate() {
        return mDate;
    }


    public void setVelocity(short velocity) {
        mVelocity = velocity;
    }

    public short getVelocity() {
        return mVelocity;
    }

    public String getVelocityFAsString() {
        return String.format(Locale.US, "%d", mVelocity);
    }
    public String getVelocityFPSAsString() {
        return String.format(Locale.US, "%d FPS", mVelocity);
    }

    public int getVelocityM() {
        // The int cast truncates toward zero after dividing by Typed.METERTOFT.
        return (int)(mVelocity / Typed.METERTOFT);
    }
    public String getVelocityMAsString() {
        return String.format(Locale.US, "%d", getVelocityM());
    }
    public String getVelocityMPSAsString() {
        return String.format(Locale.US, "%d MPS", getVelocityM());
    }

}
