package com.mimerel.lockscreen.activity;

import android.os.Bundle;
import android.view.View;

import com.mimerel.lockscreen.R;
import com.mimerel.lockscreen.sounds.NotificationVolumeSliderBar;
import com.mimerel.lockscreen.sounds.RingerSlider;
import com.mimerel.lockscreen.sounds.RingerVolumeSliderBar;

/**
 * Sounds tab: ringer and notification volume bars with their mute and max buttons, and the ringer
 * mode slider.
 */
public class SoundsActivity extends SubActivity implements View.OnClickListener {

	private RingerVolumeSliderBar ringerBar;
	private NotificationVolumeSliderBar notificationBar;
	private RingerSlider ringerSlider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sounds);

		ringerBar = (RingerVolumeSliderBar) findViewById(R.id.sounds_ringer_bar);
		notificationBar = (NotificationVolumeSliderBar) findViewById(R.id.sounds_notification_bar);
		ringerSlider = (RingerSlider) findViewById(R.id.ringerSlider1);

		findViewById(R.id.sounds_ringer_mute).setOnClickListener(this);
		findViewById(R.id.sounds_ringer_volume).setOnClickListener(this);
		findViewById(R.id.sounds_notifications_mute).setOnClickListener(this);
		findViewById(R.id.sounds_notifications_volume).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The notification bar does not load its volume itself.
		ringerBar.reloadData();
		notificationBar.reloadData();
		ringerSlider.reloadData(this);
	}

	@Override
	public void onClick(View button) {
		int id = button.getId();
		if (id == R.id.sounds_ringer_mute)
			ringerBar.mute();
		else if (id == R.id.sounds_ringer_volume)
			ringerBar.max();
		else if (id == R.id.sounds_notifications_mute)
			notificationBar.mute();
		else if (id == R.id.sounds_notifications_volume)
			notificationBar.max();
	}
}
