package com.belvotec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Plays the device's part for MontageView: Robolectric's surface gives no canvas, so this holder's
 * canvas draws into a screen-sized bitmap, and the surface callbacks start and stop the real
 * RenderThread.
 */
class FrameHolder implements SurfaceHolder {
    /**
     * Every lockCanvas draws into this one bitmap. Read it through pixel() while the render thread
     * runs, or directly once detach has stopped the thread.
     */
    final Bitmap frame;
    private int frames;

    FrameHolder(int width, int height) {
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Hands the view this holder and creates the surface, as the device does. */
    static FrameHolder attach(BelvoTec app) {
        FrameHolder holder = new FrameHolder(app.getScreenWidth(), app.getScreenHeight());
        // The holder is handed over before the callbacks run, and surfaceChanged gets the bitmap's
        // own size, so drawing covers the bitmap exactly.
        app.montageView.holder = holder;
        app.montageView.surfaceCreated(holder);
        app.montageView.surfaceChanged(holder, PixelFormat.RGBA_8888, app.getScreenWidth(), app.getScreenHeight());
        return holder;
    }

    void detach(BelvoTec app) {
        // Stops the render thread, so nothing writes into frame after this.
        app.montageView.surfaceDestroyed(this);
    }

    /** Waits until the render thread has posted two more frames, so one began after the call. */
    synchronized void awaitFrame() throws InterruptedException {
        // Two, not one: the next post may belong to a frame that began before this call. Only the
        // second is sure to reflect the state at the call.
        int target = frames + 2;
        // At most ten seconds, waking every 100 ms or on notifyAll, so a stalled render thread
        // fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (frames < target && System.currentTimeMillis() < end) {
            wait(100);
        }
        if (frames < target) {
            throw new AssertionError("no frame was drawn");
        }
    }

    /** A pixel of the last whole frame: RenderThread draws each frame holding this holder's lock. */
    synchronized int pixel(int x, int y) {
        return frame.getPixel(x, y);
    }

    public Canvas lockCanvas() {
        return new Canvas(frame);
    }

    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    public synchronized void unlockCanvasAndPost(Canvas canvas) {
        // Synchronized with awaitFrame, so the waiter sees the new count and wakes.
        frames++;
        notifyAll();
    }

    public void addCallback(Callback callback) {
    }

    public void removeCallback(Callback callback) {
    }

    public boolean isCreating() {
        return false;
    }

    public void setType(int type) {
    }

    public void setFixedSize(int width, int height) {
    }

    public void setSizeFromLayout() {
    }

    public void setFormat(int format) {
    }

    public void setKeepScreenOn(boolean screenOn) {
    }

    public Surface getSurface() {
        return null;
    }

    public Rect getSurfaceFrame() {
        // Matches the bitmap, so the view sizes its drawing to the size given to the constructor.
        return new Rect(0, 0, frame.getWidth(), frame.getHeight());
    }
}
