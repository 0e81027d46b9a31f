/*
 * Holds one session of shot velocity readings: metadata such as date, description, notes,
 * distance, coefficient, temperature, pressure and bullet weight, an optional annotated image, and
 * a list of ChronoShot entries. The session is rebuilt from an org.json object by the JSON
 * constructor and written back by toJSON with the same keys. Statistics such as average, sample
 * standard deviation, min, max, spread, shots per second and corrected muzzle velocity are
 * computed on each call from the shot list, skipping error-coded velocities through
 * getFilteredShots. The CSV, XML and plain-text exporters share the same date pattern choice and
 * per-shot energy and power-factor arithmetic, and each ends with the statistics.
 */
package com.bririria.chrono;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable holder: the array getters and getShots hand out the internal objects, so a caller's
 * changes to them change this session.
 */
public class ChronoData implements Serializable {

	/**
	 * Used only as the divisor inside the exponent of getMuzzleVelocity.
	 */
	static final float MVC = 8816f; 	// muzzle velocity coefficient 	
	public static final float DEFAULTBALLISTICCOEFFICIENT = 1.0f;
	public static final float DEFAULTDISTANCETOCHRONO = 0.0f;
	/**
	 * Fixed capacity of the three text buffers; setters cut longer strings to this many chars.
	 */
	static final int SIZE_OF_ARRAY = 128;
	static final String TAG = "ChronoData";
	
	/**
	 * These key strings are read by the JSON constructor and written by toJSON, so changing one
	 * stops earlier saved data from loading.
	 */
	static final String JSON_ID = "id";
	static final String JSON_DATE = "date";
	static final String JSON_DISTANCETOCHRONO = "distancetochrono";
	static final String JSON_COEFFICIENT = "coefficient";
	static final String JSON_TEMPERATURE = "temperature";
	static final String JSON_BAROMETRICPRESSURE = "barometricpressure";
	static final String JSON_DESCRIPTION = "description";
	static final String JSON_NOTES1 = "notes1";
	static final String JSON_NOTES2 = "notes2";
	static final String JSON_GROUPSIZE = "groupsize";
	static final String JSON_WEIGHT = "weight";
	static final String JSON_TYPE = "type";
	static final String JSON_ALTITUDE = "altitude";

	/**
	 * Image keys are optional when loading; absent or null values fall back to the cleared image
	 * defaults.
	 */
	private static final String JSON_IMG_ORIENTATION = "orientation";
	private static final String JSON_IMG_FILENAME = "filename";
	private static final String JSON_IMG_LINE = "line";
	private static final String JSON_IMG_BOUNDS = "bounds";
	private static final String JSON_IMG_POINTS = "points";
	
	static final String JSON_SHOTS = "shots";

	private String mFilename;
	private int mOrientation;
	/**
	 * Four ints; all zeros means no bounds were set.
	 */
	private int mBounds[];
	/**
	 * Four ints; containsGroupSizeMeasurement treats all zeros as no line drawn.
	 */
	private int mLine[];
	/**
	 * The single-element array {0} is the placeholder for no points; any other content, even an
	 * empty array, counts as points present.
	 */
	private int mPoints[];
	
	private UUID mId;
	private Date mDate;
	private char mDescription[];
	private char mNotes1[];
	private char mNotes2[];
	private float mDistanceToChrono;
	private float mBallisticCoefficient;
	/**
	 * Integer.MIN_VALUE marks no temperature recorded; the string getters print "N/A" for it.
	 */
	private int mTemperature;
	/**
	 * Float.MIN_VALUE, the smallest positive float, marks no pressure recorded and is checked by
	 * exact equality.
	 */
	private float mBarometricPressure;
	private float mAltitude;
	private float mWeight;
	/**
	 * Not assigned by either constructor's defaults, so mGroupSize and mWeight start at Java's
	 * 0.0f until set or loaded.
	 */
	private float mGroupSize;
	private int mType;
	
	/**
	 * Export row numbers count down over this list, so the first entry gets the highest number.
	 */
	private ArrayList<ChronoShot> mShots;

	/**
	 * New session with a fresh random UUID; the date stays at epoch 0 until setDate is called.
	 */
	public ChronoData() {

		mFilename = null;
		mOrientation = 0;
		mBounds = new int[] { 0, 0, 0, 0 };
		mLine = new int[] { 0, 0, 0, 0 };
		mPoints = new int[] { 0 };
		
		mDate = new Date(0);
		mDescription = new char[SIZE_OF_ARRAY];
		mNotes1 = new char[SIZE_OF_ARRAY];
		mNotes2 = new char[SIZE_OF_ARRAY];
		mDistanceToChrono = DEFAULTDISTANCETOCHRONO;
		mBallisticCoefficient = DEFAULTBALLISTICCOEFFICIENT;
		mTemperature = Integer.MIN_VALUE;
		mBarometricPressure = Float.MIN_VALUE;
		mAltitude = 0.0f;
		mType = 0;
		mId = UUID.randomUUID();		
		mShots = new ArrayList<ChronoShot>();
	}

