/*
 * Confirm handler of the share dialog. With the checkbox ticked, it reads author, email and
 * caption from their fields and passes them with path to saveExifFields before sharing. Either way
 * the image at path is shared together with the caption text, so the caption goes out even when
 * the box is unchecked and the author and email are not saved.
 */
package com.belvotec;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

class ShareConfirmListener implements DialogInterface.OnClickListener {
	final BelvoTec montage;
	private final CheckBox checkBox;
	private final EditText authorField;
	private final EditText emailField;
	private final EditText captionField;
	private final String path;
	

	ShareConfirmListener(
			BelvoTec montage, CheckBox checkBox, String path, EditText authorField, EditText emailField, EditText captionField) {
		this.montage = montage;
		this.checkBox = checkBox;
		this.path = path;
		this.authorField = authorField;
		this.emailField = emailField;
		this.captionField = captionField;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		/*Save the exif settings*/
		if(checkBox.isChecked()){
			String author = montage.getTextFieldString(authorField);
			String authorEmail = montage.getTextFieldString(emailField);
			String caption = montage.getTextFieldString(captionField);
			montage.saveExifFields(path, author, authorEmail, caption);
		}
		
		montage.shareImage(path, montage.getTextFieldString(captionField));
	}
}
