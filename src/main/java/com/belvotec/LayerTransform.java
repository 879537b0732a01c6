/*
 * Stores one layer's placement (position, rotation in degrees, uniform scale and horizontal and
 * vertical flips) and turns it into an android Matrix for drawing or its inverse for mapping back.
 * Fields change only through set, which wraps rotation, the toggles, rotateBy90 and read; write
 * and read handle the same 18 bytes in the same order, and only for the two listed format strings,
 * any other string writing and reading nothing.
 */
package com.belvotec;

import android.graphics.Matrix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class LayerTransform {
	// parameters
	private float x;
	private float y;
	private float rotation;
	private float scale;
	private Boolean flipX;
	private Boolean flipY;

	public void reset() {
		this.set(0.0f, 0.0f, 0.0f, 1.0f, false, false);
	}
	public LayerTransform() {
		super();
		this.reset();
	}
	public void set(float x, float y, float rotation, float scale, Boolean flipX, Boolean flipY) {
		this.x = x;
		this.y = y;
		// Java's % keeps the sign, so 450 becomes 90 and -450 becomes -90; results stay strictly
		// between -360 and 360.
		this.rotation = rotation % 360.0f;
		this.scale = scale;
		this.flipX = flipX;
		this.flipY = flipY;
	}
	public void copyFrom(LayerTransform sl) {
		// Floats and Booleans are immutable, so later changes to sl do not affect this transform.
		this.set(sl.x, sl.y, sl.rotation, sl.scale, sl.flipX, sl.flipY);
	}
	// Getter methods
	public float getX() {
		return this.x;
	}
	public float getY() {
		return this.y;
	}
	public float getRotation() {
		return this.rotation;
	}
	public float getScale() {
		return this.scale;
	}
	public Boolean getFlipX() {
		return this.flipX;
	}
	public Boolean getFlipY() {
		return this.flipY;
	}
	public void write(DataOutputStream os, String formatVersion) throws IOException {
		// supported format versions
		if (formatVersion.compareTo("sn20121011")==0
	     || formatVersion.compareTo("sn20130225") == 0) {
			try {
				os.writeFloat(this.x); // 4 bytes
				os.writeFloat(this.y); // 4 bytes
				os.writeFloat(this.rotation); // 4 bytes
				os.writeFloat(this.scale); // 4 bytes
				// Null flipX or flipY throws on unboxing; the catch logs it and passes it on, and the
				// stream is left partly written.
				os.writeBoolean(this.flipX); // 1 byte
				os.writeBoolean(this.flipY); // 1 byte
			} catch (Exception e) {
				BelvoTec.log("Exception in LayerTransform.write(): "+ e.toString());
				throw e;
			}
		}
	}
	public void read(DataInputStream is, String formatVersion) throws IOException {
		// supported format versions
		if ( formatVersion.compareTo("sn20121011")==0
		  || formatVersion.compareTo("sn20130225") == 0) {
			// A failed read keeps the fields read so far and the old values for the rest, and is
			// passed on.
			try {
				this.x = is.readFloat();
				this.y = is.readFloat();
				this.rotation = is.readFloat();
				this.scale = is.readFloat();
				this.flipX = is.readBoolean();
				this.flipY = is.readBoolean();
			} catch (Exception e) {
				BelvoTec.log("Exception in LayerTransform.read(): "+ e.toString());
				throw e;
			}
		}
	}
	public Matrix toMatrix(int width_px, int height_px) {
		// Create the destination matrix
		float originx = x - (width_px / 2);
		float originy = y - (height_px / 2);
		float scaleX, scaleY;
		float translateX = width_px / 2;
		float translateY = height_px / 2;
		scaleX = scaleY = this.scale;
		if (flipX)
			scaleX = -this.scale;
		if (flipY)
			scaleY = -this.scale;
		Matrix m = new Matrix();
		m.reset();
		// Order matters: rotate, then scale (negative for a flip) about the bitmap centre, then
		// translate so that centre lands on (x, y). Example: a 100x100 layer with x=300, y=200
		// gives origin (250, 150), moving centre (50, 50) to (300, 200).
		m.postRotate(this.rotation, translateX, translateY);
		m.postScale(scaleX, scaleY, translateX, translateY);
		m.postTranslate(originx, originy);
		return m;
	}
	public Matrix toInverseMatrix(int width_px, int height_px) {
		// Create the destination matrix
		float originx = x - (width_px / 2);
		float originy = y - (height_px / 2);
		float scaleX, scaleY;
		float translateX = width_px / 2;
		float translateY = height_px / 2;
		scaleX = scaleY = this.scale;
		if (flipX)
			scaleX = -this.scale;
		if (flipY)
			scaleY = -this.scale;

		Matrix m = new Matrix();
		m.reset();
		
		// Zero scale has no inverse, so the identity matrix is returned rather than dividing by
		// zero.
		if (this.scale != 0) {
			// Undoes toMatrix's steps in reverse order: translate back, divide out the signed
			// scales, then unrotate, all about the bitmap centre.
			m.postTranslate(-originx, -originy);
			m.postScale(1.0f / scaleX, 1.0f / scaleY, translateX,	translateY);
			m.postRotate(-rotation, translateX, translateY);
		}
		return m;
	}
	public void rotateBy90(){
		// Truncates toward zero to a multiple of 90 before subtracting 90: 135 gives 90 - 90 = 0,
		// and -270 gives -360, which set wraps to 0.
		this.set(x, y, (((int)rotation)/90)*90 - 90, scale, flipX, flipY);
	}

	public void toggleFlipY(){
		this.flipY= !this.flipY;
		BelvoTec.log(" flipy is now "+this.flipY.toString());
	}
	public void toggleFlipX(){
		this.flipX= !this.flipX;
		BelvoTec.log(" flipx is now "+this.flipX.toString());
	}
}
