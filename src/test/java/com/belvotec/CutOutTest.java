/*
 * Tests the cut-out tools on one picked 120x120 PNG: a blue ground with a red square from 40 to 80
 * (120/3 and 240/3). Strokes are given in image pixels, mapped to screen points through the
 * layer's transform, and sent as drags. The resulting bitmap's pixels then show what was kept,
 * erased, restored or cut. Autocut runs while a loading dialog shows, so the test polls until it
 * closes. offered reads the layer bar only after a fresh frame has set the buttons' bounds.
 */
package com.belvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CutOutTest extends AppTest {
    /** A 120x120 image: blue ground, a red square from 40 to 80. */
    private ImageLayer redOnBlue() throws Exception {
        start();
        pick(57, image("cut", 120, 120, Color.BLUE, Color.RED, Bitmap.CompressFormat.PNG));
        return layer(0);
    }

    /** Draws a stroke along the image row y from x to toX. */
    private void stroke(ImageLayer layer, int x, int toX, int y) {
        // The matrix maps image pixels to screen points, so a stroke lands on the same pixels
        // wherever the layer sits and however it is scaled. For example, row 60 from 50 to 70
        // stays inside the red square.
        Matrix m = layer.transform.toMatrix(layer.getWidth(), layer.getHeight());
        float[] points = {x, y, toX, y};
        m.mapPoints(points);
        drag(points[0], points[1], points[2], points[3]);
    }

    /**
     * Scans the whole screen on a 10-pixel grid, starting at 1, for a layer-bar button whose
     * command matches. awaitFrame first makes sure the bounds come from a frame drawn after the
     * last command.
     */
    private boolean offered(int command) throws Exception {
        surface.awaitFrame();
        synchronized (surface) {   // RenderThread sets the buttons' bounds while it draws
            for (int x = 1; x < app.getScreenWidth(); x += 10) {
                for (int y = 1; y < app.getScreenHeight(); y += 10) {
                    if (app.mainToolbar.layerAt(x, y) == command) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * do-while runs the looper at least once before checking the dialog, then polls every 20 ms
     * for up to 10 seconds of real time.
     */
    private void autocut() throws Exception {
        app.runCommand(37);
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            idle();
        } while (app.loadingDialog.isShowing() && System.currentTimeMillis() < end);
        assertFalse(app.loadingDialog.isShowing());
    }

    @Test
    public void autocutKeepsWhatTheKeepStrokeMarksAndClearsTheRest() throws Exception {
        ImageLayer layer = redOnBlue();
        app.runCommand(30);
        app.runCommand(32);
        stroke(layer, 50, 70, 60);
        assertTrue(layer.hasForegroundStrokes());
        assertEquals("Now pick Remove and draw a stroke on the background.", ShadowToast.getTextOfLatestToast());
        // A keep stroke alone does not put the autocut button on the bar; the remove stroke below
        // does.
        assertFalse(offered(37));
        app.runCommand(35);
        // Command 35 takes the keep stroke away, so it is drawn again before the remove stroke.
        assertFalse(layer.hasForegroundStrokes());
        stroke(layer, 50, 70, 60);
        app.runCommand(33);
        stroke(layer, 5, 30, 10);
        assertTrue(offered(37));

        autocut();
        // (10, 100) is blue ground and ends transparent, while (60, 60) inside the kept square
        // keeps its red.
        assertEquals(0, Color.alpha(layer.getBitmap().getPixel(10, 100)));
        assertEquals(Color.RED, layer.getBitmap().getPixel(60, 60));
    }

    @Test
    public void eraseUneraseUndoAndRevert() throws Exception {
        ImageLayer layer = redOnBlue();
        app.runCommand(31);
        stroke(layer, 20, 100, 60);
        // Row 60 from 20 to 100 crosses the square's middle, while row 20 lies above the stroke
        // and stays fully opaque. The thresholds leave room for partial alpha.
        assertTrue(Color.alpha(layer.getBitmap().getPixel(60, 60)) < 50);
        assertEquals(255, Color.alpha(layer.getBitmap().getPixel(60, 20)));
        app.runCommand(32);
        stroke(layer, 20, 100, 60);
        assertTrue(Color.alpha(layer.getBitmap().getPixel(60, 60)) > 200);
        app.runCommand(35);
        // Command 35 steps back only the unerase stroke, so the erasure shows again. Command 36
        // then restores the picked pixels exactly.
        assertTrue(Color.alpha(layer.getBitmap().getPixel(60, 60)) < 50);
        app.runCommand(36);
        assertEquals(Color.RED, layer.getBitmap().getPixel(60, 60));

        app.runCommand(33);
        stroke(layer, 20, 100, 60);
        app.runCommand(38);
        app.runCommand(13);
        // The crop starts with command 13 and ends with a double tap on the layer's position. The
        // undo after it must still restore red at the centre of the cropped bitmap.
        doubleTap(layer.transform.getX(), layer.transform.getY());   // a crop keeps the undo
        app.runCommand(31);
        app.runCommand(35);
        assertEquals(Color.RED, layer.getBitmap().getPixel(layer.getWidth() / 2, layer.getHeight() / 2));
    }

    @Test
    public void aCutThatFailsSaysSoAndLeavesTheLayer() throws Exception {
        ImageLayer layer = redOnBlue();
        app.runCommand(30);
        app.runCommand(32);
        stroke(layer, 45, 75, 50);
        app.runCommand(33);
        // Both strokes lie on red pixels of the square. In this case the cut reports an error and
        // the blue ground stays as it was.
        stroke(layer, 45, 75, 70);
        autocut();
        assertEquals("Sorry, an error occurred in autocut.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.BLUE, layer.getBitmap().getPixel(10, 100));
    }
}
