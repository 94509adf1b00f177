/*
 * Draws a string centred on the drawable's centre and reveals one more character on each animator
 * repeat, painting the full string faded underneath and the visible prefix on top. The paint is
 * created only in init, so init must run before draw or any of the alpha and filter callbacks.
 */
package app.text.anim;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.view.animation.AccelerateInterpolator;

import app.text.AnimatedBaseDrawable;

public class AnimatedTextDrawable extends AnimatedBaseDrawable {
	
	public String text;
	public int visibleCount = 0;
	
	public Paint paint;
	
	@Override
	public void draw(Canvas canvas) {
		if (text != null && !text.isEmpty()) {
			char[] texts = text.toCharArray();
			int count = texts.length;
			// The width of the whole string fixes the left edge, so the prefix grows rightwards in
			// place over the faded copy instead of re-centring as it lengthens.
			float textWidth = paint.measureText(text, 0, count);
			
			// 阴影
			Paint shadowPaint = new Paint(paint);
			shadowPaint.setAlpha(100);
			canvas.drawText(text, 0, count, getCenterX() - textWidth / 2, getCenterY(), shadowPaint);
			// 真实
			canvas.drawText(text, 0, visibleCount, getCenterX() - textWidth / 2, getCenterY(), paint);
		}
	}
	
	@Override
	public void reset() {
		
	}
	
	@Override
	public void onAnimationRepeat(Animator animation) {
		if (text != null && !text.isEmpty()) {
			visibleCount++;
			// The count runs from 0 up to the length and then back to 0, so the six-character
			// default text goes through seven states per cycle, and the zero state draws only the
			// faded copy.
			if (visibleCount > text.toCharArray().length) {
				visibleCount = 0;
			}
		}
	}
	
	@Override
	public void setupAnimator(ValueAnimator animator) {
		animator.setDuration(333);
		animator.setInterpolator(new AccelerateInterpolator());
	}
	
	@Override
	public void applyAlpha(ValueAnimator animator, float scale) {
		// Maps scale onto alpha 100 to 255, for example scale 0 gives 100, 0.5 gives 177 and 1
		// gives 255.
		paint.setAlpha((int) (155.0F * scale) + 100);
	}
	
	@Override
	public void applyAlphaValue(int alpha) {
		paint.setAlpha(alpha);
	}
	
	@Override
	public void applyColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}
	
	@Override
	public void init(Context context) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setTextSize(56);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		
		this.text = "Demo88";
	}
	
}
