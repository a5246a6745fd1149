/*
 * Draws the round close button: a translucent filled circle with a light "×" drawn over it.
 * onMeasure ignores the parent's measure specs and always reports a square of
 * Utils.getDip(context, 22), so layout params cannot resize it.
 */
package com.alvebex.payment.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.alvebex.payment.util.Utils;

public class CircleView extends View {
    private int mSize;
    private final Paint paint, textPaint;
    private final Context context;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        textPaint = new Paint();
        paint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        textPaint.setStyle(Paint.Style.STROKE);

        mSize = Utils.getDip(context, 22);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        setMeasuredDimension(mSize, mSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre comes from the measured width, and the view is square, so the same value
        // serves as the y coordinate.
        int center = getWidth() / 2;
        int innerCircle = Utils.getDip(context, 10);

        paint.setColor(Color.parseColor("#80000000"));
        canvas.drawCircle(center, center, innerCircle, paint);

        int textSize = Utils.getDip(context, 20);

        textPaint.setStrokeWidth(0);

        int titleHeight = textSize / 3;
        textPaint.setColor(Color.parseColor("#f1f1f1"));
        textPaint.setTextSize(textSize);
        // drawText places the baseline at y, so the baseline goes textSize/3 below the centre and
        // x starts at half the centre. This keeps the glyph roughly centred inside the circle.
        canvas.drawText("×", center / 2, (titleHeight + center), textPaint);

        super.onDraw(canvas);
    }

}
