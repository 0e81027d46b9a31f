/*
 * The list adapter wraps the store's own template list, not a copy. Each row reads the current
 * date and time settings as it is drawn. A tap hands the chosen template's id back as the activity
 * result and closes the activity.
 */
package com.bririria.chrono;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Lists the stored templates by description and date. A tap finishes with the template's id
 * under EXTRA_TEMPLATE_ID.
 */
public class SavedTemplatesFragment extends ListFragment
{
	static final String EXTRA_TEMPLATE_ID = "com.bririria.chrono.savedtemplatesfragment.chronodata_id";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// simple_list_item_2 gives text1 and text2; super.getView fills text1 with toString(),
		// which getView then overwrites.
		setListAdapter(new ArrayAdapter<ChronoData>(getActivity(), android.R.layout.simple_list_item_2,
			android.R.id.text1, ChronoDataStore.get(getActivity()).getTemplates())
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View v = super.getView(position, convertView, parent);
					ChronoData template = getItem(position);
					// Read for every row, so a settings change shows the next time rows are drawn.
					ChronoSettings settings = ChronoSettingsStore.get(getActivity()).getChronoSettings();
					// The same date and time patterns as the saved groups list.
					String pattern = String.format("%s %s",
						settings.mDateFmtType == ChronoSettings.DateFormatType.ddmmyy ? "dd-MM-yyyy" : "MM-dd-yyyy",
						settings.mTimeFmtType == ChronoSettings.TimeFormatType._24h ? "HH:mm:ss" : "hh:mm:ss a");
					((TextView)v.findViewById(android.R.id.text1)).setText(template.getDescription().trim());
					((TextView)v.findViewById(android.R.id.text2)).setText(new SimpleDateFormat(pattern, Locale.US).format(template.getDate()));
					return v;
				}
			});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		ChronoData template = (ChronoData)getListAdapter().getItem(position);
		Intent data = new Intent();
		// The id is a UUID, which is Serializable, so the caller reads it back with
		// getSerializableExtra.
		data.putExtra(EXTRA_TEMPLATE_ID, template.getId());
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}
}
