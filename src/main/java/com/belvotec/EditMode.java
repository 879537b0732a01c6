/*
 * The three editing modes a MontageView can hold; COMP is its default.
 */
package com.belvotec;

public enum EditMode {
	COMP, AUTO, MANUAL
}
