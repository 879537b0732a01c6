/*
 * Draws MontageView's surface on its own thread and renders the layers into an exported bitmap.
 * While the view's running flag is true, run locks the whole canvas, draws one frame under the
 * holder lock and posts it. What is drawn depends on the montage's current screen, a ViewMode,
 * which drawBackground and drawFrame both switch on. exportBitmap reuses the same drawing by
 * switching the screen to OFFSCREEN_RENDERING for one pass and then restoring it. The thread
 * shares state with the view (holder, handler, context, paint, layers, mode) and caches scaled
 * home-screen images in two montage bitmap fields.
 */
package com.belvotec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.ArrayList;

class RenderThread extends Thread {
    final MontageView montageView;

    /**
     * Writes holder, handler and context into the view, so run and setModeWithHint depend on this
     * constructor having run. It also creates an anti-aliased, opaque green paint on the view.
     */
    public RenderThread(MontageView view, SurfaceHolder surfaceHolder, Context context, Handler handler) {
        this.montageView = view;
        this.montageView.holder = surfaceHolder;
        this.montageView.handler = handler;
        this.montageView.context = context;
        this.montageView.paint = new Paint();
        this.montageView.paint.setAntiAlias(true);
        this.montageView.paint.setARGB(255, 0, 255, 0);
    }

    /**
     * Resets each layer before clearing the list, then resets viewLayer. viewLayer is dereferenced
     * without a check here, so it must be non-null.
     */
    public void releaseLayers() {
        for (ImageLayer layer : this.montageView.layers) {
            layer.resetAll();
        }
        this.montageView.layers.clear();
        this.montageView.viewLayer.resetAll();
    }

    /**
     * Only mode 4 is changed, to mode 2; setMode takes the holder lock.
     */
    public void refreshHome() {
        if (this.montageView.mode == 4) {
            setMode(2);
        }
    }

