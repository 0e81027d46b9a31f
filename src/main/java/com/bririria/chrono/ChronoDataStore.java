/*
 * Reads every stored ChronoData once, when get first runs, and sorts each into the template list
 * or the group list by its type. Callers change those lists through the item methods or directly,
 * then call save to write both back. The file holds groups first and templates after, but loading
 * sorts by type, so file order only sets the order within each list.
 */
package com.bririria.chrono;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Keeps the saved groups and the templates (ChronoData of type 1) as one JSON array in the app's
 * private file FILENAME. Each kind has its own list; getChronoData is the live list of groups.
 */
public class ChronoDataStore
{
	private static final String TAG = "ChronoDataStore";
	private static final String FILENAME = "chronodata.json";

	/**
	 * Made on the first get and kept for the life of the process.
	 */
	private static ChronoDataStore sChronoDataStore;
	private Context mAppContext;
	private ArrayList<ChronoData> mChronoData = new ArrayList<ChronoData>();
	private ArrayList<ChronoData> mTemplates = new ArrayList<ChronoData>();

	public static ChronoDataStore get(Context context)
	{
		if (sChronoDataStore == null)
		{
			sChronoDataStore = new ChronoDataStore(context.getApplicationContext());
		}
		return sChronoDataStore;
	}

	private ChronoDataStore(Context appContext)
	{
		mAppContext = appContext;
		try
		{
			// Lines are joined with no separator; save writes the array on one line, so nothing is
			// lost between tokens.
			BufferedReader reader = new BufferedReader(new InputStreamReader(mAppContext.openFileInput(FILENAME)));
			StringBuilder json = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
				json.append(line);
			reader.close();

			JSONArray array = new JSONArray(json.toString());
			for (int i = 0; i < array.length(); i++)
				addItem(new ChronoData(array.getJSONObject(i)));
		}
		catch (IOException ex)
		{
			// A missing file, as on first run, lands here and leaves both lists empty.
			Log.d(TAG, String.format("Nothing stored yet. [%s]", ex.getMessage()));
		}
		catch (JSONException ex)
		{
			// Items parsed before the bad entry stay in their lists; the rest are dropped.
			Log.d(TAG, String.format("Store unreadable. [%s]", ex.getMessage()));
		}
	}

	public static float getSizeOfStoreInKB(Context context)
	{
		File file = context.getFileStreamPath(FILENAME);
		// A missing file has length 0, so this gives 0; for example 2048 bytes gives 2.0.
		return file.length() / 1024.0f;
	}

	public ArrayList<ChronoData> getChronoData()
	{
		// The live list, not a copy, so changes to it are written by the next save.
		return mChronoData;
	}

	public ArrayList<ChronoData> getTemplates()
	{
		return mTemplates;
	}

	private ArrayList<ChronoData> listFor(ChronoData chronoData)
	{
		// Every type other than 1 counts as a group.
		return chronoData.getType() == 1 ? mTemplates : mChronoData;
	}

	public ChronoData getItem(UUID id)
	{
		// Groups are searched before templates; null when neither list holds the id.
		for (ChronoData c : mChronoData)
			if (c.getId().equals(id))
				return c;
		for (ChronoData c : mTemplates)
			if (c.getId().equals(id))
				return c;
		return null;
	}

	public void addItem(ChronoData chronoData)
	{
		listFor(chronoData).add(chronoData);
	}

	public void deleteItem(ChronoData chronoData)
	{
		// Removing from both lists spares the caller from knowing the item's type.
		mChronoData.remove(chronoData);
		mTemplates.remove(chronoData);
	}

	public void replaceItem(ChronoData oldData, ChronoData newData)
	{
		ArrayList<ChronoData> list = listFor(oldData);
		// The list follows oldData's type, and newData takes its place there whatever its own
		// type. If oldData is absent, indexOf gives -1 and set throws IndexOutOfBoundsException.
		list.set(list.indexOf(oldData), newData);
	}

	public void clear()
	{
		// Only memory is cleared; the file keeps its contents until save runs.
		mChronoData.clear();
		mTemplates.clear();
	}

	public void clearSavedGroups()
	{
		mChronoData.clear();
	}

	public void save()
	{
		try
		{
			JSONArray array = new JSONArray();
			for (ChronoData c : mChronoData)
				array.put(c.toJSON());
			for (ChronoData c : mTemplates)
				array.put(c.toJSON());

			OutputStreamWriter writer = new OutputStreamWriter(mAppContext.openFileOutput(FILENAME, Context.MODE_PRIVATE));
			writer.write(array.toString());
			writer.close();
		}
		catch (Exception ex)
		{
			// Every exception is caught, so a failed save is only logged and the lists stay as
			// they were.
			Log.d(TAG, String.format("Error saving store. [%s]", ex.getMessage()));
		}
	}
}
