/*
 * Shows a lock icon at the view's centre and, while a finger is down, a ring of four action icons
 * around it. Dragging moves the centre icon, and releasing reports which action the icon's centre
 * was dropped on. onLayout sets the centre and ring size. onTouchEvent moves bitmapCenterX/Y by
 * the finger's movement and resets them on release or cancel. onDraw draws the ring and highlights
 * the icon picked by determineActionQuadrant. A listener must be set with
 * setOnQuadrantSelectedListener before the first touch ends, because ACTION_UP calls it.
 */
package com.mimerel.lockscreen.unlock;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mimerel.lockscreen.R;

/**
 * Touching shows a ring of four icons and dragging moves the centre icon. Lifting reports the
 * quadrant the icon's centre ended in, then snaps the icon back; a cancelled gesture reports
 * nothing.
 */
public class UnlockView extends View {
    private boolean shouldDisplayCircle = false;
    private float lastTouchX;
    private float lastTouchY;
    private RectF circle;
    private float centerX;
    private float centerY;
    /**
     * Position of the dragged icon's centre; it equals the view centre except during a drag.
     */
    private float bitmapCenterX;
    private float bitmapCenterY;
    Bitmap imgUnlock;
    Bitmap imgMessages;
    Bitmap imgCamera;
    Bitmap imgMusic;
    Bitmap imgUnlockHighlighted;
    Bitmap imgMessagesHighlighted;
    Bitmap imgCameraHighlighted;
    Bitmap imgMusicHighlighted;
    /**
     * Last computed action: 0 centre, 1 right (unlock), 2 top (messages), 3 left (camera), 4
     * bottom (music).
     */
    private int quadrant;
    private float circleRadius;

    /**
     * Ring radius as a fraction of the view's smaller dimension.
     */
    private static final float CIRCLE_SCALING_FACTOR = 0.35f;
    private OnQuadrantSelectedListener onQuadrantSelectedListener;

    public UnlockView(Context context) {
        super(context);
        loadImages();
    }

