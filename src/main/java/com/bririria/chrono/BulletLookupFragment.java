/*
 * Lets the user pick a bullet by narrowing five dependent fields in order: manufacturer, caliber,
 * type, weight and length. Choosing from one field's list queries BulletLookupTable for the next
 * field's choices and reveals that row. Typing over an earlier choice clears every later row
 * through the reset methods. The choice arrays and selected values live in fields, are saved to
 * the bundle and read back in onCreate, and onCreateView rebuilds adapters, row visibility and
 * thresholds from them. Each of the four buttons ends the host activity with a result code, and
 * two of them attach the chosen entry's parts under EXTRA_BULLET_INFO.
 */
package com.bririria.chrono;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;

public class BulletLookupFragment extends Fragment {
    public static final String TAG = "BulletLookupFragment";
	
	/**
	 * Intent extra key for the String[] returned by getEntryAsPartsFor, attached by the OK and
	 * create-from buttons.
	 */
	public static final String EXTRA_BULLET_INFO = "com.bririria.chrono.bulletlookupfragment.bullet_info";
	
	/**
	 * Bundle keys for the five choice arrays, used by onSaveInstanceState and read back in
	 * onCreate.
	 */
	public static final String MANUFACTURERS_KEY = "MANUFACTURERS_KEY";
	public static final String CALIBERS_KEY = "CALIBERS_KEY";
	public static final String TYPES_KEY = "TYPES_KEY";
	public static final String WEIGHTS_KEY = "WEIGHTS_KEY";
	public static final String LENGTHS_KEY = "LENGTHS_KEY";
	
	/**
	 * Bundle keys for the five selected values, paired with the array keys above.
	 */
	public static final String SELECTED_MANUFACTURER_KEY = "SELECTED_MANUFACTURER_KEY";
	public static final String SELECTED_CALIBER_KEY = "SELECTED_CALIBER_KEY";
	public static final String SELECTED_TYPE_KEY = "SELECTED_TYPE_KEY";
	public static final String SELECTED_WEIGHT_KEY = "SELECTED_WEIGHT_KEY";
	public static final String SELECTED_LENGTH_KEY = "SELECTED_LENGTH_KEY";
	
	/**
	 * Minimum characters typed before a field's suggestion list opens. Type and weight are chained
	 * to the length value, so changing LENGTHTHRESHOLD changes all three; caliber and manufacturer
	 * have their own values.
	 */
	static final int LENGTHTHRESHOLD = 0;
	static final int WEIGHTTHRESHOLD = LENGTHTHRESHOLD;
	static final int TYPETHRESHOLD = WEIGHTTHRESHOLD;	
	static final int CALIBERTHRESHOLD = 2; 
	static final int MANUFACTRTHRESHOLD = 1;
	/**
	 * Set on a field that already holds a selection, so the restored or selected text does not
	 * open suggestions until the selection is dropped and the threshold is put back.
	 */
	static final int MAXTHRESHOLD = 65525;

	private AutoCompleteTextView	mManufacturerTextField = null;
	private AutoCompleteTextView	mCaliberTextField = null;
	private AutoCompleteTextView	mTypeTextField = null;
	private AutoCompleteTextView	mWeightTextField = null;
	private AutoCompleteTextView	mLengthTextField = null;
	
	/**
	 * Row containers for levels two to five. Each stays hidden until the level above it has a
	 * selection; the manufacturer row is always shown.
	 */
	private View					mCaliberView = null;
	private View					mTypeView = null;
	private View					mWeightView = null;
	private View					mLengthView = null;
	
	private ImageButton			mManufacturerShowAllButton = null;
	private ImageButton			mCaliberShowAllButton = null;
	private ImageButton			mTypeShowAllButton = null;
	private ImageButton			mWeightShowAllButton = null;
	private ImageButton			mLengthShowAllButton = null;
	
	private Button					mCreateNewButton = null;
	private Button					mCreateNewFromButton = null;
	private Button					mCancelButton = null;
	private Button					mOKButton = null;

