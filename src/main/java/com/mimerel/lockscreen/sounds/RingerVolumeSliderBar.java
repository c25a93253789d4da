/*
 * Binds the shared block-style volume slider to the ringer stream and fills it with the current
 * ring volume at creation, skipping both in the layout editor. reloadData runs after
 * setAudioManager because it reads through the AudioManager that call stores.
 */
package com.mimerel.lockscreen.sounds;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;

public class RingerVolumeSliderBar extends VolumeSliderBar {

    public RingerVolumeSliderBar(Context context) {
	super(context);
	initialize(context);
    }

    public RingerVolumeSliderBar(Context context, AttributeSet attrs) {
	super(context, attrs);
	initialize(context);
    }

    public RingerVolumeSliderBar(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	initialize(context);
    }

    private void initialize(Context context) {
	if (!isInEditMode()) {
	    setAudioManager(AudioManager.STREAM_RING);
	    reloadData();
	}
    }

}
