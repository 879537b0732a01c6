/*
 * Keeps freehand drawing as point lists, one ArrayList of PointF per stroke, with separate lists
 * for drawn and erased strokes, plus the paints used to render them. The brush size sets the glow
 * paint's width and blur when the object is built. The copy constructor gives the copy its own
 * points, so clipToRect on the copy leaves the source alone. getBounds and clipToRect work on the
 * stored points, while write and read move them through a binary stream for two known version tags
 * only. clear and release drop the offscreen bitmap and canvas.
 */
package com.belvotec;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class Strokes {

	public Paint strokePaint;
	public Paint shadowPaint;
	public Paint glowPaint;
	public Paint highlightPaint;
	/**
	 * Each entry is an ArrayList of PointF; the raw types make the casts in the loops below
	 * unchecked.
	 */
	public ArrayList strokes;							// TODO: change structure
	public ArrayList currentStroke;						// path data is saved in PointF lists
	public Path path;									// TODO: all below used only when drawing?
	public Path linePath;
	public Path pointPath;
	public ArrayList eraserStrokes;
	public Bitmap bitmap;
	public Canvas canvas;
	public int width = 5;
	/**
	 * Sets strokePaint's width and the padding that getBounds adds on every side.
	 */
	public int strokeWidth = 7;
	public BrushSize size = BrushSize.NORMAL;
	Boolean locked = false; 
	public Boolean keep = false;
	public Boolean lastStrokeKept = true;

	public Strokes() {
		strokePaint = new Paint(Paint.DITHER_FLAG);	// Set to dither.
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(0x7F960000);	// red
		strokePaint.setDither(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(strokeWidth);
		// SRC mode replaces destination pixels, so the half-transparent red is written as it is
		// rather than blended, and overlapping segments do not build up darker.
		strokePaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC));

		// Copies every stroke setting, then swaps only the colour.
		shadowPaint = new Paint(strokePaint);
		shadowPaint.setColor(0x7F000096);	// dark blue
		
		// initialize glow stuff
		glowPaint = new Paint(Paint.DITHER_FLAG);	// Set to dither.
		glowPaint.setAntiAlias(false);
		// Alpha zero makes this fully transparent white; highlightPaint below reuses these
		// settings with full opacity.
		glowPaint.setColor(0x00FFFFFF);	// white
		glowPaint.setDither(true);
		glowPaint.setStyle(Paint.Style.STROKE);
		glowPaint.setStrokeJoin(Paint.Join.ROUND);
		glowPaint.setStrokeCap(Paint.Cap.ROUND);
		// Field initialisers have already run, so size is NORMAL here, giving width 10 and blur
		// radius 5.
		glowPaint.setStrokeWidth(getStrokeWidth());
		glowPaint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC));
		glowPaint.setMaskFilter(new BlurMaskFilter(getBlurRadius(), BlurMaskFilter.Blur.NORMAL));

		highlightPaint = new Paint(glowPaint);
		highlightPaint.setColor(0xFFFFFFFF);	// for the highlight

		path = new Path();
		linePath = new Path();
		pointPath = new Path();
		currentStroke = new ArrayList();
		strokes = new ArrayList();
		eraserStrokes = new ArrayList();
	}

	/** Copy constructor */
	public Strokes(Strokes strokes) {
		this.strokePaint = new Paint(strokes.strokePaint);
		this.shadowPaint = new Paint(strokes.shadowPaint);
		this.glowPaint = new Paint(strokes.glowPaint);
		this.highlightPaint = new Paint(strokes.highlightPaint);

		this.path =  new Path(strokes.path);
		this.linePath =  new Path(strokes.linePath);
		this.pointPath =  new Path(strokes.pointPath);
		// currentStroke gets a new list holding the same PointF objects, unlike strokes and
		// eraserStrokes; bitmap and canvas are not carried over and stay null.
		this.currentStroke = new ArrayList(strokes.currentStroke);
		this.strokes = copyStrokes(strokes.strokes);
		this.eraserStrokes = copyStrokes(strokes.eraserStrokes);
		this.width = strokes.width;
		this.strokeWidth = strokes.strokeWidth;
		this.size = strokes.size;
		this.locked = strokes.locked;
		this.keep = strokes.keep;
		this.lastStrokeKept = strokes.lastStrokeKept;
	}

	/** Copies each stroke with points of its own, so that clipping the copy leaves the original. */
	private static ArrayList copyStrokes(ArrayList strokes) {
		ArrayList copy = new ArrayList();
		for (ArrayList stroke : (ArrayList<ArrayList>)strokes) {
			ArrayList points = new ArrayList();
			for (PointF point : (ArrayList<PointF>)stroke) {
				points.add(new PointF(point.x, point.y));
			}
			copy.add(points);
		}
		return copy;
	}

	/**
	 * Clamp the coordinate points to the rect and shift them to be local to its origin.
	 * @param r: wanted local coordinates of the destination
	 */
	public void clipToRect(Rect r) {
		// Clamps before shifting: with r = (10,20,110,220), point (5,250) becomes (10,220) and
		// then (0,200).
		for (ArrayList stroke : (ArrayList<ArrayList>)strokes) {
			for (PointF point : (ArrayList<PointF>)stroke) {
				point.x = Math.min(r.right,  Math.max(r.left, point.x));
				point.x -= r.left;
				point.y = Math.min(r.bottom, Math.max(r.top, point.y));
				point.y -= r.top;
			}
		}
		for (ArrayList stroke : (ArrayList<ArrayList>)eraserStrokes) {
			for (PointF point : (ArrayList<PointF>)stroke) {
				point.x = Math.min(r.right,  Math.max(r.left, point.x));
				point.x -= r.left;
				point.y = Math.min(r.bottom, Math.max(r.top, point.y));
				point.y -= r.top;
			}
		}
	}

	/**
	 * Returns bounding box that can fit the strokes
	 */
	public RectF getBounds() {
		RectF bounds = null;
		if (strokes.isEmpty() == false || eraserStrokes.isEmpty() == false) {
			// Starts inverted so the first point sets every edge; if the lists hold only empty
			// strokes, nothing replaces these values and the padded result stays inverted.
			bounds = new RectF(10000, 10000, -10000, -10000);
			for (ArrayList s : (ArrayList<ArrayList>)strokes) {
				for (PointF point : (ArrayList<PointF>)s) {
					bounds.left  = Math.min(bounds.left, point.x);
					bounds.right = Math.max(bounds.right, point.x);
					bounds.top    = Math.min(bounds.top, point.y);
					bounds.bottom = Math.max(bounds.bottom, point.y);
				}
			}
			for (ArrayList s : (ArrayList<ArrayList>)eraserStrokes) {
				for (PointF point : (ArrayList<PointF>)s) {
					bounds.left  = Math.min(bounds.left, point.x);
					bounds.right = Math.max(bounds.right, point.x);
					bounds.top    = Math.min(bounds.top, point.y);
					bounds.bottom = Math.max(bounds.bottom, point.y);
				}
			}
			// Pads by strokeWidth so the stroke's thickness fits: a single point (50,60) with
			// width 7 gives (43,53,57,67).
			bounds.left -= strokeWidth;
			bounds.right += strokeWidth;
			bounds.top -= strokeWidth;
			bounds.bottom += strokeWidth;
		} else {
			// With no strokes at all, the result is an empty box at the origin.
			bounds = new RectF(0, 0, 0, 0);
		}
		return bounds;
	}

	public void write(DataOutputStream dout, String mVer) throws IOException {
		// Layout: stroke count, then for each stroke a point count and its x,y float pairs; the
		// eraser list follows in the same form. Any other version tag writes nothing.
		if (mVer.compareTo("sn20121011") == 0 || mVer.compareTo("sn20130225") == 0) {
			try {
				dout.writeInt(strokes.size());
				for (ArrayList s : (ArrayList<ArrayList>)strokes) {
					dout.writeInt(s.size());
					for (PointF point : (ArrayList<PointF>)s) {
						dout.writeFloat(point.x);
						dout.writeFloat(point.y);
					}
				}
				dout.writeInt(eraserStrokes.size());
				for (ArrayList s : (ArrayList<ArrayList>)eraserStrokes) {
					dout.writeInt(s.size());
					for (PointF point : (ArrayList<PointF>)s) {
						dout.writeFloat(point.x);
						dout.writeFloat(point.y);
					}
				}
			} catch (Exception e) {
				BelvoTec.log("Exception in Strokes.write(): " + e.toString());
				throw e;
			}
		}
	}

	public synchronized void read(DataInputStream din, String mVer) throws IOException {
		// Unknown version tags leave both the object and the stream untouched.
		if (mVer.compareTo("sn20121011") == 0 || mVer.compareTo("sn20130225") == 0) {
			// clear() also recycles the bitmap and drops the current stroke, even if reading fails
			// later.
			clear();
			try {
				strokes = new ArrayList();
				// A count of zero or a negative count yields no entries. On an error part way
				// through, the strokes read so far are kept and the error is logged and passed on.
				for (int i = din.readInt(); i > 0; --i) {
					ArrayList c = new ArrayList();
					for (int j = din.readInt(); j > 0; --j) {
						// Java evaluates arguments left to right, so x is read before y, matching
						// write.
						c.add(new PointF(din.readFloat(), din.readFloat()));
					}
					strokes.add(c);
				}
				eraserStrokes = new ArrayList();
				for (int i = din.readInt(); i > 0; --i) {
					ArrayList c = new ArrayList();
					for (int j = din.readInt(); j > 0; --j) {
						c.add(new PointF(din.readFloat(), din.readFloat()));
					}
					eraserStrokes.add(c);
				}
			} catch (Exception e) {
				BelvoTec.log("Exception in Strokes.read(): " + e.toString());
				throw e;
			}
		}
	}


	/**
	 * Resets the drawing state but keeps the paints and the brush size.
	 */
	public void clear() {
		strokes.clear();
		eraserStrokes.clear();
		linePath.reset();
		pointPath.reset();
		currentStroke.clear();
		release();
	}

	public void release() {
		// The canvas is dropped first, so clearCanvas becomes a no-op once the bitmap is recycled.
		canvas = null;
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;
	}

	public void clearCanvas() {
		if (canvas != null) {
			// CLEAR mode wipes every pixel to transparent regardless of colour.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
	}

	/**
	 * Maps brush size to pixels: SMALL 2, NORMAL 10, LARGE 20, XLARGE 32. It does not read the
	 * strokeWidth field.
	 */
	public int getStrokeWidth() {
		int width;
		switch (size) {
			case SMALL: width = 2; break;
			case LARGE: width = 20; break;
			case XLARGE: width = 32; break;
			default: width = 10; break;
		}
		return width;
	}

	/** The size of the soft edge in the strokes */
	public int getBlurRadius() {
		int width;
		switch (size) {
			case SMALL: width = 2; break;
			case LARGE: width = 10; break;
			case XLARGE: width = 16; break;
			default: width = 5; break;
		}
		return width;
	}
}
