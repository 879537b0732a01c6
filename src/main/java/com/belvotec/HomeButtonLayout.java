/*
 * Lays out, draws and hit-tests five icon buttons of a home screen, one of them a wide logo band.
 * The geometry lives in static fields that layoutButtons fills once, on the first draw, from the
 * screen size minus the top offset. The five get...Rect methods read those fields: in landscape
 * they give a full-width logo band above a 2x2 grid, and in portrait five stacked bands. Each icon
 * is decoded again at a scale that fits its area in both orientations. draw then centres each icon
 * in its area. getTouchedButtonId shifts the touch y by the same offset before testing the
 * buttons.
 */
package com.belvotec;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

public class HomeButtonLayout
{
	final int enabledState = 1;
	final int disabledState = 0;


	private Resources resources;
	/**
	 * Set to false by the constructor and to true after the first draw. Layout runs only once, so
	 * a later change of screen size does not recompute the fields or rescale the icons.
	 */
	private boolean layoutDone;

	private ButtonLayer logoButton;
	private ButtonLayer aboutButton;
	private ButtonLayer takeButton;
	private ButtonLayer openButton;
	private ButtonLayer montagesButton;


	boolean visible;
	/**
	 * Static, so every instance shares them. They stay zero until layoutButtons runs, so the rect
	 * getters return degenerate rects before the first draw.
	 */
	static int margin, rowOneTop, rowTwoTop, rowHeight, topOffset;

	/**
	 * Each icon is first decoded at scale 1.0, so ButtonLayer has a size to measure in
	 * layoutButtons. That method decodes the same drawables again at the fitted scale. All buttons
	 * start active.
	 */
	public HomeButtonLayout( Resources resources )
	{
		BitmapFactory.Options options = ImageUtils.getDecodeOptions();

		this.resources = resources;
		layoutDone = false;

		logoButton = new ButtonLayer( BelvoTec.CMD_HELP, BitmapFactory.decodeResource( resources, R.drawable.home_logo, options ), 1.0f );
		aboutButton   = new ButtonLayer( BelvoTec.CMD_ABOUT, BitmapFactory.decodeResource( resources, R.drawable.home_about, options ), 1.0f );
		takeButton   = new ButtonLayer( BelvoTec.CMD_TAKE_PHOTO, BitmapFactory.decodeResource( resources, R.drawable.home_take, options ), 1.0f );
		openButton    = new ButtonLayer( BelvoTec.CMD_OPEN_IMAGE, BitmapFactory.decodeResource( resources, R.drawable.home_open, options ), 1.0f );
		montagesButton  = new ButtonLayer( BelvoTec.CMD_MONTAGES, BitmapFactory.decodeResource( resources, R.drawable.home_montages, options ), 1.0f );

		visible = true;

		setButtonsEnabled( true );
	}


	public void setVisible( boolean aVisible )
	{
		visible = aVisible;
	}

	public void setButtonsEnabled( boolean aStatus )
	{
		logoButton.setActive( aStatus );
		takeButton.setActive( aStatus );
		openButton.setActive( aStatus );
		aboutButton.setActive( aStatus );
		montagesButton.setActive( aStatus );
	}


	/**
	 * The topOffset parameter hides the static field of the same name. Subtracting it puts y into
	 * the space draw uses after it reduces the height by the same offset. Buttons are tested in a
	 * fixed order, and the first hit wins. The method returns -1 when no button is hit.
	 */
	public int getTouchedButtonId( int x, int y, int topOffset )
	{
		int lYTouch = y - topOffset;

		if( logoButton.hitTest( x, lYTouch ) ) return logoButton.getButtonId();
		if( openButton.hitTest( x, lYTouch ) ) return openButton.getButtonId();
		if( takeButton.hitTest( x, lYTouch ) ) return takeButton.getButtonId();
		if( aboutButton.hitTest( x, lYTouch ) ) return aboutButton.getButtonId();
		if( montagesButton.hitTest( x, lYTouch ) ) return montagesButton.getButtonId();

		return -1;
	}

