/*
 * Fetches the current temperature and barometric pressure from an HTTP weather service, queried
 * either by zip code or by latitude and longitude, each with an altitude. The service answers in
 * XML. Begin picks the query from mType, calls a static request method, and stores the parsed
 * readings. The static request methods can also be called on their own. Integer.MIN_VALUE and
 * Float.MIN_VALUE stand for "no reading", and the string getters print N/A for them. The base URL
 * comes from the URL_PROPERTY system property, or from the default when that property is unset.
 */
package com.bririria.chrono;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WeatherConditions implements Serializable {

    private static final String TAG = "WeatherAPI";
    /**
     * Timeouts in milliseconds set on every connection: at most 5 seconds to connect and 10
     * seconds to wait on a read.
     */
    private static final int READ_TIMEOUT = 10_000;
    private static final int CONNECT_TIMEOUT = 5_000;
    /**
     * Positions in the two-element array that getWeatherResults fills and Begin reads: temperature
     * text first, pressure text second.
     */
    private static final int TEMPIDC = 0;
    private static final int PRESSUREIDC = 1;
    /** System property that replaces the base URL of the service, e.g. to point a run at a local host. */
    static final String URL_PROPERTY = "chrono.weather.url";
    private static final String DEFAULT_URL = "https://www.weather-service.example/weather/api.php";

    /**
     * Defaults used by the no-argument constructor, which also leaves the type as zipcode, so
     * Begin on such an instance queries this zip code at altitude zero.
     */
    private static final String ZIP = "94043";
    static final float LAT = 37.422f;
    static final float LONG = -122.084f;


    enum Type { zipcode, latlong }
    private float mLatitude = LAT;
    private float mLongitude = LONG;
    private String mZipCode = ZIP;
    private float mAltitude = 0.0f;
    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative number. Either marker is only
     * ever assigned, never computed, so the exact equality checks in the string getters are
     * reliable.
     */
    private int mTemperature = Integer.MIN_VALUE;
    private float mBarometricPressure = Float.MIN_VALUE;
    private Type mType = Type.zipcode;

    /**
     * True from a parameterised constructor or the start of Begin until Begin returns or Cancel
     * runs; the no-argument constructor leaves it false.
     */
    private boolean mIsRunning = false;

    public WeatherConditions() {
    }

    public WeatherConditions( String zipCode, float altitude ) {
        mZipCode = zipCode;
        mAltitude = altitude;
        mType = Type.zipcode;
        mIsRunning = true;
    }

    public WeatherConditions( float latitude, float longitude, float altitude ) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mType = Type.latlong;
        mIsRunning = true;
    }

    /**
     * Runs the request on the calling thread, so it blocks for up to the connect and read
     * timeouts. On any failure both readings fall back to their markers and mIsRunning ends false.
     */
    public void Begin() {
        final String[] results;

        mIsRunning = true;
        switch(mType) {
            case zipcode:
                results = getForecastForZipCodeAndAltitude( mZipCode, mAltitude );
                break;

            case latlong:
                results = getForecastForLatLongAndAltitude( mLatitude, mLongitude, mAltitude );
                break;

            default:
                results = null;
                break;
        }

        if (results == null) {
            Log.e(TAG, "Begin null results encountered.");
            mTemperature = Integer.MIN_VALUE;
            mBarometricPressure = Float.MIN_VALUE;
            mIsRunning = false;
            return;
        }

        try {
            // Parsing as a float and then truncating toward zero accepts decimal text: "72.8"
            // becomes 72 and "-3.7" becomes -3. Text that does not parse yields the marker.
            mTemperature = Float.valueOf(results[TEMPIDC]).intValue();
        } catch (NumberFormatException ignored) {
            mTemperature = Integer.MIN_VALUE;
        }

        try {
            mBarometricPressure = Float.valueOf(results[PRESSUREIDC]);
        } catch (NumberFormatException ignored) {
            mBarometricPressure = Float.MIN_VALUE;
        }

        mIsRunning = false;
    }
    public boolean isRunning() {
        return mIsRunning;
    }

    public int getTemperature() {
        return mTemperature;
    }
    /**
     * The stored temperature is taken as Fahrenheit, so this returns the same value as
     * getTemperature.
     */
    public int getTemperatureInF() { return mTemperature; }
    public String getTemperatureInFAsString() {
        if ( mTemperature == Integer.MIN_VALUE)
            return "N/A";

        return String.format( Locale.US, "%d \u00B0F", mTemperature );
    }

    /**
     * Five ninths of the difference from 32: a stored 72 gives 40 × 0.5555555, about 22.2. The
     * marker is checked only in getTemperatureInCAsString, not here.
     */
    public float getTemperatureInC() {
        return (mTemperature - 32.0f) * 0.5555555f;
    }

    public String getTemperatureInCAsString() {
        if ( mTemperature == Integer.MIN_VALUE)
            return "N/A";

        // %.0f rounds, so 22.2 prints as "22 °C".
        return String.format( Locale.US, "%.0f \u00B0C",  getTemperatureInC());
    }

    public float getBarometricPressure() {
        return mBarometricPressure;
    }
    public String getBarometricPressureAsString() {
        if ( mBarometricPressure == Float.MIN_VALUE)
            return "N/A";

        return String.format( Locale.US, "%.2f inHG", mBarometricPressure );
    }

    public Type getType() { return mType; }
    public String getZipCode() { return mZipCode; }

    /**
     * Returns {temperature text, pressure text}. It returns null when the root's code attribute is
     * not 0, when either element is absent, or when anything throws, such as a missing code
     * attribute or an element with no child node.
     */
    static String[] getWeatherResults(InputStream is ) {

        String[] retVals = new String[2];
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DTDs so that external entities are never resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            factory.setExpandEntityReferences(false);
            Document xml = factory.newDocumentBuilder().parse(is);
            Element xmlweatherdata = xml.getDocumentElement();
            // A missing code attribute throws here, and the outer catch turns that into null.
            String code = xmlweatherdata.getAttributes().getNamedItem("code").getNodeValue().toString();
            int c = Integer.parseInt(code);
            if (c != 0) {
                Log.e(TAG, String.format("Result code returned error. [code=%s]", c));
                return null;
            }

            // Get pressure
            NodeList pressure = xmlweatherdata.getElementsByTagName("pressure");
            if (pressure.getLength() == 0) {
                Log.e(TAG, "getWeatherResults NodeList invalid length encountered. [node=pressure length=0]");
                return null;
            }
            // Only the first pressure element anywhere under the root is read, and its first child
            // node must carry the text.
            retVals[PRESSUREIDC] = pressure.item(0).getFirstChild().getNodeValue();

            // Get temperature
            NodeList temperature = xmlweatherdata.getElementsByTagName("temperature");
            if (temperature.getLength() == 0) {
                Log.e(TAG, "getWeatherResults NodeList invalid length encountered. [node=temperature length=0]");
                return null;
            }
            retVals[TEMPIDC] = temperature.item(0).getFirstChild().getNodeValue();

            return retVals;

        } catch (Exception ignored ) { }
        return null;
    }


    /**
     * %f writes six decimal places using the default locale's decimal separator, and action=2
     * selects the coordinate query.
     */
    public static String[] getForecastForLatLongAndAltitude(float latitude, float longitude, float altitude) {

        String urlString = String.format( "%s?action=2&latitude=%f&longitude=%f&altitude=%f", System.getProperty(URL_PROPERTY, DEFAULT_URL), latitude, longitude, altitude  );

        try {
            URL url = new URL(urlString);
            // Rebuilding through the multi-argument URI constructor quotes characters that are
            // illegal in a URL, such as spaces, before the connection opens.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            HttpURLConnection urlConnection = (HttpURLConnection)uri.toURL().openConnection();
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            InputStream is = new BufferedInputStream(urlConnection.getInputStream());
            // getWeatherResults returns null for a bad response body, so a null result from this
            // method can mean a network failure or a content failure.
            String[] retVal = getWeatherResults( is );
            is.close();
            return retVal;
        } catch ( SocketTimeoutException e) {
            Log.e(TAG, "getForecastForLatLong() SocketTimeoutException encountered.");
        } catch (Exception e) {
            Log.e(TAG, String.format("getForecastForLatLong encountered an exception. [msg=%s]", e.toString()));
        }
        return null;
    }

    /**
     * Same flow as the coordinate query but with action=1. The zip string is inserted as given, so
     * a null zip becomes the text "null".
     */
    public static String[] getForecastForZipCodeAndAltitude( String zip, float altitude ) {

        String urlString = String.format( "%s?action=1&zip=%s&altitude=%f", System.getProperty(URL_PROPERTY, DEFAULT_URL), zip, altitude  );

        try {
            URL url = new URL(urlString);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            HttpURLConnection urlConnection = (HttpURLConnection)uri.toURL().openConnection();
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(READ_TIMEOUT);
            InputStream is = new BufferedInputStream(urlConnection.getInputStream());
            String[] retVal = getWeatherResults( is );
            is.close();
            return retVal;
        } catch ( SocketTimeoutException e) {
            Log.e(TAG, "getForecastForZipCode() SocketTimeoutException encountered.");
        } catch (Exception e) {
            Log.e(TAG, String.format("getForecastForZipCode encountered an exception. [msg=%s]", e.toString()));
        }
        return null;
    }

    /**
     * Only clears the flag and the readings. No connection is held here, so a Begin still in
     * progress writes its own results when it returns.
     */
    public void Cancel() {
        mIsRunning = false;
        mTemperature = Integer.MIN_VALUE;
        mBarometricPressure = Float.MIN_VALUE;
    }
}
