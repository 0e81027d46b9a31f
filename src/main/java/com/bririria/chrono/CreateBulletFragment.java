/*
 * Shows a form for a new bullet entry, which can be prefilled from a string array passed in the
 * launching intent under EXTRA_BULLET_INFO. When OK is pressed, the field text is defaulted,
 * stripped of commas and reformatted to fixed decimals, then looked up in BulletLookupTable. A
 * missing entry is created and looked up again. The found parts array goes back to the caller
 * under the same extra with RESULT_OK, or result code 65535 with no data if the entry still cannot
 * be found. Cancel finishes the activity without setting a result.
 */
package com.bririria.chrono;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

public class CreateBulletFragment extends Fragment{
    public static final String TAG = "CreateBulletFragment";
    public static final String ERROR_TEXT = "Field is required.";

    /**
     * Key for both the incoming prefill array and the outgoing result array.
     */
    public static final String EXTRA_BULLET_INFO = "com.example.bulletlookup.bullet_info";

    /**
     * Prefill values are read by position: 0 caliber, 1 manufacturer, 2 type, 3 weight, 7
     * coefficient. An array shorter than eight entries therefore fails in onCreateView.
     */
    private String[] mParts = null;

    private EditText mManufacturerTextField = null;
    private EditText mCaliberTextField = null;
    private EditText mTypeTextField = null;
    private EditText mWeightTextField = null;
    private EditText mCoeffTextField = null;

    private Button mCancelButton = null;
    private Button mOKButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle("Create New Bullet");
        String [] parts = getActivity().getIntent().getStringArrayExtra(EXTRA_BULLET_INFO);
        if (parts != null) {
            getActivity().setTitle("Create Bullet From...");
            mParts = parts;
        }
        // The prefill is applied only on the first creation, not after the fragment is restored.
        if (savedInstanceState != null) {
            mParts = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_create_bullet, container, false);
        final BulletLookupTable blt = BulletLookupTable.get(getActivity());

        mManufacturerTextField = (EditText)v.findViewById(R.id.new_manufacturer);
        mCaliberTextField = (EditText)v.findViewById(R.id.new_caliber);
        mTypeTextField = (EditText)v.findViewById(R.id.new_type);
        mWeightTextField = (EditText)v.findViewById(R.id.new_weight);
        mCoeffTextField = (EditText)v.findViewById(R.id.new_coeff);

        mOKButton = (Button)v.findViewById(R.id.Create_Bullet);
        mCancelButton = (Button)v.findViewById(R.id.Cancel_Create_Bullet);

        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                String manufacturer = mManufacturerTextField.getText().toString();
                String caliber      = mCaliberTextField.getText().toString();
                String type         = mTypeTextField.getText().toString();
                String weight       = mWeightTextField.getText().toString();
                String coeff        = mCoeffTextField.getText().toString();

                // Blank fields get defaults before parsing, but a blank type stays empty.
                if (manufacturer.length() == 0)
                    manufacturer = "UNDEFINED";
                if (caliber.length() == 0)
                    caliber = "0";
                if (weight.length() == 0)
                    weight = "0";
                if (coeff.length() ==0)
                    coeff = "0";

                // Commas are removed before trimming, so spaces left at either end by a removed
                // comma are trimmed too; for example "Acme ," becomes "Acme".
                manufacturer = manufacturer.replace(",", "");
                type = type.replace(",", "");
                
                manufacturer = manufacturer.trim();
                type = type.trim();
                
                Float fval = 0.0f;
                /**
                 * format caliber into text
                 */
                int caliberDecimalPlaces = 0;
                String caliberS = "0";
                // Caliber text that is not a number leaves caliberS at "0".
                try { 
                    // The decimal count comes from the typed text. ".308" gives decimalStart 1 and
                    // 3 places. "30" has indexOf -1, so decimalStart is 0 and the places are reset
                    // to 0.
                    int decimalStart = caliber.indexOf(".") + 1;
                    caliberDecimalPlaces = caliber.length() - decimalStart;
                    // no decimal point means no decimal places
                    if (decimalStart == 0) caliberDecimalPlaces = 0;
                    fval = Float.valueOf(caliber);

                    // The caliber keeps as many decimals as were typed, up to five, so "0.308"
                    // stays "0.308" and "45" becomes "45". Six or more decimals fall to "%f",
                    // which prints six.
                    switch (caliberDecimalPlaces) {
                    case 0:
                        caliberS = String.format(Locale.US, "%.0f", fval);
                        break;
                    case 1:
                        caliberS = String.format(Locale.US, "%.1f", fval);
                        break;
                    case 2:
                        caliberS = String.format(Locale.US, "%.2f", fval);
                        break;
                    case 3:
                        caliberS = String.format(Locale.US, "%.3f", fval);
                        break;
                    case 4:
                        caliberS = String.format(Locale.US, "%.4f", fval);
                        break;
                    case 5:
                        caliberS = String.format(Locale.US, "%.5f", fval);
                        break;
                    default:
                        caliberS = String.format(Locale.US, "%f", fval);
                        break;
                    }
                }
                catch (NumberFormatException nfex) {
                }

                // Weight is normalized to two decimals, so "150" and "150.0" both become "150.00";
                // unparsable text gives "0".
                String weightS = "0";
                try {
                    fval = Float.valueOf(weight);
                    weightS = String.format(Locale.US, "%.2f", fval);
                }
                catch (NumberFormatException nfex) {
                }

                // The coefficient is normalized to three decimals, so "0.5" becomes "0.500";
                // unparsable text gives "0".
                String coeffS = "0";
                try {
                    fval = Float.valueOf(coeff);
                    coeffS = String.format(Locale.US, "%.3f", fval);
                }
                catch (NumberFormatException nfex) {
                }

                // The normalized values form the lookup key. The fifth argument is always "0"
                // here, for both the lookup and the creation.
                String[] parts = blt.getEntryAsPartsFor(manufacturer,  caliberS, type, weightS, "0", coeffS);
                if (parts == null) {
                    blt.createEntryFrom(manufacturer,  caliberS, type, weightS, "0", coeffS);
                    parts = blt.getEntryAsPartsFor(manufacturer,  caliberS, type, weightS, "0", coeffS);
                    
                    // If the entry is still missing after creation, the result is 65535 with no
                    // intent and the form closes.
                    if (parts == null) {
                        getActivity().setResult(65535);
                        getActivity().finish();
                        return;
                    }
                }
                Intent i = new Intent();
                i.putExtra(EXTRA_BULLET_INFO, parts);
                getActivity().setResult(Activity.RESULT_OK, i);
                getActivity().finish();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Prefill runs after the listeners are set up and trims each value; the raw text is
        // reformatted only when OK is pressed.
        if (mParts != null) {
            mManufacturerTextField.setText(mParts[1].trim());
            mCaliberTextField.setText(mParts[0].trim());
            mTypeTextField.setText(mParts[2].trim());
            mWeightTextField.setText(mParts[3].trim());
            mCoeffTextField.setText(mParts[7].trim());
        }
    
        return v;
    }


}
