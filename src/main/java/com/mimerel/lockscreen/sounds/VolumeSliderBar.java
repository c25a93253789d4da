/*
 * Draws a row of rounded blocks as a volume bar for one audio stream: white for the filled share
 * of progress, gray for the rest. setAudioManager must be called first. It stores the stream,
 * fetches the AudioManager with the context kept from the constructor, and sets the bar's maximum
 * to the stream's maximum volume, so progress is the volume index. User drags reach the stream
 * through onProgressChanged. reloadData, increaseVolume, decreaseVolume, mute and max keep the bar
 * and the stream in step from code.
 */
package com.mimerel.lockscreen.sounds;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that goes from Silent to Max volume for the specified Audio Stream
 * (Phone Ring, music, etc)
 * 
 */
public class VolumeSliderBar extends SeekBar implements
        SeekBar.OnSeekBarChangeListener {
    protected int block_width = 10;
    /**
     * Distance from one block's left edge to the next, as a multiple of block_width; the default 2
     * leaves a gap as wide as a block.
     */
    private float spacingRatio = 2f;
    private int blockHeight = 25;
    private static final float BLOCK_RADIUS = 4;
    private int numberOfBlocks = 12;
    private int initialX;
    private int initialY;
    private Context context;
    private AudioManager audioManager;
    private int audioStream;

    public VolumeSliderBar(Context context) {
        super(context);
        this.context = context;
        this.setOnSeekBarChangeListener(this);
    }

    public VolumeSliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setOnSeekBarChangeListener(this);
    }

    public VolumeSliderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.setOnSeekBarChangeListener(this);
    }

    protected void setBlockWidth(int size) {
        block_width = size;
    }

    /**
     * Returns the number of blocks it is divided into
     */
    public int getNumberOfBlocks() {
        return numberOfBlocks;
    }

    /**
     * Set the maximum number of blocks which you want drawn.
     * @param numberOfBlocks
     */
    public void setNumberOfBlocks(int numberOfBlocks) {
        this.numberOfBlocks = numberOfBlocks;
    }

    private int getSumForAllSizeX() {
        // Width asked for in measuring; the defaults give 12 * (10 + 10 + 2) - 10 * 2 = 244
        // pixels.
        return (int) ((numberOfBlocks
                * (block_width + block_width + getSpacingRatio()) - block_width
                * getSpacingRatio()));
    }

    @Override
    synchronized protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        // The measure specs are not consulted: the view always asks for this width and the block
        // height.
        this.setMeasuredDimension(getSumForAllSizeX(), getBlockHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        int seekBarWidth = this.getWidth();
        int sumOfSquares = getSumForAllSizeX();
        // Centres the row horizontally, so a 300-pixel view gives 150 - 122 = 28, and starts at 0
        // when the row is wider than the view. The vertical offset works the same way.
        initialX = sumOfSquares > seekBarWidth ? 0 : seekBarWidth / 2
                - sumOfSquares / 2;

        int seekBarHeight = this.getHeight();
        initialY = getBlockHeight() <= seekBarHeight ? seekBarHeight / 2
                - getBlockHeight() / 2 : 0;
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        int progress = getProgress();
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        Paint grayPaint = new Paint();
        grayPaint.setColor(Color.GRAY);
        // Integer division rounds down, so with 12 blocks, maximum 7 and progress 3 the bar shows
        // 36 / 7 = 5 white and 7 gray blocks.
        int number_squares_to_draw = (numberOfBlocks * progress / getMax());
        int number_squares_to_draw_gray = numberOfBlocks
                - number_squares_to_draw;

        int x_start = initialX;
        int y_start = initialY;
        for (int x = 0; x < number_squares_to_draw; x++) {
            canvas.drawRoundRect(new RectF(x_start,
                    y_start,
                    x_start + block_width,
                    y_start + getBlockHeight()), BLOCK_RADIUS, BLOCK_RADIUS,
                    paint);
            // The float step is added to an int, so any fraction of the step is dropped at each
            // block.
            x_start += block_width * getSpacingRatio();
        }

        for (int x = 0; x < number_squares_to_draw_gray; x++) {
            canvas.drawRoundRect(new RectF(x_start,
                    y_start,
                    x_start + block_width,
                    y_start + getBlockHeight()), BLOCK_RADIUS, BLOCK_RADIUS,
                    grayPaint);
            x_start += block_width * getSpacingRatio();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        setProgress(progress);
        // Only changes from the user reach the stream; progress set from code, as in reloadData,
        // mute and max, is not written back.
        if (fromUser) {
            getAudioManager().setStreamVolume(audioStream,
                    progress,
                    AudioManager.FLAG_PLAY_SOUND);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * @return the audioManager
     */
    public AudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * @param audioStream the audio stream this slider controls
     */
    public void setAudioManager(int audioStream) {
        // Grab the phone's volume slider and make it this slider's values
        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        this.audioStream = audioStream;
        // Matching the maximum to the stream's own maximum volume lets a volume index be used as
        // progress unchanged.
        setMax(audioManager.getStreamMaxVolume(audioStream));
        setKeyProgressIncrement(1);
    }

    /**
     * Increase the seekbar's volume and reload the GUI
     */
    public void increaseVolume() {
        audioManager.adjustStreamVolume(audioStream,
                AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_PLAY_SOUND);
        // Reading back after the adjustment makes the bar show the volume the system settled on,
        // which stays between 0 and the maximum.
        reloadData();
    }

    /**
     * Decrease the seekbar's volume and reload the GUI
     */
    public void decreaseVolume() {
        audioManager.adjustStreamVolume(audioStream,
                AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_PLAY_SOUND);
        reloadData();
    }

    /**
     * Cause the seekbar to reload its GUI
     */
    public void reloadData() {
        setProgress(audioManager.getStreamVolume(audioStream));
    }

    /**
     * Mute the GUI and actual audiostream
     */
    public void mute() {
        // The bar is set before the stream; the onProgressChanged call this causes is not from the
        // user, so it does not set the volume again.
        setProgress(0);
        audioManager.setStreamVolume(audioStream,
                0,
                AudioManager.FLAG_PLAY_SOUND);
        invalidate();
    }

    /**
     * Set volume to the audio stream maximum
     */
    public void max() {
        int maxVolume = audioManager.getStreamMaxVolume(audioStream);
        setProgress(maxVolume);
        audioManager.setStreamVolume(audioStream,
                maxVolume,
                AudioManager.FLAG_PLAY_SOUND);
        invalidate();
    }

    /**
     * The height of each block when it is drawn
     */
    public int getBlockHeight() {
        return blockHeight;
    }

    /**
     * Set the height of each block
     * 
     * @param blockHeight
     */
    public void setBlockHeight(int blockHeight) {
        this.blockHeight = blockHeight;
    }

    /**
     * @return the spacingRatio
     */
    public float getSpacingRatio() {
        return spacingRatio;
    }

    /**
     * @param spacingRatio the spacingRatio to set
     */
    public void setSpacingRatio(float spacingRatio) {
        this.spacingRatio = spacingRatio;
    }

}
