/*
 * Shows a problem-report form and posts its description and email to a report endpoint over the
 * activity's HTTP client. Touch and focus listeners let the description field scroll inside its
 * parent and hide the keyboard when a field loses focus. Send only calls submitReport when the
 * trimmed description is non-empty. On success the screen switches back to the power button; on
 * failure it stays on the form.
 */
package com.zalteza.unclogger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class ProblemReportFragment extends VpnBaseFragment {

    protected final static String TAG = ProblemReportFragment.class.getName();
    private static String REPORT_SUBMIT_URL = "https://reports.example/unclogger_report";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final Activity activity = getActivity();
        if(activity == null) return null;

        final View view = inflater.inflate(R.layout.problem_reporting, container, false);

        // Let the description field scroll inside its scrolling parent
        final EditText editTextDescription = (EditText) view.findViewById(R.id.editTextDescription);
        editTextDescription.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View tv, MotionEvent event) {
                // getHistorySize is 0 when there is no earlier sample in this event batch, so
                // there is nothing to compare and the parent keeps its default handling.
                if (tv.getId() == R.id.editTextDescription &&
                        event.getHistorySize() != 0) {
                    // Current y minus the most recent historical y. Example: y moving from 400 to
                    // 380 gives -20, a finger moving up.
                    final int diffY = (int) (event.getY() - event.getHistoricalY(event.getHistorySize() - 1));

                    // Negative value means the finger moved up
                    if (diffY < 0) {
                        // A finger moving up scrolls the content down, so direction 1 is checked;
                        // the EditText keeps the gesture only while it can still scroll that way.
                        if (tv.canScrollVertically(1)) {
                            // We can scroll, disallow parents to interrupt
                            tv.getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            // We cant scroll, here tv parent can interrupt
                            tv.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    } else {
                        // A finger moving down (or not moving, diffY 0) checks whether the field
                        // can scroll back up (direction -1).
                        if (tv.canScrollVertically(-1)) {
                            tv.getParent().requestDisallowInterceptTouchEvent(true);
                        } else {
                            tv.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch itself (cursor
                // placement and its own scrolling).
                return false;
            }
        });

        // Hide keyboard when switching to another View
        editTextDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs only when focus is lost, so moving into the field does not hide the
                // keyboard.
                if (v.getId() == R.id.editTextDescription && !hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        final EditText editTextEmail = (EditText) view.findViewById(R.id.editTextEmail);
        editTextEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.getId() == R.id.editTextEmail && !hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards the form by switching back to the power button screen; nothing is sent.
                switchFragment(PowerButtonFragment.class);
            }
        });

        Button buttonSend = (Button) view.findViewById(R.id.buttonSend);

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fieldDescription = getProblemDescription();
                // Trimming here only decides whether a whitespace-only description may be sent;
                // submitReport reads the fields again and sends them untrimmed.
                fieldDescription = fieldDescription.trim();
                if (!fieldDescription.isEmpty()) {
                    submitReport();
                } else {
                    Toast.makeText(activity.getBaseContext(), "Please describe a problem to send report.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    /**
     * Builds four form parameters (user id, version name, description, email) and posts them
     * asynchronously. The email can be empty, and nothing happens if there is no VPN activity.
     */
    public void submitReport() {

        final VpnBaseActivity activity = getVpnActivity();
        if (activity == null) return;

        RequestParams params = new RequestParams();
        params.put("id", activity.getVpnApplication().getUserID());
        params.put("version", activity.getVpnApplication().getVersionName());
        params.put("problemDescription", getProblemDescription());
        params.put("email", getEmail());

        Toast.makeText(activity.getBaseContext(), "Sending report...", Toast.LENGTH_SHORT).show();

        activity.getHttpClient().post(REPORT_SUBMIT_URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Success leaves the form; failure keeps it on screen, so the typed text is still
                // there for another try.
                switchFragment(PowerButtonFragment.class);
                Toast.makeText(activity.getBaseContext(), "Your message is sent.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e(TAG, "Failed to submit report: " + error.getMessage(), error);
                Toast.makeText(activity.getBaseContext(), "Failed to submit report, please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns null when the fragment has no view; otherwise the raw field text, with no trimming.
     */
    public String getProblemDescription() {

        final View view = getView();
        if (view == null) return null;

        final EditText editTextDescription = (EditText) view.findViewById(R.id.editTextDescription);
        Log.i(TAG, "\n\n" + editTextDescription.getText().toString());
        return editTextDescription.getText().toString();
    }

    /**
     * Same lookup as getProblemDescription, for the email field.
     */
    public String getEmail() {

        final View view = getView();
        if (view == null) return null;

        EditText editTextEmail = (EditText) view.findViewById(R.id.editTextEmail);
        Log.i(TAG, "\n\n" + editTextEmail.getText().toString());
        return editTextEmail.getText().toString();
    }
}
