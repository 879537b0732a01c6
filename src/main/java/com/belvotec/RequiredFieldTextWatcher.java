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
	private final EditText fieldOne;
	private final EditText fieldTwo;
	private final EditText fieldThree;

	RequiredFieldTextWatcher(
			BelvoTec montage, CheckBox checkBox, AlertDialog dialog, EditText fieldOne, EditText fieldTwo, EditText fieldThree) {
		this.montage = montage;
		this.checkBox = checkBox;
		this.dialog = dialog;
		this.fieldOne = fieldOne;
		this.fieldTwo = fieldTwo;
		this.fieldThree = fieldThree;
	}
	/**
	 * Only while the box is checked does the confirm button follow text2String on the three
	 * fields; with it unchecked, CheckboxToggleListener keeps the button enabled.
	 */
	public void afterTextChanged(Editable s) {
		if(checkBox.isChecked())
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(montage.text2String(fieldOne, fieldTwo, fieldThree));
	}
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		//do nothing	
	}
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//do nothing
	}

}
