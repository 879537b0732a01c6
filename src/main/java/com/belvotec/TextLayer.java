/*
 * Holds an editable text string with fixed display attributes, which both constructors set to the
 * same constants. write stores the text followed by those attributes, the shared typeface's string
 * form and the tag; read restores only the text and consumes the rest, so the stream position
 * stays aligned for whatever follows. Both do nothing unless the version tag is one of two known
 * values.
 */
package com.belvotec;

import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/** 
 * Text entered on top of a canvas. Simply holds a string for now.
 */
class TextLayer {
	String text;
	final int alpha;
	final int hintColor;
	final int textColor;
	final int padding;
	final boolean visible;
	final boolean editable;
	final int rotation;
	final String tag;

	Rect bounds;
	/**
	 * Static, so there is one typeface for every TextLayer, changed for all of them by
	 * setTypeface.
	 */
	static Typeface typeface = Typeface.SANS_SERIF;

	TextLayer() {
		text = "default text";	// TODO: return the last used text
		alpha = 100;
		hintColor = 0xFFAAAAAA;
		textColor = 0xFF000000;
		padding = 5;
		visible = true;
		editable = true;
		rotation = 0;
		tag = "";
		bounds = new Rect();
	}

	/* copy constructor */
	TextLayer(TextLayer text) {
		// Only the text is taken from the source; every other field gets the same constants as the
		// default constructor.
		alpha = 100;
		hintColor = 0xFFAAAAAA;
		textColor = 0xFF000000;
		padding = 5;
		visible = true;
		editable = true;
		rotation = 0;
		tag = "";
		setText(text.text);
		bounds = new Rect();
	}

	void setText(String text) {
		this.text = text;
	}

	String getText() {
		return text;
	}

	static void setTypeface(Typeface typeface) {
		TextLayer.typeface = typeface;
	}

	public void write(DataOutputStream d, String mVer) throws IOException {
		if (mVer.compareTo("sn20121011") != 0 && mVer.compareTo("sn20130225") != 0)
			return;
		try {
			d.writeUTF(text);
			d.writeInt(alpha);
			d.writeInt(hintColor);
			d.writeInt(textColor);
			d.writeInt(padding);
			d.writeBoolean(visible);
			d.writeBoolean(editable);
			d.writeInt(rotation);
			d.writeUTF(TextLayer.typeface.toString());
			d.writeUTF(tag);
		} catch(Exception e) {
			BelvoTec.log("Exception in TextLayer.write(): " + e.toString());
			throw e;
		}
	}

	public void read(DataInputStream din, String mVer) throws IOException {
		if (mVer.compareTo("sn20121011") != 0 && mVer.compareTo("sn20130225") != 0)
			return;
		try {
			text = din.readUTF();
			// Each value is read in write order and thrown away, so the final fields keep their
			// constants.
			din.readInt();
			din.readInt();
			din.readInt();
			din.readInt();
			din.readBoolean();
			din.readBoolean();
			din.readInt();
			din.readUTF();
			din.readUTF();
		} catch(EOFException e) {
			BelvoTec.log("EOFException in TextLayer.read(): " + e.toString());
			throw e;
		} catch(Exception e) {
			BelvoTec.log("Exception in TextLayer.read(): " + e.toString());
			throw e;
		}
	}
}
