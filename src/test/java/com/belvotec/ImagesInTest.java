/*
 * Checks how images enter the app: the camera and open commands, a shared ACTION_SEND stream, and
 * files that cannot be read. Camera and open each replace the montage with a project of just that
 * image, shown in EDIT with that layer first in the toolbar order. A shared image raises a
 * four-item chooser that starts a new montage, adds to the current one, waits for a project picked
 * in the list, or drops the image.
 */
package com.belvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ImagesInTest extends AppTest {
    @Test
    public void aPhotoOrAnOpenedImageStartsANewProjectOfJustThatLayer() throws Exception {
        start();
        app.runCommand(58);
        Intent camera = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write photo.jpg in the app directory, and the app reads the photo
        // back from that same path.
        assertEquals(MontageStorage.getAppDirectoryPath() + "photo.jpg", output.getPath());
        // Puts a 300 by 200 JPEG where the camera would write, so the result handler has a real
        // file to decode.
        Files.copy(new File(image("photo", 300, 200, Color.GREEN, Color.RED, Bitmap.CompressFormat.JPEG).getPath()).toPath(),
                new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data, so the photo can only be found through the output path.
        shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        assertEquals(ViewMode.EDIT, app.getCurrentScreen());
        assertEquals(1, app.montageView.layers.size());
        assertEquals(300, layer(0).getWidth());
        assertEquals(200, layer(0).getHeight());
        assertEquals(layer(0), app.mainToolbar.getLayerOrder().get(0));

        app.onBackPressed();
        assertEquals(ViewMode.HOME, app.getCurrentScreen());
        Intent pick = pick(57, image("wide", 4000, 100, Color.BLUE, Color.RED, Bitmap.CompressFormat.PNG));
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Still one layer: opening an image starts a new project instead of adding to the photo's.
        assertEquals(1, app.montageView.layers.size());
        assertEquals(app.getMaxLayerSize(), layer(0).getWidth());
        // The 4000 by 100 image is cut to getMaxLayerSize wide and 40 high; keeping its 40:1
        // shape, that height fits a width of 1600.
        assertEquals(40, layer(0).getHeight());
        assertEquals(1, app.mainToolbar.getLayerOrder().size());
    }

    @Test
    public void aSharedImageGoesWhereTheUserChooses() throws Exception {
        Uri shared = image("shared", 120, 80, Color.BLUE, Color.RED, Bitmap.CompressFormat.PNG);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared);
        ActivityController<BelvoTec> controller = Robolectric.buildActivity(BelvoTec.class, send).setup();
        app = controller.get();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);   // the EULA first
        shadowOf(dialog()).clickOnItem(0);              // a new montage
        idle();
        assertEquals(ViewMode.EDIT, app.getCurrentScreen());
        assertEquals(1, app.montageView.layers.size());
        assertNull(app.intentUri);

        // Delivers the same share again to the running activity, which asks once more.
        controller.newIntent(send);
        shadowOf(dialog()).clickOnItem(1);              // this montage
        idle();
        assertEquals(2, app.montageView.layers.size());
        assertEquals(2, app.mainToolbar.getLayerOrder().size());

        controller.newIntent(send);
        shadowOf(dialog()).clickOnItem(3);              // cancel
        idle();
        assertNull(app.intentUri);
        assertEquals(2, app.montageView.layers.size());

        controller.newIntent(send);
        shadowOf(dialog()).clickOnItem(2);              // another montage: pick it in the list
        idle();
        assertEquals(ViewMode.PROJECT_LOAD, app.getCurrentScreen());
        // Another montage keeps the URI in intentUri for the project picked next, and adds nothing
        // yet.
        assertEquals(shared, app.intentUri);
        assertEquals(0, app.montageView.layers.size());
    }

    @Test
    public void anUnreadableImageAddsNothingAndTheAppGoesOn() throws Exception {
        start();
        // Text saved under a .png name, so a file whose name looks right still fails to decode.
        File text = File.createTempFile("notes", ".png");
        Files.write(text.toPath(), "not an image".getBytes());
        pick(57, Uri.fromFile(text));
        assertEquals("Sorry, this image could not be read.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.montageView.layers.size());
        pick(20, Uri.fromFile(new File(text.getParent(), "missing.png")));
        assertEquals(0, app.montageView.layers.size());
        // The same command still adds a readable image after the two failures.
        pick(20, image("good", 64, 48, Color.BLUE, Color.RED, Bitmap.CompressFormat.PNG));
        assertEquals(1, app.montageView.layers.size());
    }
}
