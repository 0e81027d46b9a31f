/*
 * Runs the screen that records a shot group: the user fills in load details, presses Start to
 * create a ChronoData, and each local "shot_event" broadcast puts a ChronoShot at the front of its
 * list, then refreshes the list, the header velocity and energy, and the statistics. End either
 * stores the group through ChronoDataStore or discards it, and returns the form to the idle state.
 * Weather conditions are fetched by zip code or device location while idle and copied into the
 * group at Start. Receivers and location updates are set up in onResume and removed in onPause,
 * which also writes an unfinished group to a private file that the next onResume offers to
 * restore. The form can also be saved as a template or filled from one, and the show-more, PF,
 * error and weight state is kept in static fields that the list adapter reads.
 */
package com.bririria.chrono;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Of the IIOSFragment hooks, only viewDidAppear does any work.
 */
public class NewGroupFragment extends Fragment implements IIOSFragment {
    private static final String TAG = "NewGroup";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. TMP names the private
     * file that holds an unfinished group between onPause and the next onResume.
     */
    private static final String ISRUNNING_KEY = "is_running";
    private static final String PREVIOUS_SHOT_KEY = "previous_shot";
    private static final String CONDITIONS_LAST_UPDATED_KEY = "conditions_last_updated";
    private static final String CURRENT_CONDITIONS_KEY = "current_conditions";
    private static final String CHRONO_TEMPLATE_UUID_KEY = "chrono_template_uuid";
    private static final String CHRONODATA_KEY = "chronodata";
    private static final String TMP = "tmp";
    /**
     * Used as the value of any short extra that is missing from a broadcast, so a shot broadcast
     * with no "error" extra counts as a shot without an error.
     */
    private static final short DEFAULT_VALUE = 0;
    private static final String DIALOG_NUMBER = "number";
    /**
     * Arguments to SetState. Any other value leaves the UI unchanged.
     */
    private static final int IDLE_STATE = 0;
    private static final int RUN_STATE = 1;
    /**
     * Static, so the expanded section stays open across new fragment instances; viewDidLoad
     * re-applies it to each new view.
     */
    private static boolean sShowMore = false;
    /**
     * Set from every shot broadcast, so a later shot without an error clears it.
     * updateShotVelocity shows ERROR in the header while it is true.
     */
    private static boolean sError = false;
    private static short sErrCode = 0;
    /**
     * Static weight, set by Start() and setUIForChronoData() and read by ShotAdapter and
     * updateShotVelocity.
     */
    private static float sWeight;
    /**
     * Holds the battery extra of the latest shot broadcast, and Short.MIN_VALUE until the first
     * broadcast arrives.
     */
    private static short sMV = Short.MIN_VALUE;
    /**
     * Request code passed to ActivityCompat.requestPermissions when fine location is requested.
     */
    private final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0;

    /**
     * Set in onCreateView, so getInstance returns the fragment whose view was built most recently,
     * or null before any view exists.
     */
    static NewGroupFragment sInstance;
    /**
     * True once this fragment has asked for location updates. onPause and onDestroy check it
     * before calling removeUpdates, and onResume checks it to decide whether to register again or
     * stop.
     */
    private boolean mHasLocationServices = false;
    private boolean mHasLocationServicesPermission = false;
    private Location mCurrentLocation = null;
    /**
     * True until the first location after a registration arrives. The listener then re-registers
     * with the hourly limits. onPause sets it back to true so the next registration starts fast
     * again.
     */
    private boolean mIsInitialLocationChange = true;
    private WeatherConditions mCurrentConditions = null;
    /**
     * The newest shot of the running group, shown in the header by updateShotVelocity. It is null
     * before the first shot and after Start or End.
     */
    private ChronoShot mPreviousShot = null;
    /**
     * Null forces getConditions to fetch. Otherwise the field is compared with the current time
     * against UPDATEINTERVAL.
     */
    private Date mConditionsLastUpdated = null;
    private EditText mDescriptionEditText = null;
    private EditText mNotes1EditText = null;
    private EditText mNotes2EditText = null;
    private EditText mDistanceToChronoEditText = null;
    private EditText mBallisticCoefficientEditText = null;
    private EditText mAltitudeEditText = null;
    private ImageButton mBulletLookupButton = null;
    private EditText mBallisticWeightEditText = null;
    private TextView mEnergyTextField = null;
    private TextView mTemperatureTextField = null;
    private TextView mBarometricPressureTextField = null;
    private ProgressBar mProgressBar1 = null;
    private View mMoreLayout = null;
    private TextView mVelocityTextView = null;
    private Button mStartButton = null;
    private Button mEndButton = null;
    private ListView mListView = null;
    private TextView mAverageTextView = null;
    private TextView mStdDevTextView = null;
    private TextView mMinTextView = null;
    private TextView mMaxTextView = null;
    private TextView mSpreadTextView = null;
    private TextView mShotsPSecTextView = null;
    private TextView mMuzzleVelocityTextView = null;
    /**
     * The group being recorded; null means idle. The shot receiver, UpdateStats and several menu
     * paths test it before they touch the list adapter.
     */
    private ChronoData mChronoData = null;
    private boolean mIsRunning = false;
    /**
     * Id of the template the form was loaded from or last saved to. SaveAsTemplate uses it to
     * offer Replace instead of always creating a new template.
     */
    private UUID mChronoTemplateUUID = null;
    /**
     * When true, the header and the rows show velocity times weight divided by 1000, labelled PF,
     * instead of kinetic energy.
     */
    private static boolean sShowPF = false;

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them.
     */
    private static final int GROUP_SIZE_REQUEST_CODE = 0;
    private static final int BULLET_LOOKUP_REQUEST_CODE = 1;
    private static final int CREATE_BULLET_REQUEST_CODE = 2;
    private static final int VIEW_TEMPLATE_REQUEST_CODE = 3;

