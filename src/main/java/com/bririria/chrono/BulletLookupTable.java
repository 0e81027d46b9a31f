/*
 * Keeps a comma-separated table of bullet data in memory as one string and answers chained lookups
 * over it. The shared instance from get() loads the table from the app's private calibers.txt, and
 * first copies the bundled raw resource there if that file is missing. Each lookup reads the
 * string line by line, splits each line on commas and trims the fields it compares: caliber at
 * index 0, manufacturer 1, type 2, weight 3, length 5 and coefficient 7. It returns sorted unique
 * values or the first matching line. An empty type is listed as "UNDEFINED" and mapped back to an
 * empty string when matching, and createEntryFrom appends a line and reloads the string so later
 * lookups see it.
 */
package com.bririria.chrono;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Set;

/**
 * Provides ability to lookup bullet specific information such as
 * manufacturer, caliber, weight etc.
 */
public class BulletLookupTable {

    private static final String TAG = "BulletLookupTable";
    private static final String FILENAME = "calibers.txt";
    /**
     * Created on the first get() call and returned by every later one.
     */
    private static BulletLookupTable sBulletLookupTable;
    /**
     * Application context used for all file access; the public no-argument constructor leaves it
     * unset.
     */
    private Context mAppContext;
    /**
     * Whole table text with each line ending in '\n'; every lookup parses it, so it must be loaded
     * before any lookup is called.
     */
    private String mContents;


    /**
     * Provides an instance for the BulletLookupTable class.
     * @param context Activity requesting data.
     * @return BulletLookupTable instance
     */
    public static BulletLookupTable get(Context context) {
        // Only the first caller's context is used, and its application context is kept rather than
        // the calling Activity.
        if (sBulletLookupTable == null) {
            sBulletLookupTable = new BulletLookupTable(context.getApplicationContext());
        }

        return sBulletLookupTable;
    }

    /**
     * Leaves context and contents unset; get() does not use this constructor.
     */
    public BulletLookupTable() {
    }

    private BulletLookupTable(Context appContext) {
        Log.d(TAG, "BulletLookupTable called.");
        StringBuilder contents = new StringBuilder();
        mAppContext = appContext;

        // Used only to test whether the private copy already exists.
        final String path = mAppContext.getFilesDir() + "//" + FILENAME;

        File file = new File(path);
        // An existing private file wins over the bundled resource, so lines appended by
        // createEntryFrom are kept across runs.
        if (file.exists()) {
            Reload(appContext);
        }
        else {  // File not found
            Log.d(TAG, "Creating Caliber File.");
            try {
                // First run: copy the bundled table, line by line, into memory.
                InputStream myInputStream = mAppContext.getResources().openRawResource(R.raw.calibers);
                final BufferedReader in = new BufferedReader(new InputStreamReader(myInputStream), 8192);
                String str;
                try {
                    // readLine strips line endings, so '\n' is added back to each line; the saved
                    // copy then ends with a newline.
                    while ((str = in.readLine()) != null) {
                        contents.append(str);
                        contents.append('\n');
                    }

                } finally {
                    in.close();
                }

                //Save the file to local storage
                OutputStream outputStream = mAppContext.openFileOutput(FILENAME,Context.MODE_PRIVATE);
                OutputStreamWriter writer = new OutputStreamWriter(outputStream);

                writer.write(contents.toString());
                writer.flush();
                // mContents is set only after the write succeeds; if reading or writing throws, it
                // stays unset.
                mContents = contents.toString();
                Log.d(TAG, "Caliber File created.");

                outputStream.close();

                myInputStream.close();
            }
            catch (FileNotFoundException ex) {
                // Failures are only logged; the instance is still built and cached by get().
                Log.d(TAG, String.format("FileNotFoundException: %s", ex.getMessage()));
            }
            catch (IOException ex) {
                Log.d(TAG, String.format("IOException: %s", ex.getMessage()));
            }
        }
    }

    /**
     * Reads the file again with the stored context, replacing the in-memory table.
     */
    public void Reload() {
        Reload( mAppContext );
    }

