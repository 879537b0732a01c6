package com.belvotec;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Confirm button of the text dialog for one layer, given when the dialog is built.
 */
class TextLayerEditListener implements DialogInterface.OnClickListener {
	final BelvoTec montage;
	private final EditText textField;
	private final ImageLayer layer;

	TextLayerEditListener(BelvoTec montage,
			EditText textField, ImageLayer layer) {
		this.montage = montage;
		this.textField = textField;
		this.layer = layer;
	}

	/**
	 * Sets the text of the given layer, passing null where other callers pass the montage.
	 */
	public void onClick(DialogInterface dialog, int id) {
		// Leading and trailing spaces are trimmed, so an entry of only spaces sets an empty text.
		String userInput = textField.getText().toString().trim();
		//currently no limitations on text string
		layer.setText(userInput, null);
	}
			}
