package com.belvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches BelvoTec as the launcher does, lets the real
 * RenderThread draw one frame onto a phone-sized bitmap, writes it to target/start.png and prints
 * the screen the app is on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BelvoTec app = Robolectric.buildActivity(BelvoTec.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        FrameHolder holder = FrameHolder.attach(app);
        // Waits for two posts, so the saved frame began after the activity was set up.
        holder.awaitFrame();
        // Stops the render thread first, so the bitmap does not change while it is compressed.
        holder.detach(app);
        File png = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality argument has no effect.
        holder.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("BelvoTec is on the " + app.getCurrentScreen() + " screen; its frame is in " + png);
        assertEquals(ViewMode.HOME, app.getCurrentScreen());
        // the home background and the five buttons: logo, take, open, montages, about
        for (int colour : new int[] {0x23303F, 0x6A3FA0, 0x2E8B57, 0x2F6DB5, 0xD2691E, 0x20838F}) {
            // The colours are plain RGB. OR-ing in 0xFF000000 adds the full alpha that getPixel
            // returns.
            assertTrue(Integer.toHexString(colour), shows(holder.frame, 0xFF000000 | colour));
        }
    }

    private static boolean shows(Bitmap frame, int colour) {
        // Samples every fourth pixel each way, a sixteenth of the frame. A patch of colour
        // narrower than 4 pixels can be missed.
        for (int y = 0; y < frame.getHeight(); y += 4) {
            for (int x = 0; x < frame.getWidth(); x += 4) {
                if (frame.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
