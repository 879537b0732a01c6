/*
 * Holds one layer of a montage, either a bitmap image or a text layer backed by a 1x1 placeholder
 * bitmap, together with its screen transform, crop rectangle, icon and recorded strokes.
 * onTouchEvent maps each screen point into image coordinates through the inverse transform.
 * Depending on the touch state, the static edit mode and the crop and rotate flags, it then moves,
 * scales or rotates the transform, drags a crop handle, or passes the point through beginStroke,
 * continueStroke and endStroke. In MANUAL mode strokes paint straight into the image after
 * snapshots into the undo and copy-reveal bitmaps; in AUTO mode the first foreground and first
 * background stroke are recorded and painted onto a separate stroke bitmap that drawLayer
 * overlays. The edit mode, undo bitmap, icon size and error message are static, so all layers
 * share them, and out-of-memory failures go to an AlertWindow when dialogs are on and otherwise to
 * that shared message.
 */
package com.belvotec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageLayer {

    /**
     * Side of the square layer icon in pixels; static, so each call of the first constructor
     * resets it for every layer.
     */
    public static int iconSize;
    public Strokes strokes;
    public LayerTransform transform;
    /**
     * Copy of transform taken at the first and second finger down; drag, zoom and rotate compute
     * from it, not from the previous move, so errors don't build up.
     */
    public LayerTransform savedTransform;
    public boolean isEnabled;
    /**
     * Assigned the caller's PointF object itself on each touch event, not a copy.
     */
    public static PointF lastTouchPoint = new PointF();
    /**
     * Set by undoLastStroke and cleared by redrawStrokes once the stroke canvas has been
     * repainted; drawLayer checks it before overlaying the stroke bitmap.
     */
    Boolean needsRedraw;
    /**
     * Static, so switching the mode changes how every layer handles touches and whether drawLayer
     * overlays strokes.
     */
    private static EditMode editMode = EditMode.COMP;
    // Shared by all layers
    private static Bitmap undoBitmap;
    /**
     * Either a shrunk, rounded copy of the image or the stock text icon, chosen by refreshIcon.
     */
    private Bitmap iconBitmap;
    /**
     * Becomes true once a glow stroke is painted in MANUAL mode; while it is false, new MANUAL
     * strokes and undo retrievals refresh the copy-reveal snapshot.
     */
    private boolean isFlagged;
    private BelvoTec montage;
    private Context context;
    /**
     * Static: getErrorMessage reports the most recent failure of any layer, and each constructor
     * resets it.
     */
    private static String errorMessage;
    /**
     * When true, out-of-memory failures open an AlertWindow; when false they only set
     * errorMessage.
     */
    private boolean showErrorDialogs;
    private boolean hasEdits;
    private Uri imageUri;
    /**
     * Starts at -1 from the initializer; only stored and returned here.
     */
    private int selectedIndex;
    private Canvas imageCanvas;
    /**
     * Snapshot of the image used as the highlight paint's shader, so highlight strokes paint the
     * snapshot's pixels back at the same coordinates; revertImage also restores the image from it.
     */
    private Bitmap copyRevealBitmap;
    private Bitmap imageBitmap;
    /**
     * Where the current, possibly cropped, bitmap lies inside the original image, with inclusive
     * right and bottom (a 100x80 bitmap gives 0,0,99,79).
     */
    private Rect imageRect;
    /**
     * In image coordinates with inclusive right and bottom; applyCrop empties it after cutting,
     * and startCrop only reinitializes it while it is empty.
     */
    private Rect cropRect;
    private boolean isCropping;
    private TextLayer textLayer;
    /**
     * A finger down within 400 ms of the previous one on this layer counts as a double tap.
     */
    private long previousTapTime;
    private boolean isDoubleTap;
    private float lastX;
    private float lastY;
    /**
     * Set through setRotating, which turns cropping off; while true, a one-finger drag changes the
     * rotation instead of moving or drawing.
     */
    private boolean isRotating;

    /**
     * Compared at finger up to tell a long press (over one second, little movement) from a tap.
     */
    private long downTime;
    int touchState;
    /**
     * Screen position of the first finger at its last down; drag offsets and rotation are measured
     * from it.
     */
    private PointF startPoint;
    /**
     * Finger distance at the second finger down, kept at least 1 so the zoom ratio never divides
     * by zero.
     */
    float startDistance;
    /**
     * Crop handle grabbed at finger down: 0 to 2 along the top (left, center, right), 3 and 4 the
     * middle of the left and right edges, 5 to 7 along the bottom, 8 the center for moving the
     * whole rectangle.
     */
    private int cropHandleIndex;

    {
	// Instance initializer; runs before either constructor body, so both start from these values.
	isCropping = false;
	isRotating = false;
	isEnabled = true;

	needsRedraw = false;

	selectedIndex = -1;

	touchState = 0; // 0 = not touching, 1 = 1 finger, 2 = 2
	// fingers, 3 = just down, 4 = just released
	startPoint = new PointF();
	startDistance = 1;
    }

    /**
     * Leaves the layer without a bitmap, so width and height read 0 until setBitmap or setText
     * supplies one.
     */
    public ImageLayer(int iconSizeInPixels, Context c, BelvoTec montage, boolean showErrorDialogs) {
	ImageLayer.errorMessage = "";
	this.setErrorDialogs(showErrorDialogs);
	context = c;

	isEnabled = true;
	ImageLayer.iconSize = iconSizeInPixels;
	cropRect = new Rect(0, 0, 0, 0); // Unless cropping, it's empty
	imageRect = new Rect(0, 0, 0, 0);
	strokes = new Strokes();
	hasEdits = false;
	// A null montage is only logged; later out-of-memory handling and placement call into it.
	setMontage(montage);
	setFlagged(false);
	imageUri = Uri.parse("");
	transform = new LayerTransform();
	savedTransform = new LayerTransform();
    }

    /**
     * Builds an independent copy: rectangles, strokes, text layer and both transforms are copied,
     * and the image, copy-reveal and icon bitmaps are duplicated with Bitmap.createBitmap.
     */
    public ImageLayer(int iconSize, ImageLayer copy, boolean showErrorDialogs) {
	ImageLayer.errorMessage = "";
	this.setErrorDialogs(showErrorDialogs);

	context = copy.context;
	setMontage(copy.montage);
	isEnabled = true;

	// The text layer is copied only when the source has one, so the copy stays a text layer
	// exactly when the source is.
	textLayer = copy.hasTextLayer() ? new TextLayer(copy.textLayer) : null;
	cropRect = new Rect(copy.cropRect);
	imageRect = new Rect(copy.imageRect);
	strokes = new Strokes(copy.strokes);
	transform = new LayerTransform();
	// The transform is copied value by value through set(), so later changes to either layer don't
	// affect the other.
	transform.set(copy.transform.getX(), copy.transform.getY(), copy.transform.getRotation(),
		copy.transform.getScale(), copy.transform.getFlipX(), copy.transform.getFlipY());
	savedTransform = new LayerTransform();
	savedTransform.set(copy.savedTransform.getX(), copy.savedTransform.getY(), copy.savedTransform.getRotation(),
		copy.savedTransform.getScale(), copy.savedTransform.getFlipX(), copy.savedTransform.getFlipY());

	setFlagged(copy.isFlagged);
	// A fresh copy counts as edited even when the source had no edits.
	hasEdits = true;
	// The copied bitmaps are only made when the source has an image; a source without one yields a
	// copy with no image, copy-reveal or icon.
	try {
	    if (copy.imageBitmap != null) {
		this.imageBitmap = Bitmap.createBitmap(copy.imageBitmap);
		imageCanvas = new Canvas(imageBitmap);
		if (copy.copyRevealBitmap != null) {
		    copyRevealBitmap = Bitmap.createBitmap(copy.copyRevealBitmap);
		}
		if (undoBitmap != null) {
		    undoBitmap = Bitmap.createBitmap(undoBitmap);
		}
		if (copy.iconBitmap != null) {
		    iconBitmap = Bitmap.createBitmap(copy.iconBitmap);
		}
	    }
	} catch (OutOfMemoryError e) {
	    // The same report pattern is used throughout: the message from montage is shown in a
	    // dialog when dialogs are on, otherwise only the short text is kept in errorMessage.
	    String msg = montage.buildOutOfMemoryMessage("", "2.8");
	    if (showErrorDialogs) {
		new AlertWindow(msg, context, montage);
	    } else {
		ImageLayer.errorMessage = "not enough memory";
	    }
	    // After a failed copy all bitmaps are null, so getWidth and getHeight return 0 for this
	    // layer.
	    imageBitmap = null;
	    copyRevealBitmap = null;
	    undoBitmap = null;
	    iconBitmap = null;

	}
	// The URI is re-parsed from the source's string form.
	this.imageUri = Uri.parse(copy.imageUri.toString());

    }

    public void setErrorDialogs(boolean showErrorDialogs) {
	this.showErrorDialogs = showErrorDialogs;
    }

    /**
     * Never returns null, even if the static message was cleared to null elsewhere.
     */
    public String getErrorMessage() {
	return ImageLayer.errorMessage == null ? "" : ImageLayer.errorMessage;
    }

    public Bitmap getBitmap() {
	return imageBitmap;
    }

    /**
     * Returns 0 without a bitmap; crop, fit, stroke and watermark code rely on this value.
     */
    public int getWidth() {
	return imageBitmap == null ? 0 : imageBitmap.getWidth();
    }

    public int getHeight() {
	return imageBitmap == null ? 0 : imageBitmap.getHeight();
    }

    public boolean hasEdits() {
	return hasEdits;
    }

    public void setEdited(boolean hasEdits) {
	this.hasEdits = hasEdits;
    }

    public boolean isFlagged() {
	return isFlagged;
    }

    public void setFlagged(boolean isFlagged) {
	this.isFlagged = isFlagged;
    }

    public void setMontage(BelvoTec montage) {
	if (montage == null) {
	    BelvoTec.log("montage==null in ImageLayer()");
	}
	this.montage = montage;
    }

    public boolean hasTextLayer() {
	return textLayer != null;
    }

    /**
     * Writes imageRect as left, right, top, bottom (not Rect's usual order), then the flag, the
     * optional text layer, the transform and the strokes. Only the two listed save versions write
     * anything. A failed write is passed on, so that the save reports it.
     */
    public void write(DataOutputStream dataOutStream, String saveVersion) throws IOException {
	if (saveVersion.compareTo("sn20121011") == 0 || saveVersion.compareTo("sn20130225") == 0) {
	    try {
		// Writes in position in result layer (cropped image bounds in
		// original image)
		dataOutStream.writeInt(imageRect.left);
		dataOutStream.writeInt(imageRect.right);
		dataOutStream.writeInt(imageRect.top);
		dataOutStream.writeInt(imageRect.bottom);
		dataOutStream.writeBoolean(isFlagged);
	    } catch (Exception e) {
		BelvoTec.log("Exception in ImageLayer.write(): " + e.toString());
		throw e;
	    }

	    // No marker is written for the text layer, so read() only reads it back when the reading
	    // layer already has a text layer.
	    if (hasTextLayer()) {
		textLayer.write(dataOutStream, saveVersion);
	    }

	    transform.write(dataOutStream, saveVersion);

	    strokes.write(dataOutStream, saveVersion);
	}
    }

    /**
     * Reads must match write() field for field. That is four ints in left, right, top, bottom
     * order, the flag, then optional text, transform and strokes. Other save versions read
     * nothing. A failed read is passed on, so that the load reports it.
     */
    public void read(DataInputStream dataInStream, String saveVersion) throws IOException {
	if (saveVersion.compareTo("sn20121011") == 0 || saveVersion.compareTo("sn20130225") == 0) {
	    try {
		// The image rectangle is reset to the whole bitmap set now, so the bitmap must be loaded
		// before read() is called.
		imageRect = new Rect(0, 0, getWidth() - 1, getHeight() - 1);
		// The stored imageRect, the crop area inside the original image, is read into cropRect and
		// cut from the reloaded image by applyCrop. Example: a 100x80 bitmap with stored 10, 59,
		// 5, 44 becomes 50x40 with imageRect 10,5,59,44.
		cropRect.left = dataInStream.readInt();
		cropRect.right = dataInStream.readInt();
		cropRect.top = dataInStream.readInt();
		cropRect.bottom = dataInStream.readInt();
		applyCrop();
		setFlagged(dataInStream.readBoolean());
	    } catch (Exception e) {
		BelvoTec.log("Exception in ImageLayer.read(): " + e.toString());
		throw e;
	    }

	    if (hasTextLayer()) {
		textLayer.read(dataInStream, saveVersion);
	    }

	    transform.read(dataInStream, saveVersion);

	    strokes.read(dataInStream, saveVersion);
	}
    }

    /**
     * CLEAR mode sets every image pixel to fully transparent, then the stroke records and the
     * in-progress paths are dropped.
     */
    public void resetAll() {
	if (imageCanvas != null) {
	    imageCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}
	strokes.clear();
	clearStrokeCanvases();
    }

    public BrushSize getBrush() {
	return strokes.size;
    }

    /**
     * Width and blur radius come from Strokes for the new size, and both MANUAL paints get them,
     * so the glow and highlight strokes always share one brush.
     */
    public void setBrush(BrushSize size) {
	strokes.size = size;
	float strokeWidth = strokes.getStrokeWidth();
	strokes.glowPaint.setStrokeWidth(strokeWidth);

	strokes.highlightPaint.setStrokeWidth(strokeWidth);
	int blurRadius = strokes.getBlurRadius();
	strokes.glowPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
	strokes.highlightPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
    }

    public Bitmap getIconBitmap() {
	return iconBitmap;
    }

    /**
     * Returns the pixels row by row with a stride of the bitmap width, so pixel (x, y) of a 4x3
     * bitmap sits at index y*4+x of a 12-int array; null when there is no bitmap or not enough
     * memory.
     */
    public int[] getPixels(Bitmap aBitmap) {
	if (aBitmap != null) {
	    try {
		// The product of width and height is the exact array length getPixels fills.
		int[] pixels = new int[aBitmap.getWidth() * aBitmap.getHeight()];
		aBitmap.getPixels(pixels, 0, aBitmap.getWidth(), 0, 0, aBitmap.getWidth(), aBitmap.getHeight());
		return pixels;
	    } catch (OutOfMemoryError e) {
		String msg = montage.buildOutOfMemoryMessage("", "2.0");
		if (showErrorDialogs) {
		    new AlertWindow(msg, context, montage);
		} else {
		    ImageLayer.errorMessage = "not enough memory";
		}
		return null;
	    }
	} else {
	    return null;
	}
    }

    public int[] getImagePixels() {
	return getPixels(imageBitmap);
    }

    public boolean hasForegroundStrokes() {
	return !strokes.strokes.isEmpty();
    }

    public boolean hasBackgroundStrokes() {
	return !strokes.eraserStrokes.isEmpty();
    }

    /**
     * Removes the last stroke of the kind last drawn, as recorded in strokes.lastStrokeKept, and
     * falls back to the other kind. The return value is needsRedraw, which may still be true from
     * earlier even if nothing was removed.
     */
    public synchronized Boolean undoLastStroke() {
	Boolean undoForeground = false;
	Boolean undoBackground = false;
	BelvoTec.log("#FGD strokes = " + strokes.strokes.size());
	BelvoTec.log("#BGD strokes = " + strokes.eraserStrokes.size());
	// lastStrokeKept is true when the last finished AUTO stroke was foreground. Example: it is
	// false, there are no background strokes and two foreground ones, so the last foreground
	// stroke is removed and one remains.
	if (strokes.lastStrokeKept) { // Start by undoing foreground
	    if (!strokes.strokes.isEmpty()) {
		undoForeground = true;
	    } else if (!strokes.eraserStrokes.isEmpty()) {
		undoBackground = true;
	    }
	} else {
	    if (!strokes.eraserStrokes.isEmpty()) {
		undoBackground = true;
	    } else if (!strokes.strokes.isEmpty()) {
		undoForeground = true;
	    }
	}

	// Only the record changes here; the stroke bitmap is repainted from the records when drawLayer
	// next sees needsRedraw.
	if (undoForeground) {
	    strokes.strokes.remove(strokes.strokes.size() - 1);
	    BelvoTec.log("Removing last FGD stroke and redrawing (now " + strokes.strokes.size() + " stokres)");

	    needsRedraw = true;
	} else if (undoBackground) {
	    strokes.eraserStrokes.remove(strokes.eraserStrokes.size() - 1);
	    BelvoTec.log("Removing last BGD stroke and redrawing (now " + strokes.eraserStrokes.size() + " stokres)");
	    needsRedraw = true;
	}
	BelvoTec.log("Now " + strokes.strokes.size() + " FGD  and  " + strokes.eraserStrokes.size() + " BGD");
	return needsRedraw;
    }

    /**
     * Wipes the stroke canvas and the in-progress paths, then repaints every recorded stroke from
     * its point list: foreground with strokePaint, background with shadowPaint.
     */
    public synchronized void redrawStrokes() {
	strokes.clearCanvas();
	clearStrokeCanvases();
	if (strokes == null) {
	    BelvoTec.log("mStrokes== null");
	} else if (strokes.canvas == null) {
	    BelvoTec.log("mStrokes.mCanvas== null");
	} else {
	    // Each record starts a subpath at its first point and joins all its points, including the
	    // first again, before closing.
	    for (ArrayList<PointF> strokeRecord : (ArrayList<ArrayList<PointF>>) strokes.strokes) {
		if (!strokeRecord.isEmpty()) {
		    strokes.linePath.moveTo(strokeRecord.get(0).x, strokeRecord.get(0).y);
		    for (PointF dot : strokeRecord) {
			strokes.linePath.lineTo(dot.x, dot.y);
		    }
		    // The paths are not reset between records inside this loop; clearStrokeCanvases resets
		    // them once before it.
		    strokes.linePath.close();
		    strokes.canvas.drawPath(strokes.linePath, strokes.strokePaint);
		}
	    }

	    for (ArrayList<PointF> strokeRecord : (ArrayList<ArrayList<PointF>>) strokes.eraserStrokes) {
		if (!strokeRecord.isEmpty()) {
		    strokes.pointPath.moveTo(strokeRecord.get(0).x, strokeRecord.get(0).y);
		    for (PointF dot : strokeRecord) {
			strokes.pointPath.lineTo(dot.x, dot.y);
		    }
		    strokes.pointPath.close();
		    strokes.canvas.drawPath(strokes.pointPath, strokes.shadowPaint);

		}
	    }
	    // The flag stays set when the stroke canvas is missing, so a later drawLayer tries again.
	    needsRedraw = false;
	}
    }

    public void setSelectedIndex(int n) {
	this.selectedIndex = n;
    }

    public int getSelectedIndex() {
	return selectedIndex;
    }

    /**
     * Copies the pixels of bm into a new ARGB_8888 bitmap, so the layer never keeps bm itself and
     * gets that format whatever bm's format is. Then it resets the transform, places the image for
     * the current screen and, outside VIEW and EXPORT, builds the icon. Returns false for a null
     * bm, a failed allocation or a failed icon.
     */
    public boolean setBitmap(Bitmap bm, BelvoTec montage) {
	boolean errors = false;
	int[] pixels = null;
	if (bm == null) {
	    return false;
	}
	int width = bm.getWidth();
	int height = bm.getHeight();

	// The old image is dropped before the new one is allocated, so after a failed allocation the
	// layer has no image.
	imageBitmap = null;
	int len = width * height;

	try {
	    pixels = new int[len];
	    if (pixels == null) {
		BelvoTec.log("breakpoint debug");
	    }
	    bm.getPixels(pixels, 0, width, 0, 0, width, height);
	} catch (OutOfMemoryError e) {
	    String msg = this.montage.buildOutOfMemoryMessage("", "4.1");
	    if (showErrorDialogs) {
		new AlertWindow(msg, context, this.montage);
	    } else {
		ImageLayer.errorMessage = "not enough memory";
	    }
	    return false;
	} catch (Exception e) {
	    BelvoTec.log("Error 4 allocating array " + e.toString());
	    return false;
	}

	try {
	    // The pixels were read out first so the source's format doesn't matter; the new bitmap is
	    // then filled from the array.
	    imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	} catch (OutOfMemoryError e) {
	    String msg = this.montage.buildOutOfMemoryMessage("", "4.2");
	    if (showErrorDialogs) {
		new AlertWindow(msg, context, this.montage);
	    } else {
		ImageLayer.errorMessage = "not enough memory";
	    }
	    return false;
	} catch (Exception e) {
	    BelvoTec.log("Error 7 creating bitmap " + e.toString());
	    return false;
	}

	if (imageBitmap == null) {
	    BelvoTec.log("setBitmap and conversion to ARGB_888 has failed. ");
	    return false;
	}
	imageBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

	imageCanvas = new Canvas(imageBitmap);
	// Inclusive right and bottom, matching the crop code.
	imageRect = new Rect(0, 0, width - 1, height - 1);
	transform.reset();
	// In VIEW the image fills the screen centered and a crop rectangle is prepared with cropping
	// off; EXPORT does the same but starts in crop mode.
	if (montage.isScreen(ViewMode.VIEW)) {
	    fitImageInCanvas(montage.getScreenWidth(), montage.getScreenHeight());
	    centerImage(montage.getScreenWidth(), montage.getScreenHeight());
	    startCrop(false, montage.getScreenWidth(), montage.getScreenHeight());
	} else if (montage.isScreen(ViewMode.EXPORT)) {

	    fitImageInCanvas(montage.getScreenWidth(), montage.getScreenHeight());
	    centerImage(montage.getScreenWidth(), montage.getScreenHeight());
	    startCrop(true, montage.getScreenWidth(), montage.getScreenHeight());
	} else {
	    // Example: on a 1080x1920 screen a 3000x2000 image exceeds 1920, so it is fit into
	    // 1920x1920: 3000/2000 is wider than 1, giving scale (1920-10)/3000, about 0.637.
	    int big = Math.max(montage.getScreenWidth(), montage.getScreenHeight());
	    if (Math.max(width, height) > big) {
		fitImageInCanvas(big, big); // Make sure it's not too large when
					    // loading
	    }

	    jitterImage(montage.getScreenWidth(), montage.getScreenHeight());
	    if (!refreshIcon()) {
		errors = true;
	    }
	}
	return !errors;
    }

    /**
     * Text layers get the stock text icon, image layers a shrunk copy of the image.
     */
    public boolean refreshIcon() {
	if (hasTextLayer()) {
	    return createTextIcon();
	} else {
	    return createIconBitmap();
	}

    }

    /**
     * Squeezes the image into an iconSize square (aspect ratio is not kept), draws a dark rounded
     * square, then draws the image with SRC_IN so only pixels inside the rounded square show.
     * Returns false for text layers, a missing image or an iconSize below 1.
     */
    private boolean createIconBitmap() {
	if (hasTextLayer()) {
	    return false;
	}

	// Create iconBitmap of the bitmap
	Bitmap shrunkBm = null;
	if (imageBitmap != null) {
	    if (iconSize < 1) {
		BelvoTec.log("Problem in createIconBitmap: iconSize = " + iconSize);
		return false;
	    }
	    // Sampling is filtered, which smooths the large downscale.
	    shrunkBm = Bitmap.createScaledBitmap(imageBitmap, iconSize, iconSize, true);
	    try {
		iconBitmap = Bitmap.createBitmap(shrunkBm.getWidth(), shrunkBm.getHeight(), Bitmap.Config.ARGB_8888);
	    } catch (OutOfMemoryError e) {
		String msg = montage.buildOutOfMemoryMessage("", "8.5");
		if (showErrorDialogs) {
		    new AlertWindow(msg, context, montage);
		} else {
		    errorMessage = "not enough memory";
		}
		return false;
	    } catch (Exception e) {
		BelvoTec.log("Error 8 creating icon bitmap " + e.toString());
		return false;
	    }

	    Paint paint = new Paint(); // Paint for rounded square
	    paint.setColor(0xff424242);

	    Rect r = new Rect(0, 0, shrunkBm.getWidth(), shrunkBm.getHeight()); // Defines
	    // placement of src image shrunkBm
	    // Rectangle to draw a rounded square into
	    RectF rf = new RectF(r);

	    // Draw the rounded square
	    float radius = ButtonLayer.getCornerRadius(iconSize);
	    Canvas mCanvas = new Canvas(iconBitmap);
	    mCanvas.drawColor(Color.TRANSPARENT);
	    mCanvas.drawRoundRect(rf, radius, radius, paint);

	    // Draw small image clipped by the rounded square
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

	    // Get matrix
	    LayerTransform t = new LayerTransform();
	    // Position is the icon center and scale is 1, with the layer's rotation and flips, so the
	    // icon shows the layer turned as on screen.
	    t.set(shrunkBm.getWidth() / 2, shrunkBm.getHeight() / 2, transform.getRotation(), 1f,
		    transform.getFlipX(), transform.getFlipY());
	    Matrix m = t.toMatrix(shrunkBm.getWidth(), shrunkBm.getHeight());
	    mCanvas.setMatrix(m);

	    // Source and destination rectangles are the same, so the shrunk image is drawn unscaled;
	    // SRC_IN keeps it only where the rounded square already has pixels.
	    mCanvas.drawBitmap(shrunkBm, r, r, paint);
	    return true;
	}
	return false;
    }

    /**
     * Decodes the stock text icon only when no icon is held yet, then scales it to iconSize when
     * its width differs and iconSize is above 1.
     */
    private boolean createTextIcon() {
	if (!hasTextLayer()) {
	    return false;
	}
	if (iconBitmap != null) {
	    BelvoTec.log("Text icon already exists");
	} else {
	    iconBitmap = BitmapFactory.decodeResource(context.getResources(),
		    ImageUtils.useLargeIcons() ? R.drawable.text_icon_100px : R.drawable.text_icon_50px,
		    ImageUtils.getIconDecodeOptions());
	}

	if (iconBitmap.getWidth() != iconSize && iconSize > 1) {
	    iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, true);
	}

	return true;
    }

    /**
     * True only when the stroke bitmap and its canvas exist and both match the image size; after a
     * crop or a new image this fails and AUTO strokes rebuild the stroke bitmap.
     */
    public Boolean hasMatchingStrokeBitmap() {
	return (strokes.bitmap != null && strokes.canvas != null && strokes.canvas.getWidth() == getWidth()
		&& strokes.canvas.getHeight() == getHeight() && strokes.bitmap.getWidth() == getWidth() && strokes.bitmap
		.getHeight() == getHeight());
    }

    /**
     * The stroke canvas is left as is, but hasMatchingStrokeBitmap fails once the bitmap is null,
     * so nothing draws through it.
     */
    public boolean clearStrokeBitmap() {
	boolean recycled = false;
	if (strokes.bitmap != null) {
	    strokes.bitmap.recycle();
	    recycled = true;
	}
	strokes.bitmap = null;
	return recycled;
    }

    /**
     * Allocates a stroke bitmap the size of the image plus a canvas on it; returns true only if
     * that succeeded and the sizes match.
     */
    public Boolean createStrokeBitmap() {
	boolean createdBitmapSuccessfully = false;
	if (montage != null) {
	    montage.updateLayers();
	}

	try {
	    // Sized from the image at this moment, so it must be remade whenever the image size
	    // changes.
	    strokes.bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
	    strokes.canvas = new Canvas(strokes.bitmap);
	    createdBitmapSuccessfully = true;
	} catch (OutOfMemoryError e) {
	    String msg = montage.buildOutOfMemoryMessage("", "9.2");
	    if (showErrorDialogs) {
		new AlertWindow(msg, context, montage);
	    } else {
		ImageLayer.errorMessage = "not enough memory";
	    }
	}
	if (createdBitmapSuccessfully) {
	    // The size check is repeated rather than assumed, so a later mismatch check in drawLayer
	    // agrees with this result.
	    return hasMatchingStrokeBitmap();
	} else {
	    return false;
	}
    }

    /**
     * Replaces the shared static snapshot with a copy of this layer's image; since all layers
     * share it, taking one here discards any other layer's snapshot.
     */
    public void allocateUndoImage() {
	if (undoBitmap != null) {
	    undoBitmap.recycle();
	}
	undoBitmap = null;
	if (imageBitmap != null) {
	    try {
		undoBitmap = Bitmap.createBitmap(imageBitmap);
	    } catch (OutOfMemoryError e) {
		// The message is built but no dialog is shown; the snapshot is simply missing and
		// hasUndoImage returns false.
		montage.buildOutOfMemoryMessage("", "3.2");
		BelvoTec.log("Not enough memory in allocateUndoImage()");
		undoBitmap = null;
	    }
	}
    }

    public boolean hasCopyRevealImage() {
	return (copyRevealBitmap != null);
    }

    /**
     * Recycles any previous snapshot, copies the current image and installs the copy as the
     * highlight shader, clamped at the edges, so highlight strokes paint the snapshot's pixels.
     * Returns false without an image or on any failure, in which case the old snapshot is already
     * gone.
     */
    public boolean setCopyRevealImage() { // Set as copyBitmap
	BelvoTec.log(":::::::::::::: setCopyRevealImage A");
	if (copyRevealBitmap != null) {
	    copyRevealBitmap.recycle();
	}
	copyRevealBitmap = null;
	if (imageBitmap != null) {
	    BelvoTec.log(":::::::::::::: setCopyRevealImage B");

	    try {
		BelvoTec.log(":::::::::::::: setCopyRevealImage B1 mImageBitmap: " + imageBitmap.getWidth() + "x"
			+ imageBitmap.getHeight());
		// Every failure below leaves copyRevealBitmap null, so hasCopyRevealImage reports the
		// loss.
		copyRevealBitmap = Bitmap.createBitmap(imageBitmap);
		BelvoTec.log(":::::::::::::: setCopyRevealImage B2 "
			+ (copyRevealBitmap == null ? "null" : "not null"));
	    } catch (OutOfMemoryError e) {
		montage.buildOutOfMemoryMessage("", "2.1");
		ImageLayer.errorMessage = "not enough memory";
		BelvoTec.log(":::::::::::::: error: 2.1");
		copyRevealBitmap = null;
		return false;
	    } catch (Error e) {
		BelvoTec.log(":::::::::::::: setCopyRevealImage B2.99999999");

		copyRevealBitmap = null;
		return false;
	    } catch (Exception e) {
		ImageLayer.errorMessage = "2.1.1";
		BelvoTec.log(":::::::::::::: error: 2.1.1");
		copyRevealBitmap = null;
		return false;
	    }
	    BelvoTec.log(":::::::::::::: setCopyRevealImage C");

	    try {

		// The shader reads the bitmap at image coordinates, which is why it must be recut with the
		// image in applyCrop.
		strokes.highlightPaint.setShader(new BitmapShader(copyRevealBitmap, Shader.TileMode.CLAMP,
			Shader.TileMode.CLAMP));
	    } catch (Exception e) {
		ImageLayer.errorMessage = "2.1.3";
		BelvoTec.log(":::::::::::::: error: 2.1.3");
		return false;
	    } catch (OutOfMemoryError e) {
		montage.buildOutOfMemoryMessage("", "2.1.2");
		ImageLayer.errorMessage = "not enough memory";
		BelvoTec.log(":::::::::::::: error: 2.1.2");
		return false;
	    }
	    BelvoTec.log(":::::::::::::: setCopyRevealImage D");
	    return true;
	}
	return false;

    }

    /**
     * Returns true only when a snapshot existed and was recycled.
     */
    public boolean clearCopyRevealImage() {
	boolean success = false;
	if (copyRevealBitmap != null) {
	    copyRevealBitmap.recycle();
	    success = true;
	}
	copyRevealBitmap = null;
	return success;
    }

    public boolean hasUndoImage() {
	return (undoBitmap != null);
    }

    /**
     * Static because the undo snapshot is shared by all layers.
     */
    public static boolean clearUndoImage() {
	boolean success = false;
	if (undoBitmap != null) {
	    undoBitmap.recycle();
	    success = true;
	}
	undoBitmap = null;
	return success;
    }

    /**
     * Restores a one-level undo: only when the snapshot has the same size and format as the image
     * is it copied into the image and then cleared, so a second call does nothing; otherwise the
     * snapshot is replaced by the current image.
     */
    public void retrieveUndoImage() {
	if (undoBitmap != null) {
	    if (undoBitmap.getWidth() == imageBitmap.getWidth() && undoBitmap.getHeight() == imageBitmap.getHeight()
		    && undoBitmap.getConfig() == imageBitmap.getConfig()) {
		// While unflagged, the image about to be replaced becomes the new copy-reveal snapshot.
		if (!isFlagged()) {
		    setCopyRevealImage();
		}
		try {
		    Bitmap restored = Bitmap.createBitmap(undoBitmap);
		    imageBitmap = null; // "null" it so the object goes somewhere
		    this.imageBitmap = restored;
		    imageCanvas = new Canvas(imageBitmap);
		} catch (OutOfMemoryError e) {
		    String msg = montage.buildOutOfMemoryMessage("", "8.1");
		    BelvoTec.log("Not enough memory in retrieveUndoImage()");
		    if (showErrorDialogs) {
			new AlertWindow(msg, context, montage);
		    } else {
			ImageLayer.errorMessage = "not enough memory";
		    }
		    return; // the image and the snapshot stay as they were
		}
		// Cleared after a successful restore, so undo works one step deep.
		clearUndoImage();
	    } else {
		BelvoTec.log("in retrieveUndoImage(): undo image is different.");
		allocateUndoImage();
	    }
	}
    }

	/**
	 * Stores the caller's Rect object itself; applyCrop and crop-handle dragging change it in
	 * place.
	 */
	public void setCropRect(Rect crop) {
		this.cropRect = crop;
	}

	/**
	 * Normalizes the crop rectangle, clamps it into the image, cuts the image, copy-reveal and
	 * undo bitmaps to it, shifts imageRect, clips strokes and empties cropRect. Coordinates are
	 * inclusive, so a 100..300 by 50..200 crop gives a 201x151 bitmap. Rect.isEmpty is true when
	 * left is not below right, so a rectangle one pixel wide counts as nothing. Text layers return
	 * true unchanged.
	 */
	public boolean applyCrop() {
		if (textLayer != null) { // No cropping if it's a text layer
			return true;
		}
		Rect c = cropRect;
		// Handle drags can move an edge past its opposite one, so the corners are swapped back
		// here.
		if (c.left > c.right) {
			int tmp = c.left;
			c.left = c.right;
			c.right = tmp;
		}
		if (c.top > c.bottom) {
			int tmp = c.top;
			c.top = c.bottom;
			c.bottom = tmp;
		}

		if (c.isEmpty()) { // nothing to crop
			return false;
		}

		// Make sure all coordinates are within the image (e.g. when image is
		// rotated)
		int w0 = getWidth();
		int h0 = getHeight();
		// Example on a 400x300 image: a crop of -20,10 to 450,200 becomes 0,10 to 399,200.
		if (c.left < 0) {
			c.left = 0;
		}
		if (c.top < 0) {
			c.top = 0;
		}
		if (c.right > w0 - 1) {
			c.right = w0 - 1;
		}
		if (c.bottom > h0 - 1) {
			c.bottom = h0 - 1;
		}

		if (c.isEmpty()) { // nothing to crop
			return false;
		}

		// Apply crop to image
		try {
		    // Width and height add 1 because right and bottom are inclusive.
		    Bitmap newBitmap = Bitmap.createBitmap(imageBitmap, c.left, c.top, c.right - c.left + 1, c.bottom
			    - c.top + 1);

		    BelvoTec.log("Cropping image from " + getWidth() + "x" + getHeight() + " to " + newBitmap.getWidth()
			    + "x" + newBitmap.getHeight());
		    this.imageBitmap = newBitmap;
		    imageCanvas = new Canvas(imageBitmap);

		} catch (OutOfMemoryError e) {
		    BelvoTec.log("Not enough memory in crop()");
		    String msg = montage.buildOutOfMemoryMessage("", "4.4");
		    if (showErrorDialogs) {
				new AlertWindow(msg, context, montage);
		    } else {
				ImageLayer.errorMessage = "not enough memory";
		    }
		    return false;
		}

		try {
		    // Apply crop to image copy bitmap
		    if (copyRevealBitmap != null) {
			if (c.left < 0 || c.left >= copyRevealBitmap.getWidth() || c.right < 0
				|| c.right >= copyRevealBitmap.getWidth() || c.top < 0
				|| c.top >= copyRevealBitmap.getHeight() || c.bottom < 0
				|| c.bottom >= copyRevealBitmap.getHeight()) {
			    BelvoTec.log("to debug");
			}
			// The copy-reveal and undo bitmaps are cut to the same size as the main bitmap.
			Bitmap newCopyRevealBitmap = Bitmap.createBitmap(copyRevealBitmap, c.left, c.top, c.right - c.left + 1, c.bottom
				- c.top + 1);
			copyRevealBitmap = newCopyRevealBitmap;
			strokes.highlightPaint.setShader(new BitmapShader(copyRevealBitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP));
		    }
		} catch (OutOfMemoryError e) {
		    BelvoTec.log("Not enough memory in crop()");
		    String msg = montage.buildOutOfMemoryMessage("", "4.8");
		    if (showErrorDialogs) {
				new AlertWindow(msg, context, montage);
		    } else {
				ImageLayer.errorMessage = "not enough memory";
		    }
		    return false;
		}

		try {
		    // Apply crop to undo image
		    if (undoBitmap != null) {
			if (c.left < 0 || c.left >= undoBitmap.getWidth() || c.right < 0
				|| c.right >= undoBitmap.getWidth() || c.top < 0
				|| c.top >= undoBitmap.getHeight() || c.bottom < 0
				|| c.bottom >= undoBitmap.getHeight()) {
			    BelvoTec.log("to debug");
			}
			Bitmap newUndoBitmap = Bitmap.createBitmap(undoBitmap, c.left, c.top, c.right - c.left + 1, c.bottom
				- c.top + 1);
			undoBitmap = newUndoBitmap;
		    }
		} catch (OutOfMemoryError e) {
		    BelvoTec.log("Not enough memory in crop()");
		    String msg = montage.buildOutOfMemoryMessage("", "4.9");
		    if (showErrorDialogs) {
				new AlertWindow(msg, context, montage);
		    } else {
				ImageLayer.errorMessage = "not enough memory";
		    }
		    return false;
		}

		// Keep track of the 0point of the cropped image
		imageRect.left += c.left;
		imageRect.top += c.top;
		imageRect.right = imageRect.left + (c.right - c.left);
		imageRect.bottom = imageRect.top + (c.bottom - c.top);

		// Must run before cropRect is emptied, since it reads the rectangle.
		strokes.clipToRect(cropRect);
		cropRect.setEmpty();
		refreshIcon();
		return true;
	}

	public final boolean isRotating() {
		return isRotating;
	}

	/**
	 * Float remainder: 180 and -90 give zero, 45 does not; onTouchEvent uses this to lock the crop
	 * tool after a rotation.
	 */
	public boolean isAxisAligned() {
		return (transform.getRotation() % 90) == 0;
	}

	/**
	 * Turning rotation on turns cropping off, and startCrop(true) turns rotation off, so these
	 * setters never leave both on.
	 */
	public final void setRotating(boolean isRotating) {
		this.isRotating = isRotating;
		if (this.isRotating) {
			isCropping = false;
		}
	}

	public final boolean isCropping() {
		return isCropping;
	}

	/**
	 * Sets crop mode and, only when cropRect is empty, places a new crop rectangle covering the
	 * middle third of the visible part of the layer, or of the whole image when it is fully on
	 * screen or fully off it. Example: a 900x600 image fully on screen gets 300,200 to 600,400.
	 */
	public void startCrop(boolean onOff, int screenWidth, int screenHeight) {
		isCropping = onOff;
		if (cropRect.isEmpty()) { // Reinitializes the crop boundaries
			// Rectangle of space this layer covers on screen
			RectF rFrame = RectUtils.mapRect(transform.toMatrix(getWidth(), getHeight()), getBoundsF());

			// Visible space
			RectF rScreen = new RectF(0f, 0f, screenWidth - 1, screenHeight - 1);

			// Partly visible: the visible part is intersected in screen space, its one-third and
			// two-thirds points are mapped back into image coordinates, and these become the
			// corners.
			if (RectF.intersects(rFrame, rScreen) && !rScreen.contains(rFrame)) {
				// Just some part of the image is on screen: center crop
				// rectangle over visible part of image in screen coordinates
				RectF rClip = new RectF(Math.max(rFrame.left, rScreen.left), Math.max(rFrame.top, rScreen.top),
					Math.min(rFrame.right, rScreen.right), Math.min(rFrame.bottom, rScreen.bottom));
				float clipW = rClip.width();
				float clipH = rClip.height();
				Matrix toImage = transform.toInverseMatrix(getWidth(), getHeight());

				float[] coord = new float[2];
				// Under rotation or flips the mapped corners can come out reversed; applyCrop
				// swaps them back before cutting.
				coord[0] = rClip.left + clipW / 3f;
				coord[1] = rClip.top + clipH / 3f;
				float[] result = new float[2];
				toImage.mapPoints(result, coord);
				cropRect.left = (int) result[0];
				cropRect.top = (int) result[1];
				coord[0] = rClip.left + clipW * 2f / 3f;
				coord[1] = rClip.top + clipH * 2f / 3f;
				toImage.mapPoints(result, coord);
				cropRect.right = (int) result[0];
				cropRect.bottom = (int) result[1];
			} else { // Otherwise center crop rectangle over the image
				// Integer division: a height of 100 gives top 33 and bottom 66.
				cropRect.top = getHeight() / 3;
				cropRect.bottom = getHeight() * 2 / 3;
				cropRect.left = getWidth() / 3;
				cropRect.right = getWidth() * 2 / 3;
			}
		}
		if (isCropping) {
			setRotating(false);
		}
	}

	public String getTextString() {
		return hasTextLayer() ? textLayer.text : "";
	}

	/**
	 * Makes this a text layer: a new TextLayer replaces any old one, a 1x1 placeholder image gives
	 * it a bitmap and canvas, and it is then placed at random, set to scale 1 and given the text
	 * icon. Without a montage only the text is set.
	 */
	public void setText(String text, BelvoTec montage) {
		// The text layer is set before setBitmap so the icon refresh inside setBitmap already
		// takes the text path.
		textLayer = new TextLayer();
		textLayer.setText(text);
		if (montage != null) {
			setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), montage);
			jitterImage(montage.getScreenWidth(), montage.getScreenHeight());
			resetScale();
			createTextIcon();
		}
	}

	public Uri getImageUri() {
		return imageUri;
	}

	/**
	 * A null argument is ignored and the old URI is kept.
	 */
	public void setImageUri(Uri s) {
		if (s != null) {
			imageUri = s;
		}
	}

	/**
	 * Static, so the mode applies to every layer at once.
	 */
	public static void setEditMode(EditMode e) {
		editMode = e;
	}

	/**
	 * The transform goes back to its defaults and the image pixels are cleared along with the
	 * strokes.
	 */
	public void reset() {
		strokes.clear();
		transform.reset();
		resetAll();
	}

	/**
	 * Restores the image from the copy-reveal snapshot, then clears the flag and edits and
	 * recycles the snapshot, so a second revert shows the failure toast.
	 */
	public void revertImage() {
		if (copyRevealBitmap != null) {
			// The current image is saved as the undo snapshot first, so retrieveUndoImage can take
			// the revert back.
			allocateUndoImage();
			try {
			    BelvoTec.log(" mImageCopyBitmap w x h = " + copyRevealBitmap.getWidth() + " x "
				    + copyRevealBitmap.getHeight());
			    if (imageCanvas == null) {
					BelvoTec.log(" mImageCanvas == null ");
			    } else {
					BelvoTec.log(" mImageCanvas     w x h = " + imageCanvas.getWidth() + " x "
						+ imageCanvas.getHeight());
			    }
				// The image becomes a copy, so the snapshot can be recycled just after.
				imageBitmap = Bitmap.createBitmap(copyRevealBitmap);
				imageCanvas = new Canvas(imageBitmap);
			    setFlagged(false);
			    hasEdits = false;
			    refreshIcon();
			    if (copyRevealBitmap != null) {
					copyRevealBitmap.recycle();
			    }
			    copyRevealBitmap = null;
			} catch (OutOfMemoryError e) {
				String msg = montage.buildOutOfMemoryMessage("", "5.2");
				if (showErrorDialogs) {
					new AlertWindow(msg, context, montage);
				} else {
					ImageLayer.errorMessage = "not enough memory";
				}
			}
		} else {
			Toast.makeText(context, "Could not revert image", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Half the screen size, unless a screen side is 0 or less, which gives 200,200. Example:
	 * 15x800 gives 7,400 with a log line; 0x0 gives 200,200.
	 */
	private Point getCanvasCenter(int screenWidth, int screenHeight) {
		Point screenCenter = new Point();
		screenCenter.x = screenWidth / 2;
		screenCenter.y = screenHeight / 2;
		if (screenCenter.x < 10 || screenCenter.y < 10) {
			if (screenWidth > 0 && screenHeight > 0) {
				screenCenter.x = screenWidth / 2;
				screenCenter.y = screenHeight / 2;
			} else {
				screenCenter.y = 200;
				screenCenter.x = 200;
			}
			BelvoTec.log("Canvas size isn't know yet. Center is set to . " + screenCenter.x + "," + screenCenter.y);
		}
		return screenCenter;
	}

	/**
	 * Moves the transform's position to the screen center, keeping rotation, scale and flips.
	 */
	public void centerImage(int screenWidth, int screenHeight) {
		Point sc = getCanvasCenter(screenWidth, screenHeight);
		LayerTransform nT = new LayerTransform();
		nT.copyFrom(transform);
		nT.set(sc.x, sc.y, nT.getRotation(), nT.getScale(),
				nT.getFlipX(), nT.getFlipY());
		transform.copyFrom(nT);
	}

	/**
	 * Places the layer at a random offset of up to a quarter screen from the center on each axis.
	 * Example: width 1080 gives x in the range 270 to 810.
	 */
	public void jitterImage(int screenWidth, int screenHeight) {
		Point sc = getCanvasCenter(screenWidth, screenHeight);
		LayerTransform nT = new LayerTransform();
		nT.copyFrom(transform);
		nT.set((float) ((Math.random() - .5) * (screenWidth * 0.5f) + sc.x),
				(float) ((Math.random() - .5) * (screenHeight * 0.5f) + sc.y),
				nT.getRotation(), nT.getScale(),
				nT.getFlipX(), nT.getFlipY());
		transform.copyFrom(nT);
	}

	/**
	 * Keeps position, rotation and flips and sets scale to 1.
	 */
	public void resetScale() {
		LayerTransform nT = new LayerTransform();
		nT.copyFrom(transform);
		nT.set(nT.getX(), nT.getY(), nT.getRotation(), 1f,
				nT.getFlipX(), nT.getFlipY());
		transform.copyFrom(nT);
	}

	/**
	 * Sets the scale so the image fits the screen with a 10 pixel margin on its limiting side.
	 * Example: an 800x600 image on a 1000x1000 screen is wider (1.33 over 1), so the scale is
	 * 990/800, about 1.24.
	 */
	public void fitImageInCanvas(int screenWidth, int screenHeight) {
		// Scale image to fit in the canvas
		LayerTransform nT= new LayerTransform();
		nT.copyFrom(transform);
			
		int w = getWidth();
		int h = getHeight();
		int iw = w, ih = h;
		// Width and height are swapped only for a rotation of exactly 90; other angles use the
		// unrotated size.
		if (nT.getRotation() == 90f) {
			iw = h;
			ih = w;
		}

			// Screens under 100 pixels on a side, or an image without height, get scale 1.
			if (screenWidth < 100 || screenHeight < 100 || ih < 1) {
				BelvoTec.log("Canvas size isn't know yet. Scale is set to 1. ");
				nT.set(nT.getX(), nT.getY(),
						nT.getRotation(), 1f, 
						nT.getFlipX(), nT.getFlipY());
				transform.copyFrom(nT);
			} else {
				if ((float) iw / ih > (float) screenWidth / screenHeight) {
					nT.set(nT.getX(), nT.getY(),
							nT.getRotation(), 
							(float) (screenWidth - 10) / iw, 
							nT.getFlipX(), nT.getFlipY());
				} else {
					nT.set(nT.getX(), nT.getY(),
							nT.getRotation(),
							(float) (screenHeight - 10) / ih, 
							nT.getFlipX(), nT.getFlipY());
				}
				BelvoTec.log("fitImageInCanvas_Scale(): scale: "+transform.getScale()+" to "+nT.getScale());
				transform.copyFrom(nT);
		}
	}

	/**
	 * Draws the image through the layer transform, offset by x and y, then overlays the stroke
	 * bitmap in AUTO mode, repainting it first when needsRedraw is set, then draws any text. The
	 * canvas is saved and restored around it.
	 */
	public void drawLayer(Canvas canvas, int x, int y) {
	    if (canvas != null) {
		canvas.save();

		LayerTransform t = new LayerTransform();
		t.set(x + transform.getX(), y + transform.getY(), transform.getRotation(),
			transform.getScale(), transform.getFlipX(), transform.getFlipY());
		// Canvas.setMatrix replaces the canvas's matrix rather than adding to it, so any matrix
		// the caller set is ignored until restore.
		canvas.setMatrix(t.toMatrix(getWidth(), getHeight()));
		if (imageBitmap != null) {
		    Paint p = new Paint();
		    p.setFilterBitmap(true);
		    canvas.drawBitmap(imageBitmap, 0.f, 0.f, p);
		    int numFgStrokes = strokes.strokes.size();
		    int numBgStrokes = strokes.eraserStrokes.size();
		    // The stroke overlay is considered only when there is a recorded or in-progress
		    // stroke, and only drawn when the stroke bitmap matches the image size.
		    if (numFgStrokes > 0 || numBgStrokes > 0 || strokes.currentStroke.size() > 0) {
			Boolean bitMapReady = hasMatchingStrokeBitmap();
			if (bitMapReady) {
			    if (needsRedraw) {
				redrawStrokes();
			    }
			    if (ImageLayer.editMode == EditMode.AUTO && strokes.bitmap != null) {
				canvas.drawBitmap(strokes.bitmap, 0.f, 0.f, null);
			    }
			}
		    }
		}
		// Text draws at size 100 in layer coordinates, so its screen size follows the transform's
		// scale.
		if (textLayer != null) {
		    Paint textPaint = new Paint();
		    textPaint.setTextSize(100f);
		    textPaint.setTextAlign(Paint.Align.LEFT);
		    textPaint.setTypeface(TextLayer.typeface);
		    textPaint.setAntiAlias(true);
		    textPaint.setSubpixelText(true);
		    textPaint.setColor(0xffaaaaaa);
		    textPaint.setStyle(Paint.Style.FILL);

		    // Drawing the text also recomputes textLayer.bounds, which getBoundsF and
		    // containsPoint read, so those bounds are current only after a draw.
		    drawMultilineText(canvas, textLayer.getText(), 0, 0, textPaint, textLayer.bounds);

		    textPaint.setColor(Color.BLACK);
		    textPaint.setTextSize(100f);
		    textPaint.setStrokeWidth(5f);
		    textPaint.setStyle(Paint.Style.STROKE);

		    // The black outline goes over the grey fill with the same text, so both passes produce
		    // the same bounds.
		    drawMultilineText(canvas, textLayer.getText(), 0, 0, textPaint, textLayer.bounds);
		}
		canvas.restore();
	    }
	}

	/**
	 * Draws each line with its baseline dy below y and grows extraBounds to the union of the
	 * lines' measured bounds, with dy growing by each line's tight text height. Example: line
	 * heights 72 and 70 put the second baseline 72 below the first.
	 */
	public void drawMultilineText(Canvas canvas, String text, int x, int y, Paint paint, Rect extraBounds) {
	    int dy = 0;
	    Rect r = new Rect();
	    // Emptied first so the union starts from the first line's bounds alone.
	    extraBounds.setEmpty();
	    // String.split drops trailing empty strings, so trailing newlines add no lines.
	    String[] lines = text.split("\n");
	    for (int i = 0; i < lines.length; i++) {
		canvas.drawText(lines[i], x, y + dy, paint);
		paint.getTextBounds(lines[i], 0, lines[i].length(), r);
		r.top += dy;
		r.bottom += dy;
		extraBounds.union(r);
		// Heights are tight glyph bounds, so an empty line adds no space.
		dy += r.height();
	    }
	}

	/**
	 * Paints text into the image pixels at the lower right: a semi-transparent white fill, then a
	 * thin black outline. Returns false for empty text, no image, images under 170 pixels high
	 * (text under 10 pixels) or text wider than the image.
	 */
	public boolean drawWatermark(String text) {

	    if (text.length() == 0 || getWidth() == 0 || getHeight() == 0) {
		return false;
	    }
	    // The factor is 1/17 of the image height, so a 1020 pixel high image gets 60 pixel text.
	    float textSize = (float) (getHeight() * 0.058823529411764705);
	    if (textSize < 10) {
		return false;
	    }
	    Typeface typeFace = Typeface.DEFAULT_BOLD;
	    Paint textPaint = new Paint();
	    textPaint.setTextSize(textSize);
	    textPaint.setTextAlign(Paint.Align.LEFT);
	    textPaint.setTypeface(typeFace);
	    textPaint.setAntiAlias(true);
	    textPaint.setSubpixelText(true);

	    int color = 0xa0ffffff;
	    textPaint.setColor(color);
	    textPaint.setStyle(Paint.Style.FILL);
	    // Draws into the image bitmap itself, so the watermark becomes part of the layer's pixels.
	    Canvas mCanvas = new Canvas(imageBitmap);
	    Rect textBounds = new Rect();
	    textPaint.getTextBounds(text, 0, text.length(), textBounds);
	    // Right-aligned 5 pixels from the right edge, with the baseline 12 pixels above the
	    // bottom.
	    int xPos = getWidth() - textBounds.width() - 5;
	    int yPos = getHeight() - 12;
	    if (xPos < 0 || yPos < 0) { // Text offscreen?
		return false;
	    }

	    mCanvas.drawText(text, xPos, yPos, textPaint);

	    // Draw thin black outline
	    color = 0xb0000000; // Black
	    textPaint.setColor(color);
	    textPaint.setTextSize(textSize);
	    textPaint.setStrokeWidth(1);
	    textPaint.setStyle(Paint.Style.STROKE);
	    mCanvas.drawText(text, xPos, yPos, textPaint);

	    return true;
	}

	/**
	 * Packs strokes into one int array: the stroke count, then for each stroke its point count
	 * followed by scaled x, y pairs rounded half up. Example: strokes [(1.2,2.6)] and
	 * [(3,4),(5,6)] with factor 2 give [2, 1, 2, 5, 2, 6, 8, 10, 12].
	 */
	public static int[] encodeStrokes(ArrayList<ArrayList<PointF>> strokes, double scaleFactor) {
	    int storageNeeded = 1; // The first int is the number of strokes
	    int strokeIndex = 0;
	    for (ArrayList<PointF> strokeRecord : strokes) {
		storageNeeded++;
		storageNeeded += 2 * strokeRecord.size();
	    }
	    // One int for the count, one per stroke for its length, two per point.
	    int stroke[] = new int[storageNeeded];
	    stroke[strokeIndex++] = strokes.size();

	    for (ArrayList<PointF> strokeRecord : strokes) {
		stroke[strokeIndex++] = strokeRecord.size();
		for (PointF dot : strokeRecord) {
		    // Adding 0.5 then truncating rounds positive values half up; negative values truncate
		    // toward zero.
		    stroke[strokeIndex++] = (int) ((dot.x * scaleFactor) + 0.5);
		    stroke[strokeIndex++] = (int) ((dot.y * scaleFactor) + 0.5);
		}
	    }
	    return stroke;
	}

	/**
	 * Writes a w x h ARGB pixel array into the image. Same size writes in place; another size
	 * builds a w x h bitmap and scales it to the old size, so the layer keeps its dimensions. An
	 * array whose length isn't w*h is only logged.
	 */
	public synchronized void setPixels(int[] result, int w, int h) {
	    if (result.length != w * h) {
		BelvoTec.log("Bad dimensions in returned image: " + result.length + "!= " + w + "x" + h);
	    } else {
		// In-place writing keeps the current bitmap and its canvas.
		if (w == getWidth() && h == getHeight()) {
		    imageBitmap.setPixels(result, 0, w, 0, 0, w, h); // Sets all the
		    // pixels, no
		    // need to set
		    // them to zero
		} else {// Different dimensions

		    // Old size is read before the bitmap is replaced, since getWidth and getHeight report
		    // the 1x1 placeholder afterwards.
		    int oldW = getWidth();
		    int oldH = getHeight();
		    // Set image to zero
		    imageBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		    Bitmap origAsColor = null;
		    try {
			origAsColor = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		    } catch (OutOfMemoryError e) {
			montage.buildOutOfMemoryMessage("", "7.63");
			BelvoTec.log("Not enough memory in setImage() with" + getWidth() * getHeight() + " pixels.");
		    } catch (Error e) {
			BelvoTec.log("@@@@@@ setImage() A: Error with" + getWidth() * getHeight() + " pixels.");
		    } catch (Exception e) {
			BelvoTec.log("@@@@@@  setImage() A: Exception with" + getWidth() * getHeight() + " pixels.");
		    }
		    if (origAsColor != null) {
			origAsColor.setPixels(result, 0, w, 0, 0, w, h);
			try {
			    // Filtered scaling back to the layer's old size; if it fails, the image stays the
			    // 1x1 placeholder.
			    imageBitmap = Bitmap.createScaledBitmap(origAsColor, oldW, oldH, true);
			} catch (OutOfMemoryError e) {
			    montage.buildOutOfMemoryMessage("", "7.63");
			    BelvoTec.log("Not enough memory in setImage() with" + getWidth() * getHeight() + " pixels.");
			} catch (Error e) {
			    BelvoTec.log("@@@@@@  setImage() B: Error with" + getWidth() * getHeight() + " pixels.");
			} catch (Exception e) {
			    BelvoTec.log("@@@@@@  setImage() B: Exception with" + getWidth() * getHeight() + " pixels.");
			}
		    }
		}
		// A fresh canvas for whichever bitmap now holds the image, so MANUAL strokes draw into it.
		imageCanvas = new Canvas(imageBitmap);
	    }
	}

	/**
	 * Resets only the in-progress paths and point list; the stroke bitmap and the recorded strokes
	 * are left alone.
	 */
	public void clearStrokeCanvases() {
	    strokes.path.reset();
	    strokes.linePath.reset();
	    strokes.pointPath.reset();
	    strokes.currentStroke.clear();
	}

	/**
	 * Starts a stroke at an image point; lastX and lastY are stored in every mode for
	 * continueStroke.
	 */
	private void beginStroke(float x, float y) {
	    clearStrokeCanvases(); // Clear 'dynamic' stroke path
	    switch (ImageLayer.editMode) {

	    case AUTO:

		// The stroke bitmap is rebuilt and repainted from the records when it is missing or no
		// longer matches the image size.
		if (!hasMatchingStrokeBitmap()) {
		    createStrokeBitmap();

		    // Draws from stroke object onto new empty canvas
		    redrawStrokes();
		}
		// Without a stroke canvas or paints, AUTO mode records nothing for this stroke.
		if (strokes == null || strokes.canvas == null || strokes.pointPath == null
			|| strokes.shadowPaint == null) {
			break;
		}
		// AUTO mode records only the first foreground stroke (keep) and the first background
		// stroke (remove). Further strokes of a kind already present draw nothing.
		if (strokes.strokes.isEmpty() && strokes.keep == true) {
		    // No foreground strokes yet: draw thin stroke onto bitmap
		    strokes.linePath.moveTo(x, y);
		    strokes.canvas.drawPath(strokes.linePath, strokes.strokePaint);
		    strokes.currentStroke.add(new PointF(x, y));

		} else if (strokes.eraserStrokes.isEmpty() && strokes.keep == false) {
		    // No background strokes yet: draw blurry line onto bitmap
		    strokes.pointPath.moveTo(x, y);
		    strokes.canvas.drawPath(strokes.pointPath, strokes.shadowPaint);
		    strokes.currentStroke.add(new PointF(x, y));
		}
		break;
	    case MANUAL:
		// The undo snapshot is retaken at each MANUAL stroke start, so undo goes back to just
		// before the last stroke.
		allocateUndoImage();
		// Once a glow stroke has flagged the layer, the copy-reveal snapshot is no longer
		// refreshed and keeps the image as it was before the first glow, which highlight strokes
		// then paint back.
		if (!isFlagged()) {
		    setCopyRevealImage();
		}
		setEdited(true);
		// The path grows across the whole stroke and drawCurrentPath paints it from the start on
		// each move.
		strokes.path.moveTo(x, y);
		drawCurrentPath();
		break;
	    case COMP:
		break;
	    }
	    lastX = x;
	    lastY = y;
	}

	/**
	 * Paints the whole current path into the image: highlight (copy-reveal pixels) for keep
	 * strokes when a snapshot exists, otherwise glow, which also flags the layer and marks it
	 * edited.
	 */
	private void drawCurrentPath() {
	    if (strokes.keep) {// highlight
		if (copyRevealBitmap != null) { // Add highligh only if there's a
			    // base image
		    imageCanvas.drawPath(strokes.path, strokes.highlightPaint);
		}
	    } else {
		// The full path is drawn again on every move, so earlier segments are painted again each
		// time.
		imageCanvas.drawPath(strokes.path, strokes.glowPaint);
		setFlagged(true);
		hasEdits = true;
	    }
	}

	/**
	 * Extends the stroke to an image point: MANUAL adds a straight segment and repaints; AUTO only
	 * continues the first stroke of its kind.
	 */
	private void continueStroke(float x, float y) {
	    switch (ImageLayer.editMode) {

	    case MANUAL:

		strokes.path.lineTo(x, y);
		drawCurrentPath();
		lastX = x;
		lastY = y;

		break;
	    case AUTO:
		if (strokes.canvas != null && ((strokes.strokes.isEmpty() && strokes.keep == true)
			|| (strokes.eraserStrokes.isEmpty() && strokes.keep == false))) {

		    float dx = Math.abs(x - lastX);
		    float dy = Math.abs(y - lastY);
		    // Moves under 4 pixels on both axes are skipped and lastX and lastY stay put. Example:
		    // from 10,10 a point at 22,12 is kept, one at 12,11 is skipped.
		    if (dx >= 4 || dy >= 4) {
			if (strokes.keep) {
			    // Smooths with a quadratic curve using the previous point as control and the
			    // midpoint as end. Example: from 10,10 to 20,14 the curve ends at 15,12.
			    strokes.linePath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
			    strokes.canvas.drawPath(strokes.linePath, strokes.strokePaint);
			} else {
			    strokes.pointPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
			    strokes.canvas.drawPath(strokes.pointPath, strokes.shadowPaint);
			}

			strokes.currentStroke.add(new PointF(x, y));
			lastX = x;
			lastY = y;
		    }
		}
		break;
	    case COMP:
		break;
	    }
	}

	/**
	 * Commits the AUTO point list as a recorded stroke; MANUAL strokes are already in the image
	 * pixels, so nothing is kept for them.
	 */
	private void endStroke() {
	    switch (ImageLayer.editMode) {
	    case MANUAL:
		break;
	    case AUTO:
		// The point list is non-empty only when beginStroke started the first stroke of its kind,
		// so at most one foreground and one background stroke are ever recorded.
		if (!strokes.currentStroke.isEmpty()) { // End of foreground/background stroke. Permanently draw stroke
		    if (strokes.keep && strokes.strokes.isEmpty()) {
			// No foreground strokes yet: draw thin stroke onto bitmap
			strokes.linePath.close();
			strokes.canvas.drawPath(strokes.linePath, strokes.strokePaint);
			strokes.strokes.add(strokes.currentStroke); // Add forgeround stroke to stroke record
		    } else if (!strokes.keep && strokes.eraserStrokes.isEmpty()) {
			// No background strokes yet: draw blurry line onto bitmap
			strokes.pointPath.close();
			strokes.canvas.drawPath(strokes.pointPath, strokes.shadowPaint);
			strokes.eraserStrokes.add(strokes.currentStroke);
		    }
		    BelvoTec.log("Now " + strokes.strokes.size() + " FGD  and  " + strokes.eraserStrokes.size()
			    + " BGD");
		    // currentStroke was added to the stroke record by reference, so a new list is needed
		    // to keep the stored stroke intact.
		    strokes.currentStroke = new ArrayList<PointF>();

		    // Remembers the kind of the committed stroke so undoLastStroke removes that kind
		    // first.
		    strokes.lastStrokeKept = strokes.keep;
		}
		break;
	    case COMP:
		break;
	    }
	}

	/**
	 * Text layers use bounds measured at their last draw; image layers use the full bitmap.
	 */
	public RectF getBoundsF() {
		if (textLayer == null) {
		    return new RectF(0, 0, getWidth(), getHeight());
		} else {
		    return new RectF(textLayer.bounds);
		}
	    }

    public Rect getImageRect() {
        return imageRect;
    }
    
    /**
     * Maps the four crop corners to screen coordinates and returns their bounding box, rounded to
     * the nearest pixel, with 1 added to right and bottom. Example: corners at x 100.4 and 300.6
     * give left 100 and right 302.
     */
    public Rect getCropScreenRect(){
    	Rect result= new Rect();
    	// Look for min/max x/y among 4 corners:
	Matrix m=transform.toMatrix(getWidth(), getHeight());

	    //Upper left
	float glC[]=new float[2]; // Coordinates in global system
	// Each corner goes through the same matrix, since under rotation any corner can be the extreme
	// one.
	glC[0] = cropRect.left;
	glC[1] = cropRect.top;

	float outCoord[]=new float[2];
	m.mapPoints(outCoord,glC);
	result.left = (int)(outCoord[0] + 0.5);
	result.right = (int)(outCoord[0] + 0.5);
	result.top = (int)(outCoord[1] + 0.5);
	result.bottom = (int)(outCoord[1] + 0.5);
	    //Upper right
	glC[0] = cropRect.right;
	glC[1] = cropRect.top;
	m.mapPoints(outCoord,glC);
	result.left = Math.min(result.left,(int)(outCoord[0]+0.5));
	result.right = Math.max(result.right,(int)(outCoord[0]+0.5));
	result.top = Math.min(result.top,(int)(outCoord[1]+0.5));
    result.bottom = Math.max(result.bottom,(int)(outCoord[1]+0.5));
	    //Lower right
	glC[0] = cropRect.right;
	glC[1] = cropRect.bottom;
	m.mapPoints(outCoord,glC);
	result.left = Math.min(result.left,(int)(outCoord[0]+0.5));
	result.right = Math.max(result.right,(int)(outCoord[0]+0.5));
	result.top = Math.min(result.top,(int)(outCoord[1]+0.5));
	result.bottom = Math.max(result.bottom,(int)(outCoord[1]+0.5));
	    //Lower left
	glC[0] = cropRect.left;
	glC[1] = cropRect.bottom;
	m.mapPoints(outCoord,glC);
	result.left = Math.min(result.left,(int)(outCoord[0]+0.5));
	result.right = Math.max(result.right,(int)(outCoord[0]+0.5));
	result.top = Math.min(result.top,(int)(outCoord[1]+0.5));
	result.bottom = Math.max(result.bottom,(int)(outCoord[1]+0.5));
	
	    //Add extra 1 cause last pixel in rectangle is left out        
	result.bottom++;
	// Makes right and bottom exclusive, as Rect drawing expects, because the crop corners are
	// inclusive.
	result.right++;
	
    	return result;
    }

	/**
	 * Maps the screen point into layer coordinates; text layers test the closed text bounds, image
	 * layers the half-open range 0 to width by 0 to height.
	 */
	public boolean containsPoint(float screenX, float screenY) {
		float in[] = new float[2];
		in[0] = screenX;
		in[1] = screenY;
		float out[] = new float[2];
		out[0] = screenX;
		out[1] = screenY;
		// The inverse matrix takes screen points into layer coordinates.
		Matrix m = transform.toInverseMatrix(getWidth(), getHeight());
		m.mapPoints(out, in);
		if (hasTextLayer()) {
			if (out[0] >= textLayer.bounds.left && out[0] <= textLayer.bounds.right
					&& out[1] >= textLayer.bounds.top && out[1] <= textLayer.bounds.bottom) {
				return true;
			} else {
				return false;
			}
		} else if (out[0] >= 0 && out[0] < getWidth() && out[1] >= 0 && out[1] < getHeight()) {
			// Right and bottom are exclusive here, so x equal to the width is outside.
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Half of |dx|+|dy|. Example: from 0,0 to 6,8 it gives 7.
	 */
	private float manhattanDistance(PointF one, PointF two) {
		return (Math.abs(one.x - two.x) + Math.abs(one.y - two.y)) / 2;
	}

	/**
	 * Handles one touch event and returns true when it used it. Returns false for a long press and
	 * for a plain single tap, so other code can handle them. State runs 3 at the first finger
	 * down, 1 once it drags, 2 while two fingers zoom, and 4 after the second finger lifts.
	 */
	public boolean onTouchEvent(BelvoTec montage, int action, PointF pt1, PointF pt2, ViewMode mode) {
		float in[] = new float[2];
		in[0] = pt1.x;
		in[1] = pt1.y;
		float out[] = new float[2];
		out[0] = pt1.x;
		out[1] = pt1.y;

		// The stored point is the caller's object itself, so later changes by the caller show
		// through.
		lastTouchPoint = pt1;
		// oldT is the savedTransform object itself, so the snapshots taken at finger down are what
		// the move code reads.
		LayerTransform oldT = savedTransform;
		Matrix m = transform.toInverseMatrix(getWidth(), getHeight());
		m.mapPoints(out, in);

		// The point is clamped into the image so strokes and handles stay inside it. Example on a
		// 400 pixel wide image: x -20 becomes 0 and x 450 becomes 399.
		PointF pImage = new PointF(out[0], out[1]); // Event coordinate in image
							    // coord system
		if (pImage.x < 0) {
			pImage.x = 0;
		}
		if (pImage.y < 0) {
			pImage.y = 0;
		}
		if (pImage.x >= getWidth() - 1) {
			pImage.x = getWidth() - 1;
		}
		if (pImage.y >= getHeight() - 1) {
			pImage.y = getHeight() - 1;
		}

		// The mask removes the pointer index bits, so multi-finger actions match their base codes.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// The transform snapshot and start point are taken before any move arrives.
			touchState = 3;
			savedTransform.copyFrom(transform);
			startPoint.set(pt1.x, pt1.y);
			downTime = SystemClock.uptimeMillis();

			// Measured from the previous down on this layer, whether or not that touch was a tap.
			isDoubleTap = ((SystemClock.uptimeMillis() - previousTapTime) < 400L);
			previousTapTime = SystemClock.uptimeMillis();
			BelvoTec.log("double tap in DOWN");

			if (isCropping) {
				BelvoTec.log("isCropping = true");
				// A double tap while cropping applies the crop in EDIT mode and consumes the
				// event.
				if (isDoubleTap) {
					BelvoTec.log("isDoubleTap = true");
					montage.mainToolbar.setLayerEnabled(BelvoTec.CMD_CROP, false);
					if (mode == ViewMode.EDIT) {
						applyCrop();
					}
					return true;
				} else { // Check if the touch point is close to a bound
					// Picks the handle nearest to the finger on each axis among the crop's edges
					// and center. Example: crop 100,100 to 300,200 and finger at 290,110 gives
					// right and top, handle 2.
					int verticalDistToTop = Math.abs((int) pImage.y - cropRect.top);
					int verticalDistToCenter = Math.abs((int) pImage.y - (cropRect.top + cropRect.bottom) / 2);
					int verticalDistToBottom = Math.abs((int) pImage.y - cropRect.bottom);
					int horDistToLeft = Math.abs((int) pImage.x - cropRect.left);
					int horDistToCenter = Math.abs((int) pImage.x - (cropRect.left + cropRect.right) / 2);
					int horDistToRight = Math.abs((int) pImage.x - cropRect.right);

					int minHorDist = Math.min(horDistToLeft, Math.min(horDistToRight, horDistToCenter));
					int minVerticalDist = Math.min(verticalDistToTop, Math.min(verticalDistToBottom,
							verticalDistToCenter));
					// Ties favor left over center over right, and top over center over bottom.
					if (minHorDist == horDistToLeft) {
						if (minVerticalDist == verticalDistToTop) {
							cropHandleIndex = 0;
						} else if (minVerticalDist == verticalDistToCenter) {
							cropHandleIndex = 3;
						} else {
							cropHandleIndex = 5;
						}
					} else if (minHorDist == horDistToCenter) {
						if (minVerticalDist == verticalDistToTop) {
							cropHandleIndex = 1;
						} else if (minVerticalDist == verticalDistToCenter) {
							cropHandleIndex = 8;
						} else {
							cropHandleIndex = 6;
						}
					} else if (minHorDist == horDistToRight) {
						if (minVerticalDist == verticalDistToTop) {
							cropHandleIndex = 2;
						} else if (minVerticalDist == verticalDistToCenter) {
							cropHandleIndex = 4;
						} else {
							cropHandleIndex = 7;
						}
					}
				}
			}
			// Outside cropping, a double tap is consumed without starting a stroke.
			if (isDoubleTap) {
				return true;
			}
			// In VIEW mode a stroke starts at once; whether it draws depends on the edit mode
			// inside beginStroke.
			if (mode == ViewMode.VIEW) {
				beginStroke(pImage.x, pImage.y);
				return true;
			}
			switch (ImageLayer.editMode) {
			case AUTO:
				beginStroke(pImage.x, pImage.y);
				break;
			case MANUAL:
				beginStroke(pImage.x, pImage.y);
				break;
			case COMP:
				break;
			}

			BelvoTec.log("FINGER 1 DOWN  x,y= " + (int) (pt1.x) + " " + (int) (pt1.y));

			break;
		case MotionEvent.ACTION_UP:
			BelvoTec.log("FINGER 1 UP  x,y= " + (int) (pt1.x) + " " + (int) (pt1.y));

			// After the second finger lifts, the last finger's up is consumed and the state
			// returns to idle.
			if (touchState == 4) { // Got second finger UP before
				touchState = 0;
				return true;
			}
			// State 1 means the finger dragged, so this up ends a rotate, stroke or move, not a
			// tap.
			if (touchState == 1) {
				// Ending a rotation drag refreshes the icon, because the icon shows the layer's
				// rotation. The crop tool is locked unless the rotation is a
				// multiple of 90 or the layer holds text.
				if(isRotating ){
					isRotating=false;
					montage.mainToolbar.setLayerEnabled(BelvoTec.CMD_ROTATE,false);
					refreshIcon();
					montage.mainToolbar.setLayerLocked(BelvoTec.CMD_CROP,!isAxisAligned() || hasTextLayer());
					montage.mainToolbar.toggleExpanded();
					return true;
				}
				// In AUTO mode the stroke is committed before the toolbar is updated, so the
				// toolbar sees the new record.
				if (ImageLayer.editMode == EditMode.AUTO) {
					endStroke();
					montage.updateMainToolbar(this);
					Toast.makeText(montage.getApplicationContext(), montage.getLayerHint(this),
						Toast.LENGTH_LONG).show();
				}
				// The icon is refreshed because MANUAL strokes change the image pixels.
				if (ImageLayer.editMode == EditMode.MANUAL) {
					montage.updateLayerToolbar(this);
					endStroke();
					refreshIcon();
				}
				touchState = 0;
				return true; // No change of distance up or down => no drag or
					     // zoom
			}

			// Reaching here means the finger never dragged, so the touch is classed by movement
			// and duration.
			float distMoved = manhattanDistance(pt1, startPoint);
			long dt = SystemClock.uptimeMillis() - downTime;

			// Under 5 movement units and held over one second counts as a long press.
			if (distMoved < 5 && dt > 1000) { // This is a long tap. Let the long
							  // tap event be handled elsewhere
				BelvoTec.log("that's a long tap...");
				return false;
			}
			// A double tap while cropping leaves crop mode; in EXPORT it also saves the project
			// and returns to VIEW.
			if (isDoubleTap && isCropping()) {
				startCrop(false, montage.getScreenWidth(), montage.getScreenHeight());
				BelvoTec.log("double tap in UP, finishing cropping");
				if (mode == ViewMode.EXPORT) {
					montage.saveProject(true);
					montage.setScreen(ViewMode.VIEW);
					montage.updateViewArrows();
					montage.refreshProjectList();
				}
				return true;
			}
			BelvoTec.log("That's SINGLE TAP here!");
			touchState = 0;
			return false; // This is a single tap, left for others to handle
		// Commits any AUTO stroke under way and marks the touch so the last finger's up is
		// ignored.
		case MotionEvent.ACTION_POINTER_UP:
			BelvoTec.log("FINGER 2 UP  x,y= " + (int) (pt2.x) + " " + (int) (pt2.y));
			touchState = 4; // "Event already handled" state
			endStroke();
			return true;
		case MotionEvent.ACTION_POINTER_DOWN:
			// get previous state
			savedTransform.copyFrom(transform);
			// Zoom scales from this snapshot, and the start distance is floored at 1. Example:
			// fingers 0,0 and 0,0 give 1 instead of 0.
			startPoint.set(pt1.x, pt1.y);
			startDistance = Math.max(1, manhattanDistance(pt1, pt2));
			touchState = 2;
			BelvoTec.log("FINGER 2 DOWN  x,y= " + (int) (pt2.x) + " " + (int) (pt2.y));
			BelvoTec.log("olddist = " + startDistance);

			return true;

		case MotionEvent.ACTION_MOVE:

			// Movement from the start point after montage.dpToPx; 2 or less counts as no movement.
			float distMoved2 = montage.dpToPx((int) manhattanDistance(pt1, startPoint));

			// In VIEW mode real movement is consumed without moving or drawing.
			if (distMoved2 > 2) { // Something was really moved
				if (mode == ViewMode.VIEW) { // Disable any edits
					return true;
				}

				// Zoom multiplies the saved scale by the ratio of finger distances. Example: start
				// 100, now 150, saved scale 0.8 gives 1.2.
				if (touchState == 2) { // scaling
					float curDistance = manhattanDistance(pt1, pt2);
					float distRatio = curDistance / startDistance;
					if (curDistance > 1) {
						transform.set(oldT.getX(), oldT.getY(),
							      oldT.getRotation(), oldT.getScale() * distRatio, 
							      oldT.getFlipX(), oldT.getFlipY());
						BelvoTec.log("ZOOM: oldDist = " + startDistance + " / newdist = " + curDistance
							+ "      distRatio = " + distRatio);
						return true;
					} else {
						// When the fingers come within 1 unit, zoom turns into a drag and the
						// point falls through to stroke drawing below.
						touchState = 1;
						BelvoTec.log("DRAG: oldDist = " + startDistance + " / newdist = " + curDistance
							+ "      distRatio = " + distRatio);
					}
				} else if (touchState == 3 || touchState == 1) { // dragging

					touchState = 1;
					// Horizontal finger travel in pixels is added to the saved rotation. Example:
					// 45 pixels to the right adds 45.
					if(isRotating){
						transform.set(oldT.getX(), oldT.getY(), 
							      oldT.getRotation() + pt1.x - startPoint.x,
							      oldT.getScale(), 
							      oldT.getFlipX(), oldT.getFlipY());
						return true;
					}
					// Moves the grabbed edges to the clamped image point; edges may cross, which
					// applyCrop later normalizes.
					if (isCropping) {
						int w = cropRect.right - cropRect.left;
						int h = cropRect.bottom - cropRect.top;
						switch (cropHandleIndex) {
						case 0:
							cropRect.left = (int) pImage.x;
							cropRect.top = (int) pImage.y;
							break;
						case 1:
							cropRect.top = (int) pImage.y;
							break;
						case 2:
							cropRect.right = (int) pImage.x;
							cropRect.top = (int) pImage.y;
							break;
						case 3:
							cropRect.left = (int) pImage.x;
							break;
						case 4:
							cropRect.right = (int) pImage.x;
							break;
						case 5:
							cropRect.left = (int) pImage.x;
							cropRect.bottom = (int) pImage.y;
							break;
						case 6:
							cropRect.bottom = (int) pImage.y;
							break;
						case 7:
							cropRect.right = (int) pImage.x;
							cropRect.bottom = (int) pImage.y;
							break;
						case 8: // drag the middle
							// The center is clamped so the rectangle keeps its size inside the
							// image. Example: width 400, crop 100 wide, finger at 390 gives center
							// 350, left 300, right 400.
							int halfW = w / 2;
							int halfH = h / 2;
							int xC = Math.max(halfW, Math.min(getWidth() - halfW, (int) pImage.x));
							int yC = Math.max(halfH, Math.min(getHeight() - halfH, (int) pImage.y));
							cropRect.left = xC - halfW;
							cropRect.top = yC - halfH;
							cropRect.right = xC + halfW;
							cropRect.bottom = yC + halfH;
							break;
						}
						return true;
					} else if (ImageLayer.editMode != EditMode.AUTO && ImageLayer.editMode != EditMode.MANUAL) {
						float newX = pt1.x - startPoint.x + oldT.getX();
						float newY = pt1.y - startPoint.y + oldT.getY();
						transform.set(newX, newY, 
							      oldT.getRotation(), oldT.getScale(),
							      oldT.getFlipX(), oldT.getFlipY());
						return true;
					}
				}

				// Draw onto bitmap & display result
				switch (ImageLayer.editMode) {
				// Reached for a drag in AUTO or MANUAL mode without rotating or cropping, and
				// after a zoom turns into a drag.
				case AUTO:
					continueStroke(pImage.x, pImage.y);
					break;
				case MANUAL:
					continueStroke(pImage.x, pImage.y);
					break;
				case COMP:
					break;
				}

			}
			break;
		}
		// Every other action, and moves with no real movement, count as handled.
		return true;
	}
}
