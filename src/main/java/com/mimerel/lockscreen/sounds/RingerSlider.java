/*
 * Draws a rounded outline with three dots and lets the user pick the phone's ringer mode with
 * them. The bar's rating (0, 1 or 2) is used directly as the AudioManager ringer mode, since
 * silent, vibrate and normal are 0, 1 and 2. onRatingChanged stores it in lastRingerState and
 * sends it to the AudioManager, and onDraw lights the dot for that state. onLayout must run before
 * onDraw, because it builds the arc rectangles and dot centres the drawing uses.
 */
package com.mimerel.lockscreen.sounds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RatingBar;

/**
 * The RingerSlider is a three-position horizontal slider for the phone's
 * ringer mode (silent, vibrate, normal). The highlighted circle shows the
 * current ringer state.
 */
public class RingerSlider extends RatingBar implements RatingBar.OnRatingBarChangeListener {

    private static final int INSIDE_SPACING = 2;
    private RectF left_arc;
    private RectF right_arc;
    private int x_start;
    private int top;
    private int bottom;
    private int height;
    private int radius;
    private int start_of_line;
    private int end_of_line;
    private int line_width;
    private int first_circle_center_x;
    private int second_circle_center_x;
    private int third_circle_center_x;
    private int circle_center_y;
    private int small_radius;
    private AudioManager audioManager;
    /**
     * Ringer mode last read or chosen; onDraw lights the dot whose mode equals it.
     */
    private int lastRingerState;

    public RingerSlider(Context context) {
	super(context);
	initialize(context);
    }

    public RingerSlider(Context context, AttributeSet attrs) {
	super(context, attrs);
	initialize(context);
    }

    public RingerSlider(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	initialize(context);
    }

    private void initialize(Context context) {
	setMinimumHeight(20);
	setKeyProgressIncrement(1);
	// Two stars, a step of one and a maximum of two give exactly the ratings 0, 1 and 2, one per
	// ringer mode.
	setMax(2);
	setStepSize(1);
	setNumStars(2);
	// lastRingerState still holds its default 0 here; the real mode is set just below.
	setProgress(lastRingerState);
	setOnRatingBarChangeListener(this);

	if (isInEditMode()) {
	    // In the layout editor there is no AudioManager, so the preview shows vibrate and rating
	    // changes only redraw.
	    lastRingerState = AudioManager.RINGER_MODE_VIBRATE;
	} else {
	    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	    reloadData(context);
	}
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	// Geometry worked for a 200 by 20 view: top 1, bottom 19, height 18, radius 9, line from x 9
	// to 191, dots at x 9, 100 and 191 and y 10, each with radius 7.
	this.top = 1;
	this.bottom = bottom - top - 1;

	height = this.bottom - this.top;

	x_start = 0;
	radius = height / 2;

	int width = right - left;
	line_width = width - radius * 2;
	start_of_line = x_start + radius;
	end_of_line = start_of_line + line_width;

	left_arc = new RectF(x_start, this.top, start_of_line + radius, this.bottom);
	right_arc = new RectF(end_of_line - radius, this.top, end_of_line + radius, this.bottom);

	circle_center_y = this.top + radius;
	first_circle_center_x = start_of_line;
	second_circle_center_x = width / 2;
	third_circle_center_x = end_of_line;
	small_radius = radius - INSIDE_SPACING;
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
	Paint p = new Paint();
	p.setStrokeWidth(2);
	p.setColor(Color.WHITE);
	p.setStyle(Paint.Style.STROKE);
	p.setAntiAlias(true);

	// The two half-circles and two straight lines form the outline; the left arc sweeps from the
	// bottom (90 degrees) round to the top.
	canvas.drawArc(left_arc, 90, 180, false, p);
	canvas.drawLine(start_of_line, top, end_of_line, top, p);
	canvas.drawLine(start_of_line, bottom, end_of_line, bottom, p);
	canvas.drawArc(right_arc, 270, 180, false, p);

	Paint darkGray = new Paint();
	darkGray.setColor(Color.GRAY);
	darkGray.setAntiAlias(true);

	Paint white = new Paint();
	white.setColor(Color.WHITE);
	white.setAntiAlias(true);

	// The right dot is normal, the middle vibrate and the left silent; only the one matching
	// lastRingerState is white.
	if (lastRingerState == AudioManager.RINGER_MODE_NORMAL) {
	    canvas.drawCircle(third_circle_center_x, circle_center_y, small_radius, white);
	} else {
	    canvas.drawCircle(third_circle_center_x, circle_center_y, small_radius, darkGray);
	}

	if (lastRingerState == AudioManager.RINGER_MODE_VIBRATE) {
	    canvas.drawCircle(second_circle_center_x, circle_center_y, small_radius, white);
	} else {
	    canvas.drawCircle(second_circle_center_x, circle_center_y, small_radius, darkGray);
	}

	if (lastRingerState == AudioManager.RINGER_MODE_SILENT) {
	    canvas.drawCircle(first_circle_center_x, circle_center_y, small_radius, white);
	} else {
	    canvas.drawCircle(first_circle_center_x, circle_center_y, small_radius, darkGray);
	}

    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
	Log.v("RingerSlider Progress", rating + "");
	// The step size keeps the rating a whole number, so the cast keeps it exactly; for example,
	// 1.0 becomes vibrate.
	lastRingerState = (int) rating;

	if (audioManager != null) {
	    audioManager.setRingerMode((int) rating);
	}
    }

    /**
     * Updates the drawn state and puts the bar on the same position, so that every position can be
     * picked. The position is set as a rating, since a star spans more than one progress step;
     * onRatingChanged also runs for this change and sets the mode just read.
     * audioManager must already be set.
     */
    public void reloadData(Context context) {
	lastRingerState = audioManager.getRingerMode();
	setRating(lastRingerState);
    }

}
