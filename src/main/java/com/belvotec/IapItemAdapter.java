/*
 * List adapter that draws one row per in-app purchase item, filling each row from the store's
 * product list rather than from the adapter's own items. The list passed to the constructor sets
 * the row count, while label and logo come from manager.products at the same index; rows past the
 * end of that list, or when it is null, keep the layout's default content.
 */
package com.belvotec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class IapItemAdapter extends ArrayAdapter {
	final PurchaseStore manager;
	private final Context context;
	public IapItemAdapter(PurchaseStore manager, Context context, ArrayList item_list) {
		super(context, R.layout.list_iap_items, item_list);
		this.manager = manager;
		this.context = context;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is never reused, so every call inflates and returns a new row.
		View rowView = inflater.inflate(R.layout.list_iap_items, parent, false);
		TextView label = (TextView) rowView.findViewById(R.id.label);
		ImageView logo = (ImageView) rowView.findViewById(R.id.logo);
		label.setTextSize(15);
		// Light grey, fully opaque text, set in code for every row.
		label.setTextColor(0xffdddddd);
		if(manager.products!=null && position < manager.products.size()){
			label.setText(((IapProduct) manager.products.get(position)).getSummary());
			logo.setImageResource(((IapProduct) manager.products.get(position)).getLogoResId());
		}
		return rowView;
	}
}
