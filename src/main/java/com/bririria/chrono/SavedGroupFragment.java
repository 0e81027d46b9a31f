/*
 * Shows one saved chronograph group, found by the UUID in the host activity's intent, with its
 * notes, conditions, per-shot velocities and energies, summary statistics and an optional target
 * photo. Menu items flip static flags for edit mode, an extra details panel and power factor
 * versus energy; these flags outlive view recreation and are cleared in onDestroy. Editing works
 * on a JSON copy of the stored group, and a commit dialog then writes the copy back through
 * ChronoDataStore, reloads the stored group, or keeps editing. Photos and group measurements come
 * back from other activities through onActivityResult. The share button saves the group as TXT,
 * XML or CSV in Downloads, or emails it with CSV and marked-up image attachments.
 */
package com.bririria.chrono;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that binds one ChronoData to its views and keeps the photo and measurement state of the
 * current edit in fields until commitEdit copies them into the group.
 */
public class SavedGroupFragment extends Fragment {

    /**
     * Intent extra key for the group's UUID. onCreate reads it from the hosting activity's intent,
     * not from fragment arguments, so the launcher must put a Serializable UUID under this key.
     */
    static final String EXTRA_SAVED_GROUP_ID = "com.bririria.chrono.savedgroupfragment.chronodata_id";

    private static final String TAG = "SavedGroup";

    /**
     * Fragment tag used when changeGroupSize shows the NumberPickerFragment dialog.
     */
    private static final String DIALOG_NUMBER = "number";
    /**
     * Request codes that onActivityResult uses to tell results apart: REQUEST_PHOTO comes back
     * from CameraActivity and CALC_GROUPSIZE from DragAndDrawActivity; REQUEST_NUMBER is the
     * target request code given to the number picker.
     */
    private static final int REQUEST_NUMBER = 0;
    private static final int REQUEST_PHOTO = 2;
    private static final int CALC_GROUPSIZE = 3;

    /**
     * Arguments for SetState. Read-only disables every editable field and edit enables them; any
     * other value changes nothing.
     */
    private static final int READONLY_STATE = 0;
    private static final int EDIT_STATE = 1;

    /**
     * The group on screen. onCreate loads it from the store, beginEdit replaces it with an unsaved
     * copy, and Revert points it back at the stored object; several methods return early when it
     * is null.
     */
    private ChronoData mChronoData;
    private EditText mDescriptionEditText = null;
    private EditText mNotes1EditText = null;
    private EditText mNotes2EditText = null;
    private EditText mDistanceToChronoEditText = null;
    private EditText mBallisticCoefficientEditText = null;

    private EditText mAltitudeEditText = null;
    private EditText mWeightEditText = null;

    private TextView mTemperatureTextField = null;
    private TextView mBarometricPressureTextField = null;
    private View mMoreLayout = null;
    private Button mShareButton = null;

    /**
     * The list is backed by a ShotAdapter over the group's shots, and other code reaches that
     * adapter by casting mListView.getAdapter().
     */
    private ListView mListView = null;
    private TextView mAverageTextView = null;
    private TextView mStdDevTextView = null;
    private TextView mMinTextView = null;
    private TextView mMaxTextView = null;
    private TextView mSpreadTextView = null;
    private TextView mShotsPSecTextView = null;
    private TextView mMuzzleVelocityTextView = null;
    /**
     * Editable group size. It has its own focus listener that clears the image measurement when
     * the value changes by hand.
     */
    private EditText mGroupSizeEditText = null;

    private TextView mUnitsTextView = null;


    /**
     * Photo state for the current edit. mFilename names a file in the app's private files
     * directory, as resolved through getFileStreamPath, and is null when there is no photo;
     * mOrientation is passed unchanged to PictureUtils and the image activities.
     */
    ImageButton mPhotoButton = null;
    ImageView mPhotoView = null;
    ImageButton mCalcGroupSizeButton = null;
    String mFilename = null;
    int mOrientation = 0;

    /**
     * Measurement taken on the photo. mBounds is the crop rectangle, and all four zero means
     * uncropped. mLine holds the start x,y and end x,y of the measured line. mPoints is a flat
     * list of x,y pairs, and the single-zero array stands for no points.
     */
    int[]  mBounds = {0, 0, 0, 0};
    int[]  mLine   = {0, 0, 0, 0};
    int[]  mPoints = {0};

    /**
     * Static, so these flags are shared by every instance and survive view and fragment
     * recreation. The menu titles, the details panel and the field states are rebuilt from them,
     * and onDestroy resets them.
     */
    private static boolean sShowMore;
    private static boolean sEdit;
    private static boolean sShowPF;

    /**
     * Device capabilities found in onCreateView; the share dialog uses them to choose which
     * actions to list.
     */
    private static boolean sHasTelephony;
    private static boolean sHasEmail;
    /**
     * Weight of the shown group, copied here so each ShotAdapter row can compute power factor or
     * energy. setChronoData sets it, and the weight field's focus listener updates it.
     */
    private static float   sWeight;

    @Override
    public void onDestroy() {

        // Clearing the static flags means the next fragment instance starts read-only, with the
        // panel hidden and energy shown, instead of taking on this screen's state.
        super.onDestroy();
        sShowMore = false;
        sEdit     = false;
        sShowPF   = false;
    }

