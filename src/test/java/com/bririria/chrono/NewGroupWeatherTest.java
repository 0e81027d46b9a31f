/*
 * Checks the temperature and pressure that New Group fetches from the local WeatherService, and
 * the query sent for zip and for latitude/longitude location. A start or delete in zip mode
 * fetches for the typed altitude; in latlong mode, each location fix sends its coordinates with
 * that altitude. One test chooses latlong in Settings before location permission is held. It
 * checks that the setting stays zip until the permission result arrives, and that no location
 * listener outlives the activity. Each test starts the service and points WeatherConditions at it
 * through a system property.
 */
package com.bririria.chrono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bririria.stubs.WeatherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class NewGroupWeatherTest {

    /**
     * The service records the last query string so the tests can compare it.
     */
    private final WeatherService mService = new WeatherService();

    @Before
    public void setUp() throws Exception {
        Restart.app();
        mService.start();
        System.setProperty(WeatherConditions.URL_PROPERTY, mService.getBaseUrl());
    }

    @After
    public void tearDown() {
        mService.stop();
    }

    private static View openNewGroup() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The view is reached through NewGroupFragment's static instance, not through the
        // activity's views.
        return NewGroupFragment.getInstance().getView();
    }

    @Test
    public void newGroupShowsConditionsForItsAltitude() {
        View v = openNewGroup();
        TextView temperature = (TextView) v.findViewById(R.id.temperature_textview);
        TextView pressure = (TextView) v.findViewById(R.id.barometric_pressure_textview);
        // Before any altitude is typed, the conditions are for altitude 0.
        assertEquals("59 \u00B0F", temperature.getText().toString());
        assertEquals("29.92 inHG", pressure.getText().toString());

        ((EditText) v.findViewById(R.id.new_group_altitude)).setText("5000");
        v.findViewById(R.id.start_button).performClick();
        // Zip mode sends action 1 with the zip and the altitude written to six decimals.
        assertEquals("action=1&zip=94043&altitude=5000.000000", mService.getLastQuery());
        assertEquals("41 \u00B0F", temperature.getText().toString());
        assertEquals("24.90 inHG", pressure.getText().toString());

        // Delete Group ends the group and fetches again, from a service that is gone.
        mService.stop();
        v.findViewById(R.id.end_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("N/A", temperature.getText().toString());
        assertEquals("N/A", pressure.getText().toString());
    }

    @Test
    public void locationFixSendsLatLong() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted and latlong set before New Group opens, so it listens for
        // fixes at once.
        ChronoSettingsStore.get(app).getChronoSettings().mLocType = ChronoSettings.LocType.latlong;
        openNewGroup();

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(denver());
        shadowOf(Looper.getMainLooper()).idle();
        // A fix sends action 2 with both coordinates to six decimals; no altitude was typed, so it
        // is 0.
        assertEquals("action=2&latitude=39.739201&longitude=-104.990303&altitude=0.000000", mService.getLastQuery());
    }

    @Test
    public void latLongChosenThenPermittedSendsTheFixAndLeavesNoListener() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().getSupportActionBar().setSelectedNavigationItem(1);
        main.pause().stop();
        // The radio button is chosen while main is stopped, so the permission check happens when
        // main restarts.
        SerialInputServiceTest.choose(R.id.latlong_radioButton);
        main.restart().resume();

        // New Group asked for the permission and keeps zip until it is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Without the permission, the stored setting is left as zip.
        assertEquals(ChronoSettings.LocType.zip, ChronoSettingsStore.get(app).getChronoSettings().mLocType);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by hand, as the system would after the user accepts.
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(ChronoSettings.LocType.latlong, ChronoSettingsStore.get(app).getChronoSettings().mLocType);

        View v = NewGroupFragment.getInstance().getView();
        ((EditText) v.findViewById(R.id.new_group_altitude)).setText("1000");
        locations.simulateLocation(denver());
        shadowOf(Looper.getMainLooper()).idle();
        // The altitude typed after the grant, 1000, goes into the next fix's query.
        assertEquals("action=2&latitude=39.739201&longitude=-104.990303&altitude=1000.000000", mService.getLastQuery());
        assertEquals("55 \u00B0F", ((TextView) v.findViewById(R.id.temperature_textview)).getText().toString());
        assertEquals("28.86 inHG", ((TextView) v.findViewById(R.id.barometric_pressure_textview)).getText().toString());

        // Away and back, then gone: no listener is left for a later fix.
        main.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After a stop and restart, a listener is registered again.
        assertTrue(locations.getLocationUpdateListeners().size() > 0);
        main.pause().stop().destroy();
        // Destroying main must remove every listener. The later fix carries no assertion; it only
        // has to go through without failing.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        locations.simulateLocation(denver());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location denver() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7392);
        fix.setLongitude(-104.9903);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }
}
