/*
 * Tests editing on the montage screen by touch and by command. threeLayers builds two picked
 * images and a text layer and drags each to a known place. The tests then tap, drag, pinch and
 * rotate at screen points worked out from those places. Assertions read the layers' transforms,
 * sizes and strokes, the toolbar's layer order and checked buttons, and pixels of the frame that
 * RenderThread drew into the FrameHolder. Every tap and drag first advances the clock half a
 * second; doubleTap alone sends two taps without that gap.
 */
package com.belvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditTest extends AppTest {
    /** Three layers: two 100x100 images at (150, 250) and (200, 250), a text at (240, 600). */
    private void threeLayers() throws Exception {
        start();
        pick(57, image("red", 100, 100, Color.RED, Color.RED, Bitmap.CompressFormat.PNG));
        pick(20, image("blue", 100, 100, Color.BLUE, Color.BLUE, Bitmap.CompressFormat.PNG));
        addText("Hi");
        surface.awaitFrame();
        float[][] places = {{150, 250}, {200, 250}, {240, 600}};
        for (int i = 0; i < 3; i++) {
            // Layer buttons are 54 px apart, so button i has its middle at (27 + 54i, 27).
            tap(27 + 54 * i, 27);   // its layer button
            assertEquals(i, app.montageView.selectedIndex);
            // A drag on empty screen moves the selected layer by the drag's offset. Dragging by
            // the gap between the wanted and current position puts the layer exactly at its place;
            // for example, a layer at (240, 400) reaches (150, 250) with a drag ending at (150,
            // 250).
            drag(240, 400, 240 + places[i][0] - layer(i).transform.getX(), 400 + places[i][1] - layer(i).transform.getY());
        }
        // The wait makes the next pixel and bounds reads come from a frame with all three layers
        // placed.
        surface.awaitFrame();
    }

    private void addText(String text) {
        // The text dialog's view is the EditText itself, and OK adds the layer.
        app.runCommand(21);
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void tapsSelectDragsMovePinchesZoomAndARotationLocksCrop() throws Exception {
        threeLayers();
        // The images span 100 to 200 and 150 to 250 on x. So x = 120 hits only layer 0, x = 230
        // only layer 1, and (250, 570) hits the text at (240, 600).
        tap(120, 250);
        assertEquals(0, app.montageView.selectedIndex);
        tap(230, 250);
        assertEquals(1, app.montageView.selectedIndex);
        tap(250, 570);
        assertEquals(2, app.montageView.selectedIndex);
        assertTrue(layer(2).isEnabled);
        assertFalse(layer(0).isEnabled);
        surface.awaitFrame();
        int outline = Color.rgb(181, 230, 29);   // the green outline of the checked layer button
        // Only the selected layer's button has the green outline at its left edge, x = 2 + 54i.
        assertEquals(outline, surface.pixel(2 + 54 * 2, 27));
        assertFalse(outline == surface.pixel(2 + 54 * 1, 27));

        tap(230, 250);
        later(500);
        // At x = 175 both images overlap. The touch held 1.1 seconds is a long tap, and its
        // dialog's OK selects layer 0, the one below.
        touch(MotionEvent.ACTION_DOWN, 175, 250);   // a long tap where layer 0 lies below 1
        later(1100);
        touch(MotionEvent.ACTION_UP, 175, 250);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, app.montageView.selectedIndex);

        // A drag of (10, 20) moves only the selected layer 0, from (150, 250) to (160, 270); layer
        // 1 stays at 200.
        drag(300, 450, 310, 470);
        assertEquals(160, layer(0).transform.getX(), 0.01);
        assertEquals(270, layer(0).transform.getY(), 0.01);
        assertEquals(200, layer(1).transform.getX(), 0.01);

        later(500);
        touch(MotionEvent.ACTION_DOWN, 300, 500);
        // The second pointer goes down at index 1. Spreading the two from 100 px apart to 150 px
        // scales the layer by 150 / 100 = 1.5.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 500, 400, 500);
        touch(MotionEvent.ACTION_MOVE, 275, 500, 425, 500);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 275, 500, 425, 500);
        touch(MotionEvent.ACTION_UP, 275, 500);
        assertEquals(1.5, layer(0).transform.getScale(), 0.01);

        // Command 16 shows the status hint and turns sideways drags into rotation: this 30 px drag
        // gives 30 degrees.
        app.runCommand(16);
        idle();
        TextView status = (TextView) app.findViewById(R.id.status);
        assertEquals("Drag sideways to rotate", status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
        drag(240, 400, 270, 400);
        assertEquals(30, layer(0).transform.getRotation(), 0.01);
        // At 30 degrees the crop button is checked and command 13 starts no crop. After command 11
        // leaves the rotation at -90 the button is unchecked and 13 crops.
        assertTrue(app.mainToolbar.isLayerChecked(13));
        app.runCommand(13);
        assertFalse(layer(0).isCropping());
        app.runCommand(11);
        assertEquals(-90, layer(0).transform.getRotation(), 0.01);
        assertFalse(app.mainToolbar.isLayerChecked(13));
        app.runCommand(13);
        assertTrue(layer(0).isCropping());

        app.runCommand(30);
        // The first back returns from the mode of command 30 to COMP; the second leaves editing
        // for the home screen.
        app.onBackPressed();
        assertEquals(ViewMode.EDIT, app.getCurrentScreen());
        assertEquals(EditMode.COMP, app.montageView.getMode());
        app.onBackPressed();
        assertEquals(ViewMode.HOME, app.getCurrentScreen());
    }

    @Test
    public void theCropHandlesMoveTheRectAndADoubleTapCrops() throws Exception {
        threeLayers();
        tap(120, 250);
        app.runCommand(13);
        // The drag moves the handle 22.5 px up and left from (133, 233), and the double tap then
        // crops the image to 57x57.
        drag(133, 233, 110.5f, 210.5f);   // the top left handle, from (33, 33) to (10.5, 10.5)
        doubleTap(120, 250);
        assertEquals(57, layer(0).getWidth());
        assertEquals(57, layer(0).getHeight());
        assertFalse(layer(0).isCropping());
    }

    @Test
    public void turnFlipDuplicateAndDelete() throws Exception {
        threeLayers();
        tap(230, 250);
        app.runCommand(11);
        app.runCommand(12);
        app.runCommand(14);
        assertEquals(-90, layer(1).transform.getRotation(), 0.01);
        assertTrue(layer(1).transform.getFlipX());
        assertTrue(layer(1).transform.getFlipY());
        app.runCommand(30);
        app.runCommand(32);
        drag(180, 250, 220, 250);   // a Keep stroke
        app.runCommand(34);
        app.runCommand(38);
        // Kept as text to show, after the copy is cropped, that the original's strokes did not
        // change.
        String strokes = layer(1).strokes.strokes.toString();

        app.runCommand(15);
        // Command 15 appends a copy of layer 1 as layer 3 and selects it. The copy sits 50 px
        // right of and below (200, 250), and its brush is LARGE.
        assertEquals(4, app.montageView.layers.size());
        assertEquals(3, app.montageView.selectedIndex);
        assertEquals(250, layer(3).transform.getX(), 0.01);
        assertEquals(300, layer(3).transform.getY(), 0.01);
        assertEquals(app.montageView.layers, app.mainToolbar.getLayerOrder());
        assertEquals(BrushSize.LARGE, layer(3).getBrush());
        app.runCommand(13);
        doubleTap(250, 300);   // cropping the copy leaves the original's stroke
        assertEquals(34, layer(3).getWidth());
        assertEquals(strokes, layer(1).strokes.strokes.toString());

        // (220, 230) lies in layer 1 but outside the cropped copy, 34 px wide around x = 250, so
        // layer 1 is selected.
        tap(220, 230);
        app.runCommand(17);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(4, app.montageView.layers.size());
        app.runCommand(17);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The negative button kept all four layers. After the delete the copy moves to index 2 and
        // keeps the -90 turn.
        assertEquals(3, app.montageView.layers.size());
        assertEquals(app.montageView.layers, app.mainToolbar.getLayerOrder());
        assertEquals(-90, layer(2).transform.getRotation(), 0.01);
    }

    @Test
    public void anEmptyTextIsALayerAndItsTextCanBeEdited() throws Exception {
        start();
        // An empty text still makes a layer and a toolbar button, and command 22 edits it through
        // the same kind of dialog.
        addText("");
        assertEquals(1, app.montageView.layers.size());
        assertTrue(layer(0).hasTextLayer());
        assertEquals(1, app.mainToolbar.getLayerOrder().size());
        app.runCommand(22);
        ((EditText) shadowOf(dialog()).getView()).setText("Hello");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Hello", layer(0).getTextString());
    }

    @Test
    public void theLayerLimitRefusesTheNextLayer() throws Exception {
        start();
        for (int i = 0; i < 7; i++) {
            pick(20, image("layer", 40, 40, Color.RED, Color.RED, Bitmap.CompressFormat.PNG));
        }
        assertEquals(7, app.montageView.layers.size());
        // reset clears the earlier dialogs, so dialog() returns only the refusal shown for the
        // eighth pick.
        ShadowAlertDialog.reset();
        pick(20, image("layer", 40, 40, Color.RED, Color.RED, Bitmap.CompressFormat.PNG));
        assertEquals(7, app.montageView.layers.size());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("Maximum number of layers reached"));
    }
}
