package com.belvotec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * An image or icon or button overlay on the drawing view
 */
class ButtonLayer {

	/** id of this button; ids from 100 up refresh their icon from the owner */
	private int buttonId;

	private ImageLayer owner;
	private Bitmap icon;
	LayerTransform tracker = new LayerTransform();
	private boolean active;
	private boolean visible;
	private boolean highlighted;
	private boolean outlined;

	/** our boundary */
	private Rect bounds = new Rect();

	/**
	 * Will not set owner. Call setOwner() to do so.
	 */
	public ButtonLayer(int buttonId, Bitmap bitmap, float scaleFactor) {
		// A null bitmap leaves the id, icon and flags at their defaults, so the button stays
		// inactive and invisible and draw() and hitTest() ignore it.
		if (bitmap == null) {
			BelvoTec.log("Bad il!");
			return;
		}
		this.buttonId = buttonId;
		this.icon = bitmap;
		setIconBitmap(icon, scaleFactor);

		setVisible(true);
		setActive(true);
		setHighlighted(false);
		setOutlined(false);
	}

	/** The underlying ImageLayer, used to refresh the icon of image buttons */
	public void setOwner(ImageLayer layer) {
		this.owner = layer;
	}

	public ImageLayer getOwner() {
		return owner;
	}

	/**
	 * Rounds each scaled side to the nearest pixel, so a 45 px icon at 1.5 becomes (int)(67.5 +
	 * 0.5) = 68 px. A factor of exactly 1 returns the same Bitmap instance.
	 */
	static Bitmap scaleBitmap(Bitmap icon, float scaleFactor) {
		Bitmap bitmap = icon;
		if (scaleFactor != 1)
			bitmap = Bitmap.createScaledBitmap(icon,
					(int)(icon.getWidth()  * scaleFactor + 0.5),
					(int)(icon.getHeight() * scaleFactor + 0.5),
					true);
		return bitmap;
	}

	/**
	 * Set the bitmap to draw as the icon on the button.
	 * @param bm: the new Bitmap
	 * @param scaleFactor
	 */
	public void setIconBitmap(Bitmap bm, float scaleFactor) {
		// A null bitmap keeps the current icon, but the current icon is still rescaled by
		// scaleFactor.
		if (bm == null) {
			BelvoTec.log("icon == null ! in setIconBitmap()");
			if (icon == null) {
				return;
			} else {
				bm = icon;
			}
		}

		icon = scaleBitmap(bm, scaleFactor);
	}

	/**
	 * Rotates the icon by 90 or 270 degrees to switch between landscape and portrait shape.
	 * @param force: if true, a landscape shaped icon is left as it is.
	 */
	public void rotateIcon(boolean force) {
		if (icon != null) {
			// A square icon counts as portrait, so it is always rotated by 270 degrees.
			boolean iconIsLandscapeShaped = icon.getWidth() > icon.getHeight(); // wide
			// With force set, only portrait or square icons turn; a landscape icon is left as it
			// is.
			if (force && iconIsLandscapeShaped) {
				return;
			}
				Matrix mat = new Matrix();
				if (iconIsLandscapeShaped) {
					// needs to become portrait, it's landscape art
					mat.postRotate(90);
				} else {
					// needs to become landscape, is portrait art
					mat.postRotate(270);
				}
				int w = icon.getWidth();
				int h = icon.getHeight();
				// The filter flag smooths the rotated pixels. The width and height of the new
				// bitmap are swapped.
				icon = Bitmap.createBitmap(icon, 0, 0, w, h, mat, true);
		}
	}

	public void setOutlined(boolean drawOutline) {
		this.outlined = drawOutline;
	}

