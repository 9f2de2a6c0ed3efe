/*
 * Builds an alert dialog around the dialog_add_group layout. On OK it delivers the result by
 * calling the target fragment's onActivityResult directly, with the request code the dialog was
 * set up with.
 */
package com.obberix.android.exp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.obberix.android.R;

/**
 * Asks for a new group's name and returns it as "exp.NAME" to the target fragment; an empty name
 * returns RESULT_CANCELED, Cancel returns nothing.
 */
public class GroupDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null parent is acceptable here because AlertDialog supplies the container through
		// setView.
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_add_group, null);
		final EditText name = (EditText) v.findViewById(R.id.name);
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.add_new_group)
				.setView(v)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String groupName = name.getText().toString();
						// The name extra is attached even with RESULT_CANCELED, so an empty name
						// arrives as an empty string. The caller must have set a target fragment
						// before showing the dialog, since it is read here unchecked.
						getTargetFragment().onActivityResult(getTargetRequestCode(),
								groupName.length() == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
								new Intent().putExtra("exp.NAME", groupName));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
