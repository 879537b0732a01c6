package com.belvotec;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * AUTOCUT: keeps the pixels whose colour is nearer to the colours under the foreground strokes
 * than to those under the background strokes, and makes the others transparent. The colours are
 * classified on a copy scaled down for speed. Runs off the UI thread and reports to the handler:
 * arg1 is the percent done, obj the text, and a negative percent a failure.
 */
class AutoCut implements Runnable {
	/** Longer side of the scaled copy that is classified. */
	static final int WORK_SIZE = 256;

	final BelvoTec montage;
	private final ImageLayer layer;
	private final Handler handler;

	AutoCut(BelvoTec montage, ImageLayer layer, Handler handler) {
		this.montage = montage;
		this.layer = layer;
		this.handler = handler;
	}

	public void run() {
		try {
			String failure = cut();
			if (failure == null) {
				progress(100, "Done.");
				// Tips open dialogs, which must be shown on the UI thread.
				montage.runOnUiThread(() -> montage.showTip(TipType.AUTOCUT_REFINE));
			} else {
				progress(-1, failure);
			}
		} catch (RuntimeException e) {
			BelvoTec.log("Unexpected error in AUTOCUT: " + e);
			progress(-1, e.toString());
			montage.runOnUiThread(new ErrorDialogRunnable(montage));
		}
	}

	/**
	 * Cuts the layer; returns null when done, else why it could not.
	 */
	private String cut() {
		int w = layer.getWidth();
		int h = layer.getHeight();
		if (!layer.hasForegroundStrokes() || !layer.hasBackgroundStrokes()) {
			return "Draw a stroke on the foreground and one on the background first.";
		}
		progress(0, "Reading the image...");
		// Never enlarges: for 1024x768 the scale is 0.25, giving a 256x192 copy, while a 200x100
		// image keeps scale 1.
		double scale = Math.min(1.0, (double) WORK_SIZE / Math.max(w, h));
		int sw = Math.max(1, (int) (w * scale + 0.5));
		int sh = Math.max(1, (int) (h * scale + 0.5));
		int[] small = layer.getPixels(Bitmap.createScaledBitmap(layer.getBitmap(), sw, sh, true));
		int[] pixels = layer.getImagePixels();
		if (small == null || pixels == null) {
			return "Not enough memory for AUTOCUT.";
		}
		progress(20, "Reading the strokes...");
		int[] foreground = coloursUnder(ImageLayer.encodeStrokes(layer.strokes.strokes, scale), small, sw, sh);
		int[] background = coloursUnder(ImageLayer.encodeStrokes(layer.strokes.eraserStrokes, scale), small, sw, sh);
		progress(40, "Finding the foreground...");
		boolean[] keep = new boolean[small.length];
		int kept = 0;
		for (int i = 0; i < small.length; i++) {
			// A pixel equally near both stroke sets is kept.
			keep[i] = distance(small[i], foreground) <= distance(small[i], background);
			if (keep[i]) {
				kept++;
			}
		}
		// All or none kept means the strokes do not separate any colours.
		if (kept == 0 || kept == small.length) {
			return "The two strokes lie on the same colours: draw them on different parts of the image.";
		}
		progress(80, "Cutting out...");
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Maps each full-size pixel to its cell in the small copy: with w 1024 and sw 256,
				// x 1023 reads column 255.
				if (!keep[(y * sh / h) * sw + x * sw / w]) {
					pixels[y * w + x] = 0;
				}
			}
		}
		// keep the image before the cut for undo, and the original for unerase and revert
		layer.allocateUndoImage();
		// The reveal copy is taken only before the first cut, so revert returns to the uncut
		// image.
		if (!layer.isFlagged()) {
			layer.setCopyRevealImage();
		}
		layer.setPixels(pixels, w, h);
		layer.setFlagged(true);
		layer.setEdited(true);
		layer.refreshIcon();
		return null;
	}

	/**
	 * The colours of the pixels under the points of strokes encoded as [count, n, x, y, ...].
	 */
	private static int[] coloursUnder(int[] strokes, int[] pixels, int w, int h) {
		// Each point uses two ints, so this is an upper bound on the point count; the array is
		// trimmed to count below.
		int[] colours = new int[(strokes.length - 1) / 2];
		int count = 0;
		int i = 1;
		for (int s = 0; s < strokes[0]; s++) {
			int points = strokes[i++];
			for (int p = 0; p < points; p++) {
				// Scaled stroke points may fall outside the small copy, so they are clamped to its
				// edges.
				int x = Math.min(w - 1, Math.max(0, strokes[i++]));
				int y = Math.min(h - 1, Math.max(0, strokes[i++]));
				colours[count++] = pixels[y * w + x];
			}
		}
		int[] result = new int[count];
		System.arraycopy(colours, 0, result, 0, count);
		return result;
	}

	/**
	 * Squared RGB distance from the colour to the nearest of the samples.
	 */
	private static int distance(int colour, int[] samples) {
		int best = Integer.MAX_VALUE;
		for (int sample : samples) {
			int r = ((colour >> 16) & 0xff) - ((sample >> 16) & 0xff);
			int g = ((colour >> 8) & 0xff) - ((sample >> 8) & 0xff);
			int b = (colour & 0xff) - (sample & 0xff);
			// At most 3 * 255 * 255 = 195075, so the sum cannot overflow; alpha is ignored.
			best = Math.min(best, r * r + g * g + b * b);
		}
		return best;
	}

	private void progress(int percent, String text) {
		Message msg = handler.obtainMessage();
		msg.arg1 = percent;
		msg.obj = text;
		handler.sendMessage(msg);
	}
}