    /**
     * Registered for "sync_event" in onResume and unregistered in onPause. It only changes the
     * background of the velocity and energy header fields.
     */
    private BroadcastReceiver mOnSyncNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOTSYNCED, CONNECTING and DISCONNECTED turn the velocity and energy fields red,
            // SYNCED and CONNECTED turn them black, and any other value leaves the colour
            // unchanged. A missing extra reads as 0, NOTSYNCED.
            short syncVal = intent.getShortExtra("synced", DEFAULT_VALUE);
            switch (syncVal) {
                case Typed.NOTSYNCED:
                case Typed.CONNECTING:
                case Typed.DISCONNECTED:
                    mVelocityTextView.setBackgroundColor(Color.RED);
                    mEnergyTextField.setBackgroundColor(Color.RED);
                    break;
                case Typed.SYNCED:
                case Typed.CONNECTED:
                    mVelocityTextView.setBackgroundColor(Color.BLACK);
                    mEnergyTextField.setBackgroundColor(Color.BLACK);
                    break;

                default:
                    break;
            }
        }
    };

    private BroadcastReceiver mOnNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shots that arrive while no group is running are dropped. The list has no adapter in
            // that state, so the cast below would have nothing to work on.
            if (mChronoData == null)
                return;

            short shotN = intent.getShortExtra("shot", DEFAULT_VALUE);
            short errN = intent.getShortExtra("error", DEFAULT_VALUE);
            sMV = intent.getShortExtra("battery", DEFAULT_VALUE);
            // An error replaces the velocity with Short.MAX_VALUE minus the code. For example,
            // errN 5 stores 32762, which ShotAdapter then draws as "ERROR 5".
            shotN = errN != 0 ? (short)(Short.MAX_VALUE - errN) : shotN;
            sError = errN != 0;
            sErrCode = errN;

            // Inserting at index 0 keeps the list newest first, and mPreviousShot, shown in the
            // header, is this newest shot.
            ChronoShot shot = new ChronoShot(new Date(), shotN);
            mPreviousShot = shot;
            mChronoData.getShots().add(0, shot);
            // The adapter was built on mChronoData.getShots() in Start or setUIForChronoData, so
            // notifying it makes the row added above appear.
            ShotAdapter adapter = (ShotAdapter) mListView.getAdapter();
            adapter.notifyDataSetChanged();

            // Statistics are refreshed before the header so both reflect the new shot, including
            // an error shot, which updateShotVelocity shows as ERROR because sError was set above.
            UpdateStats();
            updateShotVelocity();
        }
    };

    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.d(TAG, String.format("onLocationChanged() [lat=%f long=%f initial=%d]", location.getLatitude(),
                                                                                        location.getLongitude(),
                                                                                            mIsInitialLocationChange ? 1 : 0)
            );
            // Only the first location after a registration is stored in mCurrentLocation. Later
            // callbacks leave it as it is and only trigger a conditions check.
            if (mIsInitialLocationChange) {
                mIsInitialLocationChange = false;
                // The first registration asks for updates with 0 ms and 0 m. After the first
                // location it is replaced by one limited to sMinTimeInMillis (3,600,000 ms, one
                // hour) and sMinDistance.
                unsetLocationServices();
                setLocationServices(sMinTimeInMillis, sMinDistance);
                mCurrentLocation = location;
                // Clearing the timestamp makes the getConditions call below fetch weather for the
                // new location instead of reusing the cached result.
                mConditionsLastUpdated = null;
            }
            getConditions();
        }
        public void onProviderEnabled(String provider) {
            Log.d(TAG, String.format("onProviderEnabled() called. [provider=%s]", provider));
            // Provider names are upper-cased with Locale.US, so the toast text does not depend on
            // the device language.
            String msg = String.format("%s enabled.", provider.toUpperCase(Locale.US));
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
        public void onProviderDisabled(String provider) {
            Log.d(TAG, String.format("onProviderDisabled() called. [provider=%s]", provider));
            String msg = String.format("%s disabled.", provider.toUpperCase(Locale.US));
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {}
    };

    /**
     * Seconds that must pass since mConditionsLastUpdated before getConditions fetches again, when
     * the location mode and zip code are unchanged.
     */
    private static final long UPDATEINTERVAL = 300L;

    private static final int MinDistanceInMiles = 30;
    private static final float MiToM = 0.000621371f;
    /**
     * Minimum time between location updates after the first one; 3,600,000 ms is one hour.
     */
    private static final int sMinTimeInMillis = 3600000;
    private static final float sMinDistance = 48280.336f;

    public NewGroupFragment() { }

    public static NewGroupFragment getInstance() {
        return sInstance;
    }

    /**
     * Returns a new, unattached fragment. sInstance is only set once its view is created.
     */
    public static NewGroupFragment createInstance() {
        return new NewGroupFragment();
    }

    /**
     * Removes location updates only if they are still registered. onPause normally has already
     * removed them and cleared the flag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHasLocationServices)
            unsetLocationServices();
    }

    /**
     * Item titles follow the static toggles, and the three items that replace or save the form are
     * hidden while a group is running.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_new_group, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_item_show_more);
        if (sShowMore)
            menuItem.setTitle(R.string.show_less);
        else
            menuItem.setTitle(R.string.show_more);

        menuItem = menu.findItem(R.id.menu_item_show_pf);
        if (sShowPF)
            menuItem.setTitle(R.string.showEnergy);
        else
            menuItem.setTitle(R.string.showPF);


        menuItem = menu.findItem(R.id.menu_item_save_As_Template);
        if (mIsRunning)
            menuItem.setVisible(false);
        else
            menuItem.setVisible(true);

        menuItem = menu.findItem(R.id.menu_item_view_Templates);
        if (mIsRunning)
            menuItem.setVisible(false);
        else
            menuItem.setVisible(true);

        menuItem = menu.findItem(R.id.menu_item_new_Group);
        if (mIsRunning)
            menuItem.setVisible(false);
        else
            menuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_item_new_Group:
                // Asks before makeNew clears the form. "No" only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Reset Fields?");
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        makeNew();
                    }
                });
                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return true;
            case R.id.menu_item_show_more:
                // The static flag is flipped here, so onPrepareOptionsMenu and any later view read
                // the new state.
                sShowMore = !sShowMore;
                if (sShowMore) {
                    item.setTitle(R.string.show_less);
                    mMoreLayout.setVisibility(View.VISIBLE);
                    hideKeyboard();
                } else {
                    item.setTitle(R.string.show_more);
                    mMoreLayout.setVisibility(View.GONE);
                    // Hiding the section moves focus to the description so that no hidden field
                    // keeps it, then hides the keyboard.
                    mDescriptionEditText.requestFocus();
                    hideKeyboard();
                }
                return true;
            case R.id.menu_item_show_pf:
                // Flipping PF mode redraws both the header and every visible row, since
                // ShotAdapter reads sShowPF in getView.
                sShowPF = !sShowPF;
                if (sShowPF)
                    item.setTitle(R.string.showEnergy);
                else
                    item.setTitle(R.string.showPF);
                updateShotVelocity();
                // Without a group the list has no adapter, so the notify is skipped.
                if (mChronoData != null) {
                    ShotAdapter adapter = (ShotAdapter) mListView.getAdapter();
                    adapter.notifyDataSetChanged();
                }
                return true;
            case R.id.menu_item_save_As_Template:
                SaveAsTemplate();
                return true;
            case R.id.menu_item_view_Templates:
                Intent i = new Intent(getActivity(), SavedTemplatesActivity.class);
                // The chosen template comes back under VIEW_TEMPLATE_REQUEST_CODE and fills the
                // form in onActivityResult.
                startActivityForResult(i, VIEW_TEMPLATE_REQUEST_CODE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Repeats the checks of onCreateOptionsMenu each time the menu is prepared. SetState, ShowMore
     * and ShowLess call supportInvalidateOptionsMenu, so titles and visibility follow the current
     * state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_item_show_more);
        if (sShowMore)
            menuItem.setTitle(R.string.show_less);
        else
            menuItem.setTitle(R.string.show_more);

        menuItem = menu.findItem(R.id.menu_item_show_pf);
        if (sShowPF)
            menuItem.setTitle(R.string.showEnergy);
        else
            menuItem.setTitle(R.string.showPF);


        menuItem = menu.findItem(R.id.menu_item_save_As_Template);
        if (mIsRunning)
            menuItem.setVisible(false);
        else
            menuItem.setVisible(true);

        menuItem = menu.findItem(R.id.menu_item_view_Templates);
        if (mIsRunning)
            menuItem.setVisible(false);
        else
            menuItem.setVisible(true);

        menuItem = menu.findItem(R.id.menu_item_new_Group);
        if (mIsRunning)
            menuItem.setVisible(false);
        else
            menuItem.setVisible(true);
    }

    /**
     * Resets every statistics field to "0". It is used whenever no group exists, on an idle view
     * and after End.
     */
    void ZeroStats() {
        mAverageTextView.setText("0");
        mStdDevTextView.setText("0");
        mMinTextView.setText("0");
        mMaxTextView.setText("0");
        mSpreadTextView.setText("0");
        mShotsPSecTextView.setText("0");
        mMuzzleVelocityTextView.setText("0");
    }

    /**
     * Reads the unit setting on each call, so a Settings change shows on the next shot or resume.
     * Min, max and spread come from integer getters and use %d; average, deviation and muzzle
     * velocity use two decimals.
     */
    void UpdateStats() {
        if (mChronoData == null)
            return;

        ChronoSettings settings = ChronoSettingsStore.get(getActivity()).getChronoSettings();

        switch (settings.mUnitType) {
            case imperial:
                mAverageTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getAverage()));
                mStdDevTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getStdDev()));
                mMinTextView.setText(String.format("%d", mChronoData.getMin()));
                mMaxTextView.setText(String.format("%d", mChronoData.getMax()));
                mSpreadTextView.setText(String.format("%d", mChronoData.getSpread()));
                mMuzzleVelocityTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getMuzzleVelocity()));
                break;
            case metric:
                mAverageTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getAverageM()));
                mStdDevTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getStdDevM()));
                mMinTextView.setText(String.format("%d", mChronoData.getMinM()));
                mMaxTextView.setText(String.format("%d", mChronoData.getMaxM()));
                mSpreadTextView.setText(String.format("%d", mChronoData.getSpreadM()));
                mMuzzleVelocityTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getMuzzleVelocityM()));
                break;
            default:
                break;
        }

        // Shots per second is set after the switch, so it is shown in both unit modes and even
        // when the unit type matches neither case.
        mShotsPSecTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getShotsPerSecond()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The previous shot, conditions and group go into the Bundle as Serializable, so those
        // classes must stay Serializable for a running group to survive recreation.
        outState.putSerializable(PREVIOUS_SHOT_KEY, mPreviousShot);
        // A null update time is stored as 0. onCreate turns it back into Date(0), not null, so
        // getConditions sees an interval far above UPDATEINTERVAL and fetches again.
        long dateNumber = (mConditionsLastUpdated == null) ? 0 : mConditionsLastUpdated.getTime();
        outState.putLong(CONDITIONS_LAST_UPDATED_KEY, dateNumber);
        outState.putSerializable(CURRENT_CONDITIONS_KEY, mCurrentConditions);
        outState.putSerializable(CHRONODATA_KEY, mChronoData);
        outState.putBoolean(ISRUNNING_KEY, mIsRunning);
        outState.putSerializable(CHRONO_TEMPLATE_UUID_KEY, mChronoTemplateUUID);
    }

    /**
     * Only restores fields. The views do not exist yet, so viewDidLoad and onResume put a restored
     * group back on screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh fragment has no linked template. The id is replaced from the Bundle when one
        // exists.
        mChronoTemplateUUID = null;
        if (savedInstanceState != null) {
            long dateNumber = savedInstanceState.getLong(CONDITIONS_LAST_UPDATED_KEY);

            mPreviousShot = (ChronoShot) savedInstanceState.getSerializable(PREVIOUS_SHOT_KEY);
            mConditionsLastUpdated = new Date(dateNumber);
            mCurrentConditions = (WeatherConditions) savedInstanceState.getSerializable(CURRENT_CONDITIONS_KEY);
            mChronoData = (ChronoData) savedInstanceState.getSerializable(CHRONODATA_KEY);
            mIsRunning = savedInstanceState.getBoolean(ISRUNNING_KEY);
            mChronoTemplateUUID = (UUID) savedInstanceState.getSerializable(CHRONO_TEMPLATE_UUID_KEY);
        }
    }

    /**
     * Records this fragment as sInstance each time its view is built, and enables the options menu
     * before viewDidLoad wires up the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sInstance = this;
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_new_group, container, false);

        viewDidLoad(v);

        return v;
    }

    /**
     * RUN_STATE disables every input that feeds the group, including altitude and bullet lookup,
     * and leaves only End enabled. A green multiply filter marks Start while running. IDLE_STATE
     * reverses all of this. Both paths invalidate the menu so the template and new-group items
     * hide or reappear.
     */
    void SetState(int state) {
        switch (state) {
            case RUN_STATE:
                mIsRunning = true;
                mStartButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                mDescriptionEditText.setEnabled(false);
                mNotes1EditText.setEnabled(false);
                mNotes2EditText.setEnabled(false);
                mDistanceToChronoEditText.setEnabled(false);
                mBallisticCoefficientEditText.setEnabled(false);
                mBallisticWeightEditText.setEnabled(false);
                mBulletLookupButton.setEnabled(false);
                mAltitudeEditText.setEnabled(false);
                mStartButton.setEnabled(false);
                mEndButton.setEnabled(true);
                getActivity().supportInvalidateOptionsMenu();
                break;
            case IDLE_STATE:
                mIsRunning = false;
                mStartButton.getBackground().clearColorFilter();
                mDescriptionEditText.setEnabled(true);
                mNotes1EditText.setEnabled(true);
                mNotes2EditText.setEnabled(true);
                mDistanceToChronoEditText.setEnabled(true);
                mBallisticCoefficientEditText.setEnabled(true);
                mBallisticWeightEditText.setEnabled(true);
                mBulletLookupButton.setEnabled(true);
                mAltitudeEditText.setEnabled(true);
                mStartButton.setEnabled(true);
                mEndButton.setEnabled(false);
                getActivity().supportInvalidateOptionsMenu();
                break;
            default:
                break;
        }
    }

    /**
     * ShowMore and ShowLess keep sShowMore in step with the section's visibility and refresh the
     * menu title.
     */
    void ShowMore() {
        mMoreLayout.setVisibility(View.VISIBLE);
        sShowMore = true;
        getActivity().supportInvalidateOptionsMenu();
    }

    void ShowLess() {
        mMoreLayout.setVisibility(View.GONE);
        sShowMore = false;
        getActivity().supportInvalidateOptionsMenu();
    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getActivity().getCurrentFocus();
        //If no view currently has focus, there is no keyboard to hide
        if (view == null)
            return;
        // Clearing focus fires the focused field's focus listener, so an edited number is
        // reformatted before the keyboard goes away.
        view.clearFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Writes the date and time on two lines into action bar tab 1. The date order and 12- or
     * 24-hour clock come from Settings: any date setting other than ddmmyy gives "MM-dd-yyyy", and
     * any time setting other than _24h gives "hh:mm:ss a". Locale.US fixes the AM/PM marker.
     */
    void SetTitleAsDate(Date date) {
        String datePattern = null;
        String timePattern = null;
        ActionBar.Tab tab = ((ActionBarActivity) getActivity()).getSupportActionBar().getTabAt(1);
        ChronoSettings chronoSettings = ChronoSettingsStore.get(getActivity()).getChronoSettings();
        switch (chronoSettings.mDateFmtType) {
            case ddmmyy:
                datePattern = "dd-MM-yyyy";
                break;
            default:
                datePattern = "MM-dd-yyyy";
                break;
        }

        switch (chronoSettings.mTimeFmtType) {
            case _24h:
                timePattern = "HH:mm:ss";
                break;
            default:
                timePattern = "hh:mm:ss a";
                break;
        }

        tab.setText(new SimpleDateFormat(String.format("%s\n%s", datePattern, timePattern), Locale.US).format(date));
    }

    /**
     * The order matters. getConditions returns early once mIsRunning is true, so it must run
     * before SetState(RUN_STATE). The fetch blocks here until it finishes or times out, and its
     * result is then copied into the new group.
     */
    void Start() {
        Date now = new Date();
        SetTitleAsDate(now);
        // Clearing the timestamp forces a fresh fetch instead of reusing cached conditions.
        mConditionsLastUpdated = null;
        getConditions();
        mPreviousShot = null;
        // With mPreviousShot null, the header goes back to the unit labels for the new group.
        updateShotVelocity();
        SetState(RUN_STATE);
        // A new group is not linked to a template, so a later SaveAsTemplate creates one unless a
        // template is loaded again.
        mChronoTemplateUUID = null;
        mChronoData = new ChronoData();
        mChronoData.setDate(now);
        mChronoData.setDescription(mDescriptionEditText.getText().toString());
        mChronoData.setNotes1(mNotes1EditText.getText().toString());
        mChronoData.setNotes2(mNotes2EditText.getText().toString());
        // Unparsable numbers fall back to 0 for distance and altitude and to 1 for the ballistic
        // coefficient. These are the same defaults the focus listeners write.
        String fString = mDistanceToChronoEditText.getText().toString();
        try {
            mChronoData.setDistanceToChrono(Float.parseFloat(fString));
        } catch (NumberFormatException ex) {
            mChronoData.setDistanceToChrono(0.0f);
        }
        fString = mBallisticCoefficientEditText.getText().toString();
        try {
            mChronoData.setBallisticCoefficient(Float.parseFloat(fString));
        } catch (NumberFormatException ex) {
            mChronoData.setBallisticCoefficient(1.0f);
        }
        // sWeight is assigned here and in setUIForChronoData and feeds every energy and PF figure,
        // both in the header and in each list row. An unparsable weight leaves it at 0, so energy
        // then shows 0.00.
        float weight = 0;
        fString = mBallisticWeightEditText.getText().toString();
        try {
            mChronoData.setWeight(weight = Float.parseFloat(fString));
        } catch (NumberFormatException ex) {
            mChronoData.setWeight(0.0f);
        } sWeight = weight;
        fString = mAltitudeEditText.getText().toString();
        try {
            mChronoData.setAltitude(Float.parseFloat(fString));
        } catch (NumberFormatException ex) {
            mChronoData.setAltitude(0.0f);
        }
        // Copies the conditions fetched above. They are not refreshed while the group runs,
        // because getConditions returns early in that state.
        mChronoData.setTemperature(mCurrentConditions.getTemperature());
        mChronoData.setBarometricPressure(mCurrentConditions.getBarometricPressure());
        // If CursorAdapter, use swapCursor(Cursor cursor) to assign a new Cursor to adapter after calling changeCursor()
        ShotAdapter adapter = new ShotAdapter(mChronoData.getShots());
        mListView.setAdapter(adapter);
        UpdateStats();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CREATE_BULLET_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data == null)
                            return;

                        // The returned array must hold at least eight entries. Entries 1 and 0
                        // form the description; 1, 0, 2, 3 and 5 form the notes; entry 3 is the
                        // weight and entry 7 the ballistic coefficient.
                        String[] strings = data.getStringArrayExtra("com.example.bulletlookup.bullet_info");
                        String description = String.format("%s %s", strings[1].trim(), strings[0].trim());
                        String notes = String.format("%s %s %s %s %s", strings[1].trim(),
                                strings[0].trim(),
                                strings[2].trim(),
                                strings[3].trim(),
                                strings[5].trim());
                        mDescriptionEditText.setText(description);
                        mNotes1EditText.setText(notes);
                        mBallisticWeightEditText.setText(strings[3].trim());
                        mBallisticCoefficientEditText.setText(strings[7].trim());

                        Toast.makeText(getActivity(), "Success.", Toast.LENGTH_LONG).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getActivity(), "Action cancelled.", Toast.LENGTH_LONG).show();
                        break;
                    // Result code 65535 is reported as an error. Any other unlisted code is
                    // ignored.
                    case 65535:
                        Toast.makeText(getActivity(), "Error.", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
                break;
            case BULLET_LOOKUP_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (data == null)
                            return;

                        // Same array layout as the create-bullet result, read under this
                        // activity's own extra key.
                        String[] strings = data.getStringArrayExtra("com.bririria.chrono.bulletlookupfragment.bullet_info");
                        String description = String.format("%s %s", strings[1].trim(), strings[0].trim());
                        String notes = String.format("%s %s %s %s %s", strings[1].trim(),
                                strings[0].trim(),
                                strings[2].trim(),
                                strings[3].trim(),
                                strings[5].trim());
                        mDescriptionEditText.setText(description);
                        mNotes1EditText.setText(notes);
                        mBallisticWeightEditText.setText(strings[3].trim());
                        mBallisticCoefficientEditText.setText(strings[7].trim());

                        Toast.makeText(getActivity(), "Success.", Toast.LENGTH_LONG).show();
                        break;
                    // Result 129 passes the returned bullet array on to CreateBulletActivity,
                    // whose answer comes back under CREATE_BULLET_REQUEST_CODE. Result 128 opens
                    // that activity with no data.
                    case 129:
                        if (data == null)
                            return;

                        String[] s = data.getStringArrayExtra("com.bririria.chrono.bulletlookupfragment.bullet_info");
                        Intent i = new Intent(getActivity(), CreateBulletActivity.class);
                        i.putExtra("com.example.bulletlookup.bullet_info", s);
                        startActivityForResult(i, CREATE_BULLET_REQUEST_CODE);
                        break;
                    case 128:
                        startActivityForResult(new Intent(getActivity(), CreateBulletActivity.class), CREATE_BULLET_REQUEST_CODE);
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getActivity(), "Action cancelled.", Toast.LENGTH_LONG).show();
                        break;
                    case 65535:
                        Toast.makeText(getActivity(), "Error.", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
                break;
            case VIEW_TEMPLATE_REQUEST_CODE:
                // Any result that carries data is treated as a chosen template; the result code is
                // not checked.
                if (data == null)
                    return;

                // Fills the form from the stored template and remembers its id, so SaveAsTemplate
                // later offers to replace it. Altitude keeps its current value.
                UUID chronoDataId = (UUID) data.getSerializableExtra("com.bririria.chrono.savedtemplatesfragment.chronodata_id");
                ChronoDataStore store = ChronoDataStore.get(getActivity());
                ChronoData chronoData = store.getItem(chronoDataId);
                String s = chronoData.getDescription();
                s = s.trim();
                mDescriptionEditText.setText(s);
                s = chronoData.getNotes1();
                s = s.trim();
                mNotes1EditText.setText(s);
                s = chronoData.getNotes2();
                s = s.trim();
                mNotes2EditText.setText(s);
                s = chronoData.getDistanceToChronoAsString();
                mDistanceToChronoEditText.setText(s);
                s = chronoData.getBallisticCoefficientAsString();
                mBallisticCoefficientEditText.setText(s);
                s = chronoData.getWeightAsString();
                mBallisticWeightEditText.setText(s);
                mChronoTemplateUUID = chronoData.getId();
                break;
            // Both outcomes save and end the group. Only RESULT_OK sets a group size, which is 0
            // if the extra is absent.
            case GROUP_SIZE_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        float f = data.getFloatExtra("com.bririria.chrono.number", 0.0f);
                        mChronoData.setGroupSize(f);
                        Save();
                        break;
                    default:
                        Save();
                        break;
                }
                break;
            default:
                break;
        }
    }

    void BeginSave() {
        Save();
    }

    /**
     * Adds the running group to ChronoDataStore and persists the store, then End resets the screen
     * and drops mChronoData. mChronoData must be non-null when this runs.
     */
    void Save() {
        ChronoDataStore store = ChronoDataStore.get(getActivity());
        store.addItem(mChronoData);
        store.save();
        Toast.makeText(getActivity(), R.string.new_group_saved, Toast.LENGTH_SHORT).show();
        End();
    }

    /**
     * Writes the same form defaults that viewDidLoad writes, except altitude, which is left as it
     * is, and unlinks any template.
     */
    void makeNew() {
        mDescriptionEditText.setText("");
        mNotes1EditText.setText("");
        mNotes2EditText.setText("");
        float f = 0.00f;
        mDistanceToChronoEditText.setText(String.format(Locale.US, "%.2f", f));
        f = 1.000f;
        mBallisticCoefficientEditText.setText(String.format(Locale.US, "%.3f", f));
        f = 0.000f;
        mBallisticWeightEditText.setText(String.format(Locale.US, "%.3f", f));
        mChronoTemplateUUID = null;
    }

    /**
     * Overwrites the stored template in place with the form values and the current time, then
     * saves the whole store. An unknown id does nothing. The parse fallbacks match Start, an empty
     * description becomes "UNDEFINED", and altitude is not stored.
     */
    void UpdateExistingTemplate(UUID uuid) {
        ChronoDataStore cds = ChronoDataStore.get(getActivity());
        ChronoData cd = cds.getItem(uuid);

        if (cd == null)
            return;

        cd.setDate(new Date());
        cd.setType(1);
        String fString = mDescriptionEditText.getText().toString();
        if (fString.length() == 0)
            fString = "UNDEFINED";

        cd.setDescription(fString);
        cd.setNotes1(mNotes1EditText.getText().toString());
        cd.setNotes2(mNotes2EditText.getText().toString());
        fString = mDistanceToChronoEditText.getText().toString();
        try {
            cd.setDistanceToChrono(Float.parseFloat(fString));
        } catch (NumberFormatException ex) {
            cd.setDistanceToChrono(0.0f);
        }
        fString = mBallisticCoefficientEditText.getText().toString();
        try {
            cd.setBallisticCoefficient(Float.parseFloat(fString));
        } catch (NumberFormatException ex) {
            cd.setBallisticCoefficient(1.0f);
        }
        fString = mBallisticWeightEditText.getText().toString();
        try {
            cd.setWeight(Float.parseFloat(fString));
        } catch (NumberFormatException ex) {
            cd.setWeight(0.0f);
        }

        cds.save();
        mChronoTemplateUUID = cd.getId();
        Toast.makeText(getActivity(), R.string.new_template_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a separate ChronoData from the form, with type 1 as in UpdateExistingTemplate, adds
     * it to the store, and links the form to the new id. A second save of the same form therefore
     * offers Replace.
     */
    void CreateNewTemplate() {
        ChronoDataStore store = ChronoDataStore.get(getActivity());
        ChronoData chrono = new ChronoData();
        Date now = new Date();
        chrono.setDate(now);
        chrono.setType(1);
        String fString = mDescriptionEditText.getText().toString();
        if (fString.length() == 0)
            fString = "UNDEFINED";

        chrono.setDescription(fString);
        chrono.setNotes1(mNotes1EditText.getText().toString());
        chrono.setNotes2(mNotes2EditText.getText().toString());
        fString = mDistanceToChronoEditText.getText().toString();
        try {
            chrono.setDistanceToChrono(Float.parseFloat(fString));
        } catch (NumberFormatException ex) {
            chrono.setDistanceToChrono(0.0f);
        }
        fString = mBallisticCoefficientEditText.getText().toString();
        try {
            chrono.setBallisticCoefficient(Float.parseFloat(fString));
        } catch (NumberFormatException ex) {
            chrono.setBallisticCoefficient(1.0f);
        }
        fString = mBallisticWeightEditText.getText().toString();
        try {
            chrono.setWeight(Float.parseFloat(fString));
        } catch (NumberFormatException ex) {
            chrono.setWeight(0.0f);
        }

        store.addItem(chrono);
        store.save();
        mChronoTemplateUUID = chrono.getId();
        Toast.makeText(getActivity(), R.string.new_template_saved, Toast.LENGTH_SHORT).show();
    }

    void SaveAsTemplate() {
        ChronoDataStore store = ChronoDataStore.get(getActivity());
        // There are three cases: no linked id creates a template; a linked id that is no longer in
        // the store also creates one; a linked id that is still there asks whether to Replace
        // (item 0) or Create New (item 1).
        if (mChronoTemplateUUID == null) {
            CreateNewTemplate();
        } else {
            ChronoData existingTemplate = store.getItem(mChronoTemplateUUID);
            if (existingTemplate == null) {
                CreateNewTemplate();
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Template already exists...");

            builder.setItems(new CharSequence[]{"Replace", "Create New"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            UpdateExistingTemplate(mChronoTemplateUUID);
                            break;
                        case 1:
                            CreateNewTemplate();
                            break;
                        default:
                            break;
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    /**
     * SetState(IDLE_STATE) clears mIsRunning before the final getConditions call, which would
     * otherwise return early. The title of whichever tab is selected is reset.
     */
    void End() {
        SetState(IDLE_STATE);
        mPreviousShot = null;
        updateShotVelocity();
        int index = ((ActionBarActivity) getActivity()).getSupportActionBar().getSelectedNavigationIndex();
        ActionBar.Tab tab = ((ActionBarActivity) getActivity()).getSupportActionBar().getTabAt(index);
        tab.setText(R.string.title_section2);
        // Clearing the timestamp and the group makes the final getConditions call fetch afresh for
        // the next group.
        mConditionsLastUpdated = null;
        mChronoData = null;
        // Removing the adapter empties the list. The shot receiver ignores shots until Start
        // creates a new group.
        mListView.setAdapter(null);
        ZeroStats();
        getConditions();
    }

    /**
     * Binds the views, writes the form defaults, installs the listeners, and starts location
     * updates when Settings ask for latitude and longitude. It then shows either an empty idle
     * screen or a group restored by onCreate.
     */
    public void viewDidLoad(View v) {
        mTemperatureTextField = (TextView) v.findViewById(R.id.temperature_textview);
        mBarometricPressureTextField = (TextView) v.findViewById(R.id.barometric_pressure_textview);
        mProgressBar1 = (ProgressBar) v.findViewById(R.id.progressBar1);
        mMoreLayout = v.findViewById(R.id.more_layout);
        // sShowMore is static, so a section expanded before the view was recreated opens again.
        if (sShowMore)
            ShowMore();
        mDescriptionEditText = (EditText) v.findViewById(R.id.new_group_description);
        mNotes1EditText = (EditText) v.findViewById(R.id.new_group_notes1);
        mNotes2EditText = (EditText) v.findViewById(R.id.new_group_notes2);
        mDistanceToChronoEditText = (EditText) v.findViewById(R.id.new_group_distance_to_chrono);
        mDistanceToChronoEditText.setText(String.format(Locale.US, "%.2f", 0.00f));
        mBallisticCoefficientEditText = (EditText) v.findViewById(R.id.new_group_ballistic_coefficient);
        mBallisticCoefficientEditText.setText(String.format(Locale.US, "%.3f", 1.000f));
        mAltitudeEditText = (EditText) v.findViewById(R.id.new_group_altitude);
        mAltitudeEditText.setText("0");
        mBulletLookupButton = (ImageButton) v.findViewById(R.id.lookupBulletButton);
        mBallisticWeightEditText = (EditText) v.findViewById(R.id.new_group_weight);
        mBallisticWeightEditText.setText(String.format(Locale.US, "%.3f", 0.000f));
        mEnergyTextField = (TextView) v.findViewById(R.id.new_group_energy);
        // Both header fields start red and turn black only when a sync broadcast reports SYNCED or
        // CONNECTED.
        mEnergyTextField.setBackgroundColor(Color.RED);
        mVelocityTextView = (TextView) v.findViewById(R.id.new_group_velocity);
        mVelocityTextView.setBackgroundColor(Color.RED);
        mStartButton = (Button) v.findViewById(R.id.start_button);
        mEndButton = (Button) v.findViewById(R.id.end_button);
        mListView = (ListView) v.findViewById(R.id.new_group_listView);
        // While a finger is down on the list, the parent may not intercept, so an enclosing scroll
        // view does not take over the list's scrolling. The event is passed to the list itself and
        // always reported as handled.
        mListView.setOnTouchListener(new ListView.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                    case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }

                v.onTouchEvent(event);

                return true;
            }
        });
        mAverageTextView = (TextView) v.findViewById(R.id.new_group_avg_TextView);
        mStdDevTextView = (TextView) v.findViewById(R.id.new_group_stddev_TextView);
        mMinTextView = (TextView) v.findViewById(R.id.new_group_min_TextView);
        mMaxTextView = (TextView) v.findViewById(R.id.new_group_max_TextView);
        mSpreadTextView = (TextView) v.findViewById(R.id.new_group_spread_TextView);
        mShotsPSecTextView = (TextView) v.findViewById(R.id.new_group_shotpsec_TextView);
        mMuzzleVelocityTextView = (TextView) v.findViewById(R.id.new_group_muzzlevelocity_TextView);

        mBulletLookupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), BulletLookupActivity.class);
                startActivityForResult(i, BULLET_LOOKUP_REQUEST_CODE);
            }
        });
        // On losing focus the altitude is reformatted to one decimal, so "12.345" becomes "12.3"
        // and text that does not parse becomes "0.0". Negative values are kept.
        mAltitudeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float fval;
                if (!hasFocus) {
                    try {
                        String text = mAltitudeEditText.getText().toString();
                        fval = Float.valueOf(text);
                        mAltitudeEditText.setText(String.format(Locale.US, "%.1f", fval));
                    } catch (NumberFormatException ex) {
                        mAltitudeEditText.setText(String.format(Locale.US, "%.1f", 0.0f));
                    }
                }
            }
        });
        // Negative distances are clamped, so "-3" becomes "0.00". Unparsable text also becomes
        // "0.00".
        mDistanceToChronoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float fval;
                if (!hasFocus) {
                    try {
                        String text = mDistanceToChronoEditText.getText().toString();
                        fval = Float.valueOf(text);
                        if (fval < 0.0f)
                            fval = 0.0f;
                        mDistanceToChronoEditText.setText(String.format(Locale.US, "%.2f", fval));
                    } catch (NumberFormatException ex) {
                        mDistanceToChronoEditText.setText(String.format(Locale.US, "%.2f", 0.0f));
                    }
                }
            }
        });
        // Zero or negative coefficients become "1.000", matching the default used in Start and the
        // templates.
        mBallisticCoefficientEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float fval;
                if (!hasFocus) {
                    try {
                        String text = mBallisticCoefficientEditText.getText().toString();
                        fval = Float.valueOf(text);
                        if (fval <= 0.0f)
                            fval = 1.0f;
                        mBallisticCoefficientEditText.setText(String.format(Locale.US, "%.3f", fval));
                    } catch (NumberFormatException ex) {
                        mBallisticCoefficientEditText.setText(String.format(Locale.US, "%.3f", 1.0f));
                    }
                }
            }
        });
        // Negative weights are clamped to "0.000", and text that does not parse also becomes
        // "0.000".
        mBallisticWeightEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                float fval;
                if (!hasFocus) {
                    try {
                        String text = mBallisticWeightEditText.getText().toString();
                        fval = Float.valueOf(text);
                        if (fval <= 0.0f)
                            fval = 0.0f;
                        mBallisticWeightEditText.setText(String.format(Locale.US, "%.3f", fval));
                    } catch (NumberFormatException ex) {
                        mBallisticWeightEditText.setText(String.format(Locale.US, "%.3f", 0.0f));
                    }
                }
            }
        });
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Start();
            }
        });
        // "Save Group" goes through BeginSave; "Delete Group" ends the group without storing it.
        // Cancel leaves the group running.
        mEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Context context = v.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select Action...");
                builder.setItems(new CharSequence[]{"Save Group", "Delete Group"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                BeginSave();
                                break;
                            case 1:
                                Toast.makeText(getActivity(), R.string.new_group_deleted, Toast.LENGTH_SHORT).show();
                                End();
                                break;
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });

        // The progress bar stays hidden until getConditions starts a fetch.
        mProgressBar1.setVisibility(View.INVISIBLE);

        // End stays disabled until Start, or until setUIForChronoData puts the fragment in the
        // running state.
        mEndButton.setEnabled(false);
        ChronoSettingsStore store = ChronoSettingsStore.get(getActivity());

        if (store.getChronoSettings().mLocType == ChronoSettings.LocType.latlong)
            mHasLocationServices = true;
        else
            mHasLocationServices = false;

        // Settings are switched to zip and saved before updates are requested.
        // finalizeLocationServices sets them back to latlong only when it actually requests
        // updates, so a pending or refused permission leaves Settings on zip.
        if (mHasLocationServices) {
            store.getChronoSettings().mLocType = ChronoSettings.LocType.zip;
            store.save();
            setLocationServices();
        }

        updateShotVelocity();

        // A group restored by onCreate is shown in the running state. Otherwise the statistics are
        // zeroed and conditions fetched.
        if (mChronoData == null) {
            ZeroStats();
            getConditions();
        } else {
            Log.d(TAG, "Resuming State...");
            setUIForChronoData();
        }
    }

    /**
     * Puts a group back on screen in the running state, its temperature in the unit Settings chose.
     */
    void setUIForChronoData() {
        if (mChronoData == null)
            return;

        // RUN_STATE is set first so the fields are disabled as they are filled. mIsRunning also
        // stops getConditions from replacing the group's stored conditions.
        SetState(RUN_STATE);
        Date date = mChronoData.getDate();
        SetTitleAsDate(date);
        String s = mChronoData.getDescription();
        s = s.trim();
        mDescriptionEditText.setText(s);
        s = mChronoData.getNotes1();
        s = s.trim();
        mNotes1EditText.setText(s);
        s = mChronoData.getNotes2();
        s = s.trim();
        mNotes2EditText.setText(s);
        if (ChronoSettingsStore.get(getActivity()).getChronoSettings().mTempFmtType == ChronoSettings.TempFormatType.C)
            mTemperatureTextField.setText(mChronoData.getTemperatureInCAsString());
        else
            mTemperatureTextField.setText(mChronoData.getTemperatureInFAsString());
        mAltitudeEditText.setText(mChronoData.getAltitudeAsString());
        mBarometricPressureTextField.setText(mChronoData.getBarometricPressureAsString());
        s = mChronoData.getDistanceToChronoAsString();
        mDistanceToChronoEditText.setText(s);
        s = mChronoData.getBallisticCoefficientAsString();
        mBallisticCoefficientEditText.setText(s);
        s = mChronoData.getWeightAsString();
        mBallisticWeightEditText.setText(s);
        // sWeight must match this group before the adapter below draws its rows and the header
        // computes energy.
        sWeight = mChronoData.getWeight();
        // If CursorAdapter, use swapCursor(Cursor cursor) to assign a new Cursor to adapter after calling changeCursor()
        ShotAdapter adapter = new ShotAdapter(mChronoData.getShots());
        mListView.setAdapter(adapter);
        UpdateStats();
    }

    /**
     * This is the only place the location setting is saved as latlong. When both providers exist,
     * both are registered, and the last known location is taken from the network provider first,
     * then from GPS.
     */
    void finalizeLocationServices(long minTimeInMillis, float minDistanceInMeters) {
        Location location;
        ChronoSettingsStore store = ChronoSettingsStore.get(getActivity());
        store.getChronoSettings().mLocType = ChronoSettings.LocType.latlong;
        store.save();

        Log.d(TAG, String.format("setLocationServices() called. [minTime=%d minDistance=%.2f]",
                minTimeInMillis, minDistanceInMeters));
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        boolean hasNetworkProvider = manager.getProvider(LocationManager.NETWORK_PROVIDER) != null;
        boolean hasGpsProvider = manager.getProvider(LocationManager.GPS_PROVIDER) != null;

        if (hasGpsProvider && hasNetworkProvider) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (location == null)
                location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeInMillis, minDistanceInMeters, locationListener);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeInMillis, minDistanceInMeters, locationListener);
        } else if (hasGpsProvider) {
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeInMillis, minDistanceInMeters, locationListener);
        } else if (hasNetworkProvider) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeInMillis, minDistanceInMeters, locationListener);
        } else {
            // With neither provider present, nothing is registered and mCurrentLocation keeps its
            // previous value.
            Log.d(TAG, "setLocationServices() called. [nil]");
            return;
        }

        // A cached location seeds mCurrentLocation so getConditions can use it before the first
        // callback. If there is none, getConditions keeps its default coordinates.
        if (location != null) {
            mCurrentLocation = location;
            Log.d(TAG, String.format("setLocationServices() called. [lat=%f long=%f]", location.getLatitude(), location.getLongitude()));
        } else {
            Log.d(TAG, "setLocationServices() called. [lastKnown = nil]");
        }
    }

    /**
     * With 0 ms and 0 m, the first registration reports locations as soon as they arrive. The
     * listener narrows the limits after the first one.
     */
    void setLocationServices() {
        setLocationServices(0, 0);
    }

    /**
     * On Android O and later, without ACCESS_FINE_LOCATION this method only asks for the
     * permission, showing the rationale dialog first when the system says one is due, and
     * registers nothing. With the permission, or on earlier versions, it registers directly.
     */
    void setLocationServices(long minTimeInMillis, float minDistanceInMeters) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    new AlertDialog.Builder(getActivity(), R.style.CustomDialog).setMessage(getActivity().getApplication().getResources().getString(R.string.permission_access_location)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                        }
                    }).show();
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
            } else {
                finalizeLocationServices(minTimeInMillis, minDistanceInMeters);
            }
        } else {
            finalizeLocationServices(minTimeInMillis, minDistanceInMeters);
        }
    }

    void unsetLocationServices() {
        Log.d(TAG, "unsetLocationServices() called.");
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // removeUpdates drops this listener from every provider it was registered with.
        lm.removeUpdates(locationListener);
    }

    /**
     * Refreshes conditions only when idle; a running group keeps the conditions it started with.
     */
    @Override
    public void viewDidAppear() {
        if (mChronoData != null)
            return;

        getConditions();
    }

    @Override
    public void viewWillAppear() {
    }

    @Override
    public void viewDidDisappear() {

    }

    @Override
    public void viewWillDisappear() {

    }

    /**
     * Draws one row per shot of the group's list. It is an inner class so it can reach
     * getActivity, and it reads the static sShowPF and sWeight, which must be current before the
     * adapter is notified.
     */
    public class ShotAdapter extends ArrayAdapter<ChronoShot> {
        static final String TAG = "ShotAdapter";

        public ShotAdapter(ArrayList<ChronoShot> shots) {
            // Resource id 0 is passed because getView inflates list_item_shot itself.
            super(getActivity(), 0, shots);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_shot, null);
            }

            ChronoShot c = getItem(position);
            // Shots are stored newest first, so row numbers count down: with 3 shots, position 0
            // shows 3 and position 2 shows 1.
            position = getCount() - position;
            TextView textView = (TextView) convertView.findViewById(R.id.count_textView);
            textView.setText(String.format("%d", position));
            textView = (TextView) convertView.findViewById(R.id.velocity_textView);
            textView.setTextColor(Color.BLACK);
            // Velocities near Short.MAX_VALUE encode device error codes
            switch (c.getVelocity()) {
                case 32757:
                case 32761:
                case 32762:
                case 32763:
                case 32764:
                case 32765:
                case 32766:
                {
                    textView.setTextColor(Color.RED);
                    // Reverses the encoding used in the shot receiver: velocity 32757 gives "ERROR
                    // 10". A code outside 1 to 6 and 10 falls through to default and is drawn as a
                    // velocity.
                    textView.setText(String.format("ERROR %d", Short.MAX_VALUE - c.getVelocity()));
                }
                    break;
                default:
                {
                    // Settings are read for every row, so a unit change takes effect on the next
                    // redraw.
                    ChronoSettings chronoSettings = ChronoSettingsStore.get(getActivity()).getChronoSettings();
                    switch (chronoSettings.mUnitType) {
                        case imperial:
                        {
                            float energy;

                            if (sShowPF) {
                                // PF in this mode: velocity 1000 and weight 150 give 1000 * 150 /
                                // 1000 = 150.00.
                                energy = c.getVelocity() * sWeight / 1000.0f;
                            } else { // ft-lbs
                                // Worked example: weight 150 and velocity 1000 give 150 * 0.5 *
                                // 1,000,000 * 4.4416615e-06, about 333.12.
                                energy = sWeight * 0.5f * (c.getVelocity() * c.getVelocity()) * 4.4416615e-06f;
                            }

                            textView.setText(String.format("%s / %.2f", c.getVelocityFAsString(), energy));
                        }
                            break;
                        case metric:
                        {
                            float energy;

                            if (sShowPF) {
                                // PF uses getVelocity here too, not getVelocityM, so PF values are
                                // the same in both unit modes.
                                energy = c.getVelocity() * sWeight / 1000.0f;
                            } else { // joules
                                // Worked example: weight 150 and getVelocityM 300 give 150 *
                                // 0.064799 / 1000 * 0.5 * 90,000, about 437.39.
                                energy = sWeight * 0.064799f / 1000.0f * (0.5f * (c.getVelocityM()  * c.getVelocityM()));
                            }

                            textView.setText(String.format("%s / %.2f", c.getVelocityMAsString(), energy));
                        }
                            break;
                        default:
                            break;
                    }
                }
                    break;
            }

            return convertView;
        }
    }

    /**
     * Fills the header from the newest shot, using the same energy and PF formulas as ShotAdapter.
     * With no shot yet it shows the unit labels for the current mode.
     */
    void updateShotVelocity() {
        // While the last shot broadcast carried an error, both fields show the error text in red
        // and nothing else is updated.
        if (sError) {
            mVelocityTextView.setText(R.string.error);
            mVelocityTextView.setTextColor(Color.RED);
            mEnergyTextField.setText(R.string.error);
            mEnergyTextField.setTextColor(Color.RED);
            return;
        } else {
            // Restores white text after an error, since the error branch leaves both fields red.
            mVelocityTextView.setTextColor(Color.WHITE);
            mEnergyTextField.setTextColor(Color.WHITE);
        }


        ChronoSettings chronoSettings = ChronoSettingsStore.get(getActivity()).getChronoSettings();

        if (mPreviousShot == null) {
            switch (chronoSettings.mUnitType) {
                case imperial:
                    mVelocityTextView.setText(R.string.velocityFPS);

                    if (sShowPF)
                        mEnergyTextField.setText(R.string.energyPF);
                    else
                        mEnergyTextField.setText(R.string.energyFTLBS);
                    break;
                case metric:
                    mVelocityTextView.setText(R.string.velocityMPS);

                    if (sShowPF)
                        mEnergyTextField.setText(R.string.energyPF);
                    else
                        mEnergyTextField.setText(R.string.energyJoules);
                    break;
                default:
                    break;
            }
        } else {
            float energy;

            switch (chronoSettings.mUnitType) {
                case imperial:
                    mVelocityTextView.setText(mPreviousShot.getVelocityFPSAsString());
                    if (sShowPF) {
                        energy = mPreviousShot.getVelocity() * sWeight / 1000.0f;
                        mEnergyTextField.setText(String.format("%.2f PF", energy));
                    } else {
                        energy = sWeight * 0.5f * (mPreviousShot.getVelocity() * mPreviousShot.getVelocity()) * 4.4416615e-06f;
                        mEnergyTextField.setText(String.format("%.2f FT-LBS", energy));
                    }

                    break;
                case metric:
                    mVelocityTextView.setText(mPreviousShot.getVelocityMPSAsString());
                    if (sShowPF) {
                        energy = mPreviousShot.getVelocity() * sWeight / 1000.0f;
                        mEnergyTextField.setText(String.format("%.2f PF", energy));
                    } else {
                        energy = sWeight * 0.064799f / 1000.0f * (0.5f * (mPreviousShot.getVelocityM()  * mPreviousShot.getVelocityM()));
                        mEnergyTextField.setText(String.format("%.2f joules", energy));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any exception, including a null NetworkInfo when no network is active, reports false.
     */
    boolean hasNetworkConnectivity() {
        ConnectivityManager conMgr = null;
        NetworkInfo netInfo = null;
        boolean isActive = false;

        try {
            conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            netInfo = conMgr.getActiveNetworkInfo();
            isActive = netInfo.isConnectedOrConnecting();
        } catch (Exception ex) {
            Log.d(TAG, "hasNetworkConnectivity() exception.");
        }

        return isActive;
    }

    /**
     * Runs on the caller's thread and can block it for about five seconds while a fetch runs. It
     * is skipped entirely while a group is running.
     */
    void getConditions() {
        if (mIsRunning) {
            Log.d(TAG, "getConditions() no update required. [mIsRunning=1]");
            return;
        }

        // Offline, the placeholder conditions from the no-argument constructor are stored and
        // shown, and the timestamp is cleared so the next call tries again.
        if (!hasNetworkConnectivity()) {
            Toast.makeText(getActivity(), R.string.conditions_unavailable, Toast.LENGTH_SHORT).show();
            mCurrentConditions = new WeatherConditions();
            mTemperatureTextField.setText(mCurrentConditions.getTemperatureInCAsString());
            mBarometricPressureTextField.setText(mCurrentConditions.getBarometricPressureAsString());
            mConditionsLastUpdated = null;
            return;
        }

        float latitude;
        float longitude;

        ChronoSettings settings = ChronoSettingsStore.get(getActivity()).getChronoSettings();

        // The default coordinates apply only when no location is known, and only in latlong mode;
        // zip mode builds conditions from the zip code.
        if (mCurrentLocation == null) {
            latitude = 37.422f;
            longitude = -122.084f;
            Log.d(TAG, "getConditions() default Lat/Long will be used. [mCurrentLocation = nil]");
        } else {
            latitude = (float)mCurrentLocation.getLatitude();
            longitude = (float)mCurrentLocation.getLongitude();
        }

        if (mConditionsLastUpdated == null) {
            Log.d(TAG, String.format("getConditions() update required. [mConditionsLastUpdated=null loc=%s]", settings.mLocType));
            mConditionsLastUpdated = new Date();
        } else {
            Date date = new Date();
            long msec = date.getTime();
            long msec2 = mConditionsLastUpdated.getTime();
            // Elapsed whole seconds: 299 s since the last update reuses the cache, while 300 s or
            // more fetches again.
            long interval = (msec - msec2) / 1000;
            boolean updateRequired = false;
            if (interval < UPDATEINTERVAL)
                updateRequired = false;
            else
                updateRequired = true;

            // A zip mode change also forces a fetch, as does any mismatch between the Settings
            // location mode and the type of the cached conditions.
            if (settings.mLocType == ChronoSettings.LocType.zip && mCurrentConditions.getType() == WeatherConditions.Type.zipcode) {
                String zip1 = settings.mZipCode;
                String zip2 = mCurrentConditions.getZipCode();
                if (!zip1.equals(zip2)) {
                    Log.d(TAG, String.format("getConditions() update required. [%s != %s]", zip2, zip1));
                    updateRequired = true;
                }
            } else if (settings.mLocType == ChronoSettings.LocType.latlong && mCurrentConditions.getType() == WeatherConditions.Type.latlong) {
            } else {
                Log.d(TAG, String.format("getConditions() update required. [%s != %s]", settings.mLocType, mCurrentConditions.getType()));
                updateRequired = true;
            }

            // Reuses the cached conditions, shown in the temperature unit from Settings.
            if (!updateRequired) {
                Log.d(TAG, String.format("getConditions() no update required. [interval=%d type=%s]", interval, settings.mLocType));
                switch (settings.mTempFmtType) {
                    case C:
                        mTemperatureTextField.setText(mCurrentConditions.getTemperatureInCAsString());
                        break;
                    default:
                        mTemperatureTextField.setText(mCurrentConditions.getTemperatureInFAsString());
                        break;
                }

                mBarometricPressureTextField.setText(mCurrentConditions.getBarometricPressureAsString());
                return;
            }

            // The timestamp is taken before the fetch, so a fetch that is cancelled still counts
            // and the next attempt waits for UPDATEINTERVAL.
            mConditionsLastUpdated = new Date();
        }

        WeatherConditions conditions;
        // A blank or unparsable altitude is sent as 0.
        float altitude = 0.0f;
        try {
            altitude = Float.valueOf(mAltitudeEditText.getText().toString());
        } catch (NumberFormatException ex) {
        }

        if (settings.mLocType == ChronoSettings.LocType.zip) {
            conditions = new WeatherConditions(settings.mZipCode, altitude);
        } else {
            conditions = new WeatherConditions(latitude, longitude, altitude);
        }

        // Start stays disabled and the progress bar visible until the wait below ends.
        mStartButton.setEnabled(false);
        mProgressBar1.setVisibility(View.VISIBLE);
        final WeatherConditions currentConditions = conditions;
        // Begin runs on a separate thread while this thread polls isRunning.
        new Thread(new Runnable() {
            @Override
            public void run() {
                currentConditions.Begin();
            }
        }).start();
        // Wait up to 5 seconds for the conditions to arrive, then cancel
        long startTime, currentTime;
        startTime = currentTime = new Date().getTime();
        while (conditions.isRunning()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            // currentTime advances by 100 per pass instead of reading the clock, so the limit
            // counts sleeps. After 50 passes millis is 5000, 5000 / 1000 is 5, and the fetch is
            // cancelled.
            currentTime += 100;
            int millis = (int)(currentTime - startTime);

            if (millis / 1000 < 5)
                continue;

            Log.d(TAG, "Did Cancel getConditions() - Current weather conditions may be unavailable.");
            conditions.Cancel();
            break;
        }

        // Whatever the fetch produced, complete or cancelled, becomes the current conditions.
        mCurrentConditions = conditions;
        mStartButton.setEnabled(true);
        mProgressBar1.setVisibility(View.INVISIBLE);

        switch (settings.mTempFmtType) {
            case C:
                mTemperatureTextField.setText(conditions.getTemperatureInCAsString());
                break;
            default:
                mTemperatureTextField.setText(conditions.getTemperatureInFAsString());
                break;
        }

        mBarometricPressureTextField.setText(conditions.getBarometricPressureAsString());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(TAG, String.format("onResume() called. [mHasLocationServices=%d]", mHasLocationServices ? 1 : 0));
        super.onResume();

        // Register for shot and sync broadcasts
        IntentFilter filter = new IntentFilter("shot_event");
        // Shots are only received between onResume and onPause, since onPause unregisters both
        // receivers.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnNotification, filter);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnSyncNotification, new IntentFilter("sync_event"));

        ChronoSettingsStore store = ChronoSettingsStore.get(getActivity());
        ChronoSettings settings = store.getChronoSettings();

        // Settings switched to zip since the last registration, so location updates are stopped.
        if (mHasLocationServices == true &&
                settings.mLocType == ChronoSettings.LocType.zip) {
            mHasLocationServices = false;
            unsetLocationServices();
        }

        // This repeats the zip-then-register sequence from viewDidLoad, so the setting stays zip
        // unless finalizeLocationServices runs. mHasLocationServices is set again, so onPause and
        // onDestroy unregister.
        if (mHasLocationServices == false &&
                settings.mLocType == ChronoSettings.LocType.latlong) {
            // Marking updates as registered before the call lets onPause and onDestroy remove
            // them, even if the permission request means nothing was registered.
            mHasLocationServices = true;
            store.getChronoSettings().mLocType = ChronoSettings.LocType.zip;
            store.save();
            setLocationServices();
        }

        updateShotVelocity();

        // While idle, conditions are refreshed. With a group, its own stored conditions are shown
        // instead, and the adapter set by Start or setUIForChronoData is redrawn.
        if (mChronoData == null)
            getConditions();
        else {
            Date date = mChronoData.getDate();
            SetTitleAsDate(date);

            switch (settings.mTempFmtType) {
                case C:
                    mTemperatureTextField.setText(mChronoData.getTemperatureInCAsString());
                    break;
                default:
                    mTemperatureTextField.setText(mChronoData.getTemperatureInFAsString());
                    break;
            }

            mBarometricPressureTextField.setText(mChronoData.getBarometricPressureAsString());
            ShotAdapter adapter = (ShotAdapter) mListView.getAdapter();
            adapter.notifyDataSetChanged();
            UpdateStats();
        }

        // Runs last, so a restored session is offered only after this fragment has set up its own
        // state.
        ResumeSession();
    }

    /**
     * Writes the running group as JSON to the private file TMP, replacing earlier content. Nothing
     * is written while idle, and failures are only logged.
     */
    void CreateSession() {
        Log.d(TAG, "CreateSession()");

        if (mChronoData == null) {
            Log.d(TAG, "CreateSession() [mChronoData = null]");
            return;
        }

        try {
            Log.d(TAG, "Creating session.");
            FileOutputStream fos = getActivity().openFileOutput(TMP, Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            osw.write(mChronoData.toJSON().toString());
            osw.close();
            Log.d(TAG, "Session created.");
        } catch (Exception ex) {
            Log.d(TAG, String.format("Error encountered while creating session. [%s]", ex.getMessage()));
        }
    }

    void DeleteSession() {
        Log.d(TAG, "DeleteSession()");
        File file = getActivity().getFileStreamPath(TMP);
        if (file.exists()) {
            file.delete();
            Log.d(TAG, "Previous session deleted.");
        }
    }

    /**
     * Lines are joined without separators before JSON parsing. An IO or JSON failure returns null.
     */
    ChronoData GetPreviousSession() {
        Log.d(TAG, "GetSession()");
        ChronoData chronoData = null;
        try {
            FileInputStream fis = getActivity().openFileInput(TMP);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();

            JSONObject json = new JSONObject(sb.toString());
            chronoData = new ChronoData(json);
        } catch (IOException ex) {
            Log.d(TAG, String.format("GetPreviousSession() [IOException=%s]", ex.getMessage()));
        } catch (JSONException ex) {
            Log.d(TAG, String.format("GetPreviousSession() [JSONException=%s]", ex.getMessage()));
        }

        if (chronoData == null) {
            Log.d(TAG, "GetPreviousSession() [failed]");
        } else {
            Log.d(TAG, "GetPreviousSession() [success]");
        }

        return chronoData;
    }

    /**
     * Offers the saved group only when nothing is running. The file is deleted right after the
     * dialog is shown, before the user answers, because the parsed group is held in previousData;
     * answering No discards it. If parsing fails, the method returns before deleting, so the file
     * stays.
     */
    void ResumeSession() {
        Log.d(TAG, "ResumeSession()");
        File file = getActivity().getFileStreamPath(TMP);
        if (file.exists() && mChronoData == null) {
            final ChronoData previousData = GetPreviousSession();
            if (previousData == null) {
                Log.d(TAG, "GetPreviousSession() return null.");
                return;
            }

            FragmentActivity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Resume Session");
            builder.setMessage("Resume previous session?");
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes restores the group into the UI in the running state.
                    mChronoData = previousData;
                    setUIForChronoData();
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }

        DeleteSession();
    }

    /**
     * Receivers are removed so shots are not applied while paused. Location updates are stopped
     * and mIsInitialLocationChange reset, so the next registration starts with the fast first
     * request again. The session file is written last.
     */
    @Override
    public void onPause() {
        Log.d(TAG, String.format("onPause() called. [mHasLocationServices=%d]", mHasLocationServices ? 1 : 0));
        super.onPause();

        // Unregister shot and sync broadcasts
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnNotification);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnSyncNotification);

        if (mHasLocationServices == true) {
            mHasLocationServices = false;
            mIsInitialLocationChange = true;
            unsetLocationServices();
        }

        CreateSession();
    }
}
