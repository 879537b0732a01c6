/*
 * Drives the about dialog through the running app. Each test opens the dialog by command, clicks
 * its buttons, and checks the intent started, the tip shown or the log upload. startWithTips
 * leaves tips on, unlike AppTest.start. Tip dialogs then appear over the about dialog, so tests
 * that use it must find the about view among the shown dialogs. The upload test runs a LogServer
 * for one upload and stops it before the second, so the two tips come from a reply and from a
 * failure.
 */
package com.belvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import logserver.LogServer;

public class AboutTest extends AppTest {
    /**
     * The looper runs so the click's work is done before the started intent is read.
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only the
     * intent its own click started.
     */
    private String opened(View about, int button) {
        about.findViewById(button).performClick();
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void theAboutButtonsOpenHelpFeedbackAndTheMarket() throws Exception {
        start();
        app.runCommand(52);
        // With tips off, the latest alert dialog after command 52 is the about dialog, and its
        // custom view holds the buttons.
        View about = shadowOf(dialog()).getView();
        assertEquals("http://www.example.com/belvotec/help", opened(about, R.id.about_help));
        assertEquals("mailto:feedback@example.com", opened(about, R.id.about_feedback));
        assertEquals("market://details?id=com.belvotec", opened(about, R.id.about_rate));
        assertEquals("http://www.example.com/belvotec/help", opened(about, R.id.about_logo));
    }

    /** Starts with tips on: the EULA accepted and the first-time tip closed with OK. */
    private void startWithTips() {
        // Built directly rather than through start(), so surface stays null (stop() checks this)
        // and tips stay on.
        app = Robolectric.buildActivity(BelvoTec.class).setup().get();
        // The first dialog is the EULA, and accepting it brings the first-time tip that the
        // assertion checks.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Welcome!"));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Polls every 20 ms for up to 10 seconds of real time until a new dialog replaces the one
     * shown before. The upload's reply arrives in real time, so one idle() may return too early.
     * On a timeout the old message is returned and the caller's assertion fails.
     */
    private String uploadedTip(View about) throws Exception {
        AlertDialog before = dialog();
        about.findViewById(R.id.about_upload_log).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (dialog() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void theLogGoesToTheLogServerAndTheReplyPicksTheTip() throws Exception {
        startWithTips();
        app.runCommand(52);
        assertEquals("Tell us what you think: send us your feedback or upload the log.",
                shadowOf(dialog()).getMessage().toString());
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // With tips on, the tip is the latest dialog, and the about dialog is the one shown second
        // to last.
        View about = shadowOf((AlertDialog) shown.get(shown.size() - 2)).getView();
        // Stopped in finally, so a failed assertion leaves no server listening for later tests.
        LogServer server = new LogServer(8089, File.createTempFile("logs", ".txt").getPath());
        try {
            assertEquals("Thank you, the log was uploaded.", uploadedTip(about));
            assertTrue(server.received.get(0).contains("runCommand 52\n"));
        } finally {
            server.stop();
        }
        // With the server stopped the same button fails, and the tip changes to the failure
        // message.
        assertEquals("Sorry, the log could not be uploaded. Please try again later.", uploadedTip(about));
    }

    @Test
    public void afterDontShowAgainNoTipAppears() {
        startWithTips();
        app.runCommand(18);
        AlertDialog tip = dialog();
        assertEquals("The montages you save will show here.", shadowOf(tip).getMessage().toString());
        // The negative button turns tips off, so the later commands 18, 52 and 58 show no tip.
        click(tip, AlertDialog.BUTTON_NEGATIVE);
        app.onBackPressed();
        app.runCommand(18);
        app.runCommand(52);
        AlertDialog about = dialog();
        app.onBackPressed();
        app.runCommand(58);
        // Command 58 opens no new dialog, so the latest is still the about dialog.
        assertSame(about, dialog());
    }
}