    public UnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadImages();
    }

    public UnlockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadImages();
    }

    private void loadImages() {
        imgUnlock = BitmapFactory.decodeResource(getResources(),
                R.drawable.unlock_ringunlockicon);
        imgCamera = BitmapFactory.decodeResource(getResources(),
                R.drawable.unlock_ringcameraicon);
        imgMusic = BitmapFactory.decodeResource(getResources(),
                R.drawable.unlock_ringmusicicon);
        imgUnlockHighlighted = BitmapFactory.decodeResource(getResources(),
                R.drawable.unlock_ringunlockicon_selected);
        imgCameraHighlighted = BitmapFactory.decodeResource(getResources(),
                R.drawable.unlock_ringcameraicon_selected);
        imgMusicHighlighted = BitmapFactory.decodeResource(getResources(),
                R.drawable.unlock_ringmusicicon_selected);

        // Large and extra-large screens put a search icon at the top of the ring instead of the
        // messages icon; both branches fill the same two fields.
        int screenSize = getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            // Use the search icon, for larger screens
            imgMessages = BitmapFactory.decodeResource(getResources(),
                    R.drawable.unlock_searchicon_null);
            imgMessagesHighlighted = BitmapFactory.decodeResource(getResources(),
                    R.drawable.unlock_searchicon_selected);
        } else {
            imgMessages = BitmapFactory.decodeResource(getResources(),
                    R.drawable.unlock_ringmessageicon);
            imgMessagesHighlighted = BitmapFactory.decodeResource(getResources(),
                    R.drawable.unlock_ringmessageicon_selected);
        }

    }

    public void setOnQuadrantSelectedListener(OnQuadrantSelectedListener onQuadrantSelectedListener) {
        this.onQuadrantSelectedListener = onQuadrantSelectedListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        centerX = getWidth() / 2f;
        centerY = getHeight() / 2f;

        // Laying out again puts the icon back at the centre, even in the middle of a drag.
        bitmapCenterX = centerX;
        bitmapCenterY = centerY;

        // centerX + width / 2 is the full width, so this is 0.35 of the smaller side, for example
        // 140 for a 400 by 600 view.
        circleRadius = (Math.min(centerX + (getWidth() * 0.5f), centerY + (getHeight() * 0.5f)) * CIRCLE_SCALING_FACTOR);
        circle = new RectF(centerX - circleRadius, centerY - circleRadius, centerX + circleRadius,
                           centerY + circleRadius);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);

        canvas.drawBitmap(imgUnlock, bitmapCenterX - (imgUnlock.getWidth() * 0.5f), bitmapCenterY - (imgUnlock.getHeight() * 0.5f),
                          paint);

        if (shouldDisplayCircle) {
            float cameraX, cameraY;
            // Each icon is centred on the ring's left, top, bottom or right point.
            cameraX = circle.left - (imgCamera.getWidth() * 0.5f);
            cameraY = circle.centerY() - (imgCamera.getHeight() * 0.5f);
            float messageX, messageY;
            messageX = circle.centerX() - (imgMessages.getWidth() * 0.5f);
            messageY = circle.top - (imgMessages.getHeight() * 0.5f);
            float musicX, musicY;
            musicX = circle.centerX() - (imgMusic.getWidth() * 0.5f);
            musicY = circle.bottom - (imgMusic.getHeight() * 0.5f);
            float unlockX, unlockY;
            unlockX = circle.right - (imgUnlock.getWidth() * 0.5f);
            unlockY = circle.centerY() - (imgUnlock.getHeight() * 0.5f);

            // Draw the ring in four arcs, leaving gaps for the icons
            float start, sweep;

            // Unlock (right) -> music (bottom)
            start = toDeg(normalizeRad(Math.atan2(0.5 * imgCamera.getHeight(), circleRadius)));
            // Angles are in screen space, where y grows downward, so they run clockwise from the
            // right as drawArc expects. With radius 140 and half-icon sizes of 40, this arc starts
            // at about 15.9 degrees, ends at 74.1 and sweeps 58.2.
            sweep = toDeg(normalizeRad(Math.atan2(circleRadius, 0.5 * imgMusic.getWidth()))) - start;
            canvas.drawArc(circle, start, sweep, false, paint);

            // Music (bottom) -> camera (left)
            start = toDeg(normalizeRad(Math.atan2(circleRadius, -0.5 * imgMusic.getWidth())));
            // atan2 gives values from -180 to 180 degrees, which normalizeRad moves into 0 to 360
            // so that each end angle here lies above its start. With the same sizes this arc runs
            // from about 105.9 to 164.1 degrees.
            sweep = toDeg(normalizeRad(Math.atan2(0.5 * imgCamera.getHeight(), -circleRadius))) - start;
            canvas.drawArc(circle, start, sweep, false, paint);

            // Camera (left) -> messages (top)
            start = toDeg(normalizeRad(Math.atan2(-0.5 * imgCamera.getHeight(), -circleRadius)));
            // Here both ends come out negative, about -164.1 and -105.9 degrees, and become 195.9
            // and 254.1 after normalizing.
            sweep = toDeg(normalizeRad(Math.atan2(-circleRadius, -0.5 * imgMusic.getWidth()))) - start;
            canvas.drawArc(circle, start, sweep, false, paint);

            // Messages (top) -> unlock (right)
            start = toDeg(normalizeRad(Math.atan2(-circleRadius, 0.5 * imgMessages.getWidth())));
            // This arc runs from about 285.9 to 344.1 degrees, leaving the space around 0 for the
            // unlock icon.
            sweep = toDeg(normalizeRad(Math.atan2(-0.5 * imgUnlock.getHeight(), circleRadius))) - start;
            canvas.drawArc(circle, start, sweep, false, paint);

            // Draw the action icons

            canvas.drawBitmap(imgCamera, cameraX, cameraY, paint);
            canvas.drawBitmap(imgUnlock, unlockX, unlockY, paint);
            canvas.drawBitmap(imgMessages, messageX, messageY, paint);
            canvas.drawBitmap(imgMusic, musicX, musicY, paint);

            // The quadrant is recomputed on every draw from the dragged icon's centre, for the
            // highlight. ACTION_UP works it out again where the icon is let go.
            quadrant = determineActionQuadrant(bitmapCenterX, bitmapCenterY, centerX, centerY,
                                               circleRadius);

            // The highlighted icon is drawn over the plain one at the same place.
            drawQuadrant(canvas, circle, quadrant);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float x = event.getX();
        final float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The ring appears only from the next redraw, since no invalidate is requested
                // here; the first move triggers one.
                shouldDisplayCircle = true;
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The icon moves by the finger's change since the last event, not to the finger's
                // position, so it keeps the offset between the touch point and its centre.
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                bitmapCenterX += dx;
                bitmapCenterY += dy;

                lastTouchX = x;
                lastTouchY = y;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Reports the quadrant the icon is let go in, not the one of the last draw, so a
                // tap or a release before the next redraw is not taken for an earlier position.
                // The listener must be set before any touch.
                quadrant = determineActionQuadrant(bitmapCenterX, bitmapCenterY, centerX, centerY,
                                                   circleRadius);
                bitmapCenterX = centerX;
                bitmapCenterY = centerY;
                onQuadrantSelectedListener.onQuadrantSelected(quadrant);
                shouldDisplayCircle = false;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // The gesture was taken away: the icon snaps back and nothing is reported.
                bitmapCenterX = centerX;
                bitmapCenterY = centerY;
                shouldDisplayCircle = false;
                invalidate();
                break;
        }

        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Receives a value from 0 to 4, with the meanings listed for quadrant, once per released
     * gesture.
     */
    public interface OnQuadrantSelectedListener {
        public void onQuadrantSelected(int quadrant);
    }

    /**
     * One full turn in radians, shared by the angle helpers.
     */
    public static float TAU = 2 * (float) Math.PI;

    /**
     * Classifies a point against the ring: within half the radius it is 0; otherwise the angle
     * picks one of four 90-degree sectors centred on the right, top, left and bottom. With radius
     * 140, a point 100 pixels right of the centre gives angle 0 and quadrant 1, and one 100 pixels
     * above gives 90 degrees and quadrant 2.
     */
    public static int determineActionQuadrant(double touchX, double touchY, double centerX,
                                              double centerY, double radius) {
        int quadrant = 0;
        double deltaY = touchY - centerY;
        double deltaX = touchX - centerX;
        double dist = Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
        if (dist < radius * 0.5) {
            quadrant = 0;
        } else {
            // convert to math-style system where positive y axis starts from
            // center going up
            double angle = Math.atan2(-deltaY, deltaX);
            // Moves the angle into 0 to TAU so the sector tests need no negative ranges; a point
            // below the centre, at -90 degrees, becomes 270 and falls in 4.
            if (angle < 0) angle += TAU;
            // Each sector includes its upper bound and excludes its lower one; everything from
            // above 315 degrees through 45, including exactly 45, falls to the else branch and
            // gives 1.
            if (angle > TAU * 0.125 && angle <= 0.375 * TAU) {// top
                quadrant = 2;
            } else if (angle > TAU * 0.375 && angle <= 0.625 * TAU) {// left
                quadrant = 3;
            } else if (angle > TAU * 0.625 && angle <= 0.875 * TAU) {// bottom
                quadrant = 4;
            } else {
                quadrant = 1;
            }
        }
        return quadrant;
    }

    /**
     * Positions are worked out as in onDraw, so the highlighted icon covers the plain one;
     * quadrant 0 or any value above 4 draws nothing.
     */
    public void drawQuadrant(Canvas canvas, RectF circle, int quadrant) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Style.STROKE);

        float cameraX, cameraY;
        cameraX = circle.left - (imgCameraHighlighted.getWidth() * 0.5f);
        cameraY = circle.centerY() - (imgCamera.getHeight() * 0.5f);
        float messageX, messageY;
        messageX = circle.centerX() - (imgMessagesHighlighted.getWidth() * 0.5f);
        messageY = circle.top - (imgMessagesHighlighted.getHeight() * 0.5f);
        float musicX, musicY;
        musicX = circle.centerX() - (imgMusic.getWidth() * 0.5f);
        musicY = circle.bottom - (imgMusicHighlighted.getHeight() * 0.5f);
        float unlockX, unlockY;
        unlockX = circle.right - (imgUnlockHighlighted.getWidth() * 0.5f);
        unlockY = circle.centerY() - (imgUnlockHighlighted.getHeight() * 0.5f);

        if (quadrant == 0) {
            // Draw nothing, we're in the center for now
        } else if (quadrant == 1) {
            canvas.drawBitmap(imgUnlockHighlighted, unlockX, unlockY, paint);
        } else if (quadrant == 2) {
            canvas.drawBitmap(imgMessagesHighlighted, messageX, messageY, paint);
        } else if (quadrant == 3) {
            canvas.drawBitmap(imgCameraHighlighted, cameraX, cameraY, paint);
        } else if (quadrant == 4) {
            canvas.drawBitmap(imgMusicHighlighted, musicX, musicY, paint);
        }
    }

    /**
     * For example, TAU / 4 gives 90.
     */
    public static float toDeg(float rad) {
        return rad * 360 / TAU;
    }

    /**
     * atan2 returns values from -pi to pi; negatives get a full turn added, so -pi / 2 becomes 3pi
     * / 2, and the result lies in 0 to TAU.
     */
    public static float normalizeRad(double atan2) {
        if (atan2 < 0) {
            atan2 = TAU + atan2;
        }
        return (float) atan2;
    }
}