	/**
	 * Keys read with getString, getLong, getDouble, getInt or getJSONArray are required and throw
	 * JSONException when absent. Keys guarded by isNull are optional: isNull is true both for a
	 * missing key and for a JSON null.
	 */
	public ChronoData(JSONObject json) throws JSONException {
		
		mFilename = null;
		mOrientation = 0;
		mBounds = new int[] { 0, 0, 0, 0 };
		mLine = new int[] { 0, 0, 0, 0 };
		mPoints = new int[] { 0 };
		mDate = new Date(0);
		mDescription = new char[SIZE_OF_ARRAY];
		mNotes1 = new char[SIZE_OF_ARRAY];
		mNotes2 = new char[SIZE_OF_ARRAY];
		mDistanceToChrono = DEFAULTDISTANCETOCHRONO;
		mBallisticCoefficient = DEFAULTBALLISTICCOEFFICIENT;
		mTemperature = Integer.MIN_VALUE;
		mBarometricPressure = Float.MIN_VALUE;
		mAltitude = 0.0f;
		mType = 0;
		
		// UUID.fromString throws IllegalArgumentException for a malformed id, which is not a
		// JSONException and passes straight to the caller.
		mId = UUID.fromString(json.getString(JSON_ID));
		mDate = new Date(json.getLong(JSON_DATE));
		// Text goes through the setters so it is cut or padded to SIZE_OF_ARRAY chars exactly as
		// on a normal edit.
		setDescription(json.getString(JSON_DESCRIPTION));
		setNotes1(json.getString(JSON_NOTES1));
		setNotes2(json.getString(JSON_NOTES2));
		mDistanceToChrono = (float) json.getDouble(JSON_DISTANCETOCHRONO);
		mBallisticCoefficient = (float) json.getDouble(JSON_COEFFICIENT);
		mTemperature = json.getInt(JSON_TEMPERATURE);
		mBarometricPressure = (float) json.getDouble(JSON_BAROMETRICPRESSURE);
		mGroupSize = (float) json.getDouble(JSON_GROUPSIZE);

		if (json.isNull(JSON_WEIGHT))
			mWeight = 0.0f;
		else
			mWeight = (float) json.getDouble(JSON_WEIGHT);

		if (json.isNull(JSON_TYPE))
			mType = 0;
		else
			mType = json.getInt(JSON_TYPE);

		if (json.isNull(JSON_ALTITUDE))
			mAltitude = 0.0f;
		else
			mAltitude = (float) json.getDouble(JSON_ALTITUDE);

		if (json.isNull(JSON_IMG_FILENAME))
			mFilename = null;
		else
			mFilename = json.getString(JSON_IMG_FILENAME);

		if (json.isNull(JSON_IMG_ORIENTATION))
			mOrientation = 0;
		else
			mOrientation = json.getInt(JSON_IMG_ORIENTATION);

		mBounds = new int[] { 0, 0, 0, 0 };
		// A present bounds array needs at least four entries; getInt throws JSONException for a
		// missing index.
		if (!json.isNull(JSON_IMG_BOUNDS)) {
			JSONArray jsonBounds = json.getJSONArray(JSON_IMG_BOUNDS);
			mBounds[0] = jsonBounds.getInt(0);
			mBounds[1] = jsonBounds.getInt(1);
			mBounds[2] = jsonBounds.getInt(2);
			mBounds[3] = jsonBounds.getInt(3);
		}

		mLine = new int[] { 0, 0, 0, 0 };
		if (!json.isNull(JSON_IMG_LINE)) {
			JSONArray jsonLine = json.getJSONArray(JSON_IMG_LINE);
			mLine[0] = jsonLine.getInt(0);
			mLine[1] = jsonLine.getInt(1);
			mLine[2] = jsonLine.getInt(2);
			mLine[3] = jsonLine.getInt(3);
		}
		
		mPoints = new int[] { 0 };
		if (!json.isNull(JSON_IMG_POINTS)) {
			JSONArray jsonPoints = json.getJSONArray(JSON_IMG_POINTS);
			// The placeholder is replaced by an array of the saved length; a saved empty array
			// gives length 0.
			mPoints = new int[jsonPoints.length()];
			for (int i = 0; i < jsonPoints.length(); i++) {
				mPoints[i] = jsonPoints.getInt(i);
			}			
		}
		
		// The shots key is required, and each element is parsed by ChronoShot's own JSON
		// constructor in stored order.
		JSONArray jsonShots = json.getJSONArray(JSON_SHOTS);

		mShots = new ArrayList<ChronoShot>();

		for (int i = 0; i < jsonShots.length(); i++) {
			mShots.add(new ChronoShot(jsonShots.getJSONObject(i)));
		}

	}

