/*
 * Calls UncloggerToast.show with a string resource and checks that the toast shown has its own
 * layout with that text and a short duration.
 */
package com.zalteza.unclogger;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.zalteza.unclogger.utils.UncloggerToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 17: UncloggerToast.show shows an error toast with a string resource's text. */
@RunWith(RobolectricTestRunner.class)
public class UncloggerToastTest {
    @Test
    public void showsTheErrorToastWithTheResourceText() {
        Application app = RuntimeEnvironment.getApplication();
        UncloggerToast.show(app, LayoutInflater.from(app), null, R.string.download_failed);

        Toast toast = ShadowToast.getLatestToast();
        // The text is looked up inside the toast's own view, not in a standard toast message.
        TextView text = (TextView) toast.getView().findViewById(R.id.errorToastTextView);
        assertEquals("Download failed", text.getText().toString());
        // Toast.LENGTH_SHORT is the platform's short duration constant.
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
    }
}
