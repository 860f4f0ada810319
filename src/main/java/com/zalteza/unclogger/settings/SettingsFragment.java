/*
 * Builds the settings screen from the preferences resource, fills the server location list from
 * the configured servers, and manages the history PIN entries. The history category shows either
 * the set-PIN field or the remove-PIN field, depending on whether a PIN is stored, and change
 * listeners swap the two as the PIN is set or removed. Turning history off goes through a confirm
 * dialog that clears history and the PIN. The fragment listens to shared preference changes from
 * onCreate until onDestroy and refreshes the server location summary on each one.
 */
package com.zalteza.unclogger.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zalteza.unclogger.HistoryFragment;
import com.zalteza.unclogger.R;
import com.zalteza.unclogger.VpnBaseActivity;
import com.zalteza.unclogger.VpnBaseApplication;
import com.zalteza.unclogger.VpnBasePreferenceFragment;

/*
 * Settings fragment. Takes care of displaying and updating settings.
 */
public class SettingsFragment extends VpnBasePreferenceFragment 
	implements SharedPreferences.OnSharedPreferenceChangeListener{
	public static final String TAG = SettingsFragment.class.getName();
	
	/**
	 * Holds the PIN entries; every swap removes both PIN fields before adding one back, so one of
	 * them is shown whichever was visible before.
	 */
	private PreferenceCategory historySettings = null;
	private Preference pinRemove = null;
	private Preference pinSet = null;
	/**
	 * Cast to CheckBoxPreference in the history dialog, so the resource must declare it as a
	 * checkbox.
	 */
	private Preference historyEnable = null;
	
	/**
	 * Boolean key that turns history on or off.
	 */
	public static final String KEY_PREF_HISTORY_ENABLE= "pref_history";
	/**
	 * Key of the stored PIN string; with the "_remove" suffix it is also the key of the remove-PIN
	 * field.
	 */
	public static final String KEY_PREF_HISTORY_PIN = "pref_history_pin";
	public static final String KEY_PREF_PERSISTENT_NOTIFICATION = "pref_persistent_notification";
	public static final String KEY_PREF_NOTIFICATIONS = "pref_notifications";
	
	@Override 
	public void onCreate(final Bundle savedInstanceState)
	{
		// Without an activity the method returns before anything is loaded or registered.
		final VpnBaseActivity activity = getVpnActivity();
		
		if (activity == null) {
			return;
		}
		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		// Empties whatever is stored under the remove-PIN key on every creation; that key only
		// ever holds text typed for removal, never the PIN itself.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().
			putString(KEY_PREF_HISTORY_PIN + "_remove", "").commit();
		
		// Must come after the resource is added, because it looks up the history preferences by
		// key.
		updatePinPreference();
		PreferenceManager.getDefaultSharedPreferences(activity).
			registerOnSharedPreferenceChangeListener(this);
		
		/*
		 *  populate server list
		 */
		String savedServerLocation = PreferenceManager.getDefaultSharedPreferences(activity).
			getString("server_location", "automatic");
		
		PreferenceCategory serverPrefCat = (PreferenceCategory)findPreference("pref_key_server_settings");
		ListPreference listPreference = (ListPreference) serverPrefCat.
			findPreference("server_location");
		
		//always show automatic
		if (VpnBaseApplication.Configuration.servers.size() <= 1) {
			CharSequence[] displayList = new CharSequence[1];
			displayList[0] = "Automatic";
			CharSequence[] valueNames = new CharSequence[1];
			valueNames[0] = "automatic";
			
			listPreference.setEntries(displayList);
			listPreference.setEntryValues(valueNames);
			listPreference.setValueIndex(0);
			serverPrefCat.setEnabled(false);
		} else {
			// Entry values are the lowercased server names, and pos is the first one equal to the
			// saved location, else 0. For example, with servers "Dallas" and "London" and a saved
			// value "london", pos is 1; a saved "automatic" matches neither, so pos falls back to
			// 0.
			int pos = -1;
			CharSequence[] displayList = new CharSequence[VpnBaseApplication.Configuration.servers.size()];
			CharSequence[] entryNames = new CharSequence[VpnBaseApplication.Configuration.servers.size()];
			for (int i=0; i<VpnBaseApplication.Configuration.servers.size(); i++) {
				displayList[i] = VpnBaseApplication.Configuration.servers.get(i).name;
				entryNames[i] = VpnBaseApplication.Configuration.servers.get(i).name.toLowerCase();
				if (pos == -1 && savedServerLocation.equals(entryNames[i])) {
					pos = i;
				}
			}
			if (pos == -1) {
				pos = 0;
			}
			listPreference.setEntries(displayList);
			listPreference.setEntryValues(entryNames);
			listPreference.setValueIndex(pos);
			serverPrefCat.setEnabled(true);
		}
		// getEntry returns the display name at the index just set.
		listPreference.setSummary("Current location: " + listPreference.getEntry());
	}
	
	/**
	 * The OK button clears history and the PIN, unchecks the box and puts back a disabled set-PIN
	 * field. Cancel re-checks the box, since the change listener refused the uncheck.
	 */
	private void showHistoryClearWarning()
	{
		final VpnBaseActivity activity = getVpnActivity();
		if (activity == null) {
			return;
		}
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		
		builder.setMessage(R.string.pref_history_disable_msg).
			setTitle(R.string.pref_history_disable_title);
		
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				HistoryFragment.clear(getVpnActivity());
				
				preferences.edit()
					.putString(KEY_PREF_HISTORY_PIN, "")
					.putBoolean(KEY_PREF_HISTORY_ENABLE, false)
					.apply();
				((CheckBoxPreference)historyEnable).setChecked(false);
				
				// Both fields are removed first, so pinSet is not added twice when it was already
				// showing.
				historySettings.removePreference(pinRemove);
				historySettings.removePreference(pinSet);
				
				historySettings.addPreference(pinSet);
				
				pinSet.setEnabled(false);
			}
		});
		
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				//set the checkbox to true
				((CheckBoxPreference)historyEnable).setChecked(true);
			}
		});
		
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Pressing Done on the keyboard feeds the positive button into the preference's dialog handler
	 * and then dismisses the dialog. The typed value then takes the same path as pressing OK,
	 * including the change listeners set below.
	 */
	void setupEditTextEnterHandler(final EditTextPreference preference)
	{
		preference.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		preference.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					preference.onClick(preference.getDialog(), DialogInterface.BUTTON_POSITIVE);
					preference.getDialog().dismiss();
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Looks up the history preferences into the fields and hides the PIN field that does not
	 * apply. It also installs the listeners that keep the checkbox, the PIN fields and the stored
	 * values in step.
	 */
	private void updatePinPreference()
	{
		final VpnBaseActivity activity = getVpnActivity();
		if (activity == null) {
			return;
		}
		
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		
		historySettings = ((PreferenceCategory) 
			findPreference("pref_key_history_settings"));
		
		pinSet = historySettings.findPreference(KEY_PREF_HISTORY_PIN);
		pinRemove = historySettings.findPreference(KEY_PREF_HISTORY_PIN + "_remove");
		historyEnable = historySettings.findPreference(KEY_PREF_HISTORY_ENABLE);
		
		
		setupEditTextEnterHandler((EditTextPreference)pinSet);
		setupEditTextEnterHandler((EditTextPreference)pinRemove);
		
		// A non-empty stored PIN means a PIN is active, so only the remove field stays visible.
		if (preferences.getString(KEY_PREF_HISTORY_PIN, "").length() > 0) {
			//pin is set. show the remove box instead of the set pin box
			
			historySettings.removePreference(pinSet);
			// pinSet is detached here, but its enabled state is set now so it is correct when a
			// later swap re-adds it.
			pinSet.setEnabled(preferences.getBoolean(KEY_PREF_HISTORY_ENABLE, false));
			
		} else {
			historySettings.removePreference(pinRemove);
			pinRemove.setEnabled(preferences.getBoolean(KEY_PREF_HISTORY_ENABLE, false));
		}
		// Turning history off returns false, so the box stays checked until the dialog's OK
		// unchecks it. Turning it on shows an enabled set-PIN field. Any other pair of values is
		// accepted unchanged.
		historyEnable.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				boolean changeValue = true;
				
				boolean old = preferences.getBoolean(KEY_PREF_HISTORY_ENABLE, false);
				
				if (old == true && newValue.equals(false)) {
					showHistoryClearWarning();
					changeValue = false;
				} else if (old == false && newValue.equals(true)) {
					
					historySettings.removePreference(pinRemove);
					historySettings.removePreference(pinSet);
					historySettings.addPreference(pinSet);
					pinSet.setEnabled(true);
					changeValue = true;
				}
				
				return changeValue;
			}
		});
		
		// An empty PIN is rejected with a dialog and returning false keeps the old value. A
		// non-empty PIN swaps in the remove field and resets HistoryFragment.pinInputTimestamp to
		// 0. Returning true lets the preference store the new PIN under KEY_PREF_HISTORY_PIN.
		pinSet.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	
            	boolean changeValue = false;
            	
            	if (newValue.equals("")) {
            		new AlertDialog.Builder(getVpnActivity())
	            		.setMessage("PIN can not be empty")
	            		.setNeutralButton("Dismiss", null)
	            		.show();
            	} else {
            		//swap in pin remove
            		
            		historySettings.removePreference(pinSet);
            		historySettings.removePreference(pinRemove);
            		historySettings.addPreference(pinRemove);
            		
            		pinRemove.setEnabled(preferences.getBoolean(KEY_PREF_HISTORY_ENABLE, false));
            		
            		
            		HistoryFragment.pinInputTimestamp = 0;
            		
                    changeValue = true;
            	}
            	return changeValue;
            }

        });
		// The typed text is compared with the stored PIN. A match empties the PIN and swaps the
		// set field back in. The listener always returns false, so the typed text itself is never
		// stored.
		pinRemove.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String pinCode = preferences.getString(KEY_PREF_HISTORY_PIN, "");
				// This local shadows the historyEnable field inside this listener.
				boolean historyEnable = preferences.getBoolean(KEY_PREF_HISTORY_ENABLE, false);
				
				if (newValue.equals(pinCode)) {
					preferences.edit().putString(KEY_PREF_HISTORY_PIN, "").apply();
					historySettings.removePreference(pinRemove);
					historySettings.removePreference(pinSet);
					historySettings.addPreference(pinSet);
					pinSet.setEnabled(historyEnable);
				} else {
					new AlertDialog.Builder(getVpnActivity())
					.setMessage("Invalid PIN code")
            		.setNeutralButton("Dismiss", null)
            		.show();
				}
				
				return false;
			}
		});
		
		
	}
	
	
	@Override
	public void onDestroy() {
		// Registered in onCreate; a destroyed screen no longer hears changes.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).
			unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	/**
	 * Runs for a change to any key, but it only refreshes the server location summary.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		
		//update the summary field for the server location
		PreferenceCategory pref = (PreferenceCategory)findPreference("pref_key_server_settings");
		ListPreference listPreference = (ListPreference) pref.
			findPreference("server_location");
		
		listPreference.setSummary("Current location: " + listPreference.getEntry());
		
	}
}
