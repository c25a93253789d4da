/*
 * Frames the image in a rounded border: a thin black outline near the edge, then a 6-pixel white
 * rounded stroke inside it, then the image drawn by ImageView clipped to a rounded rectangle.
 */
package com.mimerel.lockscreen.news;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BorderedImageView extends ImageView {
	
	private static final int EXTRA_BORDER = 7;
	
	public BorderedImageView(Context context) {
		super(context);
	}
	
	public BorderedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BorderedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The canvas is the view's own, so the rectangles are in the view's coordinates.
		RectF r = new RectF(4, 4, getWidth() - 4, getHeight() - 4);
		RectF r2 = new RectF(2, 1, getWidth() - 1, getHeight() - 1);
		Paint black = new Paint();
		black.setAntiAlias(true);
		black.setStyle(Paint.Style.STROKE);
		black.setColor(0xFF000000);
		black.setStrokeWidth(1);
		canvas.drawRoundRect(r2, 10, 10, black);
		
		Paint white = new Paint();
		white.setAntiAlias(true);
		white.setStyle(Paint.Style.STROKE);
		white.setColor(0xFFFFFFFF);
		white.setStrokeWidth(6);
		canvas.drawRoundRect(r, 4, 4, white);
		// The clip uses the same rectangle as the white stroke, and the image is drawn after it.
		// The image can therefore cover the stroke's inner half, leaving only its outer part
		// visible around the image.
		Path clipPath = new Path();
		clipPath.addRoundRect(r, EXTRA_BORDER, EXTRA_BORDER, Path.Direction.CW);
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
	}
}
