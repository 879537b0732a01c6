/*
 * Saves montages and checks what comes back: the files each save writes, a reload that restores
 * every layer's size, crop, transform and text, and the list's open, rename, delete and merge
 * items. save() goes through the export screen, saveNew() first opens a one-colour image as a new
 * project, and menu() taps a project and then an item of its dialog. The list and the VIEW steps
 * both run newest first, tracked by projectIndex. Failed saves and loads end in a message dialog.
 */
package com.belvotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ProjectsTest extends AppTest {
    /** Saves the montage: Save, then a double tap on the exported image. */
    private String save() {
        // Command 23 must open EXPORT; the double tap at screen centre completes the save and
        // moves on to VIEW.
        app.runCommand(23);
        assertEquals(ViewMode.EXPORT, app.getCurrentScreen());
        doubleTap(app.getScreenWidth() / 2, app.getScreenHeight() / 2);
        assertEquals(ViewMode.VIEW, app.getCurrentScreen());
        return app.projectName;
    }

    private String saveNew(int colour) throws Exception {
        // Equal colours give a plain 90 by 60 image, and command 57 opens it as a new project, so
        // each call saves a separate montage.
        pick(57, image("saved", 90, 60, colour, colour, Bitmap.CompressFormat.PNG));
        return save();
    }

    /** Taps a project in the list, then an item of its menu. */
    private void menu(int position, int item) {
        GridView grid = (GridView) app.findViewById(R.id.gridview);
        grid.performItemClick(null, position, 0);
        idle();
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    /**
     * A project counts as saved only when all five files exist: project file, layer 0 data, layer
     * 0 resized image, full image and thumbnail; any later layers are checked by the callers.
     */
    private static boolean saved(String name) {
        return new File(MontageStorage.getProjectFilePath(name)).exists()
                && new File(MontageStorage.getLayerFilePath(name, 0)).exists()
                && new File(MontageStorage.getResizedImagePath(name, 0)).exists()
                && new File(MontageStorage.getImagePath(name)).exists()
                && new File(MontageStorage.getThumbnailPath(name)).exists();
    }

    @Test
    public void aSavedMontageLoadsBackLayerForLayer() throws Exception {
        start();
        pick(57, image("cropped", 200, 150, Color.RED, Color.BLUE, Bitmap.CompressFormat.PNG));
        app.runCommand(13);
        doubleTap(layer(0).transform.getX(), layer(0).transform.getY());   // clear of the tools on the left
        // The commands just before this leave layer 0 at 68 pixels wide, down from 200.
        assertEquals(68, layer(0).getWidth());
        pick(20, image("turned", 100, 80, Color.GREEN, Color.GREEN, Bitmap.CompressFormat.JPEG));
        app.runCommand(11);
        app.runCommand(21);
        ((EditText) shadowOf(dialog()).getView()).setText("Hi");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        String name = save();
        assertTrue(saved(name));
        assertTrue(new File(MontageStorage.getResizedImagePath(name, 1)).exists());
        ImageLayer[] before = {layer(0), layer(1), layer(2)};

        // Leaves the saved montage and opens an unrelated image, so the reload cannot pass on
        // leftover layers.
        app.onBackPressed();
        app.onBackPressed();
        pick(57, image("other", 30, 30, Color.RED, Color.RED, Bitmap.CompressFormat.PNG));
        app.runCommand(18);
        // Position 0 is the montage just saved, because the list is newest first; its menu item 0
        // loads it into VIEW.
        menu(0, 0);
        assertEquals(ViewMode.VIEW, app.getCurrentScreen());
        assertEquals(3, app.montageView.layers.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(before[i].getWidth(), layer(i).getWidth());
            assertEquals(before[i].getHeight(), layer(i).getHeight());
            assertEquals(before[i].getImageRect(), layer(i).getImageRect());
            // Floats pass through the save file, so they are compared within 0.01.
            assertEquals(before[i].transform.getX(), layer(i).transform.getX(), 0.01);
            assertEquals(before[i].transform.getY(), layer(i).transform.getY(), 0.01);
            assertEquals(before[i].transform.getRotation(), layer(i).transform.getRotation(), 0.01);
            assertEquals(before[i].transform.getScale(), layer(i).transform.getScale(), 0.01);
            assertEquals(before[i].getTextString(), layer(i).getTextString());
        }
        assertEquals(-90, layer(1).transform.getRotation(), 0.01);
        assertEquals("Hi", layer(2).getTextString());
        app.runCommand(72);
        assertEquals(ViewMode.EDIT, app.getCurrentScreen());
        assertEquals(3, app.mainToolbar.getLayerOrder().size());
    }

    @Test
    public void theListOpensRenamesDeletesMergesAndTakesASharedImage() throws Exception {
        start();
        String first = saveNew(Color.RED);
        String second = saveNew(Color.GREEN);
        String third = saveNew(Color.BLUE);
        app.runCommand(18);
        GridView grid = (GridView) app.findViewById(R.id.gridview);
        assertArrayEquals(new String[] {third, second, first}, ((ProjectAdapter) grid.getAdapter()).projectNames);
        ImageView thumbnail = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.icon_project);
        assertEquals(150, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        // Position 2 is the oldest project; item 2 of its menu asks for a new name.
        menu(2, 2);
        ((EditText) shadowOf(dialog()).getView()).setText("renamed");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(MontageStorage.getProjectFilePath(first)).exists());
        assertFalse(new File(MontageStorage.getImagePath(first)).exists());
        assertTrue(saved("renamed"));
        // The renamed project now lists first, and the other two keep their order.
        assertArrayEquals(new String[] {"renamed", third, second}, MontageStorage.listProjectNames());

        // Position 2 is now the second project; item 4 asks to confirm the delete, and the
        // negative button leaves its files.
        menu(2, 4);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(saved(second));
        menu(2, 4);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(MontageStorage.getProjectFilePath(second)).exists());
        // The grid's existing adapter drops the project without the list being reopened.
        assertEquals(2, grid.getAdapter().getCount());

        menu(0, 5);                                     // merge "renamed" ...
        grid.performItemClick(null, 1, 0);              // ... into the third
        idle();
        assertEquals(ViewMode.EDIT, app.getCurrentScreen());
        assertEquals(third, app.projectName);
        assertEquals(2, app.montageView.layers.size());
        assertEquals("", app.projectToMerge);

        Uri shared = image("shared", 50, 50, Color.RED, Color.RED, Bitmap.CompressFormat.PNG);
        Robolectric.buildActivity(BelvoTec.class).get();
        // Delivered straight to the running activity, as a share that arrives while the app is
        // open.
        app.onNewIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared));
        shadowOf(dialog()).clickOnItem(2);
        idle();
        // Item 2 left the URI waiting; tapping position 0, "renamed", adds the 50-pixel image as
        // its second layer after its one saved layer.
        grid.performItemClick(null, 0, 0);
        idle();
        assertEquals("renamed", app.projectName);
        assertEquals(2, app.montageView.layers.size());
        assertEquals(50, layer(1).getWidth());
    }

    @Test
    public void viewBrowsesTheProjectsAndDeletingGoesToTheNeighbour() throws Exception {
        start();
        String first = saveNew(Color.RED);
        String second = saveNew(Color.GREEN);
        String third = saveNew(Color.BLUE);
        assertEquals(0, app.projectIndex);
        app.runCommand(71);
        assertEquals(second, app.projectName);
        app.runCommand(71);
        assertEquals(first, app.projectName);
        // A further step stays on first: moving past the oldest does not wrap around.
        app.runCommand(71);
        assertEquals(first, app.projectName);
        app.runCommand(70);
        assertEquals(second, app.projectName);

        // Command 74 deletes the shown project once confirmed. Deleting second at index 1 shows
        // first, which moves into index 1; deleting first, now last, falls back to third at index
        // 0; deleting the only project opens the empty list.
        app.runCommand(74);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(first, app.projectName);
        assertEquals(1, app.projectIndex);
        app.runCommand(74);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(third, app.projectName);
        assertEquals(0, app.projectIndex);
        app.runCommand(74);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(ViewMode.PROJECT_LOAD, app.getCurrentScreen());
        assertEquals(0, MontageStorage.listProjectNames().length);
    }

    @Test
    public void savingNothingOrOpeningAMissingProjectSaysSo() throws Exception {
        start();
        app.runCommand(23);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("There is nothing to save"));
        ShadowAlertDialog.reset();
        app.loadProject("missing");
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("could not be found"));
        assertEquals(ViewMode.HOME, app.getCurrentScreen());
        saveNew(Color.RED);
        assertEquals(1, MontageStorage.listProjectNames().length);

        pick(57, image("full", 40, 40, Color.RED, Color.RED, Bitmap.CompressFormat.PNG));
        // Links the new project's layer 0 file to /dev/full, where every write fails for lack of
        // space; createSymbolicLink throws if the file already exists, so this needs that layer
        // unsaved so far and a system that has /dev/full.
        Files.createSymbolicLink(Paths.get(MontageStorage.getLayerFilePath(app.projectName, 0)), Paths.get("/dev/full"));
        save();   // on a full disk
        // save() still reaches VIEW, and the write error shows up as a dialog instead.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("could not be saved"));
    }
}
