/*
 * Binds the shared block-style volume slider to the notification stream. Drags on it then set the
 * notification volume, and its maximum is that stream's maximum. In the layout editor no
 * AudioManager is fetched, so the bar has no stream there.
 */
package com.mimerel.lockscreen.sounds;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;

/**
 * A special volume slider bar that maps its commands to the
 * AudioManager.STREAM_NOTIFICATION.
 * 
 */
public class NotificationVolumeSliderBar extends VolumeSliderBar {

    public NotificationVolumeSliderBar(Context context) {
	super(context);
	initialize(context);
    }

    public NotificationVolumeSliderBar(Context context, AttributeSet attrs) {
	super(context, attrs);
	initialize(context);
    }

    public NotificationVolumeSliderBar(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	initialize(context);
    }

    private void initialize(Context context) {
	if (!isInEditMode()) {
	    setAudioManager(AudioManager.STREAM_NOTIFICATION);// Managing notification volume
	}
    }

}
