package com.mimerel.lockscreen;

import static com.mimerel.lockscreen.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimerel.lockscreen.activity.MusicActivity;
import com.mimerel.lockscreen.activity.SoundsActivity;
import com.mimerel.lockscreen.sounds.RingerSlider;
import com.mimerel.lockscreen.sounds.VolumeSliderBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicAndSoundsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Drags the bar's thumb to its right end. */
    private static void dragToTheEnd(View bar) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, bar.getWidth(), 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, bar.getWidth(), 5, 0));
    }

    @Test
    public void musicTabShowsThePlayingTrackAndKeepsItCurrent() {
        MusicActivity tab = TestSupport.startTab("music", MusicActivity.class);
        View screen = tab.getWindow().getDecorView();
        assertEquals(R.drawable.music_noalbumart, shadowOf(((ImageView) screen.findViewById(R.id.music_cover)).getDrawable()).getCreatedFromResId());

        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Blue Song").putExtra("artist", "The Band").putExtra("album", "First"));
        idle();
        assertEquals("Blue Song|The Band|First", text(screen, R.id.music_song_name) + "|" + text(screen, R.id.music_artist_name) + "|" + text(screen, R.id.music_album_name));

        app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Red Song").putExtra("artist", "Solo").putExtra("album", "Second"));
        idle();
        assertEquals("Red Song|Solo|Second", text(screen, R.id.music_song_name) + "|" + text(screen, R.id.music_artist_name) + "|" + text(screen, R.id.music_album_name));
    }

    @Test
    public void eachPlayerButtonSendsItsMediaKey() {
        MusicActivity tab = TestSupport.startTab("music", MusicActivity.class);
        int[][] buttons = { { R.id.music_previous, KeyEvent.KEYCODE_MEDIA_PREVIOUS }, { R.id.music_play_pause, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE },
                { R.id.music_next, KeyEvent.KEYCODE_MEDIA_NEXT } };
        for (int[] button : buttons) {
            tab.findViewById(button[0]).performClick();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            KeyEvent down = sent.get(sent.size() - 2).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            KeyEvent up = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(Intent.ACTION_MEDIA_BUTTON, sent.get(sent.size() - 1).getAction());
            assertEquals(button[1], down.getKeyCode());
            assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
            assertEquals(button[1], up.getKeyCode());
            assertEquals(KeyEvent.ACTION_UP, up.getAction());
        }
    }

    @Test
    public void musicVolumeBarShowsTheStreamAndADragSetsIt() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        VolumeSliderBar bar = (VolumeSliderBar) TestSupport.startTab("music", MusicActivity.class).findViewById(R.id.music_volumebar);
        assertEquals(6, bar.getProgress());

        dragToTheEnd(bar);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void soundsBarsShowRingerAndNotificationVolumeAndADragSetsThem() {
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        SoundsActivity tab = TestSupport.startTab("sounds", SoundsActivity.class);
        VolumeSliderBar ringer = (VolumeSliderBar) tab.findViewById(R.id.sounds_ringer_bar);
        VolumeSliderBar notifications = (VolumeSliderBar) tab.findViewById(R.id.sounds_notification_bar);
        assertEquals(3, ringer.getProgress());
        assertEquals(5, notifications.getProgress());

        dragToTheEnd(notifications);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void muteAndMaxButtonsSetTheirStreamAndBar() {
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        SoundsActivity tab = TestSupport.startTab("sounds", SoundsActivity.class);
        int[][] buttons = { { R.id.sounds_ringer_mute, R.id.sounds_ringer_bar, AudioManager.STREAM_RING, 0 },
                { R.id.sounds_ringer_volume, R.id.sounds_ringer_bar, AudioManager.STREAM_RING, 7 },
                { R.id.sounds_notifications_mute, R.id.sounds_notification_bar, AudioManager.STREAM_NOTIFICATION, 0 },
                { R.id.sounds_notifications_volume, R.id.sounds_notification_bar, AudioManager.STREAM_NOTIFICATION, 7 } };
        for (int[] button : buttons) {
            tab.findViewById(button[0]).performClick();
            assertEquals(button[3], audio.getStreamVolume(button[2]));
            assertEquals(button[3], ((VolumeSliderBar) tab.findViewById(button[1])).getProgress());
        }
    }

    @Test
    public void ringerSliderOpensOnThePhonesModeAndItsPositionsSetSilentVibrateAndNormal() {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        RingerSlider slider = (RingerSlider) TestSupport.startTab("sounds", SoundsActivity.class).findViewById(R.id.ringerSlider1);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, (int) slider.getRating());
        int[] modes = { AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL };
        for (int position = 0; position < modes.length; position++) {
            slider.setRating(position);
            assertEquals(modes[position], audio.getRingerMode());
        }
    }
}