	/**
	 * Choice arrays, each null until the level above is selected. They feed that level's adapter
	 * and are saved across recreation, so a restore rebuilds adapters without new table lookups.
	 */
	private String[]				mManufacturers = null;
	private String[]				mCalibers = null;
	private String[]				mTypes = null;
	private String[]				mWeights = null;
	private String[]				mLengths = null;

	/**
	 * Selected values, non-null only after a pick from a list (or the single-length case). The
	 * text watchers compare field text against these to tell a list pick from an edit.
	 */
	private String					mSelectedManufacturer = null;
	private String					mSelectedCaliber = null;
	private String					mSelectedType = null;
	private String					mSelectedWeight = null;
	private String					mSelectedLength = null;

	
	/**
	 * Null arrays and strings are stored as null and come back as null in onCreate, so an
	 * unfinished chain restores with the same levels still empty.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArray(MANUFACTURERS_KEY, mManufacturers);
		savedInstanceState.putStringArray(CALIBERS_KEY, mCalibers);
		savedInstanceState.putStringArray(TYPES_KEY, mTypes);
		savedInstanceState.putStringArray(WEIGHTS_KEY, mWeights);
		savedInstanceState.putStringArray(LENGTHS_KEY, mLengths);
		
		savedInstanceState.putString(SELECTED_MANUFACTURER_KEY, mSelectedManufacturer);
		savedInstanceState.putString(SELECTED_CALIBER_KEY, mSelectedCaliber);
		savedInstanceState.putString(SELECTED_TYPE_KEY, mSelectedType);
		savedInstanceState.putString(SELECTED_WEIGHT_KEY, mSelectedWeight);
		savedInstanceState.putString(SELECTED_LENGTH_KEY, mSelectedLength);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().setTitle("Select a Bullet");
		// Only on recreation. On first creation every field stays null, so onCreateView starts
		// with only the manufacturer row.
		if (savedInstanceState != null) {
			mManufacturers = savedInstanceState.getStringArray(MANUFACTURERS_KEY);
			mCalibers = savedInstanceState.getStringArray(CALIBERS_KEY);
			mTypes = savedInstanceState.getStringArray(TYPES_KEY);
			mWeights = savedInstanceState.getStringArray(WEIGHTS_KEY);
			mLengths = savedInstanceState.getStringArray(LENGTHS_KEY);
			
			mSelectedManufacturer = savedInstanceState.getString(SELECTED_MANUFACTURER_KEY);
			mSelectedCaliber = savedInstanceState.getString(SELECTED_CALIBER_KEY);
			mSelectedType = savedInstanceState.getString(SELECTED_TYPE_KEY);
			mSelectedWeight = savedInstanceState.getString(SELECTED_WEIGHT_KEY);
			mSelectedLength = savedInstanceState.getString(SELECTED_LENGTH_KEY);
		}
	}


	/**
	 * Clears the caliber level back to its never-selected state. The selection is nulled before
	 * setText(null), so the caliber watcher fired by clearing the text stops at its first check
	 * instead of running its own resets again. The adapter is removed so suggestions tied to the
	 * old manufacturer are not offered.
	 */
	private void resetCalibers() {
		mCalibers = null;
		
		mSelectedCaliber = null;
		
		mCaliberTextField.setText(null);
		mCaliberTextField.setThreshold(CALIBERTHRESHOLD);
		mCaliberTextField.setAdapter(null);
		mCaliberView.setVisibility(View.GONE);
	}
	
	
	/**
	 * Same pattern as resetCalibers for the type level. It leaves the buttons alone because every
	 * caller also calls resetLengths after it.
	 */
	private void resetTypes() {
		mTypes = null;
		
		mSelectedType = null;
		
		mTypeTextField.setText(null);
		mTypeTextField.setThreshold(TYPETHRESHOLD);
		mTypeTextField.setAdapter(null);
		mTypeView.setVisibility(View.GONE);
	}
	

