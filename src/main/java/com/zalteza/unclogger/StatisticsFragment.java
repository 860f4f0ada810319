/*
 * Shows a boost gauge and live traffic figures for the VPN connection. onCreateView binds the
 * views and sizes the gauge and text from the screen height. It then sets a starting boost and
 * starts two polling chains on handler. One fetches effectiveness JSON from the gateway about once
 * a second and turns it into a boost percentage; the other refreshes the time and byte counters
 * every 100 ms, and each chain reschedules itself only while isCurrentFragment() is true.
 * setBoostValue animates the bar in two phases, up to 100% and then past it, and stores the value
 * that updateStats uses to estimate saved bytes.
 */
package com.zalteza.unclogger;

import android.animation.Animator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsFragment extends VpnBaseFragment {
    /**
     * Milliseconds for a full 100-point sweep; each animation phase scales it by the number of
     * points it covers.
     */
    private static final int ANIMATION_DURATION = 1000;

    private ProgressBar boostBar = null;
    private CircleGlow boostGlow = null;
    private TextView boostText = null;
    private TextView boostLabel = null;

    private TextView receivedText = null;
    private TextView sentText = null;
    private TextView savedText = null;
    private TextView timeText = null;

    private TextView receivedLabel;
    private TextView sentLabel;
    private TextView savedLabel;
    private TextView timeLabel;

    /**
     * Bound to the looper of the thread that constructs the fragment; both polling chains and the
     * boost updates are posted through it.
     */
    public Handler handler = new Handler();

    /**
     * Last boost passed to setBoostValue, where 100 means no gain; updateStats reads it to scale
     * received bytes into saved bytes.
     */
    private int boostValue = 0;

    /**
     * Read from the application in onCreateView, before the first poll builds its URL from it.
     */
    private String gatewayAddress = null;

    private void getBoostValue() {
        getBoostValueLoop();
    }

    /**
     * Each request schedules the next one only after its response or failure arrives, so polls
     * never overlap and the interval is one second plus the request time.
     */
    private void getBoostValueLoop() {
        // The three weights sum to 1, so total is a weighted average of the three effectiveness
        // figures, with images counting most.
        final double wimg = 0.8;
        final double wjs = 0.1;
        final double wcss = 0.1;

        VpnBaseApplication.getHttpClient().get("http://" + gatewayAddress + ":8125", new AsyncHttpResponseHandler() {
            // Once the fragment is no longer current, nothing is posted and the chain ends.
            void repeat() {
                if (isCurrentFragment()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getBoostValueLoop();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    final double js = obj.getJSONObject("javascript").getDouble("effectiveness");
                    final double css = obj.getJSONObject("css_filter").getDouble("effectiveness");
                    final double img = obj.getJSONObject("image_rewrite").getDouble("effectiveness");

                    final double total = wimg * img + wjs * js + wcss * css;

                    // setBoostValue touches views and starts animators, so it is posted to run on
                    // the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: image 0.5, script 0.2 and css 0 give total 0.4 + 0.02 =
                            // 0.42, so the boost is 100 + 21 = 121; all three at 1 would give 150.
                            setBoostValue((int) Math.round(100 + 50 * total));
                        }
                    });
                } catch (JSONException e) {
                    // A malformed body or a missing key leaves the boost unchanged but keeps the
                    // polling going.
                    repeat();
                    return;
                }
                repeat();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                repeat();
            }
        });
    }

    private void getLocalStatistics() {
        getLocalStatisticsLoop();
    }

    /**
     * updateStats runs before the check, so one refresh happens even after the fragment stops
     * being current.
     */
    private void getLocalStatisticsLoop() {
        this.updateStats();
        if (isCurrentFragment()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getLocalStatisticsLoop();
                }
            }, 100);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Stays null if there is no activity; in that case no views are bound and neither polling
        // chain starts.
        View rootView = null;

        final VpnBaseActivity activity = getVpnActivity();
        if (activity != null) {
            gatewayAddress = activity.getVpnApplication().getGatewayAddress();

            rootView = inflater.inflate(R.layout.stats, container, false);

            boostBar = (ProgressBar) rootView.findViewById(R.id.boost);
            boostGlow = (CircleGlow) rootView.findViewById(R.id.boostGlow);
            boostText = (TextView) rootView.findViewById(R.id.boostText);
            boostLabel = (TextView) rootView.findViewById(R.id.boostLabel);

            receivedText = (TextView) rootView.findViewById(R.id.receivedValue);
            sentText = (TextView) rootView.findViewById(R.id.sentValue);
            savedText = (TextView) rootView.findViewById(R.id.savedValue);
            timeText = (TextView) rootView.findViewById(R.id.timeValue);

            timeLabel = (TextView) rootView.findViewById(R.id.timeLabel);
            receivedLabel = (TextView) rootView.findViewById(R.id.receivedLabel);
            sentLabel = (TextView) rootView.findViewById(R.id.sentLabel);
            savedLabel = (TextView) rootView.findViewById(R.id.savedLabel);

            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            RelativeLayout.LayoutParams boostBarParams = (RelativeLayout.LayoutParams) boostBar.getLayoutParams();
            Rect boundsBoostValue = new Rect();

            // The current text height of sentText serves as the line-height unit in the scale
            // below.
            sentText.getPaint().getTextBounds((String) sentText.getText(), 0, sentText.length(), boundsBoostValue);

            // Every operand is an int, so the division is integer and remains is a whole number:
            // with a 1920 px tall screen, a 400 px bar, a 20 px margin and 30 px text, 960 / (960
            // - 620) gives 2. A zero denominator throws ArithmeticException.
            final double remains = size.y / 2 / (size.y / 2 - (boostBarParams.height + 2 * boostBarParams.bottomMargin + 6 * boundsBoostValue.height()));

            // Bar and glow become squares with a side of the screen height over 2.5, e.g. 768 px
            // on a 1920 px screen.
            final int newSize = (int) Math.round(size.y / 2.5);
            boostBarParams.height = newSize;
            boostBarParams.width = newSize;
            boostBar.setLayoutParams(boostBarParams);

            final RelativeLayout.LayoutParams boostGlowParams = (RelativeLayout.LayoutParams) boostGlow.getLayoutParams();
            boostGlowParams.height = newSize;
            boostGlowParams.width = newSize;
            boostGlow.setLayoutParams(boostGlowParams);

            // With remains at 2 the factor is 2 * 0.8 / 2 = 0.8 of the current size. getTextSize
            // gives pixels, so the new size is set in pixels too.
            boostText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (boostText.getTextSize() * remains * 0.8 / 2));
            boostLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (boostLabel.getTextSize() * remains * 0.8 / 2));

            // The same factor as above, rounded once so all eight statistic views share one pixel
            // size.
            final int localStatsTextSize = (int) Math.round(receivedText.getTextSize() * remains * 0.8 / 2);

            receivedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, localStatsTextSize);
            sentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, localStatsTextSize);
            savedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, localStatsTextSize);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, localStatsTextSize);
            receivedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, localStatsTextSize);
            timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, localStatsTextSize);
            sentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, localStatsTextSize);
            savedLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, localStatsTextSize);

            boostText.setTextColor(PowerButtonFragment.COLOR_WHITE);
            boostText.setShadowLayer(15, 0, 0, PowerButtonFragment.COLOR_CYAN);

            boostLabel.setTextColor(PowerButtonFragment.COLOR_WHITE);
            boostLabel.setShadowLayer(15, 0, 0, PowerButtonFragment.COLOR_CYAN);

            // Progress is held in hundredths of a percent, so 100% is 10000 and the animations
            // step smoothly.
            boostBar.setMax(10000);

            // The start value 100 is the same as a zero weighted total. Any status other than
            // CONNECTED starts the bar at 0.
            if (UncloggerVpnService.liveVpnStatus == UncloggerVpnService.VPN_STATUS_CONNECTED)
                setBoostValue(100);
            else
                setBoostValue(0);

            // Started last because both chains write to the views bound above.
            getBoostValue();
            getLocalStatistics();

            // Records a ScreenView event named after this fragment's class.
            activity.getTracker().trackActivity(this);
        }

        return rootView;
    }

    /**
     * The exponent is floor(log base 1024 of bytes), which picks both the divisor and the letter
     * from KMGTPE; e.g. 1536 gives exponent 1 and 1536 / 1024 = 1.5, so 1.5 KB. Values under 1024,
     * including 0 and negatives, print as plain Bytes. String.format uses the default locale, so
     * the decimal separator can differ.
     */
    public static String humanReadableByteCount(long bytes) {
        int unit = 1024;
        return bytes < unit ? bytes + " Bytes" : String.format("%.1f %sB", (double) bytes / Math.pow(unit, (int) (Math.log(bytes) / Math.log(unit))), String.valueOf("KMGTPE".charAt((int) (Math.log(bytes) / Math.log(unit)) - 1)).equals("") ? bytes + " Bytes" : String.valueOf("KMGTPE".charAt((int) (Math.log(bytes) / Math.log(unit)) - 1)));
    }

    /**
     * Whole hours, minutes and seconds are peeled off in turn: 3725 gives 01:02:05, while 125
     * gives 02:05 because the hour field is dropped at zero hours. The value is cast to int before
     * dividing.
     */
    public static String secondsToString(long longVal) {
        int hours = (int) longVal / 3600;
        int remainder = (int) longVal - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        if (hours != 0)
            return String.format("%02d:%02d:%02d", hours, mins, secs);
        else
            return String.format("%02d:%02d", mins, secs);
    }

    /**
     * Called every 100 ms by the local loop; outside the CONNECTED status all four fields show
     * zero.
     */
    public void updateStats() {
        if (UncloggerVpnService.liveVpnStatus != UncloggerVpnService.VPN_STATUS_CONNECTED) {
            timeText.setText(secondsToString(0));
            receivedText.setText(humanReadableByteCount(0));
            sentText.setText(humanReadableByteCount(0));
            savedText.setText(humanReadableByteCount(0));
        } else {
            timeText.setText(secondsToString(UncloggerVpnService.getConnectedSeconds()));
            receivedText.setText(humanReadableByteCount(UncloggerVpnService.getBytesReceived()));
            sentText.setText(humanReadableByteCount(UncloggerVpnService.getBytesSent()));
            // Example: 2000000 bytes received at boost 121 gives 2000000 * 0.21 = 420000, shown as
            // 410.2 KB.
            savedText.setText(humanReadableByteCount((long) (UncloggerVpnService.getBytesReceived() * ((boostValue - 100f) / 100f))));
        }
    }

    /**
     * Does nothing while there is no activity, leaving boostValue as it was. The bar first
     * animates to min(value, 100) percent; if value is above 100, the end listener swaps in the
     * overflow drawable and animates the excess.
     */
    public void setBoostValue(final int value) {
        final VpnBaseActivity activity = getVpnActivity();
        if (activity != null) {
            final int oldBoostValue = boostValue;
            boostValue = value;
            // Starts from the bar's current progress, so a new target continues from wherever the
            // last animation left the bar.
            ValueAnimator animation = ValueAnimator.ofObject(new IntEvaluator(), boostBar.getProgress(), Math.min(value, 100) * 100);

            // When the previous value was already 100 or more, this first animator gets no update
            // listener, so it changes nothing on screen and only delays the overflow phase by its
            // duration.
            if (oldBoostValue < 100) {
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        boostBar.setProgress((Integer) animation.getAnimatedValue());
                        boostText.setText("" + (Integer) animation.getAnimatedValue() / 100 + "%");
                    }
                });
            }

            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Past 100%, restart the bar with the overflow drawable and animate the excess.
                    if (value > 100 && isCurrentFragment()) {
                        boostBar.setProgressDrawable(activity.getApplicationContext().getResources().getDrawable(R.drawable.bar_over100));
                        boostBar.setProgress(0);
                        // Starts at the previous excess, or at 0 when the old value was 100 or
                        // less; going from 121 to 130 animates 2100 to 3000 and the text from 121%
                        // to 130%.
                        final ValueAnimator animation = ValueAnimator.ofObject(new IntEvaluator(), Math.max(oldBoostValue - 100, 0) * 100, (value - 100) * 100);
                        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            public void onAnimationUpdate(ValueAnimator animation) {
                                boostBar.setProgress((Integer) animation.getAnimatedValue());
                                boostText.setText(((Integer) animation.getAnimatedValue()) / 100 + 100 + "%");
                            }
                        });
                        // The duration follows the new excess, not the distance moved: 130 gives
                        // 30 * 1000 / 100 = 300 ms.
                        animation.setDuration((value - 100) * ANIMATION_DURATION / 100);
                        animation.setInterpolator(new LinearInterpolator());
                        animation.start();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            // Example: 40 gives 400 ms, anything from 100 up gives the full 1000 ms, and 0 ends at
            // once.
            animation.setDuration(Math.min(100, value) * ANIMATION_DURATION / 100);
            animation.setInterpolator(new LinearInterpolator());
            animation.start();
        }
    }
}
