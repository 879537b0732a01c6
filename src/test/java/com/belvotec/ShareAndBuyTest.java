/*
 * Checks sharing a saved montage and the watermark purchase. Each montage here is a plain dark
 * green image, so watermarked() can count light pixels near the bottom right of the saved JPEG.
 * The share form's OK writes EXIF tags into that file when its box is checked, then starts a
 * chooser around an ACTION_SEND intent. IabHelper.offer and payNextPurchase set what the purchase
 * list shows and whether a purchase is paid.
 */
package com.belvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;

import org.junit.Test;

public class ShareAndBuyTest extends AppTest {
    private String saveMontage() throws Exception {
        // Red 0 and green 60 keep the ground well under the red threshold of 100 that
        // watermarked() uses.
        pick(57, image("dark", 400, 400, Color.rgb(0, 60, 0), Color.rgb(0, 60, 0), Bitmap.CompressFormat.PNG));
        app.runCommand(23);
        doubleTap(app.getScreenWidth() / 2, app.getScreenHeight() / 2);
        return app.projectName;
    }

    /** Whether the saved JPEG has light pixels where the watermark goes, on its dark ground. */
    private static boolean watermarked(String name) {
        Bitmap saved = BitmapFactory.decodeFile(MontageStorage.getImagePath(name));
        int light = 0;
        // Scans 16 rows ending 14 pixels above the bottom, across the right half minus 8 pixels; a
        // 400 by 400 image gives rows 370 to 385 and columns 200 to 391. It needs more than 20
        // pixels with red above 100, so a few stray JPEG pixels do not count.
        for (int y = saved.getHeight() - 30; y < saved.getHeight() - 14; y++) {
            for (int x = saved.getWidth() / 2; x < saved.getWidth() - 8; x++) {
                if (Color.red(saved.getPixel(x, y)) > 100) {
                    light++;
                }
            }
        }
        return light > 20;
    }

    private Intent sharedIntent() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in the chooser and is read back from its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharingWritesTheExifFieldsOnlyWhenCheckedAndSendsTheCaption() throws Exception {
        start();
        String name = saveMontage();
        app.runCommand(73);
        AlertDialog dialog = dialog();
        // The children in order: the EXIF checkbox, then the author, email and caption fields.
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        CheckBox box = (CheckBox) form.getChildAt(0);
        EditText author = (EditText) form.getChildAt(1);
        EditText email = (EditText) form.getChildAt(2);
        EditText caption = (EditText) form.getChildAt(3);
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        author.setText("Ann");
        caption.setText("Beach");
        // OK stays disabled with author and caption filled, and enables only once email is filled
        // too.
        assertFalse(ok.isEnabled());
        email.setText("ann@example.com");
        assertTrue(ok.isEnabled());
        // The box was left untouched and EXIF gets written, so it is shown checked.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        String path = MontageStorage.getImagePath(name);
        ExifInterface exif = new ExifInterface(path);
        assertEquals("Ann", exif.getAttribute(ExifInterface.TAG_ARTIST));
        // The email field lands in the EXIF user comment tag.
        assertEquals("ann@example.com", exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
        assertEquals("Beach", exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(path, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Beach", send.getStringExtra(Intent.EXTRA_TEXT));

        app.runCommand(73);
        form = (LinearLayout) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(1)).setText("Bob");
        ((CheckBox) form.getChildAt(0)).setChecked(false);
        ((EditText) form.getChildAt(3)).setText("Sunset");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Ann", new ExifInterface(path).getAttribute(ExifInterface.TAG_ARTIST));
        assertEquals("Sunset", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unpaidTheBasketListsNoProductAndMontagesAreWatermarked() throws Exception {
        start();
        app.runCommand(52);
        shadowOf(dialog()).getView().findViewById(R.id.about_unlock).performClick();
        assertTrue(shadowOf(app.purchaseStore.purchaseListDialog).getTitle().toString().startsWith("Sorry, no product available"));
        assertTrue(watermarked(saveMontage()));
    }

    @Test
    public void onlyAPaidPurchaseRemovesTheWatermark() throws Exception {
        // Registers one product so the purchase list has a row to show.
        IabHelper.offer("remove_watermark", "No watermark", "1.00 EUR", "Montages without the watermark.");
        start();
        app.runCommand(18);
        app.findViewById(R.id.header_icon_unlock).performClick();
        ListView list = (ListView) ((LinearLayout) shadowOf(app.purchaseStore.purchaseListDialog).getView()).getChildAt(0);
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.label)).getText().toString().contains("No watermark"));
        assertEquals(R.drawable.iab_item_wmark_50px, shadowOf(((ImageView) row.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId());
        list.performItemClick(row, 0, 0);
        idle();
        // The row was clicked without payNextPurchase, so the purchase stays unpaid.
        assertFalse(app.purchaseStore.isWatermarkRemoved());
        assertTrue(watermarked(saveMontage()));

        app.onBackPressed();
        app.onBackPressed();
        // Only the next purchase is paid; after command 60 the first list's row is clicked again.
        IabHelper.payNextPurchase();
        app.runCommand(60);
        list.performItemClick(row, 0, 0);
        idle();
        assertTrue(app.purchaseStore.isWatermarkRemoved());
        assertFalse(watermarked(saveMontage()));
    }
}
