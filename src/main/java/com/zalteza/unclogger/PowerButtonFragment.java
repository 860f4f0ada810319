/*
 * Drives the main screen's animated power button, title and state text from the VPN status that is
 * pushed to it. When the view is created, it sizes the text to the display and attaches a click
 * handler that asks the activity to connect or disconnect. Each status callback runs one animateX
 * method, which cancels the running power animators and starts colour and shadow fades through
 * shared ValueAnimator fields. A static map remembers the last shadow colour per view, so each
 * fade starts from the colour currently shown. An error state turns back to the disconnected look
 * after three seconds unless another status arrives first.
 */
package com.zalteza.unclogger;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.TreeMap;

public class PowerButtonFragment extends VpnBaseFragment {

    private static final String
            TAG = PowerButtonFragment.class.getName();

    /**
     * Packed ARGB ints, as setTextColor and ArgbEvaluator take them. They are boxed as Integer so
     * they can go straight into ValueAnimator.ofObject.
     */
    public final static Integer
            COLOR_WHITE = Color.WHITE,
            COLOR_CYAN = 0xFF66FFFF;
    /**
     * COLOR_CYAN_TRANSITION has the same RGB as COLOR_CYAN but alpha 0x66, so pulsing towards it
     * dims the cyan instead of changing its hue.
     */
    private final static Integer
            COLOR_BLACK = Color.BLACK,
            COLOR_CYAN_TRANSITION = 0x6666FFFF,
            COLOR_RED = Color.RED,
            COLOR_LIGHTGRAY = Color.LTGRAY;

    /**
     * Static, so it is shared by every instance: true from onResume until onPause.
     */
    public static boolean isVisible = false;

    /**
     * Last shadow color set on each view, keyed by the view's hash code.
     */
    private static TreeMap<Integer, Integer>
        viewColors = new TreeMap<Integer, Integer>();

    /**
     * Stores the colour alongside the shadow because the shown code never reads a shadow colour
     * back from the view; later fades take their start colour from viewColors.
     */
    private static void setTextShadow(TextView view, int radius, int color) {
        view.setShadowLayer(radius, 0, 0, color);
        viewColors.put(view.hashCode(), color);
    }

    /**
     * A view that was never given a shadow yields 0 (transparent black), so its first shadow fade
     * starts from nothing visible.
     */
    private static Integer getTextShadow(TextView view) {
        Integer color = viewColors.get(view.hashCode());
        return color == null ? 0 : color;
    }

    /**
     * Each field holds the latest animator for one role, so a new state can cancel the old one
     * before starting its own.
     */
    private ValueAnimator
            titleAnimation = null,
            powerAnimation = null,
            powerShadowAnimation = null,
            stateTextAnimation = null,
            stateShadowAnimation = null;
    /**
     * Fraction of the shorter screen side used as the title text size. As an instance field it
     * keeps its value from one view creation to the next, so a rebuilt view starts its size search
     * from the last result.
     */
    private float
            percent = 0.01f;

    private TextView powerText, powerGlowText, titleText;
    private TextSwitcher stateSwitcher;

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;

        // Brings the views to the live status first; the running animators are then ended, which
        // jumps them to their final colours and fires their end listeners.
        onVpnStatusChange(UncloggerVpnService.liveVpnStatus);

        if (powerAnimation != null && powerAnimation.isRunning())
            powerAnimation.end();

        if (powerShadowAnimation != null && powerShadowAnimation.isRunning())
            powerShadowAnimation.end();

        if (stateShadowAnimation != null && stateShadowAnimation.isRunning())
            stateShadowAnimation.end();

