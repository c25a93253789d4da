package com.mimerel.lockscreen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.mimerel.lockscreen.R;

/**
 * Music tab: the playing track as the music player announces it, the player's buttons and the
 * music volume bar (MusicVolumeSliderBar, which binds itself to the music stream).
 */
public class MusicActivity extends SubActivity implements View.OnClickListener {

	private TextView song, artist, album;
	private View playPause;

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			song.setText(intent.getStringExtra("track"));
			artist.setText(intent.getStringExtra("artist"));
			album.setText(intent.getStringExtra("album"));
			playPause.setBackgroundResource(intent.getBooleanExtra("playing", false) ? R.drawable.music_pause : R.drawable.music_play);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music);

		song = (TextView) findViewById(R.id.music_song_name);
		artist = (TextView) findViewById(R.id.music_artist_name);
		album = (TextView) findViewById(R.id.music_album_name);
		playPause = findViewById(R.id.music_play_pause);

		findViewById(R.id.music_previous).setOnClickListener(this);
		playPause.setOnClickListener(this);
		findViewById(R.id.music_next).setOnClickListener(this);

		IntentFilter filter = new IntentFilter("com.android.music.metachanged");
		filter.addAction("com.android.music.playstatechanged");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View button) {
		int id = button.getId();
		int keyCode = id == R.id.music_previous ? KeyEvent.KEYCODE_MEDIA_PREVIOUS
				: (id == R.id.music_next ? KeyEvent.KEYCODE_MEDIA_NEXT : KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		sendMediaKey(KeyEvent.ACTION_DOWN, keyCode);
		sendMediaKey(KeyEvent.ACTION_UP, keyCode);
	}

	private void sendMediaKey(int action, int keyCode) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
		sendBroadcast(intent);
	}
}