	/**
	 * Landscape is chosen only when width > height, so a square screen uses the portrait branch.
	 * In landscape the logo runs from margin down to rowOneTop. In portrait it runs down to
	 * topOffset, which is where the first button band begins.
	 */
	public Rect getLogoRect( int sWidth, int sHeight )
	{
		if( sWidth > sHeight )
			return new Rect( margin, margin, sWidth - margin - 1, rowOneTop );
		else
			return new Rect( margin, margin, sWidth - margin - 1, topOffset );
	}

	/**
	 * In landscape this is the left half of the row between rowOneTop and rowTwoTop. In portrait
	 * it is the first band, rowHeight tall, starting one pixel below topOffset.
	 */
	public Rect getTakeRect( int sWidth, int sHeight )
	{
		if( sWidth > sHeight )
			return new Rect( margin, rowOneTop + 1, sWidth / 2, rowTwoTop );
		else
			return new Rect( margin, topOffset + 1, sWidth - 1 - margin, topOffset + rowHeight * 1 );
	}

	/**
	 * In landscape this is the right half of the upper grid row, starting one pixel right of the
	 * centre. In portrait it is the second band.
	 */
	public Rect getOpenRect( int sWidth, int sHeight )
	{
		if( sWidth > sHeight )
			return new Rect( sWidth / 2 + 1, rowOneTop + 1, sWidth - 1 - margin, rowTwoTop );
		else
			return new Rect( margin, topOffset + rowHeight * 1 + 1, sWidth - 1 - margin, topOffset + rowHeight * 2 );
	}

	/**
	 * In landscape this is the left half of the lower grid row, ending margin above the bottom
	 * edge. In portrait it is the third band.
	 */
	public Rect getMontagesRect( int sWidth, int sHeight )
	{
		if( sWidth > sHeight )
			return new Rect( margin, rowTwoTop + 1, sWidth / 2, sHeight - 1 - margin );
		else
			return new Rect( margin, topOffset + rowHeight * 2 + 1, sWidth - 1 - margin, topOffset + rowHeight * 3 );
	}

	/**
	 * In landscape this is the right half of the lower row. In portrait it is the fourth band,
	 * ending at topOffset + 4 * rowHeight.
	 */
	public Rect getAboutRect( int sWidth, int sHeight )
	{
		if( sWidth > sHeight )
			return new Rect( sWidth / 2 + 1, rowTwoTop + 1, sWidth - 1 - margin, sHeight-1 - margin );
		else
			return new Rect( margin, topOffset + rowHeight * 3 + 1, sWidth - 1 - margin, topOffset + rowHeight * 4 );
	}


