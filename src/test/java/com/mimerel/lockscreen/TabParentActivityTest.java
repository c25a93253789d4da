/*
 * Tests the lock screen host activity. Covered are its clock text and its refresh on time ticks,
 * the tab bar, and how the default-tab setting and the lastTab preference pick a tab. Further
 * tests cover recreation, the unlock ring's drag targets, the back key, and startup with no
 * reachable weather server. Each test writes the preferences it needs, then starts
 * TabParentActivity through the full setup lifecycle. It then inspects views, the tab host, and
 * the started intents in the activity shadow. The drag helpers send a touch sequence to UnlockView
 * from its centre, with one draw between moves.
 */
package com.mimerel.lockscreen;

import static com.mimerel.lockscreen.TestSupport.idle;
import static com.mimerel.lockscreen.TestSupport.prefs;
import static com.mimerel.lockscreen.TestSupport.tabIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mimerel.lockscreen.activity.ConnectionsActivity;
import com.mimerel.lockscreen.activity.MessagesActivity;
import com.mimerel.lockscreen.activity.MusicActivity;
import com.mimerel.lockscreen.activity.NewsActivity;
import com.mimerel.lockscreen.activity.SoundsActivity;
import com.mimerel.lockscreen.activity.TabParentActivity;
import com.mimerel.lockscreen.activity.WeatherActivity;
import com.mimerel.lockscreen.unlock.UnlockView;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TabParentActivityTest {

    /**
     * Tab-bar buttons in tab-index order for the default screen, so BUTTONS[i] must select tab i.
     */
    private static final int[] BUTTONS = { R.id.tabbar_weather, R.id.tabbar_messages, R.id.tabbar_music, R.id.tabbar_connections, R.id.tabbar_sounds };

    private TabParentActivity start() {
        return Robolectric.buildActivity(TabParentActivity.class).setup().get();
    }

    private String text(TabParentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void clockShowsTimeDayAndDateAndRedrawsOnTimeTickAlsoAfterTheScreenWasOff() {
        prefs().edit().putBoolean("setting24time", true).putBoolean("settingPadHour", true).commit();
        ActivityController<TabParentActivity> lockScreen = Robolectric.buildActivity(TabParentActivity.class).setup();
        TabParentActivity activity = lockScreen.get();
        Calendar now = Calendar.getInstance();

        // With 24-hour time and padding both on, the hour comes from HOUR_OF_DAY as two digits;
        // 9:05 in the morning reads 09:05.
        assertEquals(String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)), text(activity, R.id.tabparent_time));
        assertEquals("", text(activity, R.id.tabparent_period));
        // The day and month names are formatted in the default locale and upper-cased.
        assertEquals(new SimpleDateFormat("EEEE").format(new Date()).toUpperCase(), text(activity, R.id.tabparent_day));
        assertEquals(new SimpleDateFormat("MMMM").format(new Date()).toUpperCase() + " " + now.get(Calendar.DAY_OF_MONTH),
                text(activity, R.id.tabparent_date));

        ((TextView) activity.findViewById(R.id.tabparent_time)).setText("");
        // The time was blanked first, so only the tick broadcast, not the initial draw, can have
        // rewritten it.
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertTrue(text(activity, R.id.tabparent_time).matches("\\d\\d:\\d\\d"));

        // The text is overwritten while the activity is stopped. Restart and resume must redraw
        // it, and a tick after that must still update the clock.
        lockScreen.pause().stop();
        ((TextView) activity.findViewById(R.id.tabparent_time)).setText("--");
        lockScreen.restart().resume();
        assertTrue(text(activity, R.id.tabparent_time).matches("\\d\\d:\\d\\d"));
        ((TextView) activity.findViewById(R.id.tabparent_time)).setText("--");
        activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertTrue(text(activity, R.id.tabparent_time).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void twelveHourClockHasPeriodAndUnpaddedHour() {
        TabParentActivity activity = start();
        Calendar now = Calendar.getInstance();
        // Calendar.HOUR is 0 at midnight and at noon, and the clock shows 12 then; 00:30 reads
        // 12:30 with period am.
        int hour = now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR);

        // Without settingPadHour the hour is not padded, so 9:05 is expected as 9:05.
        assertEquals(hour + String.format(":%02d", now.get(Calendar.MINUTE)), text(activity, R.id.tabparent_time));
        assertEquals(now.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm", text(activity, R.id.tabparent_period));
    }

    @Test
    public void tabBarNamesTheFiveTabsAndEachButtonSwitchesHighlightsAndStoresIt() {
        TabParentActivity activity = start();
        assertEquals(WeatherActivity.class.getName(), tabIntent(activity, "weather").getComponent().getClassName());
        assertEquals(MessagesActivity.class.getName(), tabIntent(activity, "messages").getComponent().getClassName());
        assertEquals(MusicActivity.class.getName(), tabIntent(activity, "music").getComponent().getClassName());
        assertEquals(ConnectionsActivity.class.getName(), tabIntent(activity, "conections").getComponent().getClassName());
        assertEquals(SoundsActivity.class.getName(), tabIntent(activity, "sounds").getComponent().getClassName());

        // Going from the last button to the first, every click moves to a different tab from the
        // previous one.
        for (int tab = BUTTONS.length - 1; tab >= 0; tab--) {
            activity.findViewById(BUTTONS[tab]).performClick();
            assertEquals(tab, activity.getTabHost().getCurrentTab());
            // The -1 fallback makes sure the click actually wrote lastTab.
            assertEquals(tab, prefs().getInt("lastTab", -1));
            // Only the clicked button may be selected; all others must be cleared.
            for (int other = 0; other < BUTTONS.length; other++)
                assertEquals(other == tab, activity.findViewById(BUTTONS[other]).isSelected());
        }
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenHasNewsAsSecondTab() {
        TabParentActivity activity = start();
        // On large screens the news tab is at index 1, and the messages button does not exist.
        assertEquals(NewsActivity.class.getName(), tabIntent(activity, "news").getComponent().getClassName());
        assertNull(activity.findViewById(R.id.tabbar_messages));

        activity.findViewById(R.id.tabbar_news).performClick();
        assertEquals(1, activity.getTabHost().getCurrentTab());
        assertTrue(activity.findViewById(R.id.tabbar_news).isSelected());
    }

    @Test
    public void defaultTabSettingPicksTheFirstTabAndItsLastChoiceRestoresLastTab() {
        prefs().edit().putString("settingsDefaultTab", "Music").commit();
        TabParentActivity activity = start();
        // The Music setting maps to tab index 2.
        assertEquals(2, activity.getTabHost().getCurrentTab());
        assertTrue(activity.findViewById(R.id.tabbar_music).isSelected());

        // With Last tab used, the stored lastTab decides the start: 3, which is Connections.
        prefs().edit().putString("settingsDefaultTab", "Last tab used").putInt("lastTab", 3).commit();
        activity = start();
        assertEquals(3, activity.getTabHost().getCurrentTab());
        assertTrue(activity.findViewById(R.id.tabbar_connections).isSelected());
    }

    @Test
    @Config(qualifiers = "large")
    public void messagesDefaultTabOnLargeScreenSelectsNews() {
        // Messages has no tab on large screens, so this setting must land on index 1, news.
        prefs().edit().putString("settingsDefaultTab", "Messages").commit();
        TabParentActivity activity = start();
        assertEquals(1, activity.getTabHost().getCurrentTab());
        assertTrue(activity.findViewById(R.id.tabbar_news).isSelected());
    }

    @Test
    public void configurationChangeKeepsTheCurrentTab() {
        ActivityController<TabParentActivity> controller = Robolectric.buildActivity(TabParentActivity.class).setup();
        controller.get().findViewById(R.id.tabbar_sounds).performClick();
        // lastTab is overwritten with 0 before recreating. Ending on tab 4 therefore shows that
        // the tab came from saved state, not from the preference.
        prefs().edit().putInt("lastTab", 0).commit();

        controller.recreate();
        assertEquals(4, controller.get().getTabHost().getCurrentTab());
        assertTrue(controller.get().findViewById(R.id.tabbar_sounds).isSelected());
    }

    /** Drags the ring's centre icon by (dx, dy) and lets go. */
    private void drag(TabParentActivity activity, float dx, float dy) {
        // Moves and releases at the same offset, so the ring is let go where it was dragged.
        drag(activity, dx, dy, dx, dy);
    }

    /** Drags the icon by (dx, dy), redraws, then moves it to (releaseDx, releaseDy) and lets go before a redraw. */
    private void drag(TabParentActivity activity, float dx, float dy, float releaseDx, float releaseDy) {
        UnlockView ring = (UnlockView) activity.findViewById(R.id.tabparent_unlockview);
        // Coordinates are view-local: the gesture starts at the view's centre, where the icon
        // sits.
        float x = ring.getWidth() / 2f, y = ring.getHeight() / 2f;
        // Event times 0, 10, 15 and 20 rise steadily, giving an ordered down, move, move, up
        // gesture.
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        ring.draw(new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888)));
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 15, MotionEvent.ACTION_MOVE, x + releaseDx, y + releaseDy, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + releaseDx, y + releaseDy, 0));
    }

    /**
     * Returns the next started activity; this is null when the drag only unlocks.
     */
    private Intent dragAndCheckFinished(TabParentActivity activity, float dx, float dy) {
        drag(activity, dx, dy);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void unlockRingUnlocksOrStartsTheQuadrantsAppAndStaysLockedAtTheCentre() {
        // The same drag distance is used in all four directions. Right unlocks with no launch, up
        // opens messaging, left opens the camera and down opens the music player.
        int r = 60;
        assertNull(dragAndCheckFinished(start(), r, 0));
        Intent messaging = dragAndCheckFinished(start(), 0, -r);
        assertEquals("vnd.android-dir/mms-sms", messaging.getType());
        assertEquals("android.media.action.STILL_IMAGE_CAMERA", dragAndCheckFinished(start(), -r, 0).getAction());
        assertEquals("android.intent.action.MUSIC_PLAYER", dragAndCheckFinished(start(), 0, r).getAction());

        // Out to the camera, then back near the centre: let go there, it stays locked.
        TabParentActivity activity = start();
        // Passes the camera target, then is released at (5, 5) from the centre. Nothing may finish
        // or start there.
        drag(activity, -r, 0, 5, 5);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "large")
    public void unlockRingTopStartsSearchOnLargeScreens() {
        // On large screens the top target launches SEARCH instead of messaging.
        assertEquals("android.intent.action.SEARCH", dragAndCheckFinished(start(), 0, -60).getAction());
    }

    @Test
    public void backKeyFinishesNeitherTheLockScreenNorATab() {
        TabParentActivity activity = start();
        WeatherActivity tab = Robolectric.buildActivity(WeatherActivity.class, tabIntent(activity, "weather")).setup().get();
        // The same back press goes to the host and to a tab built from its tab intent, and neither
        // may finish.
        for (android.app.Activity each : new android.app.Activity[] { activity, tab }) {
            each.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            each.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(each.isFinishing());
        }
    }

    @Test
    @Config(qualifiers = "large")
    public void lockScreenStartsWithNoWeatherServerAndWeatherTabShowsFailure() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Routing the proxy to that closed port makes every weather request fail. Because tasks
        // run in place, the failure is handled by the time idle returns.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(closedPort));
        TestSupport.runTasksInPlace();

        TabParentActivity activity = start();
        idle();
        assertFalse(activity.isFinishing());
        // Startup must survive the failure: the activity stays open and the temperature stays
        // empty.
        assertEquals("", text(activity, R.id.tabparent_temperature));

        WeatherActivity tab = Robolectric.buildActivity(WeatherActivity.class, tabIntent(activity, "weather")).setup().get();
        idle();
        // The weather tab reports the failure in its condition view and hides the umbrella
        // indicator.
        assertEquals("Failed to retreive weather data", ((TextView) tab.findViewById(R.id.weatherCondition)).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.weather_umbrella_flash).getVisibility());
    }
}
