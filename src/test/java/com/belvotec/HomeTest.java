/*
 * Launches BelvoTec as the launcher does and checks its licence dialog and home screen. Accepting
 * stores "eula_1" and shows the welcome tip, after which a fresh launch shows no dialog; declining
 * makes the app call System.exit(0), which the test catches through a temporary SecurityManager.
 * The button test taps each home rectangle and reads BelvoTec.logLines, cleared before each tap,
 * for the command that tap ran.
 */
package com.belvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;

public class HomeTest extends AppTest {
    /**
     * The launcher intent makes the activity take its normal start path rather than the one for a
     * shared image.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void theEulaShowsUntilAcceptedThenTheFirstTimeTip() {
        BelvoTec first = Robolectric.buildActivity(BelvoTec.class, launcher()).setup().get();
        assertEquals("BelvoTec - 1", shadowOf(dialog()).getTitle().toString());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(first).getBoolean("eula_1", false));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Welcome!"));

        // Clears the recorded dialogs so dialog() cannot return one left over from the first
        // launch.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(BelvoTec.class, launcher()).setup();
        assertNull(dialog());
    }

    @Test
    public void decliningTheEulaEndsTheApp() {
        BelvoTec app = Robolectric.buildActivity(BelvoTec.class, launcher()).setup().get();
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so the old manager can still be put back; checkExit
        // turns System.exit into an exception holding the status, so the test process keeps
        // running.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            click(dialog(), AlertDialog.BUTTON_NEGATIVE);
            fail("the app went on");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(app.isFinishing());
    }

    @Test
    public void eachHomeButtonRunsItsCommandAndATapBesideThemNothing() throws Exception {
        start();
        int w = app.getScreenWidth();
        int h = app.getScreenHeight();
        HomeButtonLayout home = app.homeArrows;
        Rect[] buttons = {home.getLogoRect(w, h), home.getTakeRect(w, h), home.getOpenRect(w, h),
                home.getAboutRect(w, h), home.getMontagesRect(w, h)};
        // In the same order as the rectangles: logo 59, take 58, open 57, about 52, montages 18.
        int[] commands = {59, 58, 57, 52, 18};
        for (int i = 0; i < buttons.length; i++) {
            BelvoTec.logLines.clear();
            tap(buttons[i].centerX(), buttons[i].centerY());
            assertTrue("button " + commands[i], BelvoTec.logLines.contains("runCommand " + commands[i]));
        }
        assertEquals(ViewMode.PROJECT_LOAD, app.getCurrentScreen());
        app.onBackPressed();
        BelvoTec.logLines.clear();
        tap(10, 10);
        // The midpoint of the gap between the take and open buttons; together with the corner tap
        // it checks that a tap off the buttons runs nothing.
        tap(w / 2, (buttons[1].bottom + buttons[2].top) / 2);
        assertFalse(BelvoTec.logLines.toString().contains("runCommand"));
        assertEquals(ViewMode.HOME, app.getCurrentScreen());
    }
}
