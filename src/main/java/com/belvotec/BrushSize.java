/*
 * Four brush sizes, smallest first, each mapped by Strokes to a stroke width and a blur radius.
 */
package com.belvotec;

public enum BrushSize {
	SMALL, NORMAL, LARGE, XLARGE;
}