	/**
	 * Same pattern for the weight level; the buttons are likewise left to resetLengths.
	 */
	private void resetWeights() {
		mWeights = null;
		
		mSelectedWeight = null;
		
		mWeightTextField.setText(null);
		mWeightTextField.setThreshold(WEIGHTTHRESHOLD);
		mWeightTextField.setAdapter(null);
		mWeightView.setVisibility(View.GONE);
	}
	
	
	/**
	 * Last step of every reset chain, so it is the one that disables OK and create-from.
	 */
	private void resetLengths() {
		mLengths = null;
		
		mSelectedLength = null;
		
		mLengthTextField.setText(null);
		mLengthTextField.setThreshold(LENGTHTHRESHOLD);
		mLengthTextField.setAdapter(null);
		mLengthView.setVisibility(View.GONE);
		minCriteriaNotReached();
	}
	
	
	/**
	 * Called on every upstream selection, and whenever the length selection is dropped, because
	 * choosing a new manufacturer, caliber, type or weight invalidates any earlier complete choice.
	 */
	private void minCriteriaNotReached() {
		mCreateNewFromButton.setEnabled(false);
		mOKButton.setEnabled(false);
	}
	
	
	/**
	 * Reached only once a length is known: a pick from the length list, or a weight pick that
	 * yields exactly one length.
	 */
	private void minCriteriaReached() {
		mCreateNewFromButton.setEnabled(true);
		mOKButton.setEnabled(true);
	}
	
	
	/**
	 * Works on whichever view in the activity has focus, which need not belong to this fragment.
	 * With nothing focused there is no window token to use, so it returns. Focus is cleared before
	 * the keyboard is hidden.
	 */
	void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (view == null) return;
        view.clearFocus();
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_bullet_lookup, parent, false);
		// One table instance serves every listener below; it is final so the anonymous classes can
		// capture it.
		final BulletLookupTable blt = BulletLookupTable.get(getActivity());
		
		mCaliberView = v.findViewById(R.id.autoCompleteTextView2Row);
		mTypeView = v.findViewById(R.id.autoCompleteTextView3Row);
		mWeightView = v.findViewById(R.id.autoCompleteTextView4Row);
		mLengthView = v.findViewById(R.id.autoCompleteTextView5Row);
		// Rows two to five start hidden here and are shown again further down when restored
		// selections call for them.
		mCaliberView.setVisibility(View.GONE);
		mTypeView.setVisibility(View.GONE);
		mWeightView.setVisibility(View.GONE);
		mLengthView.setVisibility(View.GONE);

		mManufacturerTextField = (AutoCompleteTextView)v.findViewById(R.id.autoCompleteTextView1);
		mCaliberTextField = (AutoCompleteTextView)v.findViewById(R.id.autoCompleteTextView2);
		mTypeTextField = (AutoCompleteTextView)v.findViewById(R.id.autoCompleteTextView3);
		mWeightTextField = (AutoCompleteTextView)v.findViewById(R.id.autoCompleteTextView4);
		mLengthTextField = (AutoCompleteTextView)v.findViewById(R.id.autoCompleteTextView5);
		
		mManufacturerShowAllButton = (ImageButton)v.findViewById(R.id.autoCompleteTextView1ShowAll);
		mCaliberShowAllButton = (ImageButton)v.findViewById(R.id.autoCompleteTextView2ShowAll);
		mTypeShowAllButton = (ImageButton)v.findViewById(R.id.autoCompleteTextView3ShowAll);
		mWeightShowAllButton = (ImageButton)v.findViewById(R.id.autoCompleteTextView4ShowAll);
		mLengthShowAllButton = (ImageButton)v.findViewById(R.id.autoCompleteTextView5ShowAll);
		
		mCreateNewButton = (Button)v.findViewById(R.id.createNew);
		mCreateNewFromButton = (Button)v.findViewById(R.id.createNewFrom);
		mOKButton = (Button)v.findViewById(R.id.OK);
		mCancelButton = (Button)v.findViewById(R.id.Cancel);
		// Ends with result code 128 and no data, whatever has been selected.
		mCreateNewButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				getActivity().setResult(128);
				getActivity().finish();
			}
		});

		mCreateNewFromButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
        		Intent i = new Intent();
				// Looks up the entry by all five selected values. The button is enabled only once
				// a length is set, so normally all five are present. If the lookup returns null,
				// the activity finishes with 65535 and no data instead of 129 with the parts.
				String[] parts = blt.getEntryAsPartsFor(mSelectedManufacturer, mSelectedCaliber, mSelectedType, mSelectedWeight, mSelectedLength);
				if (parts == null) {
					getActivity().setResult(65535);
					getActivity().finish();
					return;
				}
				
				i.putExtra(EXTRA_BULLET_INFO, parts);				
        		getActivity().setResult(129, i);
        		getActivity().finish();
			}
		});
		
		mOKButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
        		Intent i = new Intent();
				// Same lookup and null handling as create-from; only the success code differs
				// (RESULT_OK instead of 129).
				String[] parts = blt.getEntryAsPartsFor(mSelectedManufacturer, mSelectedCaliber, mSelectedType, mSelectedWeight, mSelectedLength);
				if (parts == null) {
					getActivity().setResult(65535);
					getActivity().finish();
					return;
				}
				
				i.putExtra(EXTRA_BULLET_INFO, parts);				
				getActivity().setResult(Activity.RESULT_OK, i);
				getActivity().finish();				
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Cancels with no data.
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();				
			}
		});
		
		// Nothing is chosen yet on a fresh view. A restored length re-enables both buttons near
		// the end of this method.
		minCriteriaNotReached();
		
		mManufacturerShowAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the soft keyboard, opens the drop-down with whatever the adapter currently
				// holds, then puts focus on the field.
				hideKeyboard();
				mManufacturerTextField.showDropDown();
				mManufacturerTextField.requestFocus();
			}
		});
		
		// A fresh field fetches the manufacturer list from the table. With a restored selection,
		// the restored array is reused and the threshold is raised so the restored text does not
		// pop the list open.
		if (mSelectedManufacturer == null) {
			mManufacturerTextField.setThreshold(MANUFACTRTHRESHOLD);
			mManufacturers = blt.GetArrayOfManufacturers();
		}
		else {
			mManufacturerTextField.setThreshold(MAXTHRESHOLD);	
		}
		
		final ArrayAdapter<String> manufacturerList = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mManufacturers);
		mManufacturerTextField.setAdapter(manufacturerList);

		// Returns false so the touch still reaches the field's normal handling. The list opens on
		// touch only while nothing is selected.
		mManufacturerTextField.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mSelectedManufacturer == null) mManufacturerTextField.showDropDown();				
				return false;
			}
		});
		
		mManufacturerTextField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from the adapter rather than mManufacturers because the position refers to
				// the adapter's filtered items. If filtering leaves three of ten names, position 2
				// is the third match, not mManufacturers[2].
				mSelectedManufacturer = ((ArrayAdapter<String>)parent.getAdapter()).getItem(position);
				mCaliberView.setVisibility(View.VISIBLE);
				minCriteriaNotReached();
				
				// Only the caliber level is loaded here. Deeper levels are loaded by the later
				// item-click handlers in turn.
				mCalibers = blt.GetArrayOfCalibersFor(mSelectedManufacturer);

				ArrayAdapter<String> calibers = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, mCalibers);
				mCaliberTextField.setAdapter(calibers);
				mCaliberTextField.setThreshold(CALIBERTHRESHOLD);
				mCaliberTextField.requestFocus();
			}
		});

		mManufacturerTextField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}


			// Edits are detected by comparing the text with the stored selection. For example,
			// after picking "A", deleting its one character leaves "" against "A", which clears
			// the selection and all four lower levels.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newText = s.toString();
				
				if (mSelectedManufacturer == null) return;   // User is typing, not selecting.  Nothing to do here.
				if (newText.equals(mSelectedManufacturer)) return;  // We are selecting from list; nothing to do here either.
				
				mSelectedManufacturer = null;								// If we made it to here, user must have changed the text by typing.
				mManufacturerTextField.setThreshold(MANUFACTRTHRESHOLD);
				
				resetCalibers();
				resetTypes();
				resetWeights();
				resetLengths();
			}
		});

		
		// Rebuilds the caliber level from restored state: the row shows once a manufacturer is
		// chosen, the adapter comes from the saved array, and the threshold is maxed if a caliber
		// was chosen.
		if (mSelectedManufacturer != null) {
			mCaliberView.setVisibility(View.VISIBLE);
		}
		
		
		if (mCalibers != null) {	
			ArrayAdapter<String> calibers = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mCalibers);
			mCaliberTextField.setAdapter(calibers);
		}
		
		
		
		if (mSelectedCaliber == null) {
			mCaliberTextField.setThreshold(CALIBERTHRESHOLD);
		}
		else {
			mCaliberTextField.setThreshold(MAXTHRESHOLD);	
		}
		
		mCaliberShowAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				mCaliberTextField.showDropDown();
				mCaliberTextField.requestFocus();
			}
		});
		
		mCaliberTextField.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mSelectedCaliber == null) mCaliberTextField.showDropDown();				
				return false;
			}
		});
		
		mCaliberTextField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectedCaliber = ((ArrayAdapter<String>)parent.getAdapter()).getItem(position);
				mTypeView.setVisibility(View.VISIBLE);
				minCriteriaNotReached();
				
				// Types depend on both the manufacturer and the caliber, so both selections must
				// be set by now.
				mTypes = blt.GetArrayOfTypesFor(mSelectedManufacturer, mSelectedCaliber);

				ArrayAdapter<String> types = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, mTypes);
				mTypeTextField.setAdapter(types);
				mTypeTextField.setThreshold(TYPETHRESHOLD);
				mTypeTextField.requestFocus();	
			}
		});

		mCaliberTextField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// An edit here keeps the manufacturer and clears only the type, weight and length
			// levels below the caliber.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newText = s.toString();
				
				if (mSelectedCaliber == null) return;   // User is typing, not selecting.  Nothing to do here.
				if (newText.equals(mSelectedCaliber)) return;  // We are selecting from list; nothing to do here either.
				
				mSelectedCaliber = null;									// If we made it to here, user must have changed the text by typing.
				mCaliberTextField.setThreshold(CALIBERTHRESHOLD);
				resetTypes();
				resetWeights();
				resetLengths();
			}
		});

		
		// Rebuilds the type level from restored state, in the same pattern as the caliber level
		// above.
		if (mSelectedCaliber != null) {
			mTypeView.setVisibility(View.VISIBLE);
		}
		
		
		if (mTypes != null) {
			ArrayAdapter<String> types = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mTypes);
			mTypeTextField.setAdapter(types);
		}
		
		
		
		if (mSelectedType == null) {
			mTypeTextField.setThreshold(TYPETHRESHOLD);
		}
		else {
			mTypeTextField.setThreshold(MAXTHRESHOLD);	
		}
		
		mTypeShowAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				mTypeTextField.showDropDown();
				mTypeTextField.requestFocus();
			}
		});
		
		mTypeTextField.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mSelectedType == null) mTypeTextField.showDropDown();				
				return false;
			}
		});
		
		mTypeTextField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectedType = ((ArrayAdapter<String>)parent.getAdapter()).getItem(position);
				mWeightView.setVisibility(View.VISIBLE);
				minCriteriaNotReached();
				
				// Weights are narrowed by all three selections made so far.
				mWeights = blt.GetArrayOfWeightsFor(mSelectedManufacturer, mSelectedCaliber, mSelectedType);

				ArrayAdapter<String> weights = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, mWeights);
				mWeightTextField.setAdapter(weights);
				mWeightTextField.setThreshold(WEIGHTTHRESHOLD);
				mWeightTextField.requestFocus();	
			}
		});

		mTypeTextField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// An edit here clears only the weight and length levels.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newText = s.toString();
				
				if (mSelectedType == null) return;   // User is typing, not selecting.  Nothing to do here.
				if (newText.equals(mSelectedType)) return;  // We are selecting from list; nothing to do here either.
				
				mSelectedType = null;									// If we made it to here, user must have changed the text by typing.
				mTypeTextField.setThreshold(TYPETHRESHOLD);
				resetWeights();
				resetLengths();
			}
		});

		
		// Rebuilds the weight level from restored state, in the same pattern as the levels above.
		if (mSelectedType != null) {
			mWeightView.setVisibility(View.VISIBLE);
		}
		
		
		if (mWeights != null) {
			ArrayAdapter<String> weights = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mWeights);
			mWeightTextField.setAdapter(weights);
		}
		
		
		
		if (mSelectedWeight == null) {
			mWeightTextField.setThreshold(WEIGHTTHRESHOLD);
		}
		else {
			mWeightTextField.setThreshold(MAXTHRESHOLD);	
		}
		
		mWeightShowAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				mWeightTextField.showDropDown();
				mWeightTextField.requestFocus();
			}
		});
		
		mWeightTextField.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mSelectedWeight == null) mWeightTextField.showDropDown();				
				return false;
			}
		});
		
		mWeightTextField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelectedWeight = ((ArrayAdapter<String>)parent.getAdapter()).getItem(position);
				minCriteriaNotReached();
				
				// Lengths are narrowed by all four earlier selections.
				mLengths = blt.GetArrayOfLengthsFor(mSelectedManufacturer, mSelectedCaliber, mSelectedType, mSelectedWeight);

				ArrayAdapter<String> lengths = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, mLengths);
				mLengthTextField.setAdapter(lengths);
				mLengthTextField.setThreshold(LENGTHTHRESHOLD);
				
				// With exactly one length, the length row stays hidden, its text stays empty and
				// the buttons are enabled at once. With zero or several lengths, the length row is
				// shown for a choice.
				if (mLengths.length == 1) {
					// Only one length available; select it without showing the length row.
					mSelectedLength = mLengths[0];
					minCriteriaReached();
				}
				else {
	        		mLengthView.setVisibility(View.VISIBLE);
	        		mLengthTextField.requestFocus();					
				}
			}
		});

		mWeightTextField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// An edit here clears only the length level, which also disables the buttons.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newText = s.toString();
				
				if (mSelectedWeight == null) return;   // User is typing, not selecting.  Nothing to do here.
				if (newText.equals(mSelectedWeight)) return;  // We are selecting from list; nothing to do here either.
				
				mSelectedWeight = null;									// If we made it to here, user must have changed the text by typing.
				mWeightTextField.setThreshold(WEIGHTTHRESHOLD);
				resetLengths();
			}
		});

		// After a restore, the length row is shown whenever a weight was chosen, including when
		// the length had been picked automatically.
		if (mSelectedWeight != null) {
			mLengthView.setVisibility(View.VISIBLE);
		}
		
		
		if (mLengths != null) {
			ArrayAdapter<String> lengths = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mLengths);
			mLengthTextField.setAdapter(lengths);
		}
		
		
		// A restored length enables both buttons directly, with the same effect as
		// minCriteriaReached.
		if (mSelectedLength == null) {
			mLengthTextField.setThreshold(LENGTHTHRESHOLD);
		}
		else {
			mLengthTextField.setThreshold(MAXTHRESHOLD);	
			mCreateNewFromButton.setEnabled(true);
			mOKButton.setEnabled(true);
		}
		
		mLengthShowAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				mLengthTextField.showDropDown();
				mLengthTextField.requestFocus();
			}
		});
		
		mLengthTextField.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mSelectedLength == null) mLengthTextField.showDropDown();				
				return false;
			}
		});
		
		mLengthTextField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last level, so there is nothing further to load. The buttons are enabled
				// once this pick is stored.
				mSelectedLength = ((ArrayAdapter<String>)parent.getAdapter()).getItem(position);
				minCriteriaReached();				
			}
		});

		mLengthTextField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newText = s.toString();
				
				// The length is the last row, so an edit here only drops the length selection, and
				// the buttons wait for a new one.
				if (mSelectedLength == null) return;   // User is typing, not selecting.  Nothing to do here.
				if (newText.equals(mSelectedLength)) return;  // We are selecting from list; nothing to do here either.
				
				mSelectedLength = null;									// If we made it to here, user must have changed the text by typing.
				mLengthTextField.setThreshold(LENGTHTHRESHOLD);
				minCriteriaNotReached();
			}
		});

		
		
		return v;
	}
}
