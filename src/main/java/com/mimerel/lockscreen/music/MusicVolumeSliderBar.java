package com.mimerel.lockscreen.music;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.util.AttributeSet;

import com.mimerel.lockscreen.sounds.VolumeSliderBar;

/**
 * MusicVolumeSliderBar class, which is essentially a special extension of
 * {@link VolumeSliderBar}.
 *
 */
public class MusicVolumeSliderBar extends VolumeSliderBar
{
	/**
	 * Used when inflating {@link MusicVolumeSliderBar} in code.
	 * @param context the context of this view
	 */
	public MusicVolumeSliderBar(Context context)
	{
		super(context);
		initialize(context);
	}

	/**
	 * Used when inflating {@link MusicVolumeSliderBar} in XML.
	 * @param context the context of this view
	 * @param attrs the attributes of the XML tag describing this view
	 */
	public MusicVolumeSliderBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	/**
	 * A basic override that allows setting a default style.
	 * @param context the context of this view
	 * @param attrs the attributes of the XML tag describing this view
	 * @param defStyle a default style to apply to this view
	 */
	public MusicVolumeSliderBar(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	/**
	 * Will set specific variables in the parent class based on the screen size of the
	 * device running the app.  On large and extra large screens it resizes the blocks
	 * that make up the numeric values.
	 * @param context the context of this view
	 */
	private void initialize(Context context)
	{
		// In the layout editor the audio stream and size changes are skipped.
		if (!isInEditMode()) //skipped in the layout editor
		{
			// This bar controls the music stream, not the ringer or other streams.
			setAudioManager(AudioManager.STREAM_MUSIC); //MUSIC volume level
			// The size bits of screenLayout are masked and matched exactly. Small and normal
			// screens keep the parent's block settings.
			boolean large = ( (getResources().getConfiguration().screenLayout &
					Configuration.SCREENLAYOUT_SIZE_MASK )==Configuration.SCREENLAYOUT_SIZE_LARGE );
			boolean xlarge = ( (getResources().getConfiguration().screenLayout &
					Configuration.SCREENLAYOUT_SIZE_MASK )==Configuration.SCREENLAYOUT_SIZE_XLARGE );
			//only resize the volume bar for larger screens
			if (large || xlarge)
			{
				// Larger screens get taller blocks, a 2.5 spacing ratio and 13 blocks.
				setBlockHeight(40);
				setSpacingRatio(2.5f);
				setNumberOfBlocks(13);
			}
			// reloadData runs last, after the stream and any size changes are set.
			reloadData();
		}
	}

}
