/*
 * Sets up and toggles the project list screen: a grid of projects plus back and basket header
 * buttons. The constructor finds these views on the activity, picks 100px or 50px icons according
 * to ImageUtils.isHiResDisplay, wires the button listeners, switches the activity to the
 * PROJECT_LOAD screen and sizes the grid columns. setEntries installs a fresh adapter and item
 * listener for a name array, deleteEntry edits that adapter in place, and show and hide switch all
 * three views together.
 */
package com.belvotec;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

class ProjectListPanel {
	final BelvoTec montage;
	GridView gridView;
	ImageButton basketButton, backButton;
	
	boolean useBackgroundResource = true, ready = true;
	BitmapFactory.Options options;
	
	/**
	 * Both arguments are BelvoTec, but only the first is kept; m is never read.
	 */
	ProjectListPanel(BelvoTec montage, BelvoTec m){
		this.montage = montage;
		boolean useHiResAssets = ImageUtils.isHiResDisplay();
		int backIcon, basketIcon;
		
		useBackgroundResource = true;
		
		ready = true;
		// Decode options for the bitmap path: no subsampling and no density scaling, so an icon
		// keeps its pixel size.
		options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		options.inScaled = false;
		
		backButton = (ImageButton) montage.findViewById(R.id.header_icon_back);
		if(useHiResAssets){
			backIcon = R.drawable.back_grid_100px;
		}else{
			backIcon = R.drawable.back_grid_50px;
		}
		if(useBackgroundResource)
			backButton.setBackgroundResource(backIcon);
		else
			backButton.setImageBitmap(BitmapFactory.decodeResource(montage.getResources(), backIcon, options));
		backButton.setOnClickListener(new BackButtonClickListener(this));
		
		basketButton = (ImageButton) montage.findViewById(R.id.header_icon_unlock);
		if(useHiResAssets){
			basketIcon = R.drawable.basket_white_100px;
		}else{
			basketIcon = R.drawable.basket_white_50px;
		}
		if(useBackgroundResource)
			basketButton.setBackgroundResource(basketIcon);
		else
			basketButton.setImageBitmap(BitmapFactory.decodeResource(montage.getResources(), basketIcon, options));
		basketButton.setOnClickListener(new BasketButtonClickListener(this));
		
		gridView = (GridView) montage.findViewById(R.id.gridview);
		
		montage.setScreen(ViewMode.PROJECT_LOAD);
		
		gridView.setBackgroundColor(Color.TRANSPARENT);
		
		// Column width goes through scaleToScreen rather than being a raw 150 pixels.
		gridView.setColumnWidth(montage.scaleToScreen(150));
	}

	void setEntries(String[] ss) {
		gridView.setAdapter(new ProjectAdapter(montage, ss));
		// The listener holds the same array as the adapter so a clicked position indexes the
		// matching name.
		gridView.setOnItemClickListener(new ProjectItemClickListener(this, ss));
		gridView.setLongClickable(false);
	}
	/***
	 * Removes a project entry from the adapter
	 * @param projectName name of the project to remove
	 */
	void deleteEntry(String projectName){
		// Assumes setEntries has installed a ProjectAdapter; the cast fails otherwise.
		ProjectAdapter adapter = (ProjectAdapter) gridView.getAdapter();
		adapter.deleteEntry(projectName);
	}
	
	final void show() {
		gridView.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
		basketButton.setVisibility(View.VISIBLE);
	}
	
	final void hide() {
		gridView.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.INVISIBLE);
		basketButton.setVisibility(View.INVISIBLE);
	}
}