	/**
	 * Both orientations are derived from the longer and shorter sides, so the fields serve either
	 * one. Example for 1080x1920: margin = (int)(0.5 + 96) = 96, rowOneTop = 96 + 888/3 = 392,
	 * rowTwoTop = 96 + 1776/3 = 688, topOffset = 96 + 1728/4 = 528, rowHeight = (1920 - 1 - 96 -
	 * 528)/4 = 323. The portrait bands therefore end at 528 + 4 * 323 = 1820, inside 1823.
	 */
	private void layoutButtons( int sWidth, int sHeight )
	{
		int bigger =  Math.max( sWidth, sHeight );
		int smaller =  Math.min( sWidth, sHeight );

		margin = (int)( 0.5 + 0.05f * bigger );

		rowOneTop = margin + ( smaller - 2 * margin ) / 3;
		rowTwoTop = margin + ( smaller - 2 * margin ) * 2 / 3;
		topOffset = margin + ( bigger - 2 * margin ) / 4;
		rowHeight = ( bigger - 1 - margin - topOffset ) / 4;


		BitmapFactory.Options options = ImageUtils.getDecodeOptions();

		// scale each icon to fit both the landscape and the portrait rect
		Rect rectLogoL = getLogoRect( bigger, smaller );
		// Passing (bigger, smaller) selects the landscape branch of the getter, and (smaller,
		// bigger) the portrait branch. This yields both rects this icon can occupy.
		Rect rectLogoP = getLogoRect( smaller, bigger );

		// Each ratio divides a side of the rect by the matching side of the icon as ButtonLayer
		// reports it. The smaller ratio per orientation is the axis that limits the fit.
		float widthRatio_0_LL  = (float)rectLogoL.width() / logoButton.getIconWidth();
		float heightRatio_0_LL = (float)rectLogoL.height() / logoButton.getIconHeight();
		float widthRatio_0_LP  = (float)rectLogoP.width() / logoButton.getIconWidth();
		float heightRatio_0_LP = (float)rectLogoP.height() / logoButton.getIconHeight();

		float fitRatio_0_L = Math.min( widthRatio_0_LL, heightRatio_0_LL );
		float fitRatio_0_P = Math.min( widthRatio_0_LP, heightRatio_0_LP );

		// Taking the minimum over both orientations gives one scale that fits either layout, and
		// 0.95 leaves a small border. Example with a 600x300 icon on 1080x1920: landscape rect
		// 1727x296 gives min(2.88, 0.99) = 0.99; portrait rect 887x432 gives min(1.48, 1.44) =
		// 1.44. The result is 0.95 * 0.99, about 0.94.
		float resizeFactor_0 =  0.95f * Math.min( fitRatio_0_L, fitRatio_0_P );

		logoButton.setIconBitmap( BitmapFactory.decodeResource( resources, R.drawable.home_logo, options ), resizeFactor_0 );
		BelvoTec.log( " :::::::: BUTTON resizeFactor " + resizeFactor_0);



		// Same fitting as the logo, using the take rects, but with a 0.82 factor.
		Rect rectTakeL = getTakeRect( bigger, smaller );
		Rect rectTakeP = getTakeRect( smaller, bigger );

		float widthRatio_1_LL  = (float)rectTakeL.width() / takeButton.getIconWidth();
		float heightRatio_1_LL = (float)rectTakeL.height() / takeButton.getIconHeight();
		float widthRatio_1_LP  = (float)rectTakeP.width() / takeButton.getIconWidth();
		float heightRatio_1_LP = (float)rectTakeP.height() / takeButton.getIconHeight();

		float fitRatio_1_L = Math.min( widthRatio_1_LL, heightRatio_1_LL );
		float fitRatio_1_P = Math.min( widthRatio_1_LP, heightRatio_1_LP );

		float resizeFactor_1 =  0.82f * 	Math.min( fitRatio_1_L, fitRatio_1_P );

		takeButton.setIconBitmap( BitmapFactory.decodeResource( resources, R.drawable.home_take, options ), resizeFactor_1 );
		BelvoTec.log( " :::::::: BUTTON resizeFactor " + resizeFactor_1);



		// Same fitting with a 0.82 factor, using the open rects.
		Rect rectOpenL = getOpenRect( bigger, smaller );
		Rect rectOpenP = getOpenRect( smaller, bigger );

		float widthRatio_2_LL  = (float)rectOpenL.width() / openButton.getIconWidth();
		float heightRatio_2_LL = (float)rectOpenL.height() / openButton.getIconHeight();
		float widthRatio_2_LP  = (float)rectOpenP.width() / openButton.getIconWidth();
		float heightRatio_2_LP = (float)rectOpenP.height() / openButton.getIconHeight();

		float fitRatio_2_L = Math.min( widthRatio_2_LL, heightRatio_2_LL );
		float fitRatio_2_P = Math.min( widthRatio_2_LP, heightRatio_2_LP );

		float resizeFactor_2 =  0.82f * 	Math.min( fitRatio_2_L, fitRatio_2_P );

		openButton.setIconBitmap( BitmapFactory.decodeResource( resources, R.drawable.home_open, options ), resizeFactor_2 );
		BelvoTec.log( " :::::::: BUTTON resizeFactor " + resizeFactor_2);


		// Same fitting with a 0.82 factor, using the about rects.
		Rect rectAboutL = getAboutRect( bigger, smaller );
		Rect rectAboutP = getAboutRect( smaller, bigger );

		float widthRatio_3_LL  = (float)rectAboutL.width() / aboutButton.getIconWidth();
		float heightRatio_3_LL = (float)rectAboutL.height() / aboutButton.getIconHeight();
		float widthRatio_3_LP  = (float)rectAboutP.width() / aboutButton.getIconWidth();
		float heightRatio_3_LP = (float)rectAboutP.height() / aboutButton.getIconHeight();

		float fitRatio_3_L = Math.min( widthRatio_3_LL, heightRatio_3_LL );
		float fitRatio_3_P = Math.min( widthRatio_3_LP, heightRatio_3_LP );

		float resizeFactor_3 =  0.82f * 	Math.min( fitRatio_3_L, fitRatio_3_P );

		aboutButton.setIconBitmap( BitmapFactory.decodeResource( resources, R.drawable.home_about, options ), resizeFactor_3 );
		BelvoTec.log( " :::::::: BUTTON resizeFactor " + resizeFactor_3);


		// Same fitting with a 0.82 factor, using the montages rects.
		Rect rectMontagesL = getMontagesRect( bigger, smaller );
		Rect rectMontagesP = getMontagesRect( smaller, bigger );

		float widthRatio_4_LL  = (float)rectMontagesL.width() / montagesButton.getIconWidth();
		float heightRatio_4_LL = (float)rectMontagesL.height() / montagesButton.getIconHeight();
		float widthRatio_4_LP  = (float)rectMontagesP.width() / montagesButton.getIconWidth();
		float heightRatio_4_LP = (float)rectMontagesP.height() / montagesButton.getIconHeight();

		float fitRatio_4_L = Math.min( widthRatio_4_LL, heightRatio_4_LL );
		float fitRatio_4_P = Math.min( widthRatio_4_LP, heightRatio_4_LP );

		float resizeFactor_4 =  0.82f * 	Math.min( fitRatio_4_L, fitRatio_4_P );

		montagesButton.setIconBitmap( BitmapFactory.decodeResource( resources, R.drawable.home_montages, options ), resizeFactor_4 );
		BelvoTec.log( " :::::::: BUTTON resizeFactor " + resizeFactor_4);

	}

