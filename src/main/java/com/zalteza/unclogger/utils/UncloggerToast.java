/*
 * Shows a short toast built from the error_toast layout, stretched across the bottom of the
 * screen, with the given string resource as its text.
 */
package com.zalteza.unclogger.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalteza.unclogger.R;

public class UncloggerToast {
	public static void show(
			Context context, LayoutInflater inflater, ViewGroup parent, int message)
	{
		//display an appropriate message depending on the error type
        View layout = inflater.inflate(R.layout.error_toast,
          parent);
        // With a non-null parent, inflate attaches the layout to it and returns the parent, so the
        // lookup and setView work on the parent view.
        TextView text = (TextView) layout.findViewById(R.id.errorToastTextView);
        text.setText(message);
        //present toast with appropriate message
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
	}
}
