package com.belvotec;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;

class RequiredFieldTextWatcher implements TextWatcher {
	final BelvoTec montage;
	private final CheckBox checkBox;
	private final AlertDialog dialog;
	private final EditText authorField;
	private final EditText emailField;
	private final EditText captionField;

	RequiredFieldTextWatcher(
			BelvoTec montage, CheckBox checkBox, AlertDialog dialog, EditText authorField, EditText emailField, EditText captionField) {
		this.montage = montage;
		this.checkBox = checkBox;
		this.dialog = dialog;
		this.authorField = authorField;
		this.emailField = emailField;
		this.captionField = captionField;
	}
	/**
	 * Only while the box is checked does the confirm button follow allFieldsFilled on the three
	 * fields; with it unchecked, CheckboxToggleListener keeps the button enabled.
	 */
	public void afterTextChanged(Editable s) {
		if(checkBox.isChecked())
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(montage.allFieldsFilled(authorField, emailField, captionField));
	}
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		//do nothing	
	}
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//do nothing
	}

}