    /**
     * Shared by the constructor, when the file exists, and by the public Reload.
     */
    private void Reload(Context appContext) {
        Log.d(TAG, "Opening Caliber File.");
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        StringBuilder contents = new StringBuilder();

        try {
            inputStream = appContext.openFileInput(FILENAME);
            Log.d(TAG, "Caliber File found.");
            inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            while((line = reader.readLine()) != null) {
                contents.append(line);
                contents.append( '\n');
            }

            // mContents is replaced only after the whole file has been read, so a failed read
            // keeps the previous table.
            mContents = contents.toString();
            inputStream.close();
            reader.close();
            Log.d(TAG, "Caliber File Opened.");
        }
        catch (IOException ex) {
            Log.d(TAG, String.format("IOException: %s", ex.getMessage()));
        }
        catch (Exception ex) {
            Log.d(TAG, String.format("Exception: %s", ex.getMessage()));
        }
    }

    //Returns an array of Manufacturers
    public String[] GetArrayOfManufacturers(){
        Log.d(TAG, "GetArrayOfManufacturers() called.");
        //The returned list will be unique
        Hashtable<String,String> uniqueList = new Hashtable<String, String>();
        String[] dropdownItems;
        String fields[], manufactr;
        String str;

        try {
            BufferedReader in = new BufferedReader(new StringReader(mContents));
            try {
                while ((str = in.readLine()) != null) {
                    // The reluctant "[,]+?" matches one comma at a time, so adjacent commas leave
                    // an empty field: "a,b,,c" splits into a, b, "" and c, while split drops empty
                    // fields at the end. Each line needs at least two fields here.
                    fields = str.split("[,]+?");
                    manufactr = fields[1].trim();

                    // Add manufacturer to list. Ensures duplicates are discarded
                    uniqueList.put(manufactr, manufactr);
                }
            } finally {
                in.close();
            }
        }
        catch (IOException ex) {
        }

        // Convert unique list of manufacturers into drop down list items
        Set temp = uniqueList.keySet();
        dropdownItems = ( String[] ) temp.toArray(new String[ temp.size()]);
        // Strings sort by character code, so names starting with an uppercase letter come before
        // lowercase ones.
        Arrays.sort(dropdownItems);

        Log.d(TAG, "GetArrayOfManufacturers() completed.");
        return dropdownItems;
    }

    //Returns an array of Calibers for specified Manufacturer
    public String[] GetArrayOfCalibersFor(String mnfctr){
        Log.d(TAG, String.format("GetArrayOfCalibersFor() called. [manufctr=%s]", mnfctr ));
        //The returned list will be unique
        Hashtable<String,String> uniqueList = new Hashtable<String, String>();
        String[] dropdownItems;
        String fields[], manufactr, caliber;
        String str;

        try {
            BufferedReader in = new BufferedReader(new StringReader(mContents));
            try {
                while ((str = in.readLine()) != null) {
                    fields = str.split("[,]+?");
                    // Each line needs at least two fields here.
                    caliber = fields[0].trim();
                    manufactr = fields[1].trim();

                    // Only exact, case-sensitive matches after trimming count, so an unknown
                    // manufacturer yields an empty array.
                    if (manufactr.equals(mnfctr)) {
                        // Add caliber to list. Ensures duplicates are discarded
                        uniqueList.put(caliber, caliber);
                    }
                }

            } finally {
                in.close();
            }
        }
        catch (IOException ex) {
        }

        Set temp = uniqueList.keySet();
        dropdownItems = (String[]) temp.toArray(new String[temp.size()]);
        Arrays.sort(dropdownItems);

        return dropdownItems;
    }

