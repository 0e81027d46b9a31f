/*
 * Shows a live list of chronograph shots received as local broadcasts, with the latest velocity or
 * an error marker in a header label. Shot and error events become ChronoShot entries added at the
 * front of mShots, which backs ShotAdapter; updateShotVelocity then redraws the header from
 * mPreviousShot and the static error flags. Sync events only change the header's background
 * colour. Both receivers are registered in onResume and removed in onPause, and the shot list and
 * last shot are kept across recreation through the saved-instance Bundle. Static fields hold the
 * error state, the last battery reading and the current instance, so every instance of the class
 * shares them.
 */
package com.bririria.chrono;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class HomeFragment extends Fragment implements IIOSFragment
{
	/**
	 * Static, so the error state outlives a single fragment; the shot receiver sets it, the clear
	 * menu item resets it, and updateShotVelocity and the header click read it.
	 */
	static boolean sError = false;
	static boolean sConnected = true;
	static short sErrCode = 0;
	/**
	 * Holds the last "battery" extra from a shot event and stays at Short.MIN_VALUE until the
	 * first event arrives; it is passed to showErr.
	 */
	static short sMV = Short.MIN_VALUE;
	/**
	 * Set in viewDidLoad and cleared in onDestroy only while it still points to this fragment, so
	 * destroying an older instance does not clear a newer one.
	 */
	static HomeFragment sInstance = null;

	// Constants
	static final String TAG = "Home";

	static final String PREVIOUS_SHOT_KEY = "previousshot";
	static final String SHOTS_KEY = "shots";

	/**
	 * getShortExtra returns this value when an extra is missing, so a zero error or sync value is
	 * treated the same as no value.
	 */
	static final short DEFAULT_VALUE = 0;

	/**
	 * Kept newest first, and the same list object is given to ShotAdapter, so any change here must
	 * be followed by notifyDataSetChanged.
	 */
	private ArrayList<ChronoShot> mShots = new ArrayList<ChronoShot>();

	private ListView mListView = null;
	private TextView mShotVelocityTextView = null;
	private Button mSimulateShotButton = null;
	private Button mSimulateErrorButton = null;
	private Button mSimulateConnectButton = null;

	/**
	 * The shot the header shows; null means there is none yet, and the header then shows the unit
	 * label.
	 */
	private ChronoShot mPreviousShot = null;

	public static HomeFragment getInstance()
	{
		return sInstance;
	}

	public static HomeFragment createInstance()
	{
		return new HomeFragment();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (sInstance == this)
			sInstance = null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.fragment_home, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		switch (item.getItemId())
		{
		case R.id.menu_item_clear:

			mPreviousShot = null;
			// The error flags are reset before updateShotVelocity runs, so the header drops the
			// error text and shows the unit label.
			sError = false;
			sErrCode = 0;
			updateShotVelocity();
			// The adapter wraps this same list, so clearing it empties the adapter too.
			mShots.clear();

			((ShotAdapter) mListView.getAdapter()).notifyDataSetChanged();

			consumed = true;

			break;

		default:

			consumed = super.onOptionsItemSelected(item);

			break;
		}

		return consumed;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Both values are stored as Serializable, which requires ChronoShot to be Serializable.
		outState.putSerializable(PREVIOUS_SHOT_KEY, mPreviousShot);
		outState.putSerializable(SHOTS_KEY, mShots);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (null != savedInstanceState)
		{
			mPreviousShot = (ChronoShot) savedInstanceState.getSerializable(PREVIOUS_SHOT_KEY);
			// Restored here, before onCreateView builds the adapter around mShots, so the list
			// view starts with the saved shots.
			mShots = (ArrayList<ChronoShot>) savedInstanceState.getSerializable(SHOTS_KEY);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		// Without this call the fragment's menu, and with it the clear item, is not shown.
		setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.fragment_home, parent, false);
		this.viewDidLoad(v);

		return v;
	}

	/**
	 * Maps an error code to a title and message. For codes 4 to 6 the message variant depends on
	 * whether mV is at most Typed.MV_1. Any other code, including 1, gets the undefined texts, and
	 * the OK button only dismisses the dialog.
	 */
	void showErr(int err, int mV)
	{
		int title;
		int message;

		switch (err)
		{
		case 2:

			title = R.string.err1Title;
			message = R.string.err1Message;

			break;

		case 3:

			title = R.string.err2Title;
			message = R.string.err2Message;

			break;

		case 4:

			title = R.string.err3Title;
			message = (mV <= Typed.MV_1) ? R.string.err3Message : R.string.err3Message1;

			break;

		case 5:

			title = R.string.err4Title;
			message = (mV <= Typed.MV_1) ? R.string.err4Message : R.string.err4Message1;

			break;

		case 6:

			title = R.string.err5Title;
			message = (mV <= Typed.MV_1) ? R.string.err5Message : R.string.err5Message1;

			break;

		case 10:

			title = R.string.err10Title;
			message = R.string.err10Message;

			break;

		default:

			title = R.string.errUndefinedTitle;
			message = R.string.errUndefinedMessage;

			break;
		}

		AlertDialog.Builder ad = new AlertDialog.Builder(this.getActivity());

		ad.setTitle(title);
		ad.setMessage(message);

		ad.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		ad.show();
	}

	public void viewDidLoad(View parent)
	{
		sInstance = this;

		mListView = (ListView) parent.findViewById(R.id.home_listView);

		mShotVelocityTextView = (TextView) parent.findViewById(R.id.textView1);
		// The background stays red until a sync event reports a synced or connected state.
		mShotVelocityTextView.setBackgroundColor(Color.RED);
		mShotVelocityTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				// A click on the header opens the dialog only while the last event was an error.
				if(sError)
					showErr(sErrCode, sMV);
			}
		});

		mListView.setAdapter(new ShotAdapter(mShots));

		updateShotVelocity();
	}

	public void viewWillAppear()
	{

	}

	public void viewDidAppear()
	{

	}

	public void viewWillDisappear()
	{

	}

	public void viewDidDisappear()
	{

	}

	/**
	 * Must run after viewDidLoad because it writes to the header view. The unit type is read from
	 * the settings store on every call, so a change of units shows up at the next call.
	 */
	void updateShotVelocity()
	{
		if(sError)
		{
			mShotVelocityTextView.setText(R.string.error);
			mShotVelocityTextView.setTextColor(Color.RED);
		}
		else
		{
			mShotVelocityTextView.setTextColor(Color.WHITE);
	
			ChronoSettingsStore settingsStore = ChronoSettingsStore.get(this.getActivity());
			ChronoSettings settings = settingsStore.getChronoSettings();
	
			if (null == mPreviousShot)
			{
				switch (settings.mUnitType)
				{
				case imperial:
	
					mShotVelocityTextView.setText(R.string.velocityFPS);
	
					break;
	
				case metric:
	
					mShotVelocityTextView.setText(R.string.velocityMPS);
	
					break;
				}
			}
			else
			{
				switch (settings.mUnitType)
				{
				case imperial:
	
					mShotVelocityTextView.setText(mPreviousShot.getVelocityFPSAsString());
	
					break;
	
				case metric:
	
					mShotVelocityTextView.setText(mPreviousShot.getVelocityMPSAsString());
	
					break;
				}
			}
		}
	}

	private BroadcastReceiver mOnNotification = new BroadcastReceiver()
	{ //notified by 'shot' and 'error' events
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Missing extras read as 0, so an event that carries neither a shot nor an error still
			// records a zero-velocity shot.
			short shotData = intent.getShortExtra("shot", DEFAULT_VALUE);
			short errData = intent.getShortExtra("error", DEFAULT_VALUE);
			sMV = intent.getShortExtra("battery", DEFAULT_VALUE);

			// An error is stored as a shot whose velocity is Short.MAX_VALUE minus the code, so the
			// list can show it in place. Code 2 becomes 32765 and code 10 becomes 32757, which
			// ShotAdapter renders as "ERROR 2" and "ERROR 10".
			if(errData != DEFAULT_VALUE)
				shotData = (short) (Short.MAX_VALUE - errData);

			ChronoShot shot = new ChronoShot(new Date(), shotData);
			// Inserting at index 0 keeps the list newest first, and ShotAdapter relies on that to
			// highlight position 0.
			mShots.add(0, shot);

			((ShotAdapter) mListView.getAdapter()).notifyDataSetChanged();

			mPreviousShot = shot;

			sError = errData != DEFAULT_VALUE;
			sErrCode = errData;

			updateShotVelocity();
		}
	};

	private BroadcastReceiver mOnSyncNotification = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			short syncData = intent.getShortExtra("synced", DEFAULT_VALUE);

			// A missing or zero sync value turns the background red; a nonzero value outside the
			// listed states leaves the colour unchanged.
			if (syncData != DEFAULT_VALUE)
			{
				switch (syncData)
				{
				case Typed.SYNCED:

					mShotVelocityTextView.setBackgroundColor(Color.BLACK);

					break;

				case Typed.CONNECTING:

					mShotVelocityTextView.setBackgroundColor(Color.RED);

					break;

				case Typed.CONNECTED:

					mShotVelocityTextView.setBackgroundColor(Color.BLACK);

					break;

				case Typed.DISCONNECTED:

					mShotVelocityTextView.setBackgroundColor(Color.RED);

					break;

				default:
					break;
				}
			}
			else
				mShotVelocityTextView.setBackgroundColor(Color.RED);
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();

		// The receivers are registered only while the fragment is resumed, so events sent while it
		// is paused are not received.
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mOnNotification, new IntentFilter("shot_event"));
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mOnSyncNotification, new IntentFilter("sync_event"));

		// The header and the list are refreshed here so they reflect the current unit setting.
		updateShotVelocity();

		((ShotAdapter) mListView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mOnNotification);
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mOnSyncNotification);
	}

	/**
	 * Builds one row per shot and numbers rows from the oldest, so the newest shot at position 0
	 * gets the highest number and the highlighted style.
	 */
	public class ShotAdapter extends ArrayAdapter<ChronoShot>
	{
		static final String TAG = "ShotAdapter";

		public ShotAdapter(ArrayList<ChronoShot> shots)
		{
			super(HomeFragment.this.getActivity(), 0, shots);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = HomeFragment.this.getActivity().getLayoutInflater();
			View rowView = inflater.inflate(R.layout.list_item_shot, null);

			// With 3 shots, position 0 gives row 3, shown bold as "#3" on light gray; position 2
			// gives row 1, shown as "1".
			int row = getCount() - position;

			if (row == getCount())
				rowView.setBackgroundColor(Color.LTGRAY);
			else
				rowView.setBackgroundColor(Color.TRANSPARENT);

			ChronoShot shot = getItem(position);

			TextView countTextView = (TextView) rowView.findViewById(R.id.count_textView);
			if (row == getCount())
			{
				countTextView.setTextSize(24);
				countTextView.setTypeface(Typeface.create(countTextView.getTypeface(), Typeface.BOLD));
				countTextView.setText(String.format("#%d", row));
			}
			else
				countTextView.setText(String.format("%d", row));

			TextView velocityTextView = (TextView) rowView.findViewById(R.id.velocity_textView);
			velocityTextView.setTextColor(Color.BLACK);
			if (row == getCount())
			{
				velocityTextView.setTextSize(24);
				velocityTextView.setTypeface(Typeface.create(velocityTextView.getTypeface(), Typeface.BOLD));
			}

			// Velocities 32766 to 32761 and 32757 are error entries for codes 1 to 6 and 10.
			// Subtracting the velocity from Short.MAX_VALUE gives the code back, so 32763 is shown
			// as "ERROR 4".
			switch (shot.getVelocity())
			{
			case 32766:
			case 32765:
			case 32764:
			case 32763:
			case 32762:
			case 32761:
			case 32757:

				velocityTextView.setTextColor(Color.RED);
				velocityTextView.setText(String.format("ERROR %d", Short.MAX_VALUE - shot.getVelocity()));

				break;

			default:

				ChronoSettingsStore settingsStore = ChronoSettingsStore.get(HomeFragment.this.getActivity());
				ChronoSettings settings = settingsStore.getChronoSettings();
				
				switch(settings.mUnitType)
				{
				case imperial:

					// The newest row uses the string with the unit label; older rows use the
					// shorter form.
					velocityTextView.setText(row == getCount() ? shot.getVelocityFPSAsString() : shot.getVelocityFAsString());

					break;

				case metric:

					velocityTextView.setText(row == getCount() ? shot.getVelocityMPSAsString() : shot.getVelocityMAsString());

					break;
				}

				break;
			}

			return rowView;
		}
	}
}
