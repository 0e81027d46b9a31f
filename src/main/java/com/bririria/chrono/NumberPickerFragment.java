/*
 * Builds an AlertDialog around one decimal-number field filled from the arguments. It reports
 * through the target fragment's onActivityResult with the target request code. The Cancel button
 * and the back key both reach onCancel, which sends RESULT_CANCELED.
 */
package com.bririria.chrono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import java.util.Locale;

/**
 * Asks for a number, starting from the float argument EXTRA_NUMBER, and hands it to the target
 * fragment under the same key. Cancel, or a field that is not a number, returns RESULT_CANCELED.
 */
public class NumberPickerFragment extends DialogFragment {
	public static final String EXTRA_NUMBER = "com.bririria.chrono.number";

	/**
	 * The caller must set arguments holding EXTRA_NUMBER; with no arguments, onCreateDialog fails
	 * on getArguments(), and a missing key shows 0.00.
	 */
	public static NumberPickerFragment createInstance() {
		return new NumberPickerFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText numberEditText = new EditText(getActivity());
		numberEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Locale.US gives a dot as the decimal mark, which parseFloat reads back; for example
		// 3.14159f shows as "3.14".
		numberEditText.setText(String.format(Locale.US, "%.2f", getArguments().getFloat(EXTRA_NUMBER)));

		return new AlertDialog.Builder(getActivity())
			.setView(numberEditText)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent i = new Intent();
						// For example "12.5" sends 12.5f; empty text throws NumberFormatException
						// and sends RESULT_CANCELED.
						i.putExtra(EXTRA_NUMBER, Float.parseFloat(numberEditText.getText().toString()));
						sendResult(Activity.RESULT_OK, i);
					} catch (NumberFormatException e) {
						sendResult(Activity.RESULT_CANCELED, null);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// cancel() runs onCancel, so this button needs no result of its own.
					dialog.cancel();
				}
			})
			.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		sendResult(Activity.RESULT_CANCELED, null);
	}

	private void sendResult(int resultCode, Intent data) {
		// With no target fragment, the result is dropped.
		if (getTargetFragment() != null)
			getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
	}
}
