/*
 * Tests the problem report screen through Robolectric. Each test opens MainActivity, picks menu
 * item 5 and waits for the report fragment, then types into its fields and presses its buttons.
 * Results are read from three places: the reports held by ReportServer, the latest toast, and the
 * fragment now on screen. The server's report list and its failing flag are static and shared
 * across tests, so the list is cleared before each test and the flag is turned off after it.
 */
package com.zalteza.unclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.device.Device;
import stubs.servers.ReportServer;

/** Job 10: the problem report screen posts to the report server. */
@RunWith(RobolectricTestRunner.class)
public class ProblemReportTest {
    private MainActivity activity;

    @Before
    public void openReportScreen() {
        // The list is static, so without this reports from an earlier test would still be counted.
        ReportServer.reports.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(5);
        // The fragment swap can land after the click, so this waits for it instead of checking at
        // once.
        assertTrue(Device.waitFor(() -> activity.getCurrentFragment() instanceof ProblemReportFragment, 5000));
    }

    @After
    public void serverWorks() {
        // This runs after every test, even one that failed midway, so later tests always see a
        // working server.
        ReportServer.failing = false;
    }

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private String typed(int field) {
        return ((EditText) activity.findViewById(field)).getText().toString();
    }

    @Test
    public void sendsTheTypedReport() {
        // The leading spaces and the trailing newline are expected back unchanged, so the report
        // must carry the text exactly as typed, not trimmed.
        type(R.id.editTextDescription, "  Videos stall after a minute\n");
        type(R.id.editTextEmail, "user@mail.example");
        activity.findViewById(R.id.buttonSend).performClick();

        // A successful send needs both things: a stored report and a return to the power screen.
        assertTrue(Device.waitFor(() -> !ReportServer.reports.isEmpty()
                && activity.getCurrentFragment() instanceof PowerButtonFragment, 10000));
        Map<String, String> report = ReportServer.reports.get(0);
        assertEquals(Device.ANDROID_ID, report.get("id"));
        assertEquals("1.0", report.get("version"));
        assertEquals("  Videos stall after a minute\n", report.get("problemDescription"));
        assertEquals("user@mail.example", report.get("email"));
        // Exactly four fields are sent, the id, version, description and email, and nothing else.
        assertEquals(4, report.size());
        assertEquals("Your message is sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesBlankReportsKeepsTextOnFailureAndCancels() {
        String please = "Please describe a problem to send report.";
        activity.findViewById(R.id.buttonSend).performClick();
        assertEquals(please, ShadowToast.getTextOfLatestToast());
        // Text made only of spaces, a newline and a tab counts as blank and gets the same toast as
        // an empty field.
        type(R.id.editTextDescription, " \n\t ");
        activity.findViewById(R.id.buttonSend).performClick();
        assertEquals(please, ShadowToast.getTextOfLatestToast());
        Device.run(300);

        // From here the server refuses the post, so the screen must stay open and keep the typed
        // description so the user can try again.
        ReportServer.failing = true;
        type(R.id.editTextDescription, "No sound");
        // An empty email is still sent; only the description is required.
        type(R.id.editTextEmail, "");
        activity.findViewById(R.id.buttonSend).performClick();
        String failed = "Failed to submit report, please try again.";
        assertTrue(Device.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(activity.getCurrentFragment() instanceof ProblemReportFragment);
        assertEquals("No sound", typed(R.id.editTextDescription));
        assertEquals(0, ReportServer.reports.size());

        // Cancel goes back to the power screen and sends nothing, even with a description typed.
        activity.findViewById(R.id.buttonCancel).performClick();
        assertTrue(Device.waitFor(() -> activity.getCurrentFragment() instanceof PowerButtonFragment, 5000));
        assertEquals(0, ReportServer.reports.size());
    }
}