	/**
	 * The height is reduced by the offset before layout and before computing the rects, so all
	 * coordinates lie below the offset. The layout, and the icon decoding within it, happens on
	 * the first call even if visible is false.
	 */
	public void draw( Canvas aCanvas, int sWidth, int sHeight, int topOffset )
	{

		sHeight -= topOffset;

		if( !layoutDone )
		{
			layoutButtons( sWidth, sHeight );
			layoutDone = true;
		}


		if( visible )
		{
			Rect logoRect 	   = getLogoRect( sWidth, sHeight );
			// The icon's top-left corner is the rect centre minus half the icon size. For example,
			// a centre of (539, 312) with a 400x200 icon draws at (339, 212).
			logoButton.draw( aCanvas, logoRect.centerX()-logoButton.getIconWidth()/2 , logoRect.centerY()-logoButton.getIconHeight()/2);

			Rect takeRect 	   = getTakeRect( sWidth, sHeight );
			takeButton.draw( aCanvas, takeRect.centerX()-takeButton.getIconWidth()/2 , takeRect.centerY()-takeButton.getIconHeight()/2);

			Rect openRect 	   = getOpenRect( sWidth, sHeight );
			openButton.draw( aCanvas, openRect.centerX()-openButton.getIconWidth()/2 , openRect.centerY()-openButton.getIconHeight()/2);

			Rect montagesRect  = getMontagesRect( sWidth, sHeight );
			montagesButton.draw( aCanvas, montagesRect.centerX()-montagesButton.getIconWidth()/2 , montagesRect.centerY()-montagesButton.getIconHeight()/2);

			Rect aboutRect     = getAboutRect( sWidth, sHeight );
			aboutButton.draw( aCanvas, aboutRect.centerX()-aboutButton.getIconWidth()/2 , aboutRect.centerY()-aboutButton.getIconHeight()/2);


		}

	}


}