    //Returns an array of Types for specified Manufacturer & Caliber
    public String[] GetArrayOfTypesFor(String mnfctr, String cal){
        Log.d(TAG, String.format("GetArrayOfTypesFor() called. [manufctr=%s caliber=%s]", mnfctr, cal ));
        //The returned list will be unique
        Hashtable<String,String> uniqueList = new Hashtable<String, String>();
        String[] dropdownItems;
        String fields[], manufactr, caliber, type;
        String str;

        try {
            BufferedReader in = new BufferedReader(new StringReader(mContents));
            try {
                while ((str = in.readLine()) != null) {
                    fields = str.split("[,]+?");
                    caliber = fields[0].trim();
                    manufactr = fields[1].trim();
                    // Each line needs at least three fields here.
                    type = fields[2].trim();

                    if (caliber.equals(cal) && manufactr.equals(mnfctr)) {
                        // Add type to list. Ensures duplicates are discarded
                        if( type.equals( "" ) ){
                            // An empty type field is listed as "UNDEFINED"; the weight, length and
                            // entry lookups turn that label back into "" before comparing.
                            type = "UNDEFINED";
                        }

                        uniqueList.put(type, type);
                    }
                }

            } finally {
                in.close();
            }
        }
        catch (IOException ex) {
        }

        Set temp = uniqueList.keySet();
        dropdownItems = (String[]) temp.toArray(new String[temp.size()]);
        Arrays.sort(dropdownItems);

        return dropdownItems;
    }

    //Returns an array of Weights for specified Manufacturer, Caliber & Type
    public String[] GetArrayOfWeightsFor(String mnfctr, String cal, String tipType){
        Log.d(TAG, String.format("GetArrayOfTypesFor() called. [manufctr=%s caliber=%s type=%s]", mnfctr, cal, tipType ));
        //The returned list will be unique
        Hashtable<String,String> uniqueList = new Hashtable<String, String>();
        String[] dropdownItems;
        String fields[], manufactr, caliber, type, weight;
        String str;
        String tipTypeLocal = tipType;

        // tipType must not be null; the "UNDEFINED" label from GetArrayOfTypesFor stands for an
        // empty type field.
        if( tipType.equals( "UNDEFINED"))
            tipTypeLocal = "";

        try {
            BufferedReader in = new BufferedReader(new StringReader(mContents));
            try {
                while ((str = in.readLine()) != null) {
                    fields = str.split("[,]+?");
                    caliber = fields[0].trim();
                    manufactr = fields[1].trim();
                    type = fields[2].trim();
                    // Each line needs at least four fields here.
                    weight = fields[3].trim();

                    // All three keys must match after trimming; a caliber, manufacturer or type
                    // with no lines gives an empty array.
                    if (caliber.equals(cal) && manufactr.equals(mnfctr) && type.equals(tipTypeLocal)) {
                        // Add weight to list. Ensures duplicates are discarded
                        uniqueList.put(weight, weight);
                    }
                }

            } finally {
                in.close();
            }
        }
        catch (IOException ex) {
        }

        Set temp = uniqueList.keySet();
        dropdownItems = (String[]) temp.toArray(new String[temp.size()]);
        // Weights sort as text, not numbers: "150", "55" and "62" stay in that order.
        Arrays.sort(dropdownItems);

        return dropdownItems;
    }

    //Returns an array of lengths for specified Manufacturer, Caliber, Type, and Weight
    public String[] GetArrayOfLengthsFor(String mnfctr, String cal, String tipType, String weigh){
        Log.d(TAG, String.format("GetArrayOfTypesFor() called. [manufctr=%s caliber=%s type=%s weight=%s]", mnfctr, cal, tipType, weigh ));
        //The returned list will be unique
        Hashtable<String,String> uniqueList = new Hashtable<String, String>();
        String[] dropdownItems;
        String fields[], manufactr, caliber, type, weight, length;
        String str;
        String tipTypeLocal = tipType;

        if( tipType.equals( "UNDEFINED"))
            tipTypeLocal = "";

        try {
            BufferedReader in = new BufferedReader(new StringReader(mContents));
            try {
                while ((str = in.readLine()) != null) {
                    fields = str.split("[,]+?");
                    caliber = fields[0].trim();
                    manufactr = fields[1].trim();
                    type = fields[2].trim();
                    weight = fields[3].trim();
                    // Length is read from index 5 and index 4 is never compared, so each line
                    // needs at least six fields here.
                    length = fields[5].trim();

                    // Narrows by all four earlier choices, with an empty type matched via the
                    // "UNDEFINED" mapping above.
                    if (caliber.equals(cal) && manufactr.equals(mnfctr) && type.equals(tipTypeLocal) && weight.equals(weigh)) {
                        // Add length to list. Ensures duplicates are discarded
                        uniqueList.put(length, length);
                    }
                }

            } finally {
                in.close();
            }
        }
        catch (IOException ex) {
        }

        Set temp = uniqueList.keySet();
        dropdownItems = (String[]) temp.toArray(new String[temp.size()]);
        // Lengths also sort as text rather than by numeric value.
        Arrays.sort(dropdownItems);

        return dropdownItems;
    }