	/**
	 * Exceptions from the metadata and image puts reach the caller, but a JSONException while
	 * writing the shots is logged and the method returns null, so callers must check for null.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(JSON_ID, mId);
		json.put(JSON_DATE, mDate.getTime());
		// The text getters return the full 128-char buffers with trailing NUL padding, and the
		// constructor's setters restore them to the same length.
		json.put(JSON_DESCRIPTION, getDescription());
		json.put(JSON_NOTES1, getNotes1());
		json.put(JSON_NOTES2, getNotes2());
		json.put(JSON_DISTANCETOCHRONO, getDistanceToChrono());
		json.put(JSON_COEFFICIENT, getBallisticCoefficient());
		json.put(JSON_TEMPERATURE, getTemperature());
		json.put(JSON_BAROMETRICPRESSURE, getBarometricPressure());
		json.put(JSON_GROUPSIZE, mGroupSize);
		json.put(JSON_WEIGHT, mWeight);
		json.put(JSON_TYPE, mType);
		json.put(JSON_ALTITUDE, mAltitude);

		// org.json removes a key when its value is null, so a session without an image saves no
		// filename key and loads back with mFilename null.
		json.put(JSON_IMG_FILENAME, mFilename);
		json.put(JSON_IMG_ORIENTATION, mOrientation);

		JSONArray jsonBounds = new JSONArray();
		jsonBounds.put(0, mBounds[0]);
		jsonBounds.put(1, mBounds[1]);
		jsonBounds.put(2, mBounds[2]);
		jsonBounds.put(3, mBounds[3]);
		json.put(JSON_IMG_BOUNDS, jsonBounds);

		JSONArray jsonLine = new JSONArray();
		jsonLine.put(0, mLine[0]);
		jsonLine.put(1, mLine[1]);
		jsonLine.put(2, mLine[2]);
		jsonLine.put(3, mLine[3]);
		json.put(JSON_IMG_LINE, jsonLine);
		
        // Points are appended in order; the {0} placeholder is saved as [0] and loads back as the
        // same placeholder.
        JSONArray jsonPoints = new JSONArray();
        for (int i = 0; i < mPoints.length; i++) {
            jsonPoints.put(mPoints[i]);
        }
        
        json.put(JSON_IMG_POINTS, jsonPoints);		

		JSONArray jsonShots = new JSONArray();

		// Only the shot section is covered by this catch.
		try {
			for (ChronoShot cs : mShots)
				jsonShots.put(cs.toJSON());
			json.put(JSON_SHOTS, jsonShots);
		} catch (JSONException e) {
			Log.d(TAG, "JSONException");
			json = null;
		}

		return json;
	}

	public UUID getId() {
		return mId;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		mDate = date;
	}

	public float getDistanceToChrono() {
		return mDistanceToChrono;
	}

	/**
	 * Locale.US keeps the decimal point a dot whatever the device locale, e.g. 12.5 becomes
	 * "12.50".
	 */
	public String getDistanceToChronoAsString() {
		return String.format(Locale.US, "%.2f", mDistanceToChrono);
	}

	public void setDistanceToChrono(float distanceToChrono) {
		mDistanceToChrono = distanceToChrono;
	}

	public float getBallisticCoefficient() {
		return mBallisticCoefficient;
	}

	public String getBallisticCoefficientAsString() {
		return String.format(Locale.US, "%.3f", mBallisticCoefficient);
	}

	public void setBallisticCoefficient(float coefficient) {
		mBallisticCoefficient = coefficient;
	}

	public float getAltitude() {
		return mAltitude;
	}

	/**
	 * Stored as given with no conversion.
	 */
	public void setAltitude(float inFeet) {
		mAltitude = inFeet;
	}

	public String getAltitudeAsString() {
		return String.format(Locale.US, "%.1f", mAltitude);
	}

	public float getWeight() {
		return mWeight;
	}

	public String getWeightAsString() {
		return String.format(Locale.US, "%.3f", mWeight);
	}

