/*
 * Draws a battery outline filled in proportion to power, taken as a percentage, with one color for
 * the outline, the fill and the terminal. Mode 0 lies flat, with the terminal on the right and the
 * fill growing from the left. Any other mode stands upright, with the terminal on top and the fill
 * rising from the bottom. The constructor reads color, mode and power from XML attributes,
 * onMeasure records the size, and setColor and setPower trigger a redraw.
 */
package com.renvonia.matrix64.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.resources.ResourceIds;

public class BatteryView extends View {

    public int power = 100;
    public int width;
    public int height;
    public int padding = 2;
    public int cornerRadius = 2;
    public int mode;
    public int color;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mode == 0) {
            RectF rect1;
            RectF rect2;
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Style.STROKE);
            // The stroke is a twentieth of the width, so width 100 gives 5; the outline is inset
            // by half a stroke so the line stays inside the view.
            float stroke = (float) width / 20;
            float halfStroke = stroke / 2;
            paint.setStrokeWidth(stroke);
            paint.setAntiAlias(true);
            rect1 = new RectF(halfStroke, halfStroke, (float) width - stroke - halfStroke, (float) height - halfStroke);
            paint.setColor(color);
            canvas.drawRoundRect(rect1, cornerRadius, cornerRadius, paint);
            paint.setStrokeWidth(0);
            paint.setStyle(Style.FILL);
            // For width 100 and power 50, (100 - 10) * 50 / 100 = 45, so the fill runs from x 7 to
            // 43.
            float fillLength = ((float) width - stroke * 2) * power / 100;
            rect2 = new RectF(padding + stroke, padding + stroke, fillLength - padding, height - stroke - padding);
            paint.setColor(color);
            canvas.drawRoundRect(rect2, cornerRadius, cornerRadius, paint);
            // The terminal is the last stroke-wide strip on the right, covering the middle half of
            // the height.
            rect1 = new RectF(width - stroke, height * .25f, width, height * .75f);
            paint.setColor(color);
            canvas.drawRect(rect1, paint);
        } else {
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setStyle(Style.STROKE);
            float stroke = (float) height / 20;
            float halfStroke = stroke / 2;
            paint.setStrokeWidth(stroke);
            paint.setAntiAlias(true);
            // A band at the top of rounded stroke height is kept for the terminal.
            int capH = (int) (stroke + 0.5f);
            RectF rect = new RectF(halfStroke, capH + halfStroke, (float) width - halfStroke, (float) height - halfStroke);
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            paint.setStrokeWidth(0);
            // For height 100 and power 25: stroke 5, capH 5, empty part (100 - 5 - 5) * 75 / 100 =
            // 67.5, so the fill spans y 79.5 to 93.
            float emptyLength = ((float) height - capH - stroke) * (100 - power) / 100;
            RectF progressRect = new RectF(padding + stroke, capH + stroke + emptyLength + padding, width - stroke - padding, height - stroke - padding);
            paint.setStyle(Style.FILL);
            canvas.drawRect(progressRect, paint);
            rect = new RectF(width * .25f, 0, width * .75f, capH);
            canvas.drawRect(rect, paint);
        }
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute positions 0, 1 and 2 of batteryViewAttrs are read as color, mode and power. A
        // missing power attribute gives 0, not the field's 100.
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.batteryViewAttrs);
        color = ta.getColor(0, 0xFF252525);
        mode = ta.getInt(1, 0);
        power = ta.getInt(2, 0);
        // Measured sizes are 0 until the first measure pass, after which onMeasure replaces them.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        ta.recycle();
    }

    public int getPower() {
        return this.power;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setPower(int power) {
        this.power = power;
        // Negative values draw a full battery; values above 100 are kept as given.
        if (power < 0) {
            this.power = 100;
        }
        invalidate();
    }
}