    //Returns an entry parsed into a String array from the calibers.txt file
    public String[] getEntryAsPartsFor(String mnfctr, String caliber, String type, String weight, String length) {
        Log.d(TAG, String.format("getEntryAsPartsFor() called. [manufctr=%s caliber=%s type=%s weight=%s length=%s]", mnfctr, caliber, type, weight, length));
        String str;
        String tempCaliber, tempManufactr, tempType, tempWeight, tempLength;
        String parts[];
        String storedType = type;

        if( type.equals( "UNDEFINED"))
            storedType = "";

        try {
            BufferedReader in = new BufferedReader(new StringReader(mContents));
            try {
                while ((str = in.readLine()) != null) {
                    parts = str.split("[,]+?");
                    tempCaliber = parts[0].trim();
                    tempManufactr = parts[1].trim();
                    tempType = parts[2].trim();
                    tempWeight = parts[3].trim();
                    tempLength = parts[5].trim();

                    // All five keys must match; when several lines share them, only the first in
                    // file order is returned.
                    if (tempCaliber.equals(caliber) && tempManufactr.equals(mnfctr) &&  tempType.equals(storedType) && tempWeight.equals(weight) && tempLength.equals(length)) {
                        in.close();
                        // parts holds the untrimmed split fields, so callers see any spaces around
                        // the commas.
                        return parts;
                    }
                }

            } finally {
                in.close();
            }
        }
        catch (IOException ex) {
        }

        // Reached when no line matches or reading stops early.
        return null;
    }

    //Returns an entry parsed into a String array from the calibers.txt file
    public String[] getEntryAsPartsFor(String mnfctr, String caliber, String type, String weight, String length, String coeff) {
        Log.d(TAG, String.format("getEntryAsPartsFor() called. [manufctr=%s caliber=%s type=%s weight=%s length=%s coeff=%s]", mnfctr, caliber, type, weight, length, coeff));
        String str;
        String tempCaliber, tempManufactr, tempType, tempWeight, tempLength, tempCoeff;
        String parts[];
        String storedType = type;

        if( type.equals( "UNDEFINED"))
            storedType = "";

        try {
            BufferedReader in = new BufferedReader(new StringReader(mContents));
            try {
                while ((str = in.readLine()) != null) {
                    parts = str.split("[,]+?");
                    tempCaliber = parts[0].trim();
                    tempManufactr = parts[1].trim();
                    tempType = parts[2].trim();
                    tempWeight = parts[3].trim();
                    tempLength = parts[5].trim();
                    // The coefficient at index 7 is also compared, which singles out one line
                    // among entries that share the other five keys; each line needs at least eight
                    // fields here.
                    tempCoeff = parts[7].trim();

                    if (tempCaliber.equals(caliber) && tempManufactr.equals(mnfctr) &&  tempType.equals(storedType) && tempWeight.equals(weight) && tempLength.equals(length) && tempCoeff.equals(coeff)) {
                        in.close();
                        // Fields come back untrimmed, as split produced them.
                        return parts;
                    }
                }

            } finally {
                in.close();
            }
        }
        catch (IOException ex) {
        }

        // Null when no line matches all six keys.
        return null;
    }