	/**
	 * Stored as given; the exporters multiply this value directly into power factor and energy.
	 */
	public void setWeight(float inGrains) {
		mWeight = inGrains;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public int getTemperature() {
		return mTemperature;
	}

	/**
	 * Trace: 212 °F gives 180 × 0.5555555 = 99.99999, which rounds to 100. An unset temperature
	 * returns 0 here, not a marker.
	 */
	public int getTemperatureAsC() {
		if (mTemperature == Integer.MIN_VALUE)
			return 0;
		// 0.5555555 approximates 5/9. Rounded like getTemperatureInCAsString: 0 °F gives -18.
		return Math.round((mTemperature - 32.0f) * 0.5555555f);
	}

	public String getTemperatureInCAsString() {
		if (mTemperature == Integer.MIN_VALUE)
			return "N/A";

		// %.0f rounds to whole degrees, e.g. 50 °F gives 10.0 and prints "10 °C".
		return String.format(Locale.US, "%.0f \u00B0C",
				(mTemperature - 32.0f) * 0.5555555f);
	}

	public String getTemperatureInFAsString() {
		if (mTemperature == Integer.MIN_VALUE)
			return "N/A";

		return String.format(Locale.US, "%d \u00B0F", mTemperature);
	}

	public void setTemperature(int temperature) {
		mTemperature = temperature;
	}

	public float getBarometricPressure() {
		return mBarometricPressure;
	}

	public void setBarometricPressure(float barometricPressure) {
		mBarometricPressure = barometricPressure;
	}

	public String getBarometricPressureAsString() {
		// Exact comparison with the sentinel, so only the untouched default prints "N/A".
		if (mBarometricPressure == Float.MIN_VALUE)
			return "N/A";

		return String.format(Locale.US, "%.2f inHG", mBarometricPressure);
	}

	public float getGroupSize() {
		return mGroupSize;
	}

	public void setGroupSize(float groupSize) {
		mGroupSize = groupSize;
	}

	public String getGroupSizeAsString() {
		return String.format(Locale.US, "%.2f", mGroupSize);
	}

	public void setDescription(String description) {
		char[] charString = description.toCharArray();
		mDescription = new char[SIZE_OF_ARRAY];

		System.arraycopy(charString, 0, mDescription, 0,
				charString.length <= SIZE_OF_ARRAY ? charString.length : SIZE_OF_ARRAY);
	}

	public String getDescription() {
		return new String(mDescription);
	}

	public String getNotes1() {
		return new String(mNotes1);
	}

	public void setNotes1(String notes) {
		char[] charString = notes.toCharArray();
		mNotes1 = new char[SIZE_OF_ARRAY];

		System.arraycopy(charString, 0, mNotes1, 0,
				charString.length <= SIZE_OF_ARRAY ? charString.length : SIZE_OF_ARRAY);
	}

	public String getNotes2() {
		return new String(mNotes2);
	}

	public void setNotes2(String notes) {
		char[] charString = notes.toCharArray();
		mNotes2 = new char[SIZE_OF_ARRAY];

		System.arraycopy(charString, 0, mNotes2, 0,
				charString.length <= SIZE_OF_ARRAY ? charString.length : SIZE_OF_ARRAY);
	}

	public ArrayList<ChronoShot> getShots() {
		// Returns the live list, so changes made through it affect every statistic and export.
		return mShots;
	}

    public ArrayList<ChronoShot> getFilteredShots() {

        // A new list is built on every call, and each statistic calls this again.
        ArrayList<ChronoShot> shots = new ArrayList<ChronoShot>();
        for (int i = 0; i < mShots.size(); i++) {
            ChronoShot cs = mShots.get(i);
            // velocities at or above this value are error codes
            if (cs.getVelocity() < 32667 ) {
                shots.add(cs);
            }
        }
        return shots;
    }

	public void deleteShot(int position) {
		// The index is into the full list from getShots, not the filtered one; an out-of-range
		// index throws IndexOutOfBoundsException.
		mShots.remove(position);
	}

	public float getAverage() {
		// Fewer than two valid shots gives 0, so a single good shot has no average here though
		// getMin and getMax still report it.
		ArrayList<ChronoShot> shots = getFilteredShots();
		if (shots.size() < 2)
			return 0.0f;

		float average = 0.0f;
		float count = shots.size();

		for (int i = 0; i < shots.size(); i++) {
			// The sum is kept in a float.
			average += shots.get(i).getVelocity();
		}

		return average / count;
	}

	public float getAverageM() {
		// Divides the feet-per-second average by Typed.METERTOFT; an average of 0 stays 0.
		return getAverage() / Typed.METERTOFT;
	}

	public String getAverageFAsString() {
		return String.format(Locale.US, "%.2f", getAverage());
	}

	public String getAverageMAsString() {
		return String.format(Locale.US, "%.2f", getAverageM());
	}

	/**
	 * Sample variance with an n − 1 divisor. Trace: 900, 910 and 920 give mean 910, squared
	 * differences 100 + 0 + 100 = 200, and 200 / 2 = 100.
	 */
	public float getVariance() {
        ArrayList<ChronoShot> shots = getFilteredShots();
		if (shots.size() < 2)
			return 0.0f;

		float sumOfSquaredDiff = 0.0f;
		// getAverage filters the list again on its own; it sees the same shots only while mShots
		// is unchanged between the two calls.
		float mean = getAverage();
		float count = shots.size();

		for (int i = 0; i < count; i++) {
			float diff = shots.get(i).getVelocity() - mean;
			sumOfSquaredDiff += (diff * diff);
		}

		return sumOfSquaredDiff / (count - 1);
	}

	/**
	 * With the variance example above, this returns sqrt(100) = 10.
	 */
	public float getStdDev() {
        if (getFilteredShots().size() < 2)
            return 0.0f;

		return (float) Math.sqrt(getVariance());
	}

	public float getStdDevM() {
		return getStdDev() / Typed.METERTOFT;
	}

	public String getStdDevFAsString() {
		return String.format(Locale.US, "%.2f", getStdDev());
	}

	public String getStdDevMAsString() {
		return String.format(Locale.US, "%.2f", getStdDevM());
	}

	/**
	 * Empty filtered list gives 0; a single valid shot returns its own velocity. min is a short
	 * because getVelocity is assigned to it without a cast.
	 */
	public int getMin() {
		short min = 0;
        ArrayList<ChronoShot> shots = getFilteredShots();
        if (shots.size() == 0)
            return 0;
		min = shots.get(0).getVelocity();
		
		for (int i = 1; i < shots.size(); i++) {
			if (shots.get(i).getVelocity() < min)
				min = shots.get(i).getVelocity();
		}
		return min;
	}

	public int getMinM() {
		// The int cast truncates toward zero after the division.
		return (int) (getMin() / Typed.METERTOFT);
	}

	public int getMax() {
		short max = 0;
        ArrayList<ChronoShot> shots = getFilteredShots();
        if (shots.size() == 0)
            return 0;
		max = shots.get(0).getVelocity();
		
		for (int i = 1; i < shots.size(); i++) {
			if (shots.get(i).getVelocity() > max)
				max = shots.get(i).getVelocity();
		}
		return max;
	}

	public int getMaxM() {
		return (int) (getMax() / Typed.METERTOFT);
	}

	/**
	 * Both ends come from separate filtered passes; e.g. 905 and 930 give 25, and no valid shots
	 * give 0 − 0 = 0.
	 */
	public int getSpread() {
		return getMax() - getMin();
	}

	public int getSpreadM() {
		return (int) (getSpread() / Typed.METERTOFT);
	}

	/**
	 * Works on the full list, so error-coded readings count toward the rate.
	 */
	public float getShotsPerSecond() {

		int numberOfShots = mShots.size();
		if ((numberOfShots == 0) || (numberOfShots == 1))
			return 0.0f;

		// First entry's time minus last entry's time; this is positive when the first entry
		// carries the later date.
		long delta = mShots.get(0).getDate().getTime() - mShots.get(numberOfShots - 1).getDate().getTime();
		// Integer division drops the remainder and anything under 1000 ms returns 0. Trace: 5
		// shots over 2400 ms give seconds = 2 and 5 / 2 = 2.5.
		long seconds = delta / 1000;
		if (seconds == 0)
			return 0.0f;

		return ((float) numberOfShots) / seconds;
	}

	/**
	 * average × exp((distance / coefficient) / MVC). At the default distance of 0 the exponent is
	 * 0 and the factor is 1, so the result equals the average, and it is 0 whenever getAverage is
	 * 0.
	 */
	public float getMuzzleVelocity() {
		// calculate true muzzle velocity
		return (float) (getAverage() * Math.exp((getDistanceToChrono() / getBallisticCoefficient())
				/ MVC));
	}
	
	public float getMuzzleVelocityM() {
		return getMuzzleVelocity() / Typed.METERTOFT;
	}

	/*
	 * Image support
	 */
	public boolean containsGroupSizeMeasurement() {
		
		// True only when a file name is set, the line is not all zeros and the points are not the
		// {0} placeholder.
		if (mFilename == null)
			return false;

		if (mLine[0] == 0 &&
			mLine[1] == 0 &&
			mLine[2] == 0 &&
			mLine[3] == 0)
			return false;
		
		if (mPoints.length == 1 && mPoints[0] == 0)
			return false;
		
		return true;
	}

	public void clearImage() {
		// Restores the same image defaults that both constructors start from.
		mFilename = null;
		mOrientation = 0;
		mBounds = new int[] { 0, 0, 0, 0 };
		mLine = new int[] { 0, 0, 0, 0 };
		mPoints = new int[] { 0 };
	}

	public void setImageFilename(String filename) {
		mFilename = filename;
	}

	public String getImageFilename() {
		return mFilename;
	}

	public void setImageOrientation(int orientation) {
		mOrientation = orientation;
	}

	public int getImageOrientation() {
		return mOrientation;
	}

	public void setImageBounds(int[] bounds) {
		// Copies exactly the first four values, so later changes to the caller's array do not
		// reach this object; fewer than four throws ArrayIndexOutOfBoundsException.
		mBounds = new int[4];
		mBounds[0] = bounds[0];
		mBounds[1] = bounds[1];
		mBounds[2] = bounds[2];
		mBounds[3] = bounds[3];
	}

	public int[] getImageBounds() {
		// The internal array itself is returned; writing into it changes the saved bounds.
		return mBounds;
	}

	public void setImageLine(int[] line) {
		mLine = new int[4];
		mLine[0] = line[0];
		mLine[1] = line[1];
		mLine[2] = line[2];
		mLine[3] = line[3];
	}

	public int[] getImageLine() {
		return mLine;
	}
	
	public void setImagePoints(int[] points) {
		
		// Copies the whole array at its own length, which may be 0.
		mPoints = new int[points.length];
		
		for (int i = 0; i < points.length; i++) {
			mPoints[i] = points[i];
		}
	}
	
	public int[] getImagePoints() {
		return mPoints;
	}	

	// type: 0 = CSV, 1 = TXT, 2 = XML, 3 = PNG
	public String getFilenameForType(int type) {

		// "txt" is used for type 1 and for any value not listed in the switch.
		String extension = "txt";

		switch (type) {
		case 0:
			extension = "csv";
			break;

		case 2:
			extension = "xml";
			break;

		case 3:
			extension = "png";
			break;

		default:
			break;
		}

		// Fields are zero-padded with the year first, so sorting the names as text also sorts them
		// by time; the date is formatted in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);

		return String.format("chrono_%s.%s", sdf.format(getDate()), extension);
	}

	/**
	 * These four wrappers pass the type codes listed in the comment above getFilenameForType.
	 */
	public String getFilenameForCSV() {
		return getFilenameForType(0);
	}

	public String getFilenameForTXT() {
		return getFilenameForType(1);
	}

	public String getFilenameForXML() {
		return getFilenameForType(2);
	}

	public String getFilenameForPNG() {
		return getFilenameForType(3);
	}

	/*
	 * Export	
	 */
	
	public String createMessageAsCSV(ChronoSettings.UnitType metricOrImperial,
			ChronoSettings.TempFormatType celsiusOrFahrenheit,
			ChronoSettings.DateFormatType ddmmOrmmdd,
			ChronoSettings.TimeFormatType _12hOr_24h) {

		// Layout: a metadata header and row, a shot header, one row per shot, then a statistics
		// header and row; every field is wrapped in double quotes.
		String message = new String();

		String sddmm = "dd-MM-yyyy";
		String smmdd = "MM-dd-yyyy";

		String s12h = "hh:mm:ss a";
		String s24h = "HH:mm:ss";

		// Month-first unless ddmmyy is chosen; every time format other than _24h gets the 12-hour
		// pattern with AM/PM.
		String dateTimePattern = smmdd;

		switch (ddmmOrmmdd) {
		case ddmmyy:
			dateTimePattern = sddmm;
			break;
		default:
			break;
		}

		switch (_12hOr_24h) {
		case _24h:
			dateTimePattern += " " + s24h;
			break;
		default:
			dateTimePattern += " " + s12h;
			break;
		}

		// create headers
		message = message
				.concat(String
						.format("\"Created\",\"Description\",\"Notes1\",\"Notes2\",\"Distance\",\"Coeff\",\"Weight\",\"Temp\",\"BP\",\"Altitude\"\n"));

		// populate data
		SimpleDateFormat sdf = new SimpleDateFormat(dateTimePattern, Locale.US);
		// SimpleDateFormat uses the default time zone here.
		message = message.concat(String.format("\"%s\",", sdf.format(mDate)));
		// A quote inside a field is doubled, so the field does not end early.
		message = message.concat(String.format("\"%s\",", getDescription()
				.trim().replace("\"", "\"\"")));
		message = message
				.concat(String.format("\"%s\",", getNotes1().trim().replace("\"", "\"\"")));
		message = message
				.concat(String.format("\"%s\",", getNotes2().trim().replace("\"", "\"\"")));
		message = message.concat(String.format("\"%s\",",
				getDistanceToChronoAsString()));
		message = message.concat(String.format("\"%s\",",
				getBallisticCoefficientAsString()));
		message = message.concat(String.format("\"%s\",",
				getWeightAsString()));

		// A temperature format other than F or C writes no Temp field, leaving that row one field
		// shorter than its header.
		switch (celsiusOrFahrenheit) {
		case F:
			message = message.concat(String.format("\"%s\",",
					getTemperatureInFAsString()));
			break;
		case C:
			message = message.concat(String.format("\"%s\",",
					getTemperatureInCAsString()));
			break;
		default:
			break;
		}

		message = message.concat(String.format("\"%s\",",
				getBarometricPressureAsString()));
		message = message.concat(String.format("\"%s\"\n",
				getAltitudeAsString()));

		// headers for list of shot data
		switch (metricOrImperial) {
		case imperial:
			message = message.concat(String.format("\"#\",\"FPS\",\"FT-LBS\",\"PF\"\n"));
			break;
		case metric:
			message = message.concat(String.format("\"#\",\"MPS\",\"joules\",\"PF\"\n"));
			break;
		}

		// list of shot data
		int shotNumber = 0;
		// Every shot is listed here, including error-coded ones that the statistics skip.
		for (ChronoShot shot : getShots()) {
			// Row numbers count down: with 4 shots the rows read 4, 3, 2, 1.
			int nTotalShots = getShots().size();

			// handle current value; these velocities are error codes
			switch (shot.getVelocity()) {
			case 32757:
			case 32761:
			case 32762:
			case 32763:
			case 32764:
			case 32765:
			case 32766:
				// The error number is Short.MAX_VALUE minus the velocity, e.g. 32766 gives ERROR 1
				// and 32757 gives ERROR 10; the last two fields are left empty.
				message = message
						.concat(String
								.format("\"%-5d\",\"ERROR %d\",,\n",
										(nTotalShots - shotNumber),
										(Short.MAX_VALUE - shot.getVelocity())));
				break;

			default:
				switch (metricOrImperial) {
				case imperial:
					// Power factor is velocity × weight / 1000, e.g. 1000 × 230 / 1000 = 230.
					float pf_fps = shot.getVelocity()
							* getWeight() / 1000;
					float val = shot.getVelocity();
					// Trace: weight 100 and velocity 1000 give 0.5 × 100 × 1,000,000 ×
					// 4.4416615e-06 ≈ 222.08.
					float ke_fps = (0.5f * getWeight() * (val * val) * 4.4416615e-06f);
					message = message
							.concat(String
									.format("\"%-5d\",\"%d\",\"%.2f\",\"%.2f\"\n",
											(nTotalShots - shotNumber),
											shot.getVelocity(), ke_fps, pf_fps));
					break;
				case metric:
					// The power factor here also uses getVelocity, the same value as the imperial
					// branch; only the velocity column and the energy use getVelocityM.
					float pf_mps = shot.getVelocity()
							* getWeight() / 1000;
					float val_m = shot.getVelocityM();
					// Energy is 0.5 × mass × (metric velocity)², with mass taken as weight ×
					// 0.064799 / 1000.
					float bulletKg = (getWeight() * 0.064799f / 1000);
					float ke_mps = 0.5f * bulletKg
							* (val_m * val_m);
					message = message
							.concat(String
									.format("\"%-5d\",\"%d\",\"%.2f\",\"%.2f\"\n",
											(nTotalShots - shotNumber),
											shot.getVelocityM(), ke_mps,
											pf_mps));
					break;
				}
			}

			shotNumber++;

		}

		message = message
				.concat(String
						.format(Locale.US,
								"\"AVG\",\"StdDev\",\"Min\",\"Max\",\"Spread\",\"TrueMV\",\"Shots/Sec\",\"Group Size\"\n"));

		// calc stats
		switch (metricOrImperial) {
		// Each getter refilters the shots, so the values match the ones the exporters' earlier
		// sections would see only while the list is unchanged.
		case imperial:
			message = message.concat(String.format(Locale.US, "\"%.2f\",",
					getAverage()));
			message = message.concat(String.format(Locale.US, "\"%.2f\",",
					getStdDev()));
			message = message.concat(String.format("\"%d\",", getMin()));
			message = message.concat(String.format("\"%d\",", getMax()));
			message = message.concat(String.format("\"%d\",", getSpread()));
			message = message.concat(String.format(Locale.US, "\"%.2f\",",
					getMuzzleVelocity()));
			break;
		case metric:
			message = message.concat(String.format(Locale.US, "\"%.2f\",",
					getAverageM()));
			message = message.concat(String.format(Locale.US, "\"%.2f\",",
					getStdDevM()));
			message = message.concat(String.format("\"%d\",", getMinM()));
			message = message.concat(String.format("\"%d\",", getMaxM()));
			message = message.concat(String.format("\"%d\",", getSpreadM()));
			message = message.concat(String.format(Locale.US, "\"%.2f\",",
					getMuzzleVelocityM()));
			break;
		}

		// Shots per second and group size are written the same way for both unit systems, with no
		// conversion.
		message = message.concat(String.format(Locale.US, "\"%.2f\",",
				getShotsPerSecond()));
		message = message.concat(String.format(Locale.US, "\"%.2f\"\n",
				getGroupSize()));

		return message;
	}

	public String createMessageAsXML(ChronoSettings.UnitType metricOrImperial,
			ChronoSettings.TempFormatType celsiusOrFahrenheit,
			ChronoSettings.DateFormatType ddmmOrmmdd,
			ChronoSettings.TimeFormatType _12hOr_24h) {

		// Produces one <group> element without an XML declaration; the date pattern is chosen
		// exactly as in the CSV export.
		String message = new String();

		String sddmm = "dd-MM-yyyy";
		String smmdd = "MM-dd-yyyy";

		String s12h = "hh:mm:ss a";
		String s24h = "HH:mm:ss";

		String dateTimePattern = smmdd;

		switch (ddmmOrmmdd) {
		case ddmmyy:
			dateTimePattern = sddmm;
			break;
		default:
			break;
		}

		switch (_12hOr_24h) {
		case _24h:
			dateTimePattern += " " + s24h;
			break;
		default:
			dateTimePattern += " " + s12h;
			break;
		}

		// populate data
		SimpleDateFormat sdf = new SimpleDateFormat(dateTimePattern, Locale.US);

		message = message.concat("<group>\n");
		message = message.concat(String.format("<date>%s</date>\n",
				sdf.format(mDate)));
		// & must be replaced first. Replacing it after < and > would turn the new &lt; and &gt;
		// into &amp;lt; and &amp;gt;.
		message = message.concat(String.format(
				"<description>%s</description>\n", getDescription().trim()
						.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
		message = message.concat(String.format(
				"<notes1>%s</notes1>\n", getNotes1().trim().replace("&", "&amp;")
						.replace("<", "&lt;").replace(">", "&gt;")));
		message = message.concat(String.format(
				"<notes2>%s</notes2>\n", getNotes2().trim().replace("&", "&amp;")
						.replace("<", "&lt;").replace(">", "&gt;")));
		message = message.concat(String
				.format("<distancetochrono>%s</distancetochrono>\n",
						getDistanceToChronoAsString()));
		message = message.concat(String.format(
				"<ballisticcoefficient>%s</ballisticcoefficient>\n",
				getBallisticCoefficientAsString()));
		message = message.concat(String.format(
				"<bulletweight>%s</bulletweight>\n", getWeightAsString()));
		message = message.concat(String.format("<altitude>%s</altitude>\n",
				getAltitudeAsString()));

		// An unset temperature writes c="0" from getTemperatureAsC and f with the raw
		// Integer.MIN_VALUE.
		message = message.concat(String.format(
				"<temperature c=\"%d\" f=\"%d\"/>\n", getTemperatureAsC(),
				getTemperature()));

		// %f prints six decimals; the unset pressure sentinel prints as 0.000000.
		message = message.concat(String.format(Locale.US,
				"<pressure inhg=\"%f\"/>\n", getBarometricPressure()));

		message = message.concat("<shots>\n");

		// Shots are written in list order with no row numbers.
		for (ChronoShot shot : getShots()) {
			// handle current value; these velocities are error codes
			switch (shot.getVelocity()) {
			case 32757:
			case 32761:
			case 32762:
			case 32763:
			case 32764:
			case 32765:
			case 32766:
				// For error codes, both fps and mps hold the error number, both energies are -1,
				// and no pf attribute is written.
				message = message
						.concat(String
								.format("<shot fps=\"%d\" mps=\"%d\" ftlbs=\"-1\" joules=\"-1\" />\n",
										(Short.MAX_VALUE - shot.getVelocity()),
										(Short.MAX_VALUE - shot.getVelocity())));
				break;

			default:
				// Every valid shot gets both imperial and metric values, whatever unit system is
				// chosen.
				float pf_fps = shot.getVelocity()
						* getWeight() / 1000;
				float val = shot.getVelocity();
				float ke_fps = (0.5f * getWeight() * (val * val) * 4.4416615e-06f);

				float val_m = shot.getVelocityM();
				float bulletKg = (getWeight() * 0.064799f / 1000);
				float ke_mps = 0.5f * bulletKg
						* (val_m * val_m);
				message = message
						.concat(String
								.format(Locale.US, "<shot fps=\"%d\" mps=\"%d\" ftlbs=\"%.2f\" joules=\"%.2f\" pf=\"%.2f\"/>\n",
										shot.getVelocity(),
										shot.getVelocityM(), ke_fps,
										ke_mps, pf_fps));
				break;
			}

		}
		message = message.concat("</shots>\n");

		// Averages and deviations follow the same fewer-than-two-shots rule as the getters, so
		// they read 0.00 in that case.
		message = message.concat(String.format(Locale.US,
				"<average fps=\"%.2f\" mps=\"%.2f\"/>\n", getAverage(),
				getAverageM()));
		message = message.concat(String.format(Locale.US,
				"<stddev fps=\"%.2f\" mps=\"%.2f\"/>\n", getStdDev(),
				getStdDevM()));
		message = message.concat(String.format(Locale.US,
				"<min fps=\"%d\" mps=\"%d\"/>\n", getMin(), getMinM()));
		message = message.concat(String.format(Locale.US,
				"<max fps=\"%d\" mps=\"%d\"/>\n", getMax(), getMaxM()));
		message = message.concat(String.format(Locale.US,
				"<spread fps=\"%d\" mps=\"%d\"/>\n", getSpread(),
				getSpreadM()));
		message = message
				.concat(String
						.format(Locale.US,
								"<mv fps=\"%.2f\" mps=\"%.2f\"/>\n",
								getMuzzleVelocity(), getMuzzleVelocityM()));

		message = message.concat(String.format(Locale.US,
				"<shotspersec>%.2f</shotspersec>\n", getShotsPerSecond()));
		message = message.concat(String.format(Locale.US,
				"<groupsize>%.2f</groupsize>\n", getGroupSize()));

		message = message.concat("</group>\n");

		return message;
	}

	public String createMessageBody(ChronoSettings.UnitType metricOrImperial,
			ChronoSettings.TempFormatType celsiusOrFahrenheit,
			ChronoSettings.DateFormatType ddmmOrmmdd,
			ChronoSettings.TimeFormatType _12hOr_24h) {
		// Builds a plain-text summary; unlike the CSV and XML exports, text fields are only
		// trimmed and not escaped.
		String message = new String();

		String sddmm = "dd-MM-yyyy";
		String smmdd = "MM-dd-yyyy";

		String s12h = "hh:mm:ss a";
		String s24h = "HH:mm:ss";

		String dateTimePattern = smmdd;

		switch (ddmmOrmmdd) {
		case ddmmyy:
			dateTimePattern = sddmm;
			break;
		default:
			break;
		}

		switch (_12hOr_24h) {
		case _24h:
			dateTimePattern += " " + s24h;
			break;
		default:
			dateTimePattern += " " + s12h;
			break;
		}

		SimpleDateFormat sdf = new SimpleDateFormat(dateTimePattern, Locale.US);
		message = message.concat(String.format("Created: %s\n",
				sdf.format(mDate)));
		message = message.concat(String.format("Description: %s\n",
				getDescription().trim()));
		message = message.concat(String.format("Notes 1: %s\n",
				getNotes1().trim()));
		message = message.concat(String.format("Notes 2: %s\n",
				getNotes2().trim()));
		// These labels name feet, grains and feet whatever unit system is chosen, and the values
		// are written without conversion.
		message = message.concat(String.format("Distance to Chrono (FT): %s\n",
				getDistanceToChronoAsString()));
		message = message.concat(String.format("Ballistic Coefficient: %s\n",
				getBallisticCoefficientAsString()));
		message = message.concat(String.format("Bullet Weight (gr): %s\n",
				getWeightAsString()));
		message = message.concat(String.format("Altitude (FT): %s\n",
				getAltitudeAsString()));

		switch (celsiusOrFahrenheit) {
		case F:
			message = message.concat(String.format("Temp: %s\n",
					getTemperatureInFAsString()));
			break;
		case C:
			message = message.concat(String.format("Temp: %s\n",
					getTemperatureInCAsString()));
			break;
		default:
			break;
		}

		message = message.concat(String.format("BP: %s\n",
				getBarometricPressureAsString()));

		message = message.concat("Shots\n");

		// headers for list of shot data
		switch (metricOrImperial) {
		case imperial:
			// Header spacing lines up with the %-5d and %-10 widths used in the shot rows below.
			message = message.concat(String.format("#     FPS        FT-LBS     PF\n"));
			break;
		case metric:
			message = message.concat(String.format("#     MPS        joules     PF\n"));
			break;
		}

		// list of shot data
		int shotNumber = 0;
		for (ChronoShot shot : getShots()) {
			// Row numbers count down as in the CSV export.
			int nTotalShots = getShots().size();

			// handle current value; these velocities are error codes
			switch (shot.getVelocity()) {
			case 32757:
			case 32761:
			case 32762:
			case 32763:
			case 32764:
			case 32765:
			case 32766:
				// For example, a velocity of 32766 in the first of 3 shots prints "3     ERROR 1".
				message = message
						.concat(String
								.format("%-5d ERROR %d\n", (nTotalShots
										- shotNumber), Short.MAX_VALUE
										- shot.getVelocity()));
				break;

			default:
				switch (metricOrImperial) {
				case imperial:
					float pf_fps = shot.getVelocity()
							* getWeight() / 1000;
					float val = shot.getVelocity();
					float ke_fps = (0.5f * getWeight() * (val * val) * 4.4416615e-06f);
					message = message
							.concat(String.format("%-5d %-10d %-10.2f %-10.2f\n", (nTotalShots
											- shotNumber), shot.getVelocity(),
									ke_fps, pf_fps));
					break;
				case metric:
					float pf_mps = shot.getVelocity()
							* getWeight() / 1000;
					float val_m = shot.getVelocityM();
					float bulletKg = (getWeight() * 0.064799f / 1000);
					float ke_mps = 0.5f * bulletKg
							* (val_m * val_m);
					message = message
							.concat(String.format("%-5d %-10d %-10.2f %-10.2f\n", (nTotalShots
											- shotNumber), shot.getVelocityM(),
									ke_mps, pf_mps));
					break;
				}
			}

			shotNumber++;

		}

		// calc stats
		switch (metricOrImperial) {
		case imperial:
			message = message.concat(String.format(Locale.US,
					"Average: %.2f\n", getAverage()));
			message = message.concat(String.format(Locale.US,
					"StdDev: %.2f\n", getStdDev()));
			message = message.concat(String.format("Min: %d\n", getMin()));
			message = message.concat(String.format("Max: %d\n", getMax()));
			message = message.concat(String.format("Spread: %d\n", getSpread()));
			message = message.concat(String.format(Locale.US,
					"True MV: %.2f\n", getMuzzleVelocity()));
			break;
		case metric:
			message = message.concat(String.format(Locale.US,
					"Average: %.2f\n", getAverageM()));
			message = message.concat(String.format(Locale.US,
					"StdDev: %.2f\n", getStdDevM()));
			message = message.concat(String.format("Min: %d\n", getMinM()));
			message = message.concat(String.format("Max: %d\n", getMaxM()));
			message = message.concat(String.format("Spread: %d\n", getSpreadM()));
			message = message.concat(String.format(Locale.US,
					"True MV: %.2f\n", getMuzzleVelocityM()));
			break;
		}

		// Group size is labelled inches and written unconverted in both unit systems.
		message = message.concat(String.format(Locale.US,
				"Shots/sec: %.2f\n", getShotsPerSecond()));
		message = message.concat(String.format(Locale.US,
				"Group Size (IN): %.2f\n", getGroupSize()));
		return message;
	}
}
