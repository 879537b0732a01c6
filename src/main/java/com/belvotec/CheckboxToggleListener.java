/*
 * Keeps the author and email fields enabled only while the checkbox is checked. Unchecking also
 * forces the dialog's confirm button on, since those fields then no longer gate confirmation.
 * Checking leaves the button as it is until RequiredFieldTextWatcher re-evaluates it on the next
 * text change.
 */
package com.belvotec;

import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;

class CheckboxToggleListener implements CompoundButton.OnCheckedChangeListener {
	final BelvoTec montage;
	private final EditText authorField;
	private final EditText emailField;
	private final AlertDialog dialog;
	

	CheckboxToggleListener(
			BelvoTec montage, EditText authorField, EditText emailField, AlertDialog dialog) {
		this.montage = montage;
		this.authorField = authorField;
		this.emailField = emailField;
		this.dialog = dialog;
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		authorField.setEnabled(isChecked);
		emailField.setEnabled(isChecked);
		if(!isChecked)
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	}

}
