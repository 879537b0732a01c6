/*
 * Makes the layer at the index fixed at construction current when its dialog item is clicked; the
 * clicked id is ignored.
 */
package com.belvotec;

import android.content.DialogInterface;

class LayerSelectClickListener implements DialogInterface.OnClickListener {
	final BelvoTec montage;
	private final int index;

	LayerSelectClickListener(
			BelvoTec montage, int index) {
		this.montage = montage;
		this.index = index;
	}

	public void onClick(DialogInterface dialog, int id) {
		montage.setCurrentLayer(index);
			}
			}
