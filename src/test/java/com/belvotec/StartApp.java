package com.belvotec;

import static org.junit.Assert.assertEquals;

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
        holder.awaitFrame();
        holder.detach(app);
        File png = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        holder.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("BelvoTec is on the " + app.getCurrentScreen() + " screen; its frame is in " + png);
        assertEquals(ViewMode.HOME, app.getCurrentScreen());
    }
}
