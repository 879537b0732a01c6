package com.belvotec;

import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.EditText;

class CheckboxToggleListener implements CompoundButton.OnCheckedChangeListener {
	final BelvoTec montage;
	private final EditText fieldOne;
	private final EditText fieldTwo;
	private final AlertDialog dialog;
	

	CheckboxToggleListener(
			BelvoTec montage, EditText fieldOne, EditText fieldTwo, AlertDialog dialog) {
		this.montage = montage;
		this.fieldOne = fieldOne;
		this.fieldTwo = fieldTwo;
		this.dialog = dialog;
	}
	
	/**
	 * Unchecking turns the two fields off and turns the confirm button back on, since they are
	 * then no longer required.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		fieldOne.setEnabled(isChecked);
		fieldTwo.setEnabled(isChecked);
		if(!isChecked)
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
	}

}
