/*
 * Shows saved history records from a SQLite "history" table as rows in a table, optionally behind
 * a PIN. onCreateView checks the history preference and then either shows the PIN dialog or calls
 * displayHistory, which builds one row view per record through displayHistoryItem. A correct PIN
 * stamps a shared static timestamp, and shouldAskPin compares it against a 60-second window so
 * that later resumes skip the prompt. Each row carries its database ID as a tag. A tap opens the
 * row or passes its URI to the activity, depending on VPN status, and a long press stores the row
 * in historyItem so the copy and delete menu actions know which row to act on. Static helpers add
 * and clear records without a fragment instance and share one lazily created DatabaseOpenHelper.
 */
package com.zalteza.unclogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalteza.unclogger.utils.DatabaseOpenHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class HistoryFragment extends VpnBaseFragment {

    private static final String TAG = HistoryFragment.class.getSimpleName();

    public static final String SOURCE = "uri";

    /**
     * Static, so every instance and the static helpers share one helper. Whichever method runs
     * first creates it with the Context that method was given.
     */
    private static DatabaseOpenHelper databaseOpenHelper = null;
    private TableLayout history;
    private TextView clearHistoryBtn;
    /**
     * The row last targeted by a long press or by a tap made while not connected. copyLink and
     * deleteHistoryItem read it, so it must be set before either runs.
     */
    private View historyItem = null;
    private ImageLoader imageLoader;
    private ClipboardManager clipboard;
    /**
     * Wall-clock millis of the last correct PIN entry. It is static, so it outlives the fragment
     * instance, and 0 means a PIN was never entered or the timer was reset.
     */
    public static long pinInputTimestamp = 0;
    private static final long PIN_EXPIRATION_MS = 60000;
    private AlertDialog pinDialog = null;
    /**
     * Stays null unless setEnableHistoryClickListener is called before onCreateView. Without it
     * the "enable history" button has no click handler.
     */
    View.OnClickListener enableHistoryListener = null;

    /**
     * Reads every row with no ORDER BY. Each row is inserted at child index 1 of the table, so the
     * last row read appears first.
     */
    private void displayHistory() {
        if (databaseOpenHelper == null) {
            databaseOpenHelper = new DatabaseOpenHelper(getActivity());
        }
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.query("history",
                new String[]{"ID", "NAME", "URL", "DATE"},
                null, null, null, null, null);
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                displayHistoryItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3));
            } while (cursor.moveToNext());
        }
        // Records the number of rows, including 0, after the loop has finished.
        VpnBaseApplication.getTracker().trackHistoryItemCount(cursor.getCount());
        cursor.close();
    }

    class HistoryItem {
        String name;
        String url;
        String date;

        public HistoryItem(String name, String url, String date) {
            this.name = name;
            this.url = url;
            this.date = date;
        }
    }

    /**
     * Inserts one record without needing a fragment and does not refresh any visible table. DATE
     * is stored as Date.toString() text and is later shown exactly as stored.
     */
    public static void addToHistory(Context context, String name, String fullUri) {
        if (databaseOpenHelper == null) {
            databaseOpenHelper = new DatabaseOpenHelper(context);
        }
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("NAME", name);
        values.put("URL", fullUri);
        values.put("DATE", (new Date()).toString());
        db.insert("history", null, values);
    }

    /**
     * All four conditions must hold. For example, if a PIN was entered at time t, a check at
     * t+30000 returns false and a check at t+60001 returns true. After resetPinTimer the elapsed
     * time is the whole epoch time, so it returns true. With no attached activity it never asks.
     */
    private boolean shouldAskPin() {
        Activity activity = getActivity();
        if (activity !=  null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean historyEnabled = settings.getBoolean("pref_history", false);
            boolean isPinSet = !settings.getString("pref_history_pin", "").isEmpty();
            return historyEnabled && isPinSet && isCurrentFragment() && ((new Date()).getTime() - pinInputTimestamp > PIN_EXPIRATION_MS);
        } else {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check for a dialog that is already showing prevents a second PIN prompt when the
        // fragment resumes while one is open.
        if (shouldAskPin()) {
            if (pinDialog != null && pinDialog.isShowing()) {
                Log.i(TAG, "pinDialog is non null and is now displayed");
            } else {
                reattach();
            }
        }
    }

    /**
     * Setting the timestamp to 0 makes the next shouldAskPin call exceed the 60000 ms window, so
     * the PIN is requested again.
     */
    public static void resetPinTimer() {
        pinInputTimestamp = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }

        View v = inflater.inflate(R.layout.activity_history, container, false);

        history = (TableLayout) v.findViewById(R.id.historyTableScrollView);
        // The clear/enable button is looked up inside the history table itself.
        clearHistoryBtn = (TextView)history.findViewById(R.id.clearHistoryTextView);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

        imageLoader = ImageLoader.getInstance();
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        // With history disabled, no rows are loaded and the button is relabelled to enable history
        // instead of clearing it.
        boolean historyEnabled = sharedPref.getBoolean("pref_history", false);
        if (historyEnabled) {
            clearHistoryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VpnBaseApplication.getTracker().trackEvent("History", "Clear");
                    // Deletes only the database rows. The row views already shown are not removed
                    // by clear itself.
                    clear(getVpnActivity());
                    reattach();
                }
            });
            // Rows are loaded only after a correct PIN; until then the table stays empty.
            if (shouldAskPin()) {
                showPinDialog();
            } else {

                displayHistory();
            }
        } else {
            clearHistoryBtn.setText(R.string.enable_history_btn);
            if (enableHistoryListener != null) {
                clearHistoryBtn.setOnClickListener(enableHistoryListener);
            }
        }
        VpnBaseApplication.getTracker().trackActivity(this);
        return v;
    }

    private void showPinDialog() {
        final Activity activity = getVpnActivity();
        if (activity == null) {
            return;
        }
        // The stored PIN is read once, when the dialog is built, and each OK press compares
        // against that value.
        final String pinCode = PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_history_pin", "");
        if (pinDialog != null && pinDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setTitle("Please enter PIN code");
        final View pinDialogLayout = LayoutInflater.from(activity).inflate(R.layout.pin_dialog, null);
        final EditText pinInput = (EditText) pinDialogLayout.findViewById(R.id.pin_dialog_input);
        ad.setView(pinDialogLayout);
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = ((EditText) pinDialogLayout.findViewById(R.id.pin_dialog_input)).getText().toString();
                // On a wrong PIN, pinDialog is replaced by an error dialog whose Dismiss button
                // leaves for PowerButtonFragment. Its own dismiss listener clears the field so
                // that a later showPinDialog is not blocked.
                if (!input.equals(pinCode)) {
                    pinDialog = new AlertDialog.Builder(activity).setMessage("Invalid PIN code").
                            setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switchFragment(PowerButtonFragment.class);
                                }
                            }).create();
                    pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            pinDialog = null;
                        }
                    });
                    pinDialog.show();
                } else {
                    // On success the timestamp is set before displayHistory, so the outer dismiss
                    // listener's shouldAskPin check returns false and the user stays on this
                    // screen.
                    pinDialog = null;
                    pinInputTimestamp = (new Date()).getTime();
                    displayHistory();
                }
            }
        });
        ad.setNegativeButton("Cancel", null);
        pinDialog = ad.create();
        // This runs whenever the prompt closes, whether by OK, Cancel or back. After Cancel or a
        // wrong PIN the timestamp has not changed, so shouldAskPin is still true and the user is
        // sent to PowerButtonFragment.
        pinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (shouldAskPin() && isCurrentFragment()) {
                    switchFragment(PowerButtonFragment.class);
                }
            }
        });
        pinInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // && binds tighter than ||, so this reads as (event not null and key is Enter) or
                // action is Done. Returning false keeps the default editor handling after the OK
                // click.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                return false;
            }
        });
        // Opens the soft keyboard together with the dialog so the PIN can be typed straight away.
        pinDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        pinDialog.show();
    }


    /**
     * The ID is stored as the row's tag so that deleteHistoryItem can delete the matching record.
     * registerForContextMenu makes a long press call onCreateContextMenu with this row.
     */
    public void displayHistoryItem(final int id, final String name, final String url, String date) {
        Activity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            View historyRow = inflater.inflate(R.layout.history_row, null);
            historyRow.setTag(id);

            ImageView iv = (ImageView) historyRow.findViewById(R.id.iconImageView);
            // getIconUrl returns null for a URL that cannot be parsed, and that null is passed on
            // to the image loader.
            imageLoader.displayImage(getIconUrl(url), iv);

            TextView nameTextView = (TextView) historyRow.findViewById(R.id.nameTextView);
            TextView urlTextView = (TextView) historyRow.findViewById(R.id.urlTextView);
            TextView timestampTextView = (TextView) historyRow.findViewById(R.id.dateTextView);

            nameTextView.setText(name);
            urlTextView.setText(url);
            timestampTextView.setText(date);

            // Index 1 keeps whatever sits at index 0 of the table, such as the clear button row,
            // above all history rows.
            history.addView(historyRow, 1);
            registerForContextMenu(historyRow);

            // handle click to activate item
            historyRow.setOnClickListener(new HistoryOnClickListener(url, name, historyRow));
        }
    }

    /**
     * Holds one row's URL, title and view so that a tap can reopen that entry.
     */
    private class HistoryOnClickListener implements View.OnClickListener {

        private String source;
        private String name;
        private View historyRow;
        public HistoryOnClickListener(String source, String name, View historyRow) {
            this.source = source;
            this.name = name;
            this.historyRow = historyRow;
        }

        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity != null) {
                VpnBaseApplication.getTracker().trackEvent("History", "Click", source);
                // Only CONNECTED opens the video screen directly. For any other status the row is
                // kept in historyItem, and handleUri() is called unless the status is CONNECTING.
                if (UncloggerVpnService.liveVpnStatus == UncloggerVpnService.VPN_STATUS_CONNECTED) {
                    final Intent intent = new Intent(activity, VideoActivity.class);
                    // run as normal
                    intent.putExtra(HistoryFragment.SOURCE, source);
                    intent.putExtra("title", name);
                    intent.putExtra("fromHistory", true);
                    startActivity(intent);
                } else {
                    // we stash the context menu target row for later
                    historyItem = historyRow;
                    if (UncloggerVpnService.liveVpnStatus != UncloggerVpnService.VPN_STATUS_CONNECTING) {
                        ((MainActivity) activity).handleUri(Uri.parse(source), false, true);
                    }
                }
            }
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,  ContextMenu.ContextMenuInfo menuInfo) {
        Activity activity = getActivity();
        if (activity != null) {
            // Stores the long-pressed row so the menu actions chosen next operate on it.
            historyItem = v;
            menu.setHeaderTitle(R.string.history_menu_title);
            super.onCreateContextMenu(menu, v, menuInfo);
            activity.getMenuInflater().inflate(R.menu.history_menu, menu);
        }
    }

    /**
     * A null context does nothing. Otherwise every record is deleted, with no condition.
     */
    public static void clear(Context ctx) {
        if (ctx != null) {
            if (databaseOpenHelper == null) {
                databaseOpenHelper = new DatabaseOpenHelper(ctx);
            }
            SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
            db.delete("history", null, null);
        }
    }

    /* Handles item selections */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.history_menu_delete_item:
                deleteHistoryItem();
                return true;
            case R.id.history_menu_copy_item:
                copyLink();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    private void copyLink() {
        // Reads the URL shown on the stored row, which is the URL column value set in
        // displayHistoryItem. The clip label is SOURCE ("uri").
        String uri = (String) ((TextView)historyItem.findViewById(R.id.urlTextView)).getText();
        ClipData clip = ClipData.newPlainText(SOURCE, uri);
        clipboard.setPrimaryClip(clip);
    }

    private void deleteHistoryItem() {
        VpnBaseActivity activity = getVpnActivity();
        if (activity != null) {
            if (databaseOpenHelper == null) {
                databaseOpenHelper = new DatabaseOpenHelper(activity);
            }
            // The tag set in displayHistoryItem gives the record ID, which is passed as a bound
            // argument rather than built into the WHERE text.
            Integer id = (Integer) historyItem.getTag();
            SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
            db.delete("history", "ID = ?",
                    new String[]{id.toString()});
            // The view is removed after the delete, so the table and the database both lose the
            // entry.
            history.removeView(historyItem);
        }
    }

    private String getIconUrl(final String source) {
        String iconUrl = null;
        try {
            URL url = new URL(source);
            iconUrl = "https://plus.google.com/_/favicon?domain=" + url.getHost();
        } catch (MalformedURLException e) {
        }
        Log.i(TAG, "fetching fav icon: " + iconUrl);
        return iconUrl;
    }

    /**
     * Must be called before onCreateView, because the listener is attached only while the view is
     * being created.
     */
    public void setEnableHistoryClickListener(View.OnClickListener listener) {
        enableHistoryListener = listener;
    }
}
