package com.belvotec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.vending.billing.IabHelper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Runs BelvoTec as its user does: started by the launcher, EULA accepted, tips turned off on the
 * first tip, with a surface that the real RenderThread draws on; touches go through the window.
 * Graphics are native, so that images decode, text measures and pixels paint as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    BelvoTec app;
    FrameHolder surface;
    /**
     * Set on each DOWN and reused for every event up to the UP, as one gesture needs.
     */
    private long downTime;

    /**
     * Starts the way the launcher does.
     */
    BelvoTec start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    BelvoTec start(Intent intent) throws Exception {
        app = Robolectric.buildActivity(BelvoTec.class, intent).setup().get();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);   // accept the EULA
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);   // no more tips
        // Waits for the first frame, so the toolbar buttons have their bounds before any touch.
        surface = FrameHolder.attach(app);
        surface.awaitFrame();
        return app;
    }

    @After
    public void stop() {
        // Null when a test starts the app on its own, as startWithTips does.
        if (surface != null) {
            surface.detach(app);
        }
        // IabHelper.reset is static, so it runs after every test, whatever that test did.
        IabHelper.reset();
    }

    /**
     * The latest alert dialog shown, which may already be dismissed.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles so that the click's effects have run before the caller checks them.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock on by millis and runs whatever falls due.
     */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A touch of one finger, or of two when a second point is given. */
    void touch(int action, float... points) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // Points come as x, y pairs: 4 values give 2 pointers with ids 0 and 1, and an odd last
        // value is dropped.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[2 * i];
            coords[i].y = points[2 * i + 1];
        }
        // No meta or button state, precision 1 in x and y, and device, edge flags, source and
        // flags all 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, properties.length,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        synchronized (surface) {   // not while RenderThread draws a frame, and with it the buttons' bounds
            app.dispatchTouchEvent(event);
        }
        idle();
    }

    void tap(float x, float y) {
        // Waits 500 ms first, so this gesture stays apart from the one before.
        later(500);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void doubleTap(float x, float y) {
        later(500);
        // The second tap follows at once, with no looper time in between.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void drag(float x, float y, float toX, float toY) {
        later(500);
        touch(MotionEvent.ACTION_DOWN, x, y);
        // One move halfway, then one at the end: from x 240 to 270, the moves are at 255 and 270.
        touch(MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** An image file of one colour, with a square of another in its middle third. */
    static Uri image(String name, int width, int height, int colour, int square, Bitmap.CompressFormat format)
            throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(colour);
        Paint paint = new Paint();
        paint.setColor(square);
        // Integer division: 100 pixels wide gives a square from 33 to 66.
        canvas.drawRect(width / 3, height / 3, width * 2 / 3, height * 2 / 3, paint);
        File file = File.createTempFile(name, format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        // Quality 100; PNG is lossless and ignores it.
        bitmap.compress(format, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** Opens an image through the image pick (57, or 20 to add it to this project). */
    Intent pick(int command, Uri uri) {
        app.runCommand(command);
        // The pick activity does not run; its result, carrying the given URI, is delivered by
        // hand.
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        return pick;
    }

    ImageLayer layer(int index) {
        return app.montageView.layers.elementAt(index);
    }
}
