/*
 * Lists the ChronoData groups held by ChronoDataStore and lets the user reverse their order, open
 * one, delete some, and export or share a selection as TXT, XML or CSV files or as an email. Data
 * flows from the store into a SavedGroupAdapter, which is built in onCreate and rebuilt in
 * UpdateAdapter, and from the adapter into the ListView. From Honeycomb on, selection runs through
 * a multi-choice contextual action bar; on older versions a per-item context menu handles delete
 * only. Every export walks the list's checked positions, resolves each one through the adapter's
 * getItem and formats it with the current ChronoSettings, so those positions must be read before
 * the action mode is finished. The static gSortNewestFirst flag drives the adapter order, the set
 * numbers and the generated file names.
 */
package com.bririria.chrono;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SavedGroupsFragment extends  ListFragment implements IIOSFragment
{
    private static final String TAG = "SavedGroups";

    /**
     * Set in onCreate to the fragment most recently created; getInstance returns null until the
     * first onCreate has run.
     */
    static SavedGroupsFragment sInstance;

    /**
     * Static, so the chosen order is shared by every instance and survives fragment recreation
     * within the same process, but it is not written to the saved-state Bundle.
     */
    private static boolean gSortNewestFirst = true;

    // IOSFragment   ------------------------------------------------------>>>>
    public void viewDidLoad( View view ) {
    }
    public void viewWillAppear() {
    }
    /**
     * Rebuilds the adapter each time the view appears, so the list reflects the current store
     * contents.
     */
    public void viewDidAppear() {
        this.UpdateAdapter();
    }
    public void viewWillDisappear() {
    }
    public void viewDidDisappear() {
        // Multi-choice modal mode exists only from Honeycomb on, matching the check in
        // onCreateView; switching to NONE and back clears every checked item and closes any open
        // contextual action bar, so a selection does not carry over to the next appearance.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        }
    }
    // <<<<----------------------------------------------------------------

    public static SavedGroupsFragment getInstance()
    {
        return sInstance;
    }

    public static SavedGroupsFragment createInstance()
    {
        // Returns a fresh fragment without touching sInstance; the static reference is only
        // updated once the system calls onCreate.
        return new SavedGroupsFragment();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        sInstance = this;       // set static fragment instance

        setHasOptionsMenu( true );  // Needed to handle Options menu events for this fragment.

        // The adapter wraps the list returned by getChronoData; its sort flag starts as newest
        // first and is aligned with gSortNewestFirst in onCreateView.
        setListAdapter(new SavedGroupAdapter( ChronoDataStore.get( getActivity() ).getChronoData() ));
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        Log.d( TAG, "onCreateView() called." );

        View v = super.onCreateView( inflater, container, savedInstanceState );

        ListView listView = (ListView)v.findViewById( android.R.id.list );
        SavedGroupAdapter adapter = (SavedGroupAdapter)getListAdapter();
        // Needed because the adapter built in onCreate defaults to newest first, which would
        // disagree with the shared flag after the user chose oldest first.
        adapter.setSortNewestFirst( gSortNewestFirst );

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Use the contextual action bar for long selections:
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL );
            // Called back while the contextual action bar is open; its menu actions read and
            // change the ListView's checked positions.
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                public boolean onCreateActionMode( final ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate( R.menu.saved_groups_list_item_context, menu );
                    return true;
                }

                // Returning false tells the framework the menu was not changed, so the items
                // inflated in onCreateActionMode stay as they are.
                public boolean onPrepareActionMode( ActionMode mode, Menu menu ) {
                    return false;
                }

                // Returns true for handled items: share opens a dialog and leaves the action bar
                // open until a choice is made, delete removes the checked groups, select all
                // checks every row; any other id returns false.
                public boolean onActionItemClicked( final ActionMode mode, MenuItem item ) {
                    switch (item.getItemId()) {

                        case R.id.menu_item_share_saved_group:
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Share Action...");
                            // Each label's index is the which value the click listener switches
                            // on: 0 plain email, 1 email with CSV files, 2 TXT, 3 XML, 4 CSV.
                            final String[] items = {"Send Email", "Send Email w/ CSV Attachments", "Save as TXT", "Save as XML", "Save as CSV"};
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        // The action bar is finished only after
                                        // SendEmailWithAttachments has read the checked rows; if
                                        // no app accepts a multi-send intent, a toast is shown and
                                        // the bar stays open with the selection intact.
                                        case 1: {
                                            if (hasEmailSupportEx()) {
                                                SendEmailWithAttachments();
                                                mode.finish();
                                            }
                                            else
                                                Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                        }
                                        break;

                                        case 0: {
                                            if (hasEmailSupport()) {
                                                SendEmail();
                                                mode.finish();
                                            }
                                            else
                                                Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                        }
                                        break;

                                        // The file exports are gated on FROYO, the level that
                                        // added getExternalStoragePublicDirectory, which the
                                        // writers rely on.
                                        case 2: {
                                            Log.d(TAG, "createTXT() called.");
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                                createTXT();
                                            } else {
                                                Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                            }
                                            // Finished whether or not the file was written, but
                                            // only after createTXT has read the checked rows,
                                            // since finishing the action mode clears the
                                            // selection.
                                            mode.finish();
                                        }
                                        break;

                                        case 3: {
                                            Log.d(TAG, "createXML() called.");
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                                createXML();
                                            } else {
                                                Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                            }
                                            mode.finish();
                                        }
                                        break;

                                        case 4: {
                                            Log.d(TAG, "createCSV() called.");
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                                createCSV();
                                            } else {
                                                Toast.makeText(getActivity(), "Unsupported action.", Toast.LENGTH_SHORT).show();
                                            }
                                            mode.finish();
                                        }
                                        break;
                                    }
                                }
                            });
                            // Back only dismisses the dialog, leaving the action bar and its
                            // selection in place so another share option can be picked; Cancel
                            // below also ends the action mode.
                            builder.setPositiveButton("Back", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mode.finish();
                                }
                            });
                            builder.show();
                            return true;
                        }

                        case R.id.menu_item_delete_saved_group:
                        {
                            SavedGroupAdapter adapter = (SavedGroupAdapter)getListAdapter();
                            ChronoData shotGroup;
                            ChronoDataStore groupDataStore = ChronoDataStore.get( getActivity() );
                            // Each checked position is turned into its ChronoData through the
                            // adapter's order-aware getItem before it is removed from the store.
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                if (getListView().isItemChecked(i)) {
                                    shotGroup = adapter.getItem( i );
                                    groupDataStore.deleteItem( shotGroup );
                                }
                            }
                            // Persisted once after all deletions rather than once per item.
                            groupDataStore.save();
                            mode.finish();      // Action picked, so close the CAB
                            // A new adapter is built from the store so the list shows the
                            // remaining groups; finishing the mode just before has already cleared
                            // the checked state.
                            UpdateAdapter();
                            return true;
                        }

                        // Nothing here finishes the mode, so after checking every row the user can
                        // go on to share or delete.
                        case R.id.menu_item_select_all:
                        {
                            SavedGroupAdapter adapter = (SavedGroupAdapter)getListAdapter();
                            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                                getListView().setItemChecked( i, true );
                            }
                            return true;
                        }

                        default:
                            return false;
                    }
                }

                public void onDestroyActionMode( ActionMode mode ) {
                }

                public void onItemCheckedStateChanged( ActionMode mode, int position, long id, boolean checked ) {
                }
            });
        }
        else {
            registerForContextMenu( listView );
        }

        return v;
    }

    /**
     * Rebuilds the adapter from the store instead of refreshing the old one, then reapplies the
     * shared sort flag, since a new adapter starts as newest first.
     */
    void UpdateAdapter()
    {
        // Reached from viewDidAppear and onResume; without an attached activity there is no
        // context for the store lookup, so the list is left as it is.
        if( getActivity() == null ) return;
        SavedGroupAdapter adapter = new SavedGroupAdapter(ChronoDataStore.get(getActivity()).getChronoData());
        setListAdapter( adapter );
        adapter.setSortNewestFirst( gSortNewestFirst );
        adapter.notifyDataSetChanged();
    }

    /**
     * For each checked row, concatenates a Set: n header, the group's createMessageBody text in
     * the user's units and date and time formats, and a blank line; returns an empty string when
     * nothing is checked.
     */
    String GenerateMessageBody()
    {
        ChronoSettings settings = ChronoSettingsStore.get( getActivity() ).getChronoSettings( );
        SavedGroupAdapter adapter = (SavedGroupAdapter)getListAdapter();
        String message = "";

        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (getListView().isItemChecked(i)) {
                ChronoData sg = adapter.getItem( i );
                // The set number matches the one getView shows. With newest first and 5 rows, row
                // 0 prints Set: 5 and row 4 prints Set: 1, and since the loop starts at the last
                // row, Set: 1 comes out first; with oldest first, row i prints Set: i+1 and the
                // loop emits 5 down to 1.
                message += String.format("Set: %d\n", (gSortNewestFirst ? adapter.getCount() - 1 - i : i) + 1);
                message += sg.createMessageBody(settings.mUnitType, settings.mTempFmtType, settings.mDateFmtType, settings.mTimeFmtType);
                message += String.format("\n\n");
            }
        }
        return message;
    }

    /**
     * Writes strData to a file in the app's cache csv folder and returns a content URI naming it,
     * for use as an email attachment; returns null on failure. A failed folder creation returns
     * before the toast, while a write or close error shows one.
     */
    Uri createCSVAttachmentURIWithFilename( String strData, String filename )
    {
        FileOutputStream out = null;
        boolean success = false;
        Uri attachmentUri = null;

        try {
            // Uses the app's internal cache rather than external storage, so
            // canWriteToExternalStorage is not consulted here.
            File downloadFolder = new File( getActivity().getCacheDir(), "csv" );
            if( !downloadFolder.exists()) {
                downloadFolder.mkdir();
                if( !downloadFolder.exists()) {
                    return null;
                }
            }
            File ifile = new File( downloadFolder, filename );
            if( ifile.exists() )
                ifile.delete();

            out = new FileOutputStream( ifile.getAbsolutePath() );
            out.write( strData.getBytes() );
            success = true;
        }
        catch( Exception e ) {
        }
        finally {
            try {
                if (out != null) out.close();
            }
            catch (Exception e) {
                // A failed close means the data may not be fully flushed, so the result counts as
                // a failure even though the write returned.
                success = false;
            }
        }
        if( success ) {
            // The URI is assembled from the file name alone, with a fixed authority and the my_csv
            // path segment; it resolves to this file only if that provider maps my_csv onto the
            // cache csv folder.
            attachmentUri = Uri.parse( String.format( Locale.US, "content://com.bririria.fileprovider/my_csv/%s", filename ) );
        }
        else {
            Toast.makeText(getActivity(), "An error was encountered while generating the attachment.", Toast.LENGTH_SHORT).show();
        }
        return attachmentUri;
    }

    /**
     * Writes one CSV string to the public Downloads folder, replacing any file of the same name,
     * and asks the media scanner to index it so other apps can see it; any failure produces a
     * generic error toast.
     */
    void createCSVWithFilename( String strData, String filename ) {
        File downloadFolder = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
        if( downloadFolder.exists()) {
            Log.d( TAG, "Creating CSV file...");
            File ifile = new File( downloadFolder, filename );
            FileOutputStream out = null;
            try {
                if( ifile.exists() )
                    ifile.delete();

                out = new FileOutputStream( ifile );
                out.write( strData.getBytes() );
                out.close();

                Log.d( TAG, "CSV File Generated...");
                getActivity().sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( ifile ) ) );
                Toast.makeText(getActivity(), "CSV File Saved to Downloads.", Toast.LENGTH_SHORT).show();
            }
            catch( Exception e ) {
                Toast.makeText(getActivity(), "Error encountered.", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getActivity(), "Error encountered.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes one CSV file per checked group rather than a combined file; all files from one call
     * share the same timestamp and differ only by set number.
     */
    void createCSV()
    {
        if( !canWriteToExternalStorage() ) return;
        ChronoSettings settings = ChronoSettingsStore.get( getActivity() ).getChronoSettings( );
        SavedGroupAdapter adapter = (SavedGroupAdapter)getListAdapter();

        Date now = new Date();
        // Locale.US keeps the timestamp in ASCII digits whatever the device locale, so it can go
        // straight into a file name.
        String dateStr = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss", java.util.Locale.US ).format(now);
        String filename;

        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (getListView().isItemChecked(i)) {
                ChronoData sg = adapter.getItem( i );
                int groupNum = (gSortNewestFirst ? adapter.getCount() - 1 - i : i) + 1;
                // For example set 3 becomes chrono_set_3_ followed by the timestamp and .csv; the
                // number follows the same ordering rule as GenerateMessageBody, so names match the
                // numbers shown in the list.
                filename = String.format( Locale.US, "chrono_set_%d_%s.csv", groupNum, dateStr );
                String csv = sg.createMessageAsCSV(settings.mUnitType, settings.mTempFmtType, settings.mDateFmtType, settings.mTimeFmtType);
                createCSVWithFilename( csv, filename );
            }
        }
    }

    /**
     * Returns true only when the storage state is MEDIA_MOUNTED; a read-only mount or any other
     * state shows a long toast and returns false, and callers then simply return.
     */
    Boolean canWriteToExternalStorage() {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        }
        else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        if( !(mExternalStorageAvailable && mExternalStorageWriteable) ) {
            Toast.makeText(getActivity(), "Unable to write to external storage.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Writes the same text as the email body, with every checked group in one timestamped file,
     * into the public Downloads folder.
     */
    void createTXT()
    {
        if( !canWriteToExternalStorage() ) return;
        File downloadFolder = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
        if( downloadFolder.exists()) {
            Log.d( TAG, "Creating TXT file...");
            Date now = new Date();
            String dateStr = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss", java.util.Locale.US ).format(now);
            String filename = String.format( "chrono_sets_%s.txt", dateStr );
            File ifile = new File( downloadFolder, filename );
            FileOutputStream out = null;
            try {
                // Built inside the try, so an empty selection still produces a file, just an empty
                // one.
                String strData = GenerateMessageBody();

                out = new FileOutputStream( ifile );
                out.write( strData.getBytes() );
                out.close();

                Log.d( TAG, "TXT File Generated...");
                getActivity().sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( ifile ) ) );
                Toast.makeText(getActivity(), "TXT File Saved to Downloads.", Toast.LENGTH_LONG).show();
            }
            catch( Exception e ) {
                Toast.makeText(getActivity(), "Error encountered.", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getActivity(), "Error encountered.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps each checked group's createMessageAsXML fragment in a single groups root element under
     * a UTF-8 XML declaration; with nothing checked the file holds only the empty root.
     */
    void createXML()
    {
        if( !canWriteToExternalStorage() ) return;
        File downloadFolder = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
        if( downloadFolder.exists()) {
            Log.d( TAG, "Creating XML File...");
            Date now = new Date();
            String dateStr = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss", java.util.Locale.US ).format(now);
            String filename = String.format( "chrono_sets_%s.xml", dateStr );
            File ifile = new File( downloadFolder, filename );
            FileOutputStream out = null;
            try {
                String strData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<groups>\n";

                ChronoData groupData;

                ChronoSettings settings = ChronoSettingsStore.get( getActivity() ).getChronoSettings( );
                SavedGroupAdapter adapter = (SavedGroupAdapter)getListAdapter();

                // Groups are appended in the same bottom-to-top row order as the text and CSV
                // exports.
                for (int i = adapter.getCount() - 1; i >= 0; i--) {
                    if (getListView().isItemChecked(i)) {
                        groupData = adapter.getItem( i );
                        strData += groupData.createMessageAsXML(settings.mUnitType, settings.mTempFmtType, settings.mDateFmtType, settings.mTimeFmtType);
                    }
                }
                strData += "</groups>\n";

                out = new FileOutputStream( ifile );
                // getBytes uses the platform default charset, which on Android is UTF-8, matching
                // the encoding declared in the header.
                out.write( strData.getBytes() );
                out.close();

                Log.d( TAG, "XML Generated...");
                getActivity().sendBroadcast( new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile( ifile ) ) );
                Toast.makeText(getActivity(), "XML File Saved to Downloads.", Toast.LENGTH_LONG).show();
            }
            catch( Exception e ) {
                Toast.makeText(getActivity(), "Error encountered.", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(getActivity(), "Error encountered.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inner, non-static class: it calls the fragment's getActivity for its context, layout
     * inflater and settings, so it only works while the fragment is attached.
     */
    public class SavedGroupAdapter extends ArrayAdapter<ChronoData> {
        static final String TAG = "ShotGroupAdapter";

        /**
         * When true, positions are read from the end of the backing list, so its last element
         * appears at the top.
         */
        private boolean mSortNewestFirst = true;

        /**
         * The resource id 0 is never used for inflation because getView inflates list_item_group
         * itself.
         */
        public SavedGroupAdapter( ArrayList<ChronoData> groups ) {
            super( getActivity(), 0, groups );
        }

        public void setSortNewestFirst( boolean sortNewestFirst ) {
            mSortNewestFirst = sortNewestFirst;
        }

        /**
         * Every caller that turns a list position into data goes through this override, so
         * reversing here keeps clicks, deletes and exports in step with what is displayed. With 5
         * items and newest first, position 0 maps to index 4 and position 4 to index 0.
         */
        public ChronoData getItem( int position ) {
            return super.getItem( mSortNewestFirst ? getCount() - 1 - position : position );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            if( convertView == null ) {
                // if convertView is null then inflate a new view
                convertView = getActivity().getLayoutInflater().inflate( R.layout.list_item_group, null );
            }

            // With newest first the top row gets the highest number: with 5 items, position 0
            // shows 5. The number stays tied to the group's place in the backing list, not to its
            // row.
            int groupNum = ( mSortNewestFirst ? getCount() - 1 - position : position ) + 1;
            ChronoData shotGroup = getItem( position );

            // Configure the view for this shot...

            TextView setNumTextView = (TextView)convertView.findViewById( R.id.group_set );
            setNumTextView.setText( String.format( "%d", groupNum ) );

            TextView dateTextView = (TextView)convertView.findViewById( R.id.group_date );

            ImageView imageView = (ImageView)convertView.findViewById( R.id.group_imageView );
            // Only whether an image file name is set matters; the row then shows a generic gallery
            // icon, not the image, and otherwise clears the icon so a recycled view does not keep
            // it.
            if( shotGroup.getImageFilename() == null ) {
                imageView.setImageDrawable( null );
            }
            else {
                imageView.setImageResource( android.R.drawable.ic_menu_gallery );
            }

            Date date = shotGroup.getDate();

            ChronoSettings settings = ChronoSettingsStore.get( getActivity() ).getChronoSettings( );
            String pattern, timePattern, datePattern;

            // Only ddmmyy puts the day first; every other date format value falls back to month
            // first.
            switch( settings.mDateFmtType ) {
                case ddmmyy:
                    datePattern = "dd-MM-yyyy";
                    break;
                default:
                    datePattern = "MM-dd-yyyy";
                    break;
            }

            // Any value besides _24h uses the 12-hour clock with an AM/PM marker.
            switch( settings.mTimeFmtType ) {
                case _24h:
                    timePattern = "HH:mm:ss";
                    break;
                default:
                    timePattern = "hh:mm:ss a";
                    break;
            }

            pattern = String.format( "%s %s", datePattern, timePattern );
            // Locale.US keeps the AM/PM marker in English regardless of the device locale.
            dateTextView.setText( String.format( "%s", new SimpleDateFormat( pattern, java.util.Locale.US ).format( date ) ) );

            TextView descriptionTextView = (TextView)convertView.findViewById( R.id.group_description );
            descriptionTextView.setText( shotGroup.getDescription().trim() );

            TextView averageTextView, stdDevTextView;
            averageTextView = (TextView)convertView.findViewById( R.id.group_average );
            stdDevTextView = (TextView)convertView.findViewById( R.id.group_stddev );

            // Imperial uses the F accessors and metric the M accessors; any other unit value
            // leaves both text views unchanged.
            switch( settings.mUnitType ) {
                case imperial:
                    averageTextView.setText( shotGroup.getAverageFAsString() );
                    stdDevTextView.setText( shotGroup.getStdDevFAsString() );
                    break;
                case metric:
                    averageTextView.setText( shotGroup.getAverageMAsString() );
                    stdDevTextView.setText( shotGroup.getStdDevMAsString() );
                    break;
                default:
                    break;
            }

            return convertView;
        }

    }

    /**
     * The sort item's title names the order it will switch to, not the current one: while newest
     * first is active it offers oldest first.
     */
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
    {
        super.onCreateOptionsMenu( menu, inflater );
        inflater.inflate( R.menu.fragment_saved_groups, menu );
        MenuItem sortOrderMenuItem = menu.findItem( R.id.menu_item_sort_order );
        if( gSortNewestFirst )
            sortOrderMenuItem.setTitle( R.string.sort_oldest );
        else
            sortOrderMenuItem.setTitle( R.string.sort_newest );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Handle item selection
        int id = item.getItemId();
        if( id == R.id.menu_item_sort_order ) {
            // The flag flips before the title is set, so the title again names the opposite of the
            // new order.
            gSortNewestFirst = !gSortNewestFirst;
            if( gSortNewestFirst )
                item.setTitle(R.string.sort_oldest);
            else
                item.setTitle(R.string.sort_newest);
            SavedGroupAdapter adapter = (SavedGroupAdapter)getListAdapter();
            // The current adapter is reused; notifyDataSetChanged makes the ListView redraw every
            // row with reversed positions and recomputed set numbers.
            adapter.setSortNewestFirst( gSortNewestFirst );
            adapter.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * Used only below Honeycomb, where onCreateView registered the list for a floating context
     * menu; it inflates the same menu resource as the action bar.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        getActivity().getMenuInflater().inflate( R.menu.saved_groups_list_item_context, menu );
    }

    /**
     * Handles only delete, for the single long-pressed row; share and select all from the shared
     * menu fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The menu info position is a row index, so it goes through getItem to honour the current
        // sort order.
        int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
        SavedGroupAdapter adapter = (SavedGroupAdapter)getListAdapter();
        ChronoData chronoData = adapter.getItem( position );

        int id = item.getItemId();
        if( id == R.id.menu_item_delete_saved_group ) {
            // Deleted and saved straight away, one group per long press.
            ChronoDataStore.get( getActivity() ).deleteItem( chronoData );
            ChronoDataStore.get( getActivity() ).save();
            adapter.notifyDataSetChanged();
            return true;
        }
        return super.onContextItemSelected( item );
    }

    @Override
    public void onListItemClick( ListView l, View v, int position, long id )
    {
        // get the ChronoData from the adapter
        ChronoData chronoData = ((SavedGroupAdapter)getListAdapter()).getItem( position );

        // start SavedGroupActivity
        Intent intent = new Intent( getActivity(), SavedGroupActivity.class );
        // Only the group's id travels in the intent, under this key string, not the ChronoData
        // object itself.
        intent.putExtra( "com.bririria.chrono.savedgroupfragment.chronodata_id", chronoData.getId() );
        startActivity( intent );
    }

    /**
     * Reports whether any installed activity accepts ACTION_SEND_MULTIPLE for text/plain; the
     * extras are filler, since intent resolution matches only on action, type, data and
     * categories.
     */
    boolean hasEmailSupportEx( )
    {
        Intent emailIntent = new Intent( Intent.ACTION_SEND_MULTIPLE );
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@example.com"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Email subject");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Email message text");

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(emailIntent, 0);
        if (activities.size() > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Same query as hasEmailSupportEx, but for the single ACTION_SEND intent that SendEmail uses.
     */
    boolean hasEmailSupport( )
    {
        Intent emailIntent = new Intent( Intent.ACTION_SEND );
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bob@example.com"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Email subject");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Email message text");

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(emailIntent, 0);
        if (activities.size() > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Sends the text body of every checked group, plus one CSV attachment per group, through a
     * chooser.
     */
    void SendEmailWithAttachments( )
    {
        String message = GenerateMessageBody();
        Intent intent = new Intent( Intent.ACTION_SEND_MULTIPLE );
        intent.setType("text/plain");
        intent.putExtra( Intent.EXTRA_SUBJECT, "Saved Chrono Groups" );
        intent.putExtra( Intent.EXTRA_TEXT, message );

        ArrayList<Uri> attachments = new ArrayList<>();
        Uri attachmentUri;

        ChronoSettings settings = ChronoSettingsStore.get( getActivity() ).getChronoSettings( );
        SavedGroupAdapter adapter = (SavedGroupAdapter)getListAdapter();

        Date now = new Date();
        String dateStr = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss", java.util.Locale.US ).format(now);
        String filename;

        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            if (getListView().isItemChecked(i)) {
                ChronoData sg = adapter.getItem( i );
                int groupNum = (gSortNewestFirst ? adapter.getCount() - 1 - i : i) + 1;
                filename = String.format( Locale.US, "chrono_set_%d_%s.csv", groupNum, dateStr );
                String csv = sg.createMessageAsCSV(settings.mUnitType, settings.mTempFmtType, settings.mDateFmtType, settings.mTimeFmtType);

                // If any attachment cannot be created, the whole send is abandoned; the helper has
                // already shown a toast, except when the cache folder could not be made, in which
                // case nothing is shown.
                attachmentUri = createCSVAttachmentURIWithFilename( csv, filename );
                if( attachmentUri == null ) {
                    return;
                }
                attachments.add( attachmentUri );
            }
        }

        // The content URIs go in as an ArrayList extra under EXTRA_STREAM, the form in which
        // ACTION_SEND_MULTIPLE carries attachments.
        intent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, attachments );

        Intent chooser = Intent.createChooser( intent, getResources().getString(R.string.chooser_title) );
        // A failure to start the chooser is reported by a toast instead of propagating.
        try {
            startActivity( chooser );
        } catch( Exception e ) {
            Toast.makeText(getActivity(), R.string.email_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends only the text body, with no attachments, through a chooser.
     */
    void SendEmail( )
    {
        String message = GenerateMessageBody();
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.setType("text/plain");
        intent.putExtra( Intent.EXTRA_SUBJECT, "Saved Chrono Groups" );
        intent.putExtra( Intent.EXTRA_TEXT, message );
        Intent chooser = Intent.createChooser( intent, getResources().getString(R.string.chooser_title) );
        try {
            startActivity( chooser );
        } catch( Exception e ) {
            Toast.makeText(getActivity(), R.string.email_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds from the store on every resume, so groups changed while the fragment was paused
        // appear in the list.
        UpdateAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