    /**
     * Public no-argument constructor, which Android needs in order to re-instantiate the fragment.
     */
    public SavedGroupFragment() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_saved_group, menu);

        MenuItem smi = menu.findItem(R.id.menu_item_show_more);
        if (sShowMore) {

            smi.setTitle(R.string.show_less);
        }
        else {

            smi.setTitle(R.string.show_more);
        }

        MenuItem emi = menu.findItem(R.id.menu_item_edit_group);
        if (sEdit) {

            emi.setTitle(R.string.end_edit_group);
        }
        else {

            emi.setTitle(R.string.edit_group);
        }

        MenuItem pmi = menu.findItem(R.id.menu_item_show_saved_pf);
        if (sShowPF) {

            pmi.setTitle(R.string.showEnergy);
        }
        else {

            pmi.setTitle(R.string.showPF);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem smi = menu.findItem(R.id.menu_item_show_more);
        if (sShowMore) {

            smi.setTitle(R.string.show_less);
        }
        else {

            smi.setTitle(R.string.show_more);
        }

        MenuItem pmi = menu.findItem(R.id.menu_item_show_saved_pf);
        if (sShowPF) {

            pmi.setTitle(R.string.showEnergy);
        }
        else {

            pmi.setTitle(R.string.showPF);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean pressed = false;

        switch (item.getItemId()) {

            // Up goes back only when a parent activity is declared; the tap is reported as handled
            // either way.
            case android.R.id.home:
                if (NavUtils.getParentActivityName(getActivity()) != null) {
                    getActivity().onBackPressed();
                }
                pressed = true;
                break;

            case R.id.menu_item_edit_group:

                // Turning edit on enables the fields and switches to a copy. Turning it off opens
                // the commit dialog without leaving the screen, with sEdit already false, and the
                // dialog's No button sets it back to true.
                sEdit = !sEdit;
                if (sEdit) {

                    item.setTitle(R.string.end_edit_group);

                    SetState(EDIT_STATE);
                    beginEdit();
                }
                else {

                    item.setTitle(R.string.edit_group);

                    if (mChronoData != null) {

                        commitEdit(false);
                    }
                }

                pressed = true;
                break;

            case R.id.menu_item_show_more:

                // The panel's visibility follows the flag at once; onCreateView applies the same
                // flag again when the view is recreated.
                sShowMore = !sShowMore;
                if (sShowMore) {

                    item.setTitle(R.string.show_less);
                    mMoreLayout.setVisibility(View.VISIBLE);
                }
                else {

                    item.setTitle(R.string.show_more);
                    mMoreLayout.setVisibility(View.GONE);
                }

                pressed = true;
                break;

            case R.id.menu_item_show_saved_pf:

                // ShotAdapter reads sShowPF in every getView, so the rows are redrawn through
                // notifyDataSetChanged and the units label is rewritten to match.
                sShowPF = !sShowPF;
                if (sShowPF) {

                    item.setTitle(R.string.showEnergy);
                }
                else {

                    item.setTitle(R.string.showPF);
                }

                UpdateUnits();

                if (mChronoData != null) {

                    ShotAdapter adapter = (ShotAdapter) mListView.getAdapter();
                    adapter.notifyDataSetChanged();
                }

                pressed = true;
                break;

            default:
                pressed = super.onOptionsItemSelected(item);
                break;
        }

        return pressed;
    }

    /**
     * Clearing focus before hiding the keyboard makes the focused numeric field lose focus. Its
     * listener then parses the typed value and stores it in mChronoData, which commitEdit relies
     * on before it reads the text fields.
     */
    void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View currentFocusView = getActivity().getCurrentFocus();
        if (currentFocusView == null) {

            return;
        }

        currentFocusView.clearFocus();

        imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Pushes every field of mChronoData into the views and rebuilds the list adapter over the
     * group's shots. It also refreshes the stats and units and copies the image state into the
     * fragment's fields. The views must already be inflated; onCreateView, beginEdit and Revert
     * call it.
     */
    void setChronoData() {

        ChronoSettingsStore ss = ChronoSettingsStore.get(getActivity());
        ChronoSettings currentSettings = ss.getChronoSettings();

        SetTitleAsDate(mChronoData.getDate());

        String d = mChronoData.getDescription().trim();
        mDescriptionEditText.setText(d);

        d = mChronoData.getNotes1().trim();
        mNotes1EditText.setText(d);

        d = mChronoData.getNotes2().trim();
        mNotes2EditText.setText(d);

        // Only the F and C formats are handled; any other setting leaves the temperature text as
        // it was.
        switch (currentSettings.mTempFmtType) {

            case F :
                mTemperatureTextField.setText(mChronoData.getTemperatureInFAsString());
                break;

            case C :
                mTemperatureTextField.setText(mChronoData.getTemperatureInCAsString());
                break;
        }

        mBarometricPressureTextField.setText(mChronoData.getBarometricPressureAsString());
        mDistanceToChronoEditText.setText(mChronoData.getDistanceToChronoAsString());
        mBallisticCoefficientEditText.setText(mChronoData.getBallisticCoefficientAsString());
        mAltitudeEditText.setText(mChronoData.getAltitudeAsString());
        mWeightEditText.setText(mChronoData.getWeightAsString());
        mGroupSizeEditText.setText(mChronoData.getGroupSizeAsString());
        // Set before the adapter is created, so the first drawn rows already use this group's
        // weight.
        sWeight = mChronoData.getWeight();

        // A new adapter over this object's shot list. After beginEdit, deletions therefore act on
        // the copy's shots and not on the stored group's.
        ShotAdapter adapter = new ShotAdapter(mChronoData.getShots());
        mListView.setAdapter(adapter);

        UpdateStats();
        UpdateUnits();


        // An empty image name is turned into null, so the rest of the fragment can test mFilename
        // against null alone for "no photo".
        String fileName = mChronoData.getImageFilename();

        mFilename = fileName;
        if (mFilename != null) {

            mFilename = fileName != "" && fileName.length() != 0 ? mFilename : null;
        }

        // The measurement arrays are taken from the group as they are; edits replace the fields
        // with new arrays, and commitEdit writes them back.
        mOrientation = mChronoData.getImageOrientation();
        mBounds = mChronoData.getImageBounds();
        mLine   = mChronoData.getImageLine();
        mPoints = mChronoData.getImagePoints();
    }

    /**
     * Switches to a JSON round-trip copy, rebinds the views to it and makes the description
     * focusable by touch.
     */
    void beginEdit() {

        try {

            // Work on a copy so that the stored entry stays untouched until committed
            JSONObject jChronoData = mChronoData.toJSON();

            mChronoData = new ChronoData(jChronoData);

            setChronoData();

        } catch (JSONException error) {

        }

        // Edit mode also needs the description to take focus from a tap, not only to be enabled by
        // SetState.
        mDescriptionEditText.setFocusable(true);
        mDescriptionEditText.setFocusableInTouchMode(true);
    }

    /**
     * True while edit mode is on, that is, while the screen may hold changes that have not been
     * committed.
     */
    public boolean shouldCommit() {

        return sEdit;
    }

    /**
     * Commits through the dialog and leaves the screen after Yes or Revert.
     */
    public void commitEdit() {

        commitEdit(true);
    }

    /**
     * Copies the text fields and the photo state into the working copy, then asks whether to save,
     * revert or keep editing. Numeric fields are already in the copy through their focus
     * listeners, which hideKeyboard triggers. The flag says whether Yes and Revert also go back.
     */
    void commitEdit(final boolean fbNavigateBack) {

        hideKeyboard();

        mChronoData.setDescription(mDescriptionEditText.getText().toString());
        mChronoData.setNotes1(mNotes1EditText.getText().toString());
        mChronoData.setNotes2(mNotes2EditText.getText().toString());

        mChronoData.setImageFilename(mFilename);
        mChronoData.setImageOrientation(mOrientation);
        mChronoData.setImageBounds(mBounds);
        mChronoData.setImageLine(mLine);
        mChronoData.setImagePoints(mPoints);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle("Commit Changes?");
        b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The stored group is looked up by the copy's id, so the copy must carry the same
                // id as the entry it replaces.
                ChronoDataStore cds = ChronoDataStore.get(getActivity());
                ChronoData entry = cds.getItem(mChronoData.getId());

                String oldImageFilename = entry.getImageFilename();
                String newImageFilename = mChronoData.getImageFilename();

                if (oldImageFilename != null &&
                    oldImageFilename != null &&
                    newImageFilename != null &&
                    oldImageFilename != newImageFilename) {

                    Log.d(TAG, "Will Delete on Commit");
                    // deleteFile works on the app's private files directory, the same place
                    // getFileStreamPath resolves photos from.
                    getActivity().deleteFile(oldImageFilename);
                    Log.d(TAG, "Did Delete on Commit");
                }

                // Saving right after the replacement writes the store to disk, so the change
                // persists beyond this screen.
                cds.replaceItem(entry, mChronoData);
                cds.save();

                sEdit = false;
                SetState(READONLY_STATE);

                // Without navigation, invalidating the menu rebuilds it so the edit item shows its
                // read-only title again.
                if (fbNavigateBack) {

                    getActivity().onBackPressed();
                }
                else {

                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        });

        // Revert throws the copy away and shows the stored group again, removing from private
        // storage a photo taken during this edit if it is not the stored one.
        b.setNeutralButton("Revert", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ChronoDataStore cds = ChronoDataStore.get(getActivity());
                ChronoData entry = cds.getItem(mChronoData.getId());

                // mChronoData is now the stored object itself, so any further change must go
                // through beginEdit, which copies it again.
                mChronoData = entry;

                String oldFilename = mFilename;
                String newFilename = mChronoData.getImageFilename();

                if (oldFilename != null &&
                    oldFilename != null &&
                    newFilename != null &&
                    oldFilename != newFilename) {

                    Log.d(TAG, "Will Delete on Revert");
                    getActivity().deleteFile(mFilename);
                    Log.d(TAG, "Did Delete on Revert");
                }

                // Reloads every view and resets mFilename, the orientation and the measurement
                // arrays from the stored group.
                setChronoData();

                sEdit = false;
                SetState(READONLY_STATE);

                if (fbNavigateBack) {

                    getActivity().onBackPressed();
                }
                else {

                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        });

        b.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The menu toggle had already cleared sEdit before this dialog opened; it is set
                // back so editing goes on, and the values copied into the working copy stay there.
                sEdit = true;
                getActivity().supportInvalidateOptionsMenu();
            }
        });

        b.show();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        MenuInflater mi = getActivity().getMenuInflater();
        mi.inflate(R.menu.saved_group_list_item_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The long-pressed row's position is also the shot's index in the group, so deleteShot and
        // the adapter refer to the same shot.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        ShotAdapter adapter = (ShotAdapter) mListView.getAdapter();

        switch (item.getItemId()) {

            case R.id.menu_item_delete_shot:
                mChronoData.deleteShot(position);
                adapter.notifyDataSetChanged();
                UpdateStats();
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps the whole activity window awake while the group is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        UUID chronoDataId = (UUID) getActivity().getIntent()
                                    .getSerializableExtra(SavedGroupFragment.EXTRA_SAVED_GROUP_ID);
        // The id comes from the activity's intent; if no group is found, later code such as
        // UpdateStats, UpdateUnits and the final block of onCreateView skips its work.
        mChronoData = ChronoDataStore.get(getActivity()).getItem(chronoDataId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Up navigation is enabled only when a parent activity is declared. The cast needs the
        // host to be an ActionBarActivity.
        setHasOptionsMenu(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (NavUtils.getParentActivityName(getActivity()) != null) {

                ActionBarActivity activity = (ActionBarActivity) getActivity();
                ActionBar actionBar = activity.getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        View v = inflater.inflate(R.layout.fragment_saved_group, container, false);

        mTemperatureTextField = (TextView) v.findViewById(R.id.saved_group_temperature_textview);
        mBarometricPressureTextField = (TextView) v.findViewById(R.id.saved_group_barometric_pressure_textview);
        mMoreLayout = v.findViewById(R.id.saved_group_more_layout);
        // The panel starts in the state the static flag holds, and the menu is invalidated so its
        // title agrees with that state.
        if (sShowMore) {

            mMoreLayout.setVisibility(View.VISIBLE);
            sShowMore = true;
            getActivity().supportInvalidateOptionsMenu();
        }
        else {

            mMoreLayout.setVisibility(View.GONE);
            sShowMore = false;
            getActivity().supportInvalidateOptionsMenu();
        }

        // Every editable field starts disabled; the SetState call at the end of this method
        // enables them when edit mode is on.
        mDescriptionEditText = (EditText) v.findViewById(R.id.saved_group_description);
        mDescriptionEditText.setEnabled(false);

        mNotes1EditText = (EditText) v.findViewById(R.id.saved_group_notes1);
        mNotes1EditText.setEnabled(false);

        mNotes2EditText = (EditText) v.findViewById(R.id.saved_group_notes2);
        mNotes2EditText.setEnabled(false);

        mDistanceToChronoEditText = (EditText) v.findViewById(R.id.saved_group_distance_to_chrono);
        // Numeric fields format with Locale.US so the decimal separator is always a point, which
        // Float.valueOf can parse back when focus is lost.
        mDistanceToChronoEditText.setText(String.format(Locale.US, "%.2f", 0.0f));
        mDistanceToChronoEditText.setEnabled(false);
        mDistanceToChronoEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Applied when focus leaves the field. A negative distance is replaced by the
                // stored one, and text that does not parse restores the stored value. For example,
                // "7" becomes 7.00, "-3" shows the old distance again, and "abc" is caught as
                // NumberFormatException.
                if (!hasFocus) {

                    try {

                        String val = mDistanceToChronoEditText.getText().toString();
                        float nval = Float.valueOf(val);

                        if (nval < 0.0f) {

                            nval = mChronoData.getDistanceToChrono();
                        }

                        mChronoData.setDistanceToChrono(nval);
                        mDistanceToChronoEditText.setText(String.format(Locale.US, "%.2f", nval));

                        // Stats are recomputed because the shown values, such as muzzle velocity,
                        // are read back from the group after this change.
                        UpdateStats();
                    }
                    catch (NumberFormatException error) {

                        float nval = mChronoData.getDistanceToChrono();
                        mDistanceToChronoEditText.setText(String.format(Locale.US, "%.2f", nval));
                    }
                }
            }
        });

        mBallisticCoefficientEditText = (EditText) v.findViewById(R.id.saved_group_ballistic_coefficient);
        mBallisticCoefficientEditText.setText(String.format(Locale.US, "%.3f", 1.0f));
        mBallisticCoefficientEditText.setEnabled(false);
        mBallisticCoefficientEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Zero and negative coefficients are rejected by restoring the stored one; the
                // value is kept to three decimals, so "0.25" is shown as 0.250.
                if (!hasFocus) {

                    try {

                        String val = mBallisticCoefficientEditText.getText().toString();
                        float nval = Float.valueOf(val);

                        if (nval <= 0.0f) {

                            nval = mChronoData.getBallisticCoefficient();
                        }

                        mChronoData.setBallisticCoefficient(nval);
                        mBallisticCoefficientEditText.setText(String.format(Locale.US, "%.3f", nval));

                        UpdateStats();
                    }
                    catch (NumberFormatException error) {

                        float nval = mChronoData.getBallisticCoefficient();
                        mBallisticCoefficientEditText.setText(String.format(Locale.US, "%.3f", nval));
                    }
                }
            }
        });


        mWeightEditText = (EditText) v.findViewById(R.id.saved_group_weight);
        mWeightEditText.setText(String.format(Locale.US, "%.3f", 0.0f));
        mWeightEditText.setEnabled(false);
        mWeightEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Zero, negative or unparseable weights restore the stored weight. A valid one
                // also updates sWeight and redraws the rows, because every row's energy or power
                // factor is computed from sWeight.
                if (!hasFocus) {

                    try {

                        String val = mWeightEditText.getText().toString();
                        float nval = Float.valueOf(val);

                        if (nval <= 0.0f) {

                            nval = mChronoData.getWeight();
                        }

                        mChronoData.setWeight(nval);
                        sWeight = nval;
                        mWeightEditText.setText(String.format(Locale.US, "%.3f", nval));

                        ShotAdapter adapter = (ShotAdapter) mListView.getAdapter();
                        adapter.notifyDataSetChanged();
                        UpdateStats();
                    }
                    catch (NumberFormatException error) {

                        float nval = mChronoData.getWeight();
                        mWeightEditText.setText(String.format(Locale.US, "%.3f", nval));
                    }
                }
            }
        });


        mAltitudeEditText = (EditText) v.findViewById(R.id.saved_group_altitude);
        // Altitude stays display-only, since SetState never enables it.
        mAltitudeEditText.setEnabled(false);
        mAltitudeEditText.setText(String.format(Locale.US, "%.1f", 0.0f));


        // Checked each time the view is created. The share button is enabled only when at least
        // one capability is present.
        sHasTelephony = hasSMSSupport();
        sHasEmail     = hasEmailSupport();

        Log.d(TAG, String.format("hasSMSSupport() [result = %d]", sHasTelephony ? 1 : 0));
        Log.d(TAG, String.format("hasEmailSupport() [result = %d]", sHasEmail ? 1 : 0));

        mShareButton = (Button) v.findViewById(R.id.share_button);
        mShareButton.setEnabled(sHasTelephony || sHasEmail);
        mShareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Context c = v.getContext();
                AlertDialog.Builder b = new AlertDialog.Builder(c);
                b.setTitle("Select Action...");

                // The item index maps to a different action in each list. With both capabilities,
                // or with email alone, index 0 sends email and 1 to 3 save files; with telephony
                // alone there is no email, so 0 to 2 save TXT, XML and CSV.
                if (sHasTelephony && sHasEmail) {

                    b.setItems(new String[]{"Send Email", "Save as TXT","Save as XML", "Save as CSV"}, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                case 0:
                                    SendEmail();
                                    break;

                                case 1:
                                    // File export is only offered on API 8 or later, because the
                                    // public Downloads directory is reached through
                                    // Environment.getExternalStoragePublicDirectory, which starts
                                    // at that level.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                                        createTXT();
                                    else
                                        Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                    break;

                                case 2:
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                                        createXML();
                                    else
                                        Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                    break;

                                case 3:
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                                        createCSV();
                                    else
                                        Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }

                    });

                }
                else if (sHasTelephony) {

                    b.setItems(new String[]{"Save as TXT", "Save as XML", "Save as CSV"}, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                case 0:
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                                        createTXT();
                                    else
                                        Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                    break;

                                case 1:
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                                        createXML();
                                    else
                                        Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                    break;

                                case 2:
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                                        createCSV();
                                    else
                                        Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }

                    });

                }
                else if (sHasEmail) {

                    b.setItems(new String[]{"Send Email", "Save as TXT", "Save as XML", "Save as CSV"}, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {

                                case 0:
                                    SendEmail();
                                    break;

                                case 1:
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                                        createTXT();
                                    else
                                        Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                    break;

                                case 2:
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                                        createXML();
                                    else
                                        Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                    break;

                                case 3:
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                                        createCSV();
                                    else
                                        Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }

                    });

                }

                // Cancel only closes the dialog; nothing is written.
                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                b.show();
            }

        });

        mUnitsTextView = (TextView) v.findViewById(R.id.saved_group_units);
        // Label naming the velocity unit and either power factor or the energy unit, set by
        // UpdateUnits.
        mUnitsTextView.setBackgroundColor(Color.BLACK);

        mListView = (ListView) v.findViewById(R.id.saved_group_listView);
        // The list sits inside a scrolling parent. On touch down the parent is asked not to take
        // the gesture, so the list scrolls itself, and on touch up the parent may intercept again.
        // The event is passed to the list itself and reported as consumed.
        mListView.setOnTouchListener(new View.OnTouchListener() {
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

            }//end onTouch
        });

        mAverageTextView = (TextView) v.findViewById(R.id.saved_group_avg_TextView);
        // Placeholders until setChronoData calls UpdateStats with the group's values.
        mAverageTextView.setText("0");

        mStdDevTextView = (TextView) v.findViewById(R.id.saved_group_stddev_TextView);
        mStdDevTextView.setText("0");

        mMinTextView = (TextView) v.findViewById(R.id.saved_group_min_TextView);
        mMinTextView.setText("0");

        mMaxTextView = (TextView) v.findViewById(R.id.saved_group_max_TextView);
        mMaxTextView.setText("0");

        mSpreadTextView = (TextView) v.findViewById(R.id.saved_group_spread_TextView);
        mSpreadTextView.setText("0");

        mShotsPSecTextView = (TextView) v.findViewById(R.id.saved_group_shotpsec_TextView);
        mShotsPSecTextView.setText("0");

        mMuzzleVelocityTextView = (TextView) v.findViewById(R.id.saved_group_muzzlevelocity_TextView);
        mMuzzleVelocityTextView.setText("0");

        mGroupSizeEditText = (EditText) v.findViewById(R.id.saved_group_size_TextView);
        mGroupSizeEditText.setText("0");
        mGroupSizeEditText.setEnabled(false);
        mGroupSizeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            // Value when the field gained focus. Comparing against it on focus loss tells a manual
            // change apart from simply tabbing through.
            float pValue = 0.0f;

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    String val = mGroupSizeEditText.getText().toString();
                    pValue = Float.valueOf(val);
                }
                else {

                    // On focus loss the typed size is checked like the other numeric fields. If it
                    // differs from the value at focus gain, the measurement is cleared. For
                    // example, 1.25 retyped as 1.5 drops mBounds, mLine and mPoints, while
                    // retyping 1.25 keeps them.
                    try {

                        String val = mGroupSizeEditText.getText().toString();
                        float nval = Float.valueOf(val);

                        if (nval <= 0.0f) {

                            nval = mChronoData.getGroupSize();
                        }

                        // A manually changed size invalidates the measurement taken on the image
                        if (nval != pValue) {

                            mBounds = new int[] {0, 0, 0, 0};
                            mLine   = new int[] {0, 0, 0, 0};
                            mPoints = new int[] {0};
                        }

                        // Stored straight into the group. The stats are not recomputed because
                        // none of them are drawn from the group size.
                        mChronoData.setGroupSize(nval);
                        mGroupSizeEditText.setText(String.format(Locale.US, "%.2f", nval));

                    }
                    catch (NumberFormatException error) {

                        float nval = mChronoData.getGroupSize();
                        mGroupSizeEditText.setText(String.format(Locale.US, "%.2f", nval));
                    }
                }
            }
        });

        mPhotoView = (ImageView) v.findViewById(R.id.groupSize_imageView);
        // A tap runs doAction. On devices with no camera the view is disabled, so a tap does
        // nothing there, including viewing a photo that is already saved.
        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                doAction();
            }
        });

        PackageManager pm = getActivity().getPackageManager();
        boolean hasACamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
                pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        if (!hasACamera) {

            mPhotoView.setEnabled(false);
        }

        // API 11 and later get multi-select with an action mode; older versions get a per-row
        // context menu.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            // Use Context Menus on Pre-Honeycomb devices
            registerForContextMenu(mListView);
        }
        else {

            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                    // Returning false cancels the action mode, so long-press selection only starts
                    // while edit mode is on.
                    boolean result = false;

                    if (sEdit) {

                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.saved_group_list_item_context, menu);

                        result = true;
                    }

                    return result;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Nothing in the action menu changes after creation, so preparation reports no
                    // update.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {


                    boolean result = false;

                    switch (item.getItemId()) {

                        case R.id.menu_item_delete_shot:

                            ShotAdapter adapter = (ShotAdapter) mListView.getAdapter();

                            // Delete from the end so the remaining positions stay valid
                            for (int i = adapter.getCount() - 1; i >= 0; i-- ) {

                                if (mListView.isItemChecked(i)) {

                                    mChronoData.deleteShot(i);
                                }
                            }

                            // The checked positions are read before finish, because ending the
                            // action mode clears the list's checked items.
                            mode.finish();
                            adapter.notifyDataSetChanged();
                            UpdateStats();

                            result = true;
                            break;
                    }

                    return result;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }
            });
        }//end else

        // Fields are filled only when a group was found, and their enabled state follows the
        // static edit flag, so edit mode carries over when the view is recreated.
        if (mChronoData != null) {

            setChronoData();

            if (sEdit) {

                SetState(EDIT_STATE);
            }
            else {

                SetState(READONLY_STATE);
            }
        }



        return v;
    }

    /**
     * Opens the number picker seeded with the current group size. The picker returns its result to
     * this fragment under REQUEST_NUMBER.
     */
    void changeGroupSize() {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        NumberPickerFragment np = NumberPickerFragment.createInstance();
        np.setTargetFragment(SavedGroupFragment.this, REQUEST_NUMBER);

        Bundle arguments = new Bundle();
        arguments.putFloat("com.bririria.chrono.number", mChronoData.getGroupSize());

        np.setArguments(arguments);
        np.show(fm, DIALOG_NUMBER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, String.format("onActivityResult() called. [requestCode=%d resultCode=%d]", requestCode, resultCode));

        // Cancelled or failed results are ignored, so the current photo and measurement stay as
        // they are.
        if (resultCode != Activity.RESULT_OK)
            return;


        if (requestCode == CALC_GROUPSIZE) {

            // The measured size replaces the field and the group's value at once; a missing extra
            // gives 0. The three arrays from the measuring screen replace the crop, line and
            // points.
            float size = data.getFloatExtra("com.bririria.group_size_calc.draganddrawfragment.group_size", 0.0f);
            mGroupSizeEditText.setText(String.format(Locale.US, "%.2f", size));
            mChronoData.setGroupSize(size);

            mBounds = data.getIntArrayExtra("com.bririria.group_size_calc.draganddrawfragment.image_bounds");
            mLine   = data.getIntArrayExtra("com.bririria.group_size_calc.draganddrawfragment.measured_line");
            mPoints = data.getIntArrayExtra("com.bririria.group_size_calc.draganddrawfragment.points");
        }

        if (requestCode == REQUEST_PHOTO) {

            String filename = data.getStringExtra("com.bririria.chrono.camerafragment.photo_filename");
            int orientation = data.getIntExtra("com.bririria.chrono.camerafragment.photo_orientation", 0);

            if (filename != null) {

                String oldFile = mChronoData.getImageFilename();
                String lastFile = mFilename;

                // Drop a photo taken earlier in this edit that is not the stored one
                if (lastFile != null && lastFile != null && oldFile != lastFile) {

                    Log.d(TAG, "Will Delete on New");
                    getActivity().deleteFile(mFilename);
                    Log.d(TAG, "Did Delete on New");
                }

                // A new photo makes the old measurement meaningless, so it is cleared before the
                // photo is shown and the user is asked whether to measure it.
                mFilename = filename;
                mOrientation = orientation;

                mBounds = new int[] {0, 0, 0, 0};
                mLine   = new int[] {0, 0, 0, 0};
                mPoints = new int[] {0};

                showPhoto();

                requestMeasureGroup();
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();
        // Reloads the bitmap each time the fragment becomes visible; onStop releases it.
        showPhoto();
    }

    @Override
    public void onStop() {

        super.onStop();

        // The image view's drawable is freed only when a photo was loaded into it.
        if (mFilename != null) {

            PictureUtils.cleanImageView(mPhotoView);
        }
    }

    private void showPhoto() {

        if (mFilename != null) {

            String path = getActivity().getFileStreamPath(mFilename).getAbsolutePath();
            // The drawable is decoded from the private file with its orientation applied and
            // scaled down through PictureUtils; with no photo the view is left as it is.
            BitmapDrawable b = PictureUtils.getScaledDrawable(getActivity(), path, mOrientation, 16);
            mPhotoView.setImageDrawable(b);
        }
    }

    private void CalcGroupSizeFromImage() {

        // Does nothing without a photo. Otherwise it sends the image path and orientation to the
        // measuring activity, whose result arrives under CALC_GROUPSIZE.
        if (mFilename == null)
            return;

        String path = getActivity().getFileStreamPath(mFilename).getAbsolutePath();

        Intent intent = new Intent(getActivity(), DragAndDrawActivity.class);
        intent.putExtra("com.bririria.group_size_calc.draganddrawfragment.image_path", path);
        intent.putExtra("com.bririria.group_size_calc.draganddrawfragment.image_orientation", mOrientation);
        startActivityForResult(intent, CALC_GROUPSIZE);
    }

    /**
     * Switches the description, notes, distance, ballistic coefficient, weight and group size
     * fields between enabled and disabled together.
     */
    void SetState(int aState) {

        switch (aState) {

            case READONLY_STATE :

                mDescriptionEditText.setEnabled(false); // Make Read Only
                mNotes1EditText.setEnabled(false);
                mNotes2EditText.setEnabled(false);
                mDistanceToChronoEditText.setEnabled(false);
                mBallisticCoefficientEditText.setEnabled(false);
                mWeightEditText.setEnabled(false);
                mGroupSizeEditText.setEnabled(false);

                break;

            case EDIT_STATE :

                mDescriptionEditText.setEnabled(true);
                mNotes1EditText.setEnabled(true);
                mNotes2EditText.setEnabled(true);
                mDistanceToChronoEditText.setEnabled(true);
                mBallisticCoefficientEditText.setEnabled(true);
                mWeightEditText.setEnabled(true);
                mGroupSizeEditText.setEnabled(true);

                break;
        }
    }

    String getFormattedDateAsString(Date date) {

        ChronoSettingsStore cs = ChronoSettingsStore.get(getActivity());
        ChronoSettings currentSettings = cs.getChronoSettings();

        String datePhoneFormat = "MM-dd-yyyy";
        // The date order comes from the date setting, and only ddmmyy puts the day first. The
        // clock comes from the time setting, and only _24h drops the AM/PM marker. With both set,
        // the pattern is "dd-MM-yyyy HH:mm:ss"; by default it is "MM-dd-yyyy hh:mm:ss a".
        switch (currentSettings.mDateFmtType) {

            case ddmmyy:
                datePhoneFormat = "dd-MM-yyyy";
                break;

            default:
                datePhoneFormat = "MM-dd-yyyy";
                break;
        }

        String timePhoneFormat = "hh:mm:ss a";
        switch (currentSettings.mTimeFmtType) {

            case _24h:
                timePhoneFormat = "HH:mm:ss";
                break;

            default:
                timePhoneFormat = "hh:mm:ss a";
                break;
        }

        String dateTimePhoneFormat = String.format("%s %s", datePhoneFormat, timePhoneFormat);
        // Locale.US keeps the AM/PM markers and digits the same whatever the device language.
        SimpleDateFormat f = new SimpleDateFormat(dateTimePhoneFormat, Locale.US);
        return f.format(date);
    }

    void SetTitleAsDate(Date date) {

        String d = getFormattedDateAsString(date);

        // From Honeycomb on the date is shown as the action bar subtitle; on older versions it
        // replaces the title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            ActionBarActivity a = (ActionBarActivity) getActivity();
            ActionBar b = a.getSupportActionBar();
            b.setSubtitle(d);
        }
        else {

            ActionBarActivity a = (ActionBarActivity) getActivity();
            ActionBar b = a.getSupportActionBar();
            b.setTitle(d);
        }
    }

    void UpdateUnits() {

        if (mChronoData == null)
            return;

        final ChronoSettingsStore cs = ChronoSettingsStore.get(getActivity());
        final ChronoSettings currentSettings = cs.getChronoSettings();

        // Four labels are possible: FPS or MPS for the unit setting, followed by PF when sShowPF
        // is set, or by the energy unit otherwise.
        switch (currentSettings.mUnitType) {

            case imperial:

                if (sShowPF) {

                    mUnitsTextView.setText("FPS/PF");
                }
                else {

                    mUnitsTextView.setText("FPS/FT-LBS");
                }

                break;

            case metric:

                if (sShowPF) {

                    mUnitsTextView.setText("MPS/PF");
                }
                else {

                    mUnitsTextView.setText("MPS/joules");
                }

                break;
        }

    }

    void UpdateStats() {

        if (mChronoData == null)
            return;

        ChronoSettingsStore cs = ChronoSettingsStore.get(getActivity());
        ChronoSettings currentSettings = cs.getChronoSettings();

        // Average, standard deviation and muzzle velocity are shown with two decimals; min, max
        // and spread go through %d, so their getters have to return integer types. Shots per
        // second is set after the switch, so it shows for either unit.
        switch (currentSettings.mUnitType) {

            case imperial :

                mAverageTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getAverage()));
                mStdDevTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getStdDev()));
                mMinTextView.setText(String.format("%d", mChronoData.getMin()));
                mMaxTextView.setText(String.format("%d", mChronoData.getMax()));
                mSpreadTextView.setText(String.format("%d", mChronoData.getSpread()));
                mMuzzleVelocityTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getMuzzleVelocity()));
                break;

            case metric :

                mAverageTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getAverageM()));
                mStdDevTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getStdDevM()));
                mMinTextView.setText(String.format("%d", mChronoData.getMinM()));
                mMaxTextView.setText(String.format("%d", mChronoData.getMaxM()));
                mSpreadTextView.setText(String.format("%d", mChronoData.getSpreadM()));
                mMuzzleVelocityTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getMuzzleVelocityM()));
                break;
        }

        mShotsPSecTextView.setText(String.format(Locale.US, "%.2f", mChronoData.getShotsPerSecond()));
    }

    void requestMeasureGroup() {

        // Shown after a new photo. Yes starts the measuring activity, and No leaves the
        // measurement empty until it is started from doAction.
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle("Measure Grouping?");
        b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CalcGroupSizeFromImage();
            }
        });
        b.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                return;
            }
        });

        b.show();
    }

    void viewImage() {

        // Called only when mFilename is set. The path, orientation, crop, line and points are
        // passed so the image screen can draw the measurement over the photo.
        hideKeyboard();

        String path = getActivity().getFileStreamPath(mFilename).getAbsolutePath();

        Intent intent = new Intent(getActivity(), ImageActivity.class);
        intent.putExtra("com.bririria.group_size_calc.imagefragment.image_path", path);
        intent.putExtra("com.bririria.group_size_calc.imagefragment.image_orientation", mOrientation);
        intent.putExtra("com.bririria.group_size_calc.imagefragment.image_bounds", mBounds);
        intent.putExtra("com.bririria.group_size_calc.imagefragment.measurement", mLine);
        intent.putExtra("com.bririria.group_size_calc.imagefragment.points", mPoints);

        startActivity(intent);
    }

    void doAction() {

        // There are four cases. With no photo, read-only does nothing and edit opens the camera.
        // With a photo, read-only opens the viewer and edit offers taking a new picture, measuring
        // or viewing.
        if (mFilename == null) {

            if (!sEdit)
                return;

            Intent intent = new Intent(getActivity(), CameraActivity.class);
            startActivityForResult(intent, REQUEST_PHOTO);
        }
        else {

            if (!sEdit) {

                viewImage();
            }
            else {

                AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                b.setTitle("Select Action...");
                // The index order matters: 0 takes a picture, 1 measures and 2 views.
                b.setItems(new String[]{"Take Picture", "Measure Grouping", "View Picture"}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case 0:
                                Intent intent = new Intent(getActivity(), CameraActivity.class);
                                startActivityForResult(intent, REQUEST_PHOTO);
                                break;

                            case 1:
                                CalcGroupSizeFromImage();
                                break;

                            case 2:
                                viewImage();
                                break;
                        }
                    }
                });

                b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });

                b.show();
            }

        }
    }


    Boolean canWriteToExternalStorage() {

        boolean result = true;

        String state = Environment.getExternalStorageState();

        boolean hasStorage = false;
        boolean hasWriteAccess = false;

        // Only a writable mount passes. A read-only mount, or any other state, shows a toast and
        // returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            hasStorage = true;
            hasWriteAccess = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

            hasStorage = true;
        }
        else {

            hasStorage = false;
            hasWriteAccess = false;
        }

        if (!hasStorage || !hasWriteAccess) {

            result = false;

            Toast.makeText(getActivity(), "Unable to write to external storage.", Toast.LENGTH_LONG).show();
        }

        return result;
    }

    /**
     * Writes the photo, with the measurement drawn on it, as a PNG in the cache "csv" directory
     * and returns a content URI for it. It returns null when there is no photo, when decoding
     * fails or when writing fails.
     */
    Uri createImageAttachmentURI() {

        Uri theURI = null;

        if (mFilename == null)
            return theURI;

        String path = getActivity().getFileStreamPath(mFilename).getAbsolutePath();
        int orientation = mOrientation;

        BitmapDrawable bitmapDrawable = null;
        // All-zero bounds mean no crop was measured, so the whole image is scaled down; otherwise
        // only the measured region is decoded.
        if (mBounds[0] == 0.0f && mBounds[1] == 0.0f &&
            mBounds[2] == 0.0f && mBounds[3] == 0.0f) {

            bitmapDrawable = PictureUtils.getScaledDrawable(getActivity(), path, orientation, PictureUtils.DEFAULT_MAX_SIZE);
        }
        else {

            // Image is Cropped

            try {

                bitmapDrawable = PictureUtils.getUnscaledDrawableForScaledBounds(getActivity(), path, orientation, mBounds[0], mBounds[1], mBounds[2], mBounds[3], PictureUtils.DEFAULT_MAX_SIZE);
            }
            catch (OutOfMemoryError error) {

                // After running out of memory the drawable stays null, so the method returns null
                // and the email is sent without the image.
                Toast.makeText(getActivity(), "Out of Memory", Toast.LENGTH_SHORT).show();
            }
        }

        if (bitmapDrawable == null)
            return theURI;

        Bitmap theImage;
        theImage = bitmapDrawable.getBitmap();

        // The overlay is painted directly onto the decoded bitmap, which is then compressed into
        // the file.
        Canvas canvas = new Canvas(theImage);
        Paint markerPaint = new Paint();
        Paint linePaint = new Paint();

        linePaint.setStrokeWidth(5.0f);
        linePaint.setColor(0x9900FF00);
        linePaint.setPathEffect(new DashPathEffect(new float[] {10, 3, 10, 3, 10, 3}, 0.0f));

        // Each end of the measured line gets an X whose arms reach 10 pixels each way. For a start
        // at (100,50) the two strokes run from (90,40) to (110,60) and from (110,40) to (90,60).
        int markerSize = 10;
        markerPaint.setStrokeWidth(markerSize);
        markerPaint.setColor(0x9900FF00);

        // Mark both ends of the measured line with an X and join them
        PointF pointS = new PointF(mLine[0], mLine[1]);
        PointF pointE = new PointF(mLine[2], mLine[3]);
        canvas.drawLine(pointS.x - markerSize, pointS.y - markerSize, pointS.x + markerSize, pointS.y + markerSize, markerPaint);
        canvas.drawLine(pointS.x + markerSize, pointS.y - markerSize, pointS.x - markerSize, pointS.y + markerSize, markerPaint);

        canvas.drawLine(pointE.x - markerSize, pointE.y - markerSize, pointE.x + markerSize, pointE.y + markerSize, markerPaint);
        canvas.drawLine(pointE.x + markerSize, pointE.y - markerSize, pointE.x - markerSize, pointE.y + markerSize, markerPaint);

        canvas.drawLine(pointS.x, pointS.y, pointE.x, pointE.y, markerPaint);

        // Every pair except the last four values becomes a circle of radius 10, and the last four
        // become a dashed line. For ten values the loop runs i=0,2,4 (i<6), giving three circles,
        // then a dashed line from (p6,p7) to (p8,p9). The default {0} skips all of this.
        if (mPoints.length >= 2) {

            for (int i = 0; i < mPoints.length - 4; i += 2) {

                canvas.drawCircle(mPoints[i], mPoints[i + 1], 10, markerPaint);
            }

            canvas.drawLine(mPoints[mPoints.length - 4], mPoints[mPoints.length - 3],
                            mPoints[mPoints.length - 2], mPoints[mPoints.length - 1], linePaint);
        }

        String filename = mChronoData.getFilenameForPNG();
        FileOutputStream fout = null;

        boolean success = true;

        try {

            // Both attachments are written into this cache subdirectory, and the returned URI
            // names only the file inside it. A non-directory with the same name is deleted and
            // replaced by a directory.
            File publicDir = new File(getActivity().getCacheDir(), "csv");
            if (!publicDir.exists()) {

                publicDir.mkdir();
                if (!publicDir.exists()) {

                    success = false;
                }
            }
            else if (!publicDir.isDirectory()) {

                publicDir.delete();
                publicDir.mkdir();
            }

            if (!success) {

                return theURI;
            }

            // An earlier file with the same name is removed so the attachment is always written
            // fresh.
            File f = new File(publicDir, filename);
            if (f.exists()) {

                f.delete();
            }

            fout = new FileOutputStream(f.getAbsolutePath());
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            theImage.compress(Bitmap.CompressFormat.PNG, 100, fout);
        }
        catch (Exception e) {

            success = false;
        }
        finally {
            // A failed close also counts as failure, so a file that may be incomplete is not
            // attached.
            try {
                if (fout != null) {

                    fout.close();
                }
            }
            catch (Exception e) {

                success = false;
            }
        }

        if (!success) {

            Toast.makeText(getActivity(), "An error was encountered while generating the attachment.", Toast.LENGTH_SHORT).show();
            return theURI;
        }

        // The URI is built from the file name only and points at the app's file provider, not at
        // the file path.
        theURI = Uri.parse(String.format(Locale.US, "content://com.bririria.fileprovider/my_csv/%s", filename));

        return theURI;
    }

    /**
     * Same steps as the image attachment, but the content is the group's CSV text rendered with
     * the current unit, temperature, date and time settings. It returns null on any failure.
     */
    Uri createCSVAttachmentURI() {

        Uri theURI = null;

        String filename = mChronoData.getFilenameForCSV();
        FileOutputStream fout = null;

        boolean success = true;

        try {

            File publicDir = new File(getActivity().getCacheDir(), "csv");
            if (!publicDir.exists()) {

                publicDir.mkdir();
                if (!publicDir.exists()) {

                    success = false;
                }
            }
            else if (!publicDir.isDirectory()) {

                publicDir.delete();
                publicDir.mkdir();
            }

            if (!success) {

                return theURI;
            }

            File f = new File(publicDir, filename);
            if (f.exists()) {

                f.delete();
            }

            fout = new FileOutputStream(f.getAbsolutePath());

            ChronoSettingsStore cs = ChronoSettingsStore.get(getActivity());
            ChronoSettings currentSettings = cs.getChronoSettings();

            String message = mChronoData.createMessageAsCSV(currentSettings.mUnitType, currentSettings.mTempFmtType, currentSettings.mDateFmtType, currentSettings.mTimeFmtType);
            // getBytes uses the platform's default charset.
            fout.write(message.getBytes());
        }
        catch (Exception e) {

            success = false;
        }
        finally {
            try {
                if (fout != null) {

                    fout.close();
                }
            }
            catch (Exception e) {

                success = false;
            }
        }

        if (!success) {

            Toast.makeText(getActivity(), "An error was encountered while generating the attachment.", Toast.LENGTH_SHORT).show();
            return theURI;
        }

        theURI = Uri.parse(String.format(Locale.US, "content://com.bririria.fileprovider/my_csv/%s", filename));

        return theURI;
    }

    /**
     * Saves the CSV to the public Downloads folder after the storage check; FileOutputStream
     * truncates a file with the same name. A media scan broadcast is then sent so the file shows
     * up in other apps, and any exception ends in an error toast.
     */
    void createCSV() {

        if (!canWriteToExternalStorage())
            return;

        String filename = mChronoData.getFilenameForCSV();
        File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (!publicDownloads.exists()) {

            // DOWNLOAD DIRECTORY DOES NOT EXIST

            Toast.makeText(getActivity(), "Error encountered.", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "Creating CSV file...");

        File f = new File(publicDownloads, filename);

        try {

            ChronoSettingsStore cs = ChronoSettingsStore.get(getActivity());
            ChronoSettings currentSettings = cs.getChronoSettings();

            String message = mChronoData.createMessageAsCSV(currentSettings.mUnitType, currentSettings.mTempFmtType, currentSettings.mDateFmtType, currentSettings.mTimeFmtType);

            FileOutputStream fout = new FileOutputStream(f);
            fout.write(message.getBytes());
            fout.close();

            Log.d(TAG, "CSV File Generated...");

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            getActivity().sendBroadcast(mediaScanIntent);

            Toast.makeText(getActivity(), "CSV File Saved to Downloads.", Toast.LENGTH_LONG).show();

        } catch (Exception e) {

            Toast.makeText(getActivity(), "Error encountered.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Same flow as createCSV, but the content is the plain-text body from createMessage.
     */
    void createTXT() {

        if (!canWriteToExternalStorage())
            return;

        File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (!publicDownloads.exists()) {

            // DOWNLOAD DIRECTORY DOES NOT EXIST

            Toast.makeText(getActivity(), "Error encountered.", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "Creating TXT file...");

        String filename = mChronoData.getFilenameForTXT();
        File f = new File(publicDownloads, filename);

        try {

            String message = createMessage();

            FileOutputStream fout = new FileOutputStream(f);
            fout.write(message.getBytes());
            fout.close();

            Log.d(TAG, "TXT File Generated...");

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            getActivity().sendBroadcast(mediaScanIntent);

            Toast.makeText(getActivity(), "TXT File Saved to Downloads.", Toast.LENGTH_LONG).show();

        } catch (Exception e) {

            Toast.makeText(getActivity(), "Error encountered.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Same flow as createCSV, but the group's XML is wrapped in an XML declaration and a groups
     * root element, so the file holds one group.
     */
    void createXML() {

        if (!canWriteToExternalStorage())
            return;


        File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (!publicDownloads.exists()) {

            // DOWNLOAD DIRECTORY DOES NOT EXIST

            Toast.makeText(getActivity(), "Error encountered.", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(TAG, "Creating XML File...");

        String filename = mChronoData.getFilenameForXML();
        File f = new File(publicDownloads, filename);

        try {

            ChronoSettingsStore cs = ChronoSettingsStore.get(getActivity());
            ChronoSettings currentSettings = cs.getChronoSettings();

            String xmlMsg = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<groups>\n";

            String message = mChronoData.createMessageAsXML(currentSettings.mUnitType, currentSettings.mTempFmtType, currentSettings.mDateFmtType, currentSettings.mTimeFmtType);
            xmlMsg += message;
            xmlMsg += "</groups>\n";

            FileOutputStream fout = new FileOutputStream(f);
            fout.write(xmlMsg.getBytes());
            fout.close();

            Log.d(TAG, "XML Generated...");

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            getActivity().sendBroadcast(mediaScanIntent);

            Toast.makeText(getActivity(), "XML File Saved to Downloads.", Toast.LENGTH_LONG).show();

        } catch (Exception e) {

            Toast.makeText(getActivity(), "Error encountered.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plain-text body rendered with the current unit, temperature, date and time settings; used
     * both for the TXT file and for the email text.
     */
    String createMessage() {

        ChronoSettingsStore cs = ChronoSettingsStore.get(getActivity());
        ChronoSettings currentSettings = cs.getChronoSettings();

        return mChronoData.createMessageBody(currentSettings.mUnitType, currentSettings.mTempFmtType, currentSettings.mDateFmtType, currentSettings.mTimeFmtType);
    }

    /**
     * Only the telephony system feature is checked.
     */
    boolean hasSMSSupport() {

        boolean result = false;

        PackageManager pm = getActivity().getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {

            result = true;
        }

        return result;
    }

    boolean hasEmailSupport() {

        boolean result = false;

        // The probe uses the same action and MIME type as SendEmail, which are what decide the
        // matching activities. The extras play no part in resolution, so a positive result means
        // some activity can take that email intent.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("multipart/mixed"); // MULTIPART
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"user@example.com"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Email subject");
        intent.putExtra(Intent.EXTRA_TEXT, "Email message text");

        PackageManager pm = getActivity().getPackageManager();
        if (pm.queryIntentActivities(intent, 0).size() > 0) {

            result = true;
        }

        return result;
    }

    /**
     * Sends the text body with a subject that includes the formatted group date. From API 8 on it
     * attaches the CSV and then the marked-up image, adding each only when it was created. It then
     * opens a chooser and shows a toast if no activity can be started.
     */
    void SendEmail() {

        String message = createMessage();
        String date = getFormattedDateAsString(mChronoData.getDate());

        String subject = String.format(Locale.US, "Saved Chrono Group - %s", date);

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("multipart/mixed"); // MULTIPART
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

            ArrayList<Uri> attachments = new ArrayList<Uri>();

            Uri csvURI = createCSVAttachmentURI();
            if (csvURI != null)
                attachments.add(csvURI);

            Uri imgURI = createImageAttachmentURI();
            if (imgURI != null)
                attachments.add(imgURI);

            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        }



        String title = getResources().getString(R.string.chooser_title);
        Intent chooser = Intent.createChooser(emailIntent, title);

        try {

            startActivity(chooser);
        }
        catch (Exception error) {

            Toast.makeText(getActivity(), R.string.email_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Row adapter for the group's shots. It is an inner class, so it draws on the fragment's
     * activity and on the static sShowPF and sWeight for each row.
     */
    public class ShotAdapter extends ArrayAdapter<ChronoShot> {

        static final String TAG = "ShotAdapter";

        public ShotAdapter(ArrayList<ChronoShot> aShots) {

            // The layout id passed here is not used, because getView inflates list_item_shot
            // itself.
            super(getActivity(), 0, aShots);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // If we weren't given a view, inflate one
            if (convertView == null) {

                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_shot, null);
            }

            // To Support Reverse Order List
            int forwardPosition = position;
            // Rows are numbered from the count down. With 5 shots, position 0 is labelled 5 and
            // position 4 is labelled 1, while the shot itself is still read at the forward
            // position.
            int reversePosition = getCount() - forwardPosition;

            ChronoShot s = getItem(forwardPosition);

            TextView countTextView = (TextView) convertView.findViewById(R.id.count_textView);
            countTextView.setText(String.format("%d", reversePosition));

            TextView velocityTextView = (TextView) convertView.findViewById(R.id.velocity_textView);
            // Reset on every bind, because a recycled row may still be red from an error reading.
            velocityTextView.setTextColor(Color.BLACK);

            // Set the velocity text on the TextView
            switch (s.getVelocity()) {

                // Error codes reported by the chronograph
                case 0x7FF5:
                case 0x7FF9:
                case 0x7FFA:
                case 0x7FFB:
                case 0x7FFC:
                case 0x7FFD:
                case 0x7FFE:

                    velocityTextView.setTextColor(Color.RED);
                    // The code shown is Short.MAX_VALUE (0x7FFF) minus the reading. 0x7FFE shows
                    // ERROR 1, 0x7FFD shows ERROR 2 and so on down to 0x7FF9, which shows ERROR 6.
                    // 0x7FF5 shows ERROR 10. Any other value is treated as a velocity.
                    velocityTextView.setText(String.format("ERROR %d", Short.MAX_VALUE - s.getVelocity()));
                    break;


                default:

                    ChronoSettingsStore cs = ChronoSettingsStore.get(getActivity());
                    // Settings are read on every bind, so a unit change shows as soon as the rows
                    // are redrawn.
                    ChronoSettings currentSettings = cs.getChronoSettings();

                    switch (currentSettings.mUnitType) {

                        case imperial:

                            float imperialEnergy = 0.0f;
                            if (sShowPF) {

                                // Power factor is velocity times weight divided by 1000, using the
                                // raw velocity in both unit branches. For example, 1000 with
                                // sWeight 180 gives 180.00.
                                imperialEnergy = s.getVelocity() * sWeight / 1000.0f;
                            }
                            else {

                                float velocity = s.getVelocity();
                                float keSpeed = velocity * velocity;
                                // For example, velocity 1000 with sWeight 180 gives 0.5 × 180 ×
                                // 1,000,000 × 0.0000044416615 = 399.75.
                                imperialEnergy = (0.5f * sWeight * keSpeed) * 0.0000044416615f;
                            }

                            velocityTextView.setText(String.format("%s / %.2f", s.getVelocityFAsString(), imperialEnergy));
                            break;

                        case metric:

                            float metricEnergy = 0.0f;
                            if (sShowPF) {

                                metricEnergy = s.getVelocity() * sWeight / 1000.0f;
                            }
                            else {

                                // For example, 300 m/s with sWeight 180 gives 180 × 0.064799 /
                                // 1000 × 0.5 × 90,000 = 524.87.
                                float velocity = s.getVelocityM(); // METERS PER SECOND
                                float keSpeed = velocity * velocity;
                                // Weight in grains converted to kilograms
                                metricEnergy = sWeight * 0.064799f / 1000.0f * 0.5f * keSpeed;
                            }

                            velocityTextView.setText(String.format("%s / %.2f", s.getVelocityMAsString(), metricEnergy));
                            break;

                    }

                    break;
            }

            return convertView;
        }

    }
}