        if (stateTextAnimation != null && stateTextAnimation.isRunning())
            stateTextAnimation.end();
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.title = getResources().getString(R.string.app_name);
    }

    /**
     * A Handler created with no arguments posts to the looper of the thread that builds the
     * fragment. errorReverter only restores the disconnected look; it does not change the VPN.
     */
    private Handler
        errorRevertHandler = new Handler();
    private Runnable
        errorReverter = new Runnable() {
            @Override
            public void run() {
                animateDisconnected();
            }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final VpnBaseActivity
                activity = getVpnActivity();

        // With no VPN activity, no view is built and none of the view fields are set.
        if (activity == null) return null;

        ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setTitle(title);

        View v = inflater.inflate(R.layout.main, container, false);

        VpnBaseApplication.getTracker().trackApplication(activity.getIntent());

        Log.i(TAG, "Creating notification");
        // The boot notification is shown only while disconnected.
        if (UncloggerVpnService.liveVpnStatus == UncloggerVpnService.VPN_STATUS_DISCONNECTED)
            UncloggerVpnService.showOnBootNotification(activity);

        powerText = (TextView) v.findViewById(R.id.power);
        powerGlowText = (TextView) v.findViewById(R.id.power_glow);
        titleText = (TextView) v.findViewById(R.id.title);
        stateSwitcher = (TextSwitcher) v.findViewById(R.id.stateSwitcher);

        // The state text crossfades each time setText swaps the switcher's two TextViews.
        stateSwitcher.setInAnimation(activity, android.R.anim.fade_in);
        stateSwitcher.setOutAnimation(activity, android.R.anim.fade_out);

        // FontAwesome glyph font, needed because the power button's text is an icon glyph.
        final Typeface font = Typeface.createFromAsset(activity.getAssets(), "fontawesome-webfont.ttf");

        powerText.setTypeface(font);
        powerGlowText.setTypeface(font);

        /**
         * Set colors and default aesthetics
         */
        titleText.setTextColor(COLOR_LIGHTGRAY);
        setTextShadow(titleText, 12, COLOR_CYAN);

        /**
         * Calculate how many pixels is the power button for this device
         */
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Example: a 1080x1920 display gives baseSize 1080, so percent 0.01 makes the title 10.8
        // and the power glyph 43.2 (setTextSize without a unit takes sp).
        final int baseSize = Math.min(size.x, size.y);

        titleText.setTextSize(percent * baseSize);
        powerText.setTextSize(percent * baseSize * 4.0f);
        powerGlowText.setTextSize(percent * baseSize * 4.0f);

        /**
         * Grow, then shrink, the text until the title spans the wanted share of the screen width
         */
        double sizeThreshold = 0.7;
        // On displays 320 px wide or narrower, the title only has to reach half the width instead
        // of 70%.
        if (size.x <= 320)
            sizeThreshold = 0.5;
        // Grows in 0.01 steps until the title is at least size.x * sizeThreshold wide, e.g. 756 px
        // on a 1080 px wide screen. Each size is set before percent is raised, so on exit percent
        // is one step above the size actually applied.
        while (titleText.getPaint().measureText((String) titleText.getText()) < size.x * sizeThreshold) {
            titleText.setTextSize(percent * baseSize);
            powerText.setTextSize(percent * baseSize * 4.0f);
            powerGlowText.setTextSize(percent * baseSize * 4.0f);
            percent += 0.01;
        }
        // Then shrinks in 0.01 steps while the title is still wider than the target, so the final
        // size lands at or just under it.
        while (titleText.getPaint().measureText((String) titleText.getText()) > size.x * sizeThreshold) {
            titleText.setTextSize(percent * baseSize);
            powerText.setTextSize(percent * baseSize * 4.0f);
            powerGlowText.setTextSize(percent * baseSize * 4.0f);
            percent -= 0.01;
        }

        // The factory must be set before the first setText, because it builds both TextViews the
        // switcher swaps between. State text is half the title size.
        stateSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView t = new TextView(activity);
                t.setGravity(Gravity.CENTER);
                t.setTextSize(baseSize * percent / 2.0f);
                return t;
            }
        });

        // Animators left from an earlier view still point at old TextViews, so they are ended
        // before new ones are started.
        if (titleAnimation != null) {
            titleAnimation.end();
        }

        if (powerAnimation != null) {
            powerAnimation.end();
        }

        if (powerShadowAnimation != null) {
            powerShadowAnimation.end();
        }

        if (stateTextAnimation != null) {
            stateTextAnimation.end();
        }

        if (stateShadowAnimation != null) {
            stateShadowAnimation.end();
        }

        powerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CONNECTED disconnects; any other status asks the activity to prepare the VPN.
                if (UncloggerVpnService.liveVpnStatus == UncloggerVpnService.VPN_STATUS_CONNECTED)
                    activity.disconnectVpn();
                else
                    activity.prepareVpn();
            }
        });

        // Applies the current status to the fresh views; this also fires any matching animation.
        onVpnStatusChange(UncloggerVpnService.liveVpnStatus);

        return v;
    }

    /**
     * The stop helpers use cancel(), which on Android also calls onAnimationEnd, so callbacks
     * installed with installAnimationCallback still run.
     */
    private void stopPowerButtonAnimation() {

        if (powerAnimation != null && powerAnimation.isRunning())
            powerAnimation.cancel();
    }

    private void stopPowerButtonShadowAnimation() {
        if (powerShadowAnimation != null && powerShadowAnimation.isRunning())
            powerShadowAnimation.cancel();
    }

    private void stopStateShadowAnimation() {
        if (stateShadowAnimation != null && stateShadowAnimation.isRunning())
            stateShadowAnimation.cancel();
    }

    private void stopStateColorAnimation() {
        if (stateTextAnimation != null && stateTextAnimation.isRunning())
            stateTextAnimation.cancel();
    }

    /**
     * Starts at once and returns the running animator. fromColor and toColor must be Integer,
     * because ArgbEvaluator casts both ends to Integer.
     */
    private static ValueAnimator animateColorTransition(
            final Object fromColor,
            final Object toColor,
            final long duration,
            ValueAnimator.AnimatorUpdateListener listener) {
        final ValueAnimator r =
                ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        r.addUpdateListener(listener);
        r.setDuration(duration);
        r.start();
        return r;
    }

    private static ValueAnimator animateTextViewColorTransition(
            final TextView view,
            final Object fromColor,
            final Object toColor,
            final long duration) {
        return animateColorTransition(
                fromColor,
                toColor,
                duration,
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final Integer color =
                                (Integer) animation.getAnimatedValue();
                        view.setTextColor(color);
                    }
                });
    }

    /**
     * Shadow radius is fixed at 12, and every frame also updates viewColors, so a later fade can
     * continue from wherever this one stopped.
     */
    private static ValueAnimator animateTextViewShadowTransition(
            final TextView view,
            final Object fromColor,
            final Object toColor,
            final long duration) {
        return animateColorTransition(
                fromColor,
                toColor,
                duration,
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final Integer color =
                                (Integer) animation.getAnimatedValue();

                        PowerButtonFragment.setTextShadow(view, 12, color);
                    }
                });
    }

    /**
     * Fades the shadow of the state text from its recorded colour to the target over 1000 ms with
     * radius 6. It is stopped and replaced on every call.
     */
    private ValueAnimator animateStateShadowTransition(final Object color) {

        stopStateShadowAnimation();

        // Callers run setText first, and TextSwitcher.setText moves the new text onto the other
        // view and shows it, so this is the incoming view.
        final TextView view =
                (TextView) stateSwitcher.getCurrentView();

        stateShadowAnimation =
                ValueAnimator.ofObject(
                        new ArgbEvaluator(),
                        getTextShadow(view),
                        color);
        stateShadowAnimation.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final Integer color =
                                (Integer) animation.getAnimatedValue();

                        PowerButtonFragment.setTextShadow(view, 6, color);
                    }
                });
        stateShadowAnimation.setDuration(1000);
        stateShadowAnimation.start();

        return stateShadowAnimation;
    }

    interface AnimationCompletedCallback {
        void finished(ValueAnimator animation);
    }

    /**
     * Only the end event is forwarded. Because cancel() also ends an animator, the callback runs
     * on cancellation as well as on normal completion.
     */
    private void installAnimationCallback(
            ValueAnimator animation,
            final AnimationCompletedCallback callback) {
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.finished((ValueAnimator) animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Starts from the view's current text colour and takes 800 ms; a running state fade is
     * cancelled first.
     */
    private ValueAnimator animateStateColorTransition(Object color) {

        stopStateColorAnimation();

        final TextView view =
                (TextView) stateSwitcher.getCurrentView();

        stateTextAnimation =
                animateTextViewColorTransition(
                        view,
                        view.getCurrentTextColor(),
                        color,
                        800);
        return stateTextAnimation;
    }

    /**
     * 300 ms fade of the power glyph; it replaces whatever powerAnimation held.
     */
    private ValueAnimator animatePowerButtonColorTransition(
            final Object fromColor,
            final Object toColor) {

        stopPowerButtonAnimation();

        powerAnimation =
                animateTextViewColorTransition(
                        powerText,
                        fromColor,
                        toColor,
                        300);
        return powerAnimation;
    }

    private ValueAnimator animatePowerButtonShadowTransition(
            final Object fromColor,
            final Object toColor) {

        stopPowerButtonShadowAnimation();

        this.powerShadowAnimation = animateTextViewShadowTransition(
                this.powerGlowText,
                fromColor,
                toColor,
                300);

        return this.powerShadowAnimation;
    }

    /**
     * Two stages: first a 300 ms fade from the glyph's current colour to fromColor, then, once
     * that ends, endless 500 ms loops that bounce both glyph and glow between fromColor and
     * toColor. Example: connecting loops black to dim cyan and back.
     */
    private ValueAnimator animatePowerButtonPulsation(
            final Object fromColor,
            final Object toColor) {

        stopPowerButtonAnimation();

        ValueAnimator ani =
                animatePowerButtonColorTransition(powerText.getCurrentTextColor(), fromColor);

        installAnimationCallback(ani, new AnimationCompletedCallback() {
            @Override
            public void finished(ValueAnimator animation) {

                // REVERSE with INFINITE makes each loop play forward, then backward, with no end
                // until it is cancelled.
                powerShadowAnimation =
                        animateTextViewShadowTransition(
                                powerGlowText,
                                fromColor,
                                toColor,
                                500);
                powerShadowAnimation.setRepeatMode(ValueAnimator.REVERSE);
                powerShadowAnimation.setRepeatCount(ValueAnimator.INFINITE);

                powerAnimation =
                        animateTextViewColorTransition(
                                powerText,
                                fromColor,
                                toColor,
                                500);
                powerAnimation.setRepeatMode(ValueAnimator.REVERSE);
                powerAnimation.setRepeatCount(ValueAnimator.INFINITE);
            }
        });

        return ani;
    }

    public void animateConnecting() {

        // The power animator is stopped before the shadow one on purpose. Cancelling a pulsation's
        // first stage fires its callback, which starts a new glow loop, and the next line then
        // cancels that loop.
        stopPowerButtonAnimation();
        stopPowerButtonShadowAnimation();

        animatePowerButtonPulsation(
                PowerButtonFragment.COLOR_BLACK,
                PowerButtonFragment.COLOR_CYAN_TRANSITION);
        stateSwitcher.setText("Starting...");
    }

    public void animateDisconnecting() {

        stopPowerButtonAnimation();
        stopPowerButtonShadowAnimation();

        animatePowerButtonPulsation(
                PowerButtonFragment.COLOR_CYAN,
                PowerButtonFragment.COLOR_CYAN_TRANSITION);
        stateSwitcher.setText("Stopping...");
    }

    /**
     * Fades the glyph and its glow to cyan over 300 ms, and sets the state text to "Armed" in
     * white with a cyan shadow.
     */
    public void animateConnected() {

        stopPowerButtonAnimation();
        stopPowerButtonShadowAnimation();

        animatePowerButtonColorTransition(
                powerText.getCurrentTextColor(),
                PowerButtonFragment.COLOR_CYAN);
        animatePowerButtonShadowTransition(
                getTextShadow(powerGlowText),
                PowerButtonFragment.COLOR_CYAN);
        // The title turns white at once, with no fade; a running fade would overwrite it.
        if (titleAnimation != null && titleAnimation.isRunning())
            titleAnimation.cancel();
        titleText.setTextColor(PowerButtonFragment.COLOR_WHITE);

        stateSwitcher.setText("Armed");
        // The state fades run after setText so that they apply to the view now showing "Armed".
        animateStateColorTransition(PowerButtonFragment.COLOR_WHITE);
        animateStateShadowTransition(PowerButtonFragment.COLOR_CYAN);
    }

    /**
     * Reverses the connected look: black glyph, white glow, the title fading back to light grey
     * over 500 ms, and "Disabled" in black with a white shadow.
     */
    public void animateDisconnected() {

        stopPowerButtonAnimation();
        stopPowerButtonShadowAnimation();

        animatePowerButtonColorTransition(
                powerText.getCurrentTextColor(),
                PowerButtonFragment.COLOR_BLACK);
        animatePowerButtonShadowTransition(
                getTextShadow(powerGlowText),
                PowerButtonFragment.COLOR_WHITE);

        if (titleAnimation != null && titleAnimation.isRunning())
            titleAnimation.cancel();

        titleAnimation =
                animateTextViewColorTransition(
                        titleText,
                        titleText.getCurrentTextColor(),
                        PowerButtonFragment.COLOR_LIGHTGRAY,
                        500);
        stateSwitcher.setText("Disabled");
        animateStateColorTransition(PowerButtonFragment.COLOR_BLACK);
        animateStateShadowTransition(PowerButtonFragment.COLOR_WHITE);
    }

    /**
     * Turns the glyph black, fades the title to light grey and shows "Error" in white with a red
     * shadow.
     */
    public void animateError() {

        stopPowerButtonAnimation();
        stopPowerButtonShadowAnimation();

        ValueAnimator ani = animatePowerButtonColorTransition(
                powerText.getCurrentTextColor(),
                PowerButtonFragment.COLOR_BLACK);

        // The red glow starts only after the 300 ms black fade ends (or is cancelled), so the two
        // colour changes happen in sequence.
        installAnimationCallback(ani, new AnimationCompletedCallback() {
            @Override
            public void finished(ValueAnimator animation) {
                animatePowerButtonShadowTransition(
                        getTextShadow(powerGlowText),
                        PowerButtonFragment.COLOR_RED);
            }
        });

        titleAnimation = animateTextViewColorTransition(
                titleText,
                titleText.getCurrentTextColor(),
                PowerButtonFragment.COLOR_LIGHTGRAY,
                500);
        stateSwitcher.setText("Error");
        animateStateColorTransition(PowerButtonFragment.COLOR_WHITE);
        animateStateShadowTransition(PowerButtonFragment.COLOR_RED);
    }

    /**
     * Any new status first drops a pending error revert, so a stale revert cannot overwrite the
     * new state; the status then goes to the base class.
     */
    @Override
    public void onVpnStatusChange(int status) {
        errorRevertHandler.removeCallbacks(errorReverter);
        super.onVpnStatusChange(status);
    }

    @Override
    public void onVpnConnected() {
        animateConnected();
    }

    @Override
    public void onVpnDisconnected() {
        animateDisconnected();
    }

    /**
     * Shows the error for 3000 ms and then the disconnected look, unless another status change
     * removes the revert first.
     */
    @Override
    public void onVpnError() {
        animateError();
        errorRevertHandler.postDelayed(errorReverter, 3000);
    }

    /**
     * Handled exactly like onVpnError.
     */
    @Override
    public void onVpnBroken() {
        animateError();
        errorRevertHandler.postDelayed(errorReverter, 3000);
    }

    @Override
    public void onVpnConnecting() {
        animateConnecting();
    }

    @Override
    public void onVpnDisconnecting() {
        animateDisconnecting();
    }
}
