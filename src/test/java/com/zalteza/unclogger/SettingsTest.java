/*
 * Tests the settings screen of MainActivity. open() reaches the screen through menu item 4 and
 * finds its preference ListView. The helpers then work on that list: shown() reads the row titles,
 * tap() clicks a row and returns the dialog it opened, and typePin() fills in a PIN dialog and
 * confirms it. Every check reads the app's default shared preferences or the preference objects
 * themselves. The first test checks the rows and the server location choice. The second covers the
 * history PIN and turning history off.
 */
package com.zalteza.unclogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.zalteza.unclogger.settings.SettingsFragment;
import com.zalteza.unclogger.utils.DatabaseOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.device.Device;

/** Job 9: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * These are the same default preferences the app writes to, so the asserts see what the screen
     * saved.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private MainActivity activity;
    private ListView list;

    @Before
    @After
    public void reset() {
        // This runs both before and after each test, so every test starts from, and leaves behind,
        // the state that HistoryTest.reset sets up.
        HistoryTest.reset();
    }

    private SettingsFragment open() {
        // The activity is reused, so a second open() only picks the menu item again; the server
        // test relies on this when it reopens after changing the server list.
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        shadowOf(activity).clickMenuItem(4);
        assertTrue(Device.waitFor(() -> activity.getCurrentFragment() instanceof SettingsFragment
                && activity.getCurrentFragment().getView() != null, 5000));
        // A preference screen draws into the list with id android.R.id.list. Its adapter can be
        // set later, which is why there is a wait.
        list = (ListView) activity.getCurrentFragment().getView().findViewById(android.R.id.list);
        assertTrue(Device.waitFor(() -> list.getAdapter() != null, 5000));
        return (SettingsFragment) activity.getCurrentFragment();
    }

    private List<String> shown() {
        // The pause lets the list catch up after a change. Category headers are rows too, which is
        // why "Notifications" appears twice in the expected titles.
        Device.run(50);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((Preference) list.getItemAtPosition(i)).getTitle().toString());
        }
        return titles;
    }

    /** The user taps the preference's row; for a dialog preference, returns its dialog. */
    private AlertDialog tap(String title) {
        // A tap that opens no dialog, such as a plain checkbox, leaves this same object as the
        // latest. In that case the method returns null instead of an old dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int i = shown().indexOf(title);
        assertTrue(title, i >= 0);
        // performItemClick needs a row view; getView with a null convertView builds a new one for
        // that position.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Device.run(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == before ? null : dialog;
    }

    /**
     * The result is the message of any new dialog shown after OK, such as an error. It is null
     * when no new dialog appears, meaning the PIN was accepted.
     */
    private String typePin(String title, String pin) {
        AlertDialog dialog = tap(title);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.run(50);
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        return answer == dialog ? null : shadowOf(answer).getMessage().toString();
    }

    @Test
    public void showsEveryPreferenceAndTheServerChoice() {
        SettingsFragment settings = open();
        // The expected order is the order of the rows, category titles included.
        assertEquals(Arrays.asList("Server", "Server location", "History", "Keep history",
                "Set PIN", "Downloads", "Private downloads", "Battery", "Battery saving",
                "Off when charging", "Stay connected when charging", "Notifications", "Notifications",
                "Persistent notification"), shown());
        ListPreference location = (ListPreference) settings.findPreference("server_location");
        assertEquals("Current location: Frankfurt", location.getSummary());

        // The location row opens a single-choice dialog; item 1 is "Virginia", which is stored as
        // the key "virginia".
        AlertDialog choice = tap("Server location");
        assertEquals(Arrays.asList("Frankfurt", "Virginia"), Arrays.asList(shadowOf(choice).getItems()));
        shadowOf(choice).clickOnItem(1);
        Device.run(50);
        assertEquals("virginia", prefs.getString("server_location", null));
        assertEquals("Current location: Virginia", location.getSummary());

        // With the second server removed, reopening must show "Automatic" and disable the location
        // choice.
        VpnBaseApplication.Configuration.servers.remove(1);
        location = (ListPreference) open().findPreference("server_location");
        assertEquals("Current location: Automatic", location.getSummary());
        assertFalse(location.isEnabled());
    }

    @Test
    public void historyPinSetRemoveAndTurningHistoryOff() {
        SettingsFragment settings = open();
        // Turning history on is a plain toggle: no dialog opens.
        assertEquals(null, tap("Keep history"));
        assertTrue(prefs.getBoolean("pref_history", false));
        // An empty PIN is refused with an error dialog instead of being saved.
        assertEquals("PIN can not be empty", typePin("Set PIN", ""));
        assertEquals(null, typePin("Set PIN", "2468"));
        assertEquals("2468", prefs.getString("pref_history_pin", ""));
        // Once a PIN is stored, the "Set PIN" row is replaced, and the PIN is then cleared through
        // "Remove PIN".
        assertFalse(shown().contains("Set PIN"));

        // A wrong PIN gives an error and leaves the stored PIN unchanged.
        assertEquals("Invalid PIN code", typePin("Remove PIN", "1357"));
        assertEquals("2468", prefs.getString("pref_history_pin", ""));
        assertEquals(null, typePin("Remove PIN", "2468"));
        assertEquals("", prefs.getString("pref_history_pin", ""));
        typePin("Set PIN", "2468");
        // This adds an entry, so that turning history off has something to delete.
        HistoryFragment.addToHistory(activity, "Video", "http://videos.example/a.mp4");
        AlertDialog ask = tap("Keep history");
        assertEquals("Turning history off deletes your history and PIN.", shadowOf(ask).getMessage());
        // The negative button cancels: history stays on and the checkbox stays checked.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.run(50);
        assertTrue(prefs.getBoolean("pref_history", false));
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_history")).isChecked());

        // Confirming turns history off, clears the PIN and disables the PIN row.
        tap("Keep history").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.run(50);
        assertFalse(prefs.getBoolean("pref_history", true));
        assertEquals("", prefs.getString("pref_history_pin", "x"));
        assertFalse(shown().contains("Remove PIN"));
        assertFalse(settings.findPreference("pref_history_pin").isEnabled());
        HistoryTest.reset();
        // After these steps the history table must hold no rows.
        assertEquals(0, new DatabaseOpenHelper(activity).getReadableDatabase()
                .query("history", null, null, null, null, null, null).getCount());
    }
}
