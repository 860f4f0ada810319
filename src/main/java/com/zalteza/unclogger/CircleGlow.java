/*
 * Draws a blurred cyan ring whose stroke, blur and radius are all derived from the view's layout
 * params rather than its measured size, so those params must be set before draw runs.
 */
package com.zalteza.unclogger;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

class CircleGlow extends View {
    public CircleGlow(Context context) {
        super(context);
        // Software layer because BlurMaskFilter is not applied when the view is drawn with
        // hardware acceleration.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    public CircleGlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void draw(Canvas canvas) {

        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getLayoutParams().height/10);
        paint.setColor(PowerButtonFragment.COLOR_CYAN);

        BlurMaskFilter blurMaskFilter = new BlurMaskFilter(getLayoutParams().height/ 16, BlurMaskFilter.Blur.NORMAL);
        paint.setMaskFilter(blurMaskFilter);

        // The radius leaves room for stroke and blur: a 200 by 200 view gets stroke 20, blur 12
        // and radius 100 - 20 - 4 = 76.
        canvas.drawCircle(getLayoutParams().width/2, getLayoutParams().height/2, getLayoutParams().width/2 -getLayoutParams().height/10 - getLayoutParams().height/50, paint);

    }
}