    /**
     * Each pass draws one frame, and an exception in a frame is logged without ending the loop.
     * Setting running to false stops the loop only after the current frame is finished.
     */
    public void run() {
        while (this.montageView.running) {
            Canvas c = null;
            try {
                c = this.montageView.holder.lockCanvas(null);
                // Holding the holder lock keeps setMode, setModeWithHint and exportBitmap from
                // running in the middle of a frame.
                synchronized (this.montageView.holder) {
                    drawFrame(c);
                }
            } catch (Exception e) {
                BelvoTec.log("Exception in run(): " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Posting happens in finally, so a canvas that was locked is released even when
                // drawFrame threw. When lockCanvas returned null there is nothing to release.
                if (c != null) {
                    this.montageView.holder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    public void setRunning(boolean running) {
        this.montageView.running = running;
    }

    public void setMode(int mode) {
        synchronized (this.montageView.holder) {
            setModeWithHint(mode, null);
        }
    }

    /**
     * The holder lock is reentrant, so setMode can call this method while it already holds the
     * lock. Only mode 4 sends a message; any other mode leaves the status text as it is.
     */
    public void setModeWithHint(int mode, CharSequence hint) {
        synchronized (this.montageView.holder) {
            this.montageView.mode = mode;
            if (this.montageView.mode == 4) {
                Message msg = this.montageView.handler.obtainMessage();
                Bundle b = new Bundle();
                b.putString("text", "");
                // Mode 4 hides the status text through MessageHandler.
                b.putInt("viz", View.INVISIBLE);
                msg.setData(b);
                this.montageView.handler.sendMessage(msg);
            }
        }
    }

    public void setSize(int width, int height) {
    }

    /**
     * Returns null when there are no layers, when the rounded union of the layers misses the
     * export area, when the clipped area is empty, or when allocation fails. In every other case
     * the bitmap holds the clipped union drawn on white.
     */
    public Bitmap exportBitmap() {
        if (this.montageView.layers.isEmpty()) {
            BelvoTec.log("No layer to export");
            return null;
        }
        int maxExportSize = this.montageView.montage.getMaxLayerSize();
        int previewSize = this.montageView.montage.getLayerMaxSize();
        RectF unionLayersRect = this.montageView.getLayersRect();
        // Each edge is rounded half up for non-negative values: a union from 10.4 to 99.6 becomes
        // 10 to 100.
        Rect boundsRect = new Rect((int) (unionLayersRect.left + 0.5), (int) (unionLayersRect.top + 0.5), (int) (unionLayersRect.right + 0.5), (int) (unionLayersRect.bottom + 0.5));
        // Clips the export to 0..getMaxLayerSize() wide and 0..getLayerMaxSize() high. When the
        // layers lie fully outside, intersect returns false and there is nothing to export.
        if (!boundsRect.intersect(new Rect(0, 0, maxExportSize, previewSize))) {
            return null;
        }
        int translateX = boundsRect.left;
        int translateY = boundsRect.top;
        int exportWidth = boundsRect.width();
        int exportHeight = boundsRect.height();
        // intersect can still succeed when the rounded union has zero width or height, for example
        // when left and right both round to 10. createBitmap rejects a zero size, so this check
        // returns null first.
        if (exportWidth == 0 || exportHeight == 0) {
            return null;
        }
        Bitmap bitmap;
        try {
            // ARGB_8888 uses 4 bytes per pixel, so a 2000x1500 export needs about 12 MB. On
            // OutOfMemoryError an alert is shown through the view's context and null is returned.
            bitmap = Bitmap.createBitmap(exportWidth, exportHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            String message = this.montageView.montage.buildOutOfMemoryMessage("while exporting a " + exportWidth + "x" + exportHeight + " image.", "6.2");
            BelvoTec.log("Not enough memory in export() " + (exportWidth * exportHeight) + " pixels.");
            new AlertWindow(message, this.montageView.context);
            return null;
        }
        // The offset moves the clipped top-left corner to the bitmap origin; for bounds starting
        // at (10, 20) the layers are drawn shifted by (-10, -20). The holder lock keeps frames from
        // being drawn while the screen is set to OFFSCREEN_RENDERING.
        synchronized (this.montageView.holder) {
            drawOffscreen(new Canvas(bitmap), -translateX, -translateY);
        }
        return bitmap;
    }

    /**
     * Captures the current screen and the toolbar's layer order before drawing and writes both
     * back afterwards, so an export leaves the screen and the ordering as they were. x and y shift
     * everything drawn by the layer offset.
     */
    private void drawOffscreen(Canvas canvas, int x, int y) {
        if (this.montageView.montage == null) {
            BelvoTec.log("bkp");
        }
        ViewMode curMode = this.montageView.montage.getCurrentScreen();
        ArrayList<ImageLayer> oldOrdering = this.montageView.montage.mainToolbar.getLayerOrder();
        // The offscreen screen mode makes drawBackground paint plain white, and makes drawLayers
        // draw every layer with no frames or union outline. Cropping handles are still drawn for
        // layers being cropped.
        this.montageView.montage.setScreen(ViewMode.OFFSCREEN_RENDERING);
        drawBackground(canvas);
        drawLayers(canvas, x, y);
        this.montageView.montage.setScreen(curMode);
        this.montageView.montage.mainToolbar.setLayerOrder(oldOrdering);
    }

    /**
     * The background is always drawn first and the screen's overlays are drawn on top of it.
     * OFFSCREEN_RENDERING and PROJECT_LOAD show only their background.
     */
    private void drawFrame(Canvas canvas) {
        drawBackground(canvas);
        switch (this.montageView.montage.getCurrentScreen()) {
            case EXPORT:
                drawSelection(canvas, 0, 0);
                // The four numbers passed mark a right-edge column one button wide. For a
                // 1080x1920 screen with 120-pixel buttons and a 60-pixel status bar they are 960,
                // 180, 1080 and 1920.
                this.montageView.montage.viewArrows.draw(canvas, this.montageView.montage.getScreenWidth() - this.montageView.montage.viewArrows.getLayerButtonWidth(), this.montageView.montage.getStatusBarHeight() + this.montageView.montage.viewArrows.getLayerButtonWidth(), this.montageView.montage.getScreenWidth(), this.montageView.montage.getScreenHeight());
                return;
            // Only EDIT draws the layer list, the touch circle and the main toolbar. EXPORT and
            // VIEW draw only viewLayer.
            case EDIT:
                drawLayers(canvas, 0, 0);
                drawTouchIndicator(canvas);
                this.montageView.montage.mainToolbar.draw(canvas, this.montageView.montage.getScreenWidth() - this.montageView.montage.mainToolbar.getLayerButtonWidth(), this.montageView.montage.getStatusBarHeight() + this.montageView.montage.mainToolbar.getLayerButtonWidth(), this.montageView.montage.getScreenWidth(), this.montageView.montage.getScreenHeight());
                return;
            case VIEW:
                drawSelection(canvas, 0, 0);
                this.montageView.montage.viewArrows.draw(canvas, this.montageView.montage.getScreenWidth() - this.montageView.montage.viewArrows.getLayerButtonWidth(), this.montageView.montage.getStatusBarHeight() + this.montageView.montage.viewArrows.getLayerButtonWidth(), this.montageView.montage.getScreenWidth(), this.montageView.montage.getScreenHeight());
                return;
            case HOME:
                this.montageView.montage.homeArrows.draw(canvas, this.montageView.montage.getScreenWidth(), this.montageView.montage.getScreenHeight(), this.montageView.montage.getStatusBarHeight());
                return;
            case OFFSCREEN_RENDERING:
            case PROJECT_LOAD:
                return;
            // Every ViewMode constant has its own case, so this branch logs a message and sets the
            // screen to EDIT if it is ever reached.
            default:
                BelvoTec.log("shouldn't be here!!!!!!");
                if (this.montageView.montage == null) {
                    BelvoTec.log("bkp");
                }
                this.montageView.montage.setScreen(ViewMode.EDIT);
                return;
        }
    }

    /**
     * A screen counts as landscape only when it is wider than tall, so a square screen uses the
     * portrait image. Landscape results are cached in previewBitmap and portrait results in
     * exportBitmap. A cache is rebuilt only when it is null or has the wrong orientation, not when
     * the size changes within one orientation.
     */
    private Bitmap getHomeBackground(int width, int height) {
        boolean landscape = width > height;
        if (landscape) {
            if (this.montageView.montage.previewBitmap == null || this.montageView.montage.previewBitmap.getWidth() < this.montageView.montage.previewBitmap.getHeight()) {
                Bitmap bm = null;
                try {
                    bm = BitmapFactory.decodeResource(this.montageView.context.getResources(), R.drawable.homescreen_landscape_w960h640);
                } catch (OutOfMemoryError e) {
                    this.montageView.montage.buildOutOfMemoryMessage("", "8.0430");
                    BelvoTec.log("Not enough memory in getHomeScreenBackgroundImage() for landscape image");
                } catch (Exception e) {
                    BelvoTec.log(e.toString());
                }
                // A failed decode returns null and leaves the cache null, so the next frame tries
                // to decode again.
                if (bm == null) {
                    return null;
                }
                int bitmapOriginalWidth = bm.getWidth();
                int bitmapOriginalHeight = bm.getHeight();
                // Scales by the smaller ratio so the image fits inside the screen and keeps its
                // aspect. A 960x640 bitmap on a 1920x1080 screen gives min(2.0, 1.6875), which is
                // 1620x1080.
                double ratio = Math.min((double) width / bitmapOriginalWidth, (double) height / bitmapOriginalHeight);
                int newWidth = (int) (bitmapOriginalWidth * ratio + 0.5d);
                int newHeight = (int) (bitmapOriginalHeight * ratio + 0.5d);
                try {
                    this.montageView.montage.previewBitmap = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
                } catch (OutOfMemoryError e) {
                    this.montageView.montage.buildOutOfMemoryMessage("", "8.01a");
                    BelvoTec.log("Not enough memory in drawBackground() with" + (width * height) + " pixels.");
                    this.montageView.montage.previewBitmap = null;
                } catch (Exception e) {
                    BelvoTec.log(e.toString());
                    this.montageView.montage.previewBitmap = null;
                }
            }
            return this.montageView.montage.previewBitmap;
        }
        // The portrait cache is rebuilt when it is missing or wider than tall, which mirrors the
        // landscape test above.
        if (this.montageView.montage.exportBitmap == null || this.montageView.montage.exportBitmap.getWidth() > this.montageView.montage.exportBitmap.getHeight()) {
            Bitmap bmp = null;
            try {
                bmp = BitmapFactory.decodeResource(this.montageView.context.getResources(), R.drawable.homescreen_portrait_w640h960);
            } catch (OutOfMemoryError e) {
                this.montageView.montage.buildOutOfMemoryMessage("", "8.0431");
                BelvoTec.log("Not enough memory in getHomeScreenBackgroundImage() for portrait image");
            } catch (Exception e) {
                BelvoTec.log(e.toString());
            }
            if (bmp == null) {
                return null;
            }
            int bitmapOriginalWidth = bmp.getWidth();
            int bitmapOriginalHeight = bmp.getHeight();
            // Uses the same fit-inside scaling: a 640x960 bitmap on a 1080x1920 screen gives
            // min(1.6875, 2.0), which is 1080x1620.
            double ratio = Math.min((double) width / bitmapOriginalWidth, (double) height / bitmapOriginalHeight);
            int newWidth = (int) (bitmapOriginalWidth * ratio + 0.5d);
            int newHeight = (int) (bitmapOriginalHeight * ratio + 0.5d);
            try {
                this.montageView.montage.exportBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
            } catch (OutOfMemoryError e) {
                this.montageView.montage.buildOutOfMemoryMessage("", "8.01b");
                BelvoTec.log("Not enough memory in getHomeScreenBackgroundImage() with" + (width * height) + " pixels.");
                this.montageView.montage.exportBitmap = null;
            } catch (Exception e) {
                BelvoTec.log(e.toString());
                this.montageView.montage.exportBitmap = null;
            }
        }
        return this.montageView.montage.exportBitmap;
    }

    /**
     * EXPORT and OFFSCREEN_RENDERING clear to white, while VIEW and HOME clear to black. EDIT and
     * PROJECT_LOAD fill the screen with a gradient running from grey at the top-left to white at
     * the bottom-right.
     */
    private void drawBackground(Canvas canvas) {
        switch (this.montageView.montage.getCurrentScreen()) {
            case EXPORT:
                canvas.drawColor(Color.argb(255, 255, 255, 255));
                return;
            case EDIT:
                Shader shader = new LinearGradient(0.0f, 0.0f, this.montageView.montage.getScreenWidth(), this.montageView.montage.getScreenHeight(), Color.argb(255, 127, 127, 127), Color.argb(255, 255, 255, 255), Shader.TileMode.CLAMP);
                Paint p = new Paint();
                p.setShader(shader);
                if (this.montageView.montage == null) {
                    BelvoTec.log("mMontage == null!!!");
                    return;
                } else if (canvas == null) {
                    BelvoTec.log("canvas == null!!!!");
                    return;
                } else if (p == null) {
                    BelvoTec.log("paint == null!!!!");
                    return;
                } else {
                    canvas.drawRect(new Rect(0, 0, this.montageView.montage.getScreenWidth(), this.montageView.montage.getScreenHeight()), p);
                    return;
                }
            case VIEW:
                canvas.drawColor(Color.argb(255, 0, 0, 0));
                return;
            case HOME:
                canvas.drawColor(Color.argb(255, 0, 0, 0));
                int w = this.montageView.montage.getScreenWidth();
                int h = this.montageView.montage.getScreenHeight();
                Bitmap logo = getHomeBackground(w, h);
                if (logo != null) {
                    // Integer halves center the image: a 1000-wide image on a 1080-wide screen is
                    // drawn at x = 540 - 500 = 40.
                    canvas.drawBitmap(logo, w / 2 - logo.getWidth() / 2, h / 2 - logo.getHeight() / 2, null);
                    return;
                }
                return;
            case OFFSCREEN_RENDERING:
                canvas.drawColor(Color.argb(255, 255, 255, 255));
                return;
            case PROJECT_LOAD:
                Shader grad = new LinearGradient(0.0f, 0.0f, this.montageView.montage.getScreenWidth(), this.montageView.montage.getScreenHeight(), Color.argb(255, 127, 127, 127), Color.argb(255, 255, 255, 255), Shader.TileMode.CLAMP);
                Paint pa = new Paint();
                pa.setShader(grad);
                if (this.montageView.montage == null) {
                    BelvoTec.log("1 mMontage == null!!!");
                } else if (canvas == null) {
                    BelvoTec.log("1 canvas == null!!!!");
                } else if (pa == null) {
                    BelvoTec.log("1 paint == null!!!!");
                } else {
                    canvas.drawRect(new Rect(0, 0, this.montageView.montage.getScreenWidth(), this.montageView.montage.getScreenHeight()), pa);
                }
                // The placeholder is decoded again on every frame for as long as there are no
                // projects, since nothing caches it.
                if (this.montageView.montage.getProjectCount() == 0) {
                    Bitmap bkgrd = null;
                    try {
                        bkgrd = BitmapFactory.decodeResource(this.montageView.context.getResources(), R.drawable.no_project_background);
                    } catch (OutOfMemoryError e) {
                    }
                    if (bkgrd != null) {
                        // The image is only ever shrunk, to 90% of the width that would fit. On a
                        // 720-wide screen a 1000-wide image gives 0.72 * 0.9 = 0.648, so it
                        // becomes 648 wide with its height scaled the same way. It is then
                        // centered and moved 55 pixels down.
                        float ratioX = (float) this.montageView.montage.getScreenWidth() / bkgrd.getWidth();
                        if (ratioX < 1.0f) {
                            ratioX *= 0.9f;
                            bkgrd = Bitmap.createScaledBitmap(bkgrd, (int) (bkgrd.getWidth() * ratioX + 0.5d), (int) (bkgrd.getHeight() * ratioX + 0.5d), true);
                        }
                        canvas.drawBitmap(bkgrd, (this.montageView.montage.getScreenWidth() - bkgrd.getWidth()) / 2, (this.montageView.montage.getScreenHeight() - bkgrd.getHeight()) / 2 + 55, null);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Locks viewLayer for the whole draw and skips a layer with no width or height. A crop frame
     * is drawn only when the screen is not VIEW; in VIEW, a cropping layer is only logged.
     */
    private void drawSelection(Canvas canvas, int x, int y) {
        if (this.montageView.viewLayer != null) {
            ImageLayer il = this.montageView.viewLayer;
            synchronized (this.montageView.viewLayer) {
                if (il.getWidth() > 0 && il.getHeight() > 0) {
                    int xmid;
                    il.drawLayer(canvas, x, y);
                    if (this.montageView.montage.isScreen(ViewMode.VIEW) && il.isCropping()) {
                        BelvoTec.log("It's bad we have mMontage.isView(BelvoTec.Views.VIEW) && il.getCroppingMode() ...");
                    }
                    if (!this.montageView.montage.isScreen(ViewMode.VIEW) && il.isCropping()) {
                        Paint paint = new Paint();
                        paint.setColor(Color.RED);
                        paint.setStrokeWidth(2.0f);
                        paint.setStyle(Paint.Style.STROKE);
                        Rect r = il.getCropScreenRect();
                        RectUtils.offsetRect(r, x, y);
                        canvas.drawRect(r, paint);
                        // Each handle is an 8x8 square centered on its point. For a crop rectangle
                        // from 100 to 300 wide, the middle handles sit at x = 200.
                        xmid = (r.left + r.right) / 2;
                        int ymid = (r.top + r.bottom) / 2;
                        // handles at the corners, edge midpoints and center of the crop rectangle
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(new Rect(r.left - 4, r.top - 4, r.left + 4, r.top + 4), paint);
                        canvas.drawRect(new Rect(xmid - 4, r.top - 4, xmid + 4, r.top + 4), paint);
                        canvas.drawRect(new Rect(r.right - 4, r.top - 4, r.right + 4, r.top + 4), paint);
                        canvas.drawRect(new Rect(r.right - 4, ymid - 4, r.right + 4, ymid + 4), paint);
                        canvas.drawRect(new Rect(r.right - 4, r.bottom - 4, r.right + 4, r.bottom + 4), paint);
                        canvas.drawRect(new Rect(xmid - 4, r.bottom - 4, xmid + 4, r.bottom + 4), paint);
                        canvas.drawRect(new Rect(r.left - 4, r.bottom - 4, r.left + 4, r.bottom + 4), paint);
                        canvas.drawRect(new Rect(r.left - 4, ymid - 4, r.left + 4, ymid + 4), paint);
                        canvas.drawRect(new Rect(xmid - 4, ymid - 4, xmid + 4, ymid + 4), paint);
                    }
                }
            }
        }
    }

    /**
     * Locks the layer list for the whole pass, so other code that locks it waits until drawing is
     * done. An empty layer is skipped entirely, and no outline or crop frame is drawn for it.
     */
    private void drawLayers(Canvas canvas, int x, int y) {
        if (canvas != null) {
            synchronized (this.montageView.layers) {
                for (ImageLayer il : this.montageView.layers) {
                    if (il.getWidth() > 0 && il.getHeight() > 0) {
                        int xmid;
                        // OFFSCREEN_RENDERING draws every layer. Otherwise a layer is drawn when
                        // it is enabled or while the toolbar's primary button is active. EXPORT
                        // then overrides this and draws only enabled layers.
                        boolean draw = this.montageView.montage.isScreen(ViewMode.OFFSCREEN_RENDERING) || il.isEnabled || this.montageView.montage.mainToolbar.getPrimaryButton().isActive();
                        if (this.montageView.montage.isScreen(ViewMode.EXPORT)) {
                            draw = il.isEnabled;
                        }
                        if (draw) {
                            il.drawLayer(canvas, x, y);
                        }
                        // The condition reduces to "enabled and not EXPORT or
                        // OFFSCREEN_RENDERING". The outline is the layer's bounds mapped through
                        // its own transform matrix and then shifted by the offset.
                        if (!(this.montageView.montage.isScreen(ViewMode.EXPORT) || this.montageView.montage.isScreen(ViewMode.OFFSCREEN_RENDERING) || !il.isEnabled)) {
                            Paint p = new Paint();
                            p.setColor(Color.argb(255, 181, 230, 29));
                            p.setStrokeWidth(4.0f);
                            p.setStyle(Paint.Style.STROKE);
                            RectF r = RectUtils.mapRect(il.transform.toMatrix(il.getWidth(), il.getHeight()), il.getBoundsF());
                            RectUtils.offsetRectF(r, x, y);
                            canvas.drawRect(r, p);
                        }
                        // The crop frame and its handles are drawn whatever the screen is, so a
                        // cropping layer keeps them even in an offscreen export.
                        if (il.isCropping()) {
                            Paint paint = new Paint();
                            paint.setColor(Color.RED);
                            paint.setStrokeWidth(2.0f);
                            paint.setStyle(Paint.Style.STROKE);
                            Rect r = il.getCropScreenRect();
                            RectUtils.offsetRect(r, x, y);
                            canvas.drawRect(r, paint);
                            xmid = (r.left + r.right) / 2;
                            int ymid = (r.top + r.bottom) / 2;
                            paint.setStyle(Paint.Style.FILL);
                            canvas.drawRect(new Rect(r.left - 4, r.top - 4, r.left + 4, r.top + 4), paint);
                            canvas.drawRect(new Rect(xmid - 4, r.top - 4, xmid + 4, r.top + 4), paint);
                            canvas.drawRect(new Rect(r.right - 4, r.top - 4, r.right + 4, r.top + 4), paint);
                            canvas.drawRect(new Rect(r.right - 4, ymid - 4, r.right + 4, ymid + 4), paint);
                            canvas.drawRect(new Rect(r.right - 4, r.bottom - 4, r.right + 4, r.bottom + 4), paint);
                            canvas.drawRect(new Rect(xmid - 4, r.bottom - 4, xmid + 4, r.bottom + 4), paint);
                            canvas.drawRect(new Rect(r.left - 4, r.bottom - 4, r.left + 4, r.bottom + 4), paint);
                            canvas.drawRect(new Rect(r.left - 4, ymid - 4, r.left + 4, ymid + 4), paint);
                            canvas.drawRect(new Rect(xmid - 4, ymid - 4, xmid + 4, ymid + 4), paint);
                        }
                    }
                }
                // Draws a 1-pixel outline around the union of all layers, including disabled ones,
                // whenever the screen is not offscreen.
                if (!this.montageView.montage.isScreen(ViewMode.OFFSCREEN_RENDERING)) {
                    Paint p = new Paint();
                    p.setColor(-1728052993);
                    p.setStrokeWidth(1.0f);
                    p.setStyle(Paint.Style.STROKE);
                    RectF r = this.montageView.getLayersRect();
                    RectUtils.offsetRectF(r, x, y);
                    canvas.drawRect(r, p);
                }
            }
        }
    }

    /**
     * Draws nothing unless selectedIndex names a valid layer. The circle is centered on the shared
     * static lastTouchPoint, not on a point of this layer.
     */
    private void drawTouchIndicator(Canvas canvas) {
        if (this.montageView.isValidLayer(this.montageView.selectedIndex)) {
            ImageLayer layer = this.montageView.layers.elementAt(this.montageView.selectedIndex);
            Paint p = new Paint();
            // The touch circle color depends on whether the last stroke was a keep stroke. Both
            // values carry about half alpha, so the image shows through.
            p.setColor(layer.strokes.lastStrokeKept.booleanValue() ? 2140536832 : 2130706582);
            switch (this.montageView.editMode) {
                case AUTO:
                    // The radius is half the scaled stroke width plus 1: a width of 20 at scale
                    // 1.5 gives a diameter of 30 and a radius of 16. MANUAL gets its width from
                    // getStrokeWidth instead of the width field, and any other edit mode draws no
                    // circle.
                    float diam = layer.strokes.width * layer.transform.getScale();
                    canvas.drawCircle(ImageLayer.lastTouchPoint.x, ImageLayer.lastTouchPoint.y, (diam / 2.0f) + 1.0f, p);
                    return;
                case MANUAL:
                    float diamMan = layer.strokes.getStrokeWidth() * layer.transform.getScale();
                    canvas.drawCircle(ImageLayer.lastTouchPoint.x, ImageLayer.lastTouchPoint.y, (diamMan / 2.0f) + 1.0f, p);
                    return;
                default:
                    return;
            }
        }
    }
}
