package com.belvotec;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

class ShareConfirmListener implements DialogInterface.OnClickListener {
	final BelvoTec montage;
	private final CheckBox checkBox;
	private final EditText fieldOne;
	private final EditText fieldTwo;
	private final EditText fieldThree;
	private final String path;
	

	ShareConfirmListener(
			BelvoTec montage, CheckBox checkBox, String path, EditText fieldOne, EditText fieldTwo, EditText fieldThree) {
		this.montage = montage;
		this.checkBox = checkBox;
		this.path = path;
		this.fieldOne = fieldOne;
		this.fieldTwo = fieldTwo;
		this.fieldThree = fieldThree;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		/*Save the exif settings*/
		if(checkBox.isChecked()){
			String author = montage.getTextFieldString(fieldOne);
			String authorEmail = montage.getTextFieldString(fieldTwo);
			String caption = montage.getTextFieldString(fieldThree);
			montage.saveExifFields(path, author, authorEmail, caption);
		}
		
		montage.shareImage(path, montage.getTextFieldString(fieldThree));
	}
}