	/**
	 * Draw this button onto the canvas
	 * @param canvas
	 * @param x: top left corner position
	 * @param y
	 */
	public void draw(Canvas canvas, int x, int y) {
		if (canvas == null) {
			BelvoTec.log("canvas 4 == null !");
			return;
		}
		// Bounds are reset on every call, so an inactive, hidden or iconless button ends with
		// empty bounds and hitTest() misses it.
		bounds = new Rect(); // init just in case nothing is drawn
		if (icon != null && active && visible) {
			/* make sure image layers are up-to-date */
			if (buttonId - 100 >= 0) {
				// Ids of 100 and above take a fresh unscaled icon from the owner on every draw,
				// unless there is no owner or the owner holds a text layer.
				if (owner == null || owner.hasTextLayer()) {
					BelvoTec.log("");
				} else {
					setIconBitmap(owner.getIconBitmap(), 1);
				}
			}
			// bounds follow the icon as drawn
			bounds = new Rect(x, y, x + icon.getWidth(), y + icon.getHeight());
			if (highlighted) {
				Paint paint = new Paint();
				// Multiplying each channel by 0x77 darkens the highlighted icon to about 47
				// percent; the add value of 1 barely changes it.
				ColorFilter filter = new LightingColorFilter(0xFF777777, 1);
		        paint.setColorFilter(filter);
		        canvas.drawBitmap(icon, x, y, paint);
			} else {
				canvas.drawBitmap(icon, x, y, null);
			}
			if (outlined) {
				Paint paint = new Paint();
				// The same id threshold as the icon refresh picks the outline colour.
				if (buttonId >= 100) {
					paint.setColor(Color.argb(255, 181, 230, 29)); // green
				} else {
					paint.setColor(Color.BLACK);
				}
				paint.setStrokeWidth(getOutlineWidth(icon.getWidth()));
			    paint.setStyle(Paint.Style.STROKE);

			    Rect r = new Rect(x, y, x + icon.getWidth(), y + icon.getHeight());
				RectF rectF = new RectF(r);
				float rr = ButtonLayer.getCornerRadius(icon.getWidth());
				canvas.drawRoundRect(rectF, rr, rr, paint);
			}
		}
	}

	/**
	 * Icons narrower than 50 px get a radius of 5, all others 10, which keeps the corners in
	 * proportion.
	 */
	public static float getCornerRadius(int w) {
		if (w < 50) {
			return 5;
		} else {
			return 10;
		}
	}

	/**
	 * Uses the same 50 px threshold as getCornerRadius(), so small icons get a 3 px stroke and
	 * others 5 px.
	 */
	public static int getOutlineWidth(int width) {
		if (width < 50) {	// smaller
			return 3;
		} else {
			return 5;
		}
	}

	public void setButtonId(int id) {
		this.buttonId = id;
	}

	public int getButtonId() {
		return buttonId;
	}

	public void setActive(boolean isActive) {
		active = isActive;
	}

	public boolean isActive() {
		return active;
	}

	public void setVisible(boolean isVisible) {
		visible = isVisible;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean mark) {
		this.highlighted = mark;
	}

	/** must be up-to-date */
	public int getBoundsWidth() {
		return bounds.width();
	}

	/** must be up-to-date */
	public int getBoundsHeight() {
		return bounds.height();
	}

	/** must be up-to-date
	 * @param horizontal
	 */
	public int getDimension(boolean horizontal) {
		if (horizontal) {
			return getBoundsWidth();
		} else {
			return getBoundsHeight();
		}
	}

	/**
	 * Throws if the constructor was given a null bitmap, since icon then stays null.
	 */
	public int getIconWidth() {
		return icon.getWidth();
	}

	public int getIconHeight() {
		return icon.getHeight();
	}

	/**
	 * Tests against the bounds of the last draw, not the current position or icon size.
	 */
	public boolean hitTest(int x, int y) {
		boolean hit = false;
		if (active && visible) {
			if (bounds.contains(x, y)) {
				hit = true;
			}
		}

		if (hit) { BelvoTec.log("clicked rect = " + bounds.toString() + " mButtonID = " + buttonId); }
		return hit;
	}

}
