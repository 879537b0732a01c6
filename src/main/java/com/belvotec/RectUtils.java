/*
 * Static helpers for Android rectangles: shifting an integer or float rectangle in place by
 * whole-number offsets, and finding the axis-aligned box that encloses a rectangle after a matrix
 * transform.
 */
package com.belvotec;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

class RectUtils {
	
	/**
	 * Changes the caller's rectangle itself; nothing new is returned.
	 */
	public static void offsetRect(Rect r, int dx, int dy) {
		r.left += dx;
		r.right += dx;
		r.top += dy;
		r.bottom += dy;
	}
	
	public static void offsetRectF(RectF r, int dx, int dy) {
		r.left += dx;
		r.right += dx;
		r.top += dy;
		r.bottom += dy;
	}
	
	/** Returns the bounding rectangle of the given rectangle transformed by the given matrix.
	 */
	public static RectF mapRect(Matrix m, RectF rSrc) {
		RectF rDst = new RectF();
		float xLT = rSrc.left;
		float yLT = rSrc.top;
		float xRB = rSrc.right;
		float yRB = rSrc.bottom;
		float[] srcPts = new float[] {xLT, yLT};
		float[] dstPts = new float[] {0,0};
		m.mapPoints(dstPts, srcPts);
		// The first mapped corner seeds every edge, so the min/max steps below compare against a
		// real point.
		rDst.left = rDst.right = dstPts[0];
		rDst.top = rDst.bottom = dstPts[1];
		// All four corners are needed because rotation can make any of them extreme: rotating
		// (0,0,10,20) by 90 degrees maps its corners to (0,0), (0,10), (-20,10) and (-20,0),
		// giving (-20,0,0,10).
		srcPts = new float[] {xRB, yLT};
		dstPts = new float[] {0,0};
		m.mapPoints(dstPts, srcPts);
		rDst.left = Math.min(rDst.left, dstPts[0]);
		rDst.right = Math.max(rDst.right, dstPts[0]);
		rDst.top = Math.min(rDst.top, dstPts[1]);
		rDst.bottom = Math.max(rDst.bottom, dstPts[1]);
		srcPts = new float[] {xRB, yRB};
		dstPts = new float[] {0,0};
		m.mapPoints(dstPts, srcPts);
		rDst.left = Math.min(rDst.left, dstPts[0]);
		rDst.right = Math.max(rDst.right, dstPts[0]);
		rDst.top = Math.min(rDst.top, dstPts[1]);
		rDst.bottom = Math.max(rDst.bottom, dstPts[1]);
		srcPts = new float[] {xLT, yRB};
		dstPts = new float[] {0,0};
		m.mapPoints(dstPts, srcPts);
		rDst.left = Math.min(rDst.left, dstPts[0]);
		rDst.right = Math.max(rDst.right, dstPts[0]);
		rDst.top = Math.min(rDst.top, dstPts[1]);
		rDst.bottom = Math.max(rDst.bottom, dstPts[1]);
		return rDst;
	}
}