    //Returns the matching entry line from the calibers.txt file
    public String getEntryFor(String mnfctr, String caliber, String type, String weight, String length) {
        Log.d(TAG, String.format("getEntryFor() called. [manufctr=%s caliber=%s type=%s weight=%s length=%s]", mnfctr, caliber, type, weight, length));
        String str;
        String tempCaliber, tempManufactr, tempType, tempWeight, tempLength;
        String parts[];
        String storedType = type;

        if( type.equals( "UNDEFINED"))
            storedType = "";

        try {
            BufferedReader in = new BufferedReader(new StringReader(mContents));
            try {
                while ((str = in.readLine()) != null) {
                    parts = str.split("[,]+?");
                    tempCaliber = parts[0].trim();
                    tempManufactr = parts[1].trim();
                    tempType = parts[2].trim();
                    tempWeight = parts[3].trim();
                    tempLength = parts[5].trim();

                    // Same five-key match as getEntryAsPartsFor, but the whole line is returned.
                    if (tempCaliber.equals(caliber) && tempManufactr.equals(mnfctr) &&  tempType.equals(storedType) && tempWeight.equals(weight) && tempLength.equals(length)) {
                        in.close();
                         // The line comes back as stored, minus the newline that readLine removes.
                         return str;
                    }
                }

            } finally {
                in.close();
            }
        }
        catch (IOException ex) {
        }

        // Null when no line matches or reading stops early.
        return null;
    }

    //Returns the matching entry line from the calibers.txt file
    public String getEntryFor(String mnfctr, String caliber, String type, String weight, String length, String coeff) {
        Log.d(TAG, String.format("getEntryFor() called. [manufctr=%s caliber=%s type=%s weight=%s length=%s coeff=%s]", mnfctr, caliber, type, weight, length, coeff));
        String str;
        String tempCaliber, tempManufactr, tempType, tempWeight, tempLength, tempCoeff;
        String parts[];
        String storedType = type;

        if( type.equals( "UNDEFINED"))
            storedType = "";

        try {
            BufferedReader in = new BufferedReader(new StringReader(mContents));
            try {
                while ((str = in.readLine()) != null) {
                    parts = str.split("[,]+?");
                    tempCaliber = parts[0].trim();
                    tempManufactr = parts[1].trim();
                    tempType = parts[2].trim();
                    tempWeight = parts[3].trim();
                    tempLength = parts[5].trim();
                    // Each line needs at least eight fields here.
                    tempCoeff = parts[7].trim();

                    // Also compares the coefficient, so it returns the first line matching all six
                    // keys.
                    if (tempCaliber.equals(caliber) && tempManufactr.equals(mnfctr) &&  tempType.equals(storedType) && tempWeight.equals(weight) && tempLength.equals(length) && tempCoeff.equals(coeff)) {
                        in.close();
                         return str;
                    }
                }

            } finally {
                in.close();
            }
        }
        catch (IOException ex) {
        }

        // Null when no line matches all six keys.
        return null;
    }

    // Write new entry to calibers.txt file.
    public void createEntryFrom(String mnfctr, String caliber, String type, String weight, String length, String coeff) {
        // Nothing checks for an existing identical line, so calling twice with the same values
        // stores two lines.
        Log.d(TAG, String.format("createEntryFrom() called. [manufctr=%s caliber=%s type=%s weight=%s length=%s coeff=%s]", mnfctr, caliber, type, weight, length, coeff));
        String str;
        try {
            FileOutputStream outputWriter;
            // MODE_APPEND keeps the existing lines and adds the new one at the end of the file.
            outputWriter = mAppContext.openFileOutput(FILENAME, Context.MODE_APPEND);
            // Layout: caliber, manufacturer, type, weight twice, length, 0, coefficient four
            // times, then 0,0,0,0,1. Length lands at index 5 and coefficient at 7, as the lookups
            // expect. The file already ends with a newline, so the line ends with one. Type is
            // written as given, so "UNDEFINED" is stored literally.
            str = String.format("%s,%s,%s,%s,%s,%s,0,%s,%s,%s,%s,0,0,0,0,1\n",
                    caliber, mnfctr, type, weight, weight, length, coeff, coeff, coeff, coeff);
            // getBytes encodes with the platform default charset.
            outputWriter.write(str.getBytes());
            Log.d(TAG, "Entry written.");

            outputWriter.flush();
            outputWriter.close();
            // Reloading makes the new line visible to lookups; without it mContents would not
            // include the line until the next load.
            Reload();
        } catch (java.io.FileNotFoundException ex) {
            // On failure the error is only logged; the table is not reloaded and may be missing
            // the entry.
            Log.d(TAG, String.format("FileNotFoundException: %s", ex.getMessage() ));
        }
        catch (IOException ex) {
            Log.d(TAG, String.format("IOException: %s", ex.getMessage() ));
        }
    }
}
