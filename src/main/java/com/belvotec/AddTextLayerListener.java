/*
 * Dialog confirm handler that trims the text field's contents and adds them as a new text layer on
 * the montage view, then refreshes the layer list and clears the status text.
 */
package com.belvotec;

import android.content.DialogInterface;
import android.widget.EditText;

class AddTextLayerListener implements DialogInterface.OnClickListener {
	final BelvoTec montage;
	private final EditText textField;

	AddTextLayerListener(
			BelvoTec montage, EditText textField) {
		this.montage = montage;
		this.textField = textField;
	}

	public void onClick(DialogInterface dialog, int id) {
		String userInput = textField.getText().toString().trim();
		//currently no limitations on text string
		montage.montageView.addTextLayer(userInput, true);
		montage.updateLayers();
		montage.setStatusText("");
	}
}
