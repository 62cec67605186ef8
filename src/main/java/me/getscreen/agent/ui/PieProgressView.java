/*
 * Draws a filled pie chart whose slice covers progress/maxProgress of a full circle, starting from
 * the top and sweeping clockwise. The setters store the value and call invalidate(), which leads
 * to a later onDraw. The slice and the background disc switch to the over-limit colors from three
 * quarters onward.
 */
package me.getscreen.agent.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PieProgressView extends View {
    public int progress = 0;
    public int maxProgress = 100;
    public final int colorProgress = Color.argb(255, 76, 132, 247);
    public final int colorOverLimit = Color.argb(255, 237, 0, 0);
    public final int colorTrack = Color.argb(255, 201, 216, 252);
    public final int colorOverLimitTrack = Color.argb(255, 249, 178, 178);

    public final Paint paintOverLimit;
    public final Paint paintNormal;

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public int getProgress() {
        return this.progress;
    }

    /**
     * Clamps the value into 0..maxProgress. With a maximum of 100, -5 is stored as 0 and 130 as
     * 100.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            this.progress = 0;
        } else if (progress > maxProgress) {
            this.progress = maxProgress;
        } else {
            this.progress = progress;
        }

        invalidate();
    }

    public PieProgressView(Context context, AttributeSet attr) {
        super(context, attr);

        paintOverLimit = new Paint();
        paintOverLimit.setAntiAlias(true);
        paintOverLimit.setColor(colorProgress);
        paintOverLimit.setStyle(Paint.Style.FILL);

        paintNormal = new Paint();
        paintNormal.setAntiAlias(true);
        paintNormal.setColor(colorTrack);
        paintNormal.setStyle(Paint.Style.FILL);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = this.getWidth();
        int height = this.getHeight();
        // The radius is half the shorter side, so the disc fits the view and is centered. A
        // 200x120 view gives R = 60.
        int R = Math.min(width, height)/2;

        if (maxProgress > 0) {
            int dif = 360;
            // The product is computed in int before the division. For progress 30 of 100,
            // 30*360/100 gives a 108-degree sweep. A maxProgress of zero or less skips drawing
            // entirely.
            float sweepAngle = (float)(progress * dif)/maxProgress;

            // The 270-degree threshold is three quarters of the maximum. For example, 75 of 100
            // gives 270 and selects the over-limit colors, while 74 gives 266.4 and keeps the
            // normal colors.
            if (sweepAngle >= 270) {
                paintOverLimit.setColor(colorOverLimit);
                paintNormal.setColor(colorOverLimitTrack);
            } else {
                paintOverLimit.setColor(colorProgress);
                paintNormal.setColor(colorTrack);
            }

            canvas.drawCircle(width/2, height/2, R, paintNormal);
            canvas.drawArc(
                    width/2 - R, height/2 - R,
                    width/2 + R, height/2 + R,
                    -90, sweepAngle, true, paintOverLimit);
        }
    }
}
