/*
 * Tests the settings screen and what its switches start. They check the screen's keys, choices and
 * written defaults, and that saved settings steer the lock screen. They also check that the
 * useLockscreen switch and the boot broadcast start or stop BroadcastStarterService and toggle the
 * keyguard. Screen-on broadcasts must launch TabParentActivity, except during a call and once
 * after the alarm broadcast. The last test drives the custom news choice through both dialogs and
 * reads the headers of the resulting news tab. Results are read from the default shared
 * preferences, the application shadow's started and stopped queues, and a keyguard lock shadow.
 */
package com.mimerel.lockscreen;

import static com.mimerel.lockscreen.TestSupport.idle;
import static com.mimerel.lockscreen.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mimerel.lockscreen.activity.NewsActivity;
import com.mimerel.lockscreen.activity.TabParentActivity;
import com.mimerel.lockscreen.preferences.CustomListPreference;
import com.mimerel.lockscreen.preferences.SettingsActivity;
import com.mimerel.lockscreen.services.BroadcastStarterService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndStartTest {

    /**
     * The Robolectric application; its shadow queues the started and stopped services and
     * activities that the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SettingsActivity openSettings() {
        // setup runs create, start and resume, so the preferences and their written defaults exist
        // once this returns.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Creates a new lock on each call and reports its shadow's enabled flag. The switch tests
     * compare this flag before and after changing the setting.
     */
    private boolean keyguardEnabled() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        return ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(keyguard.newKeyguardLock("test"))).isEnabled();
    }

    /**
     * Gives the stored values of a ListPreference, not its labels, as a bracketed comma-separated
     * string. Any other preference type throws ClassCastException.
     */
    private static String entries(Preference list) {
        return Arrays.toString(((ListPreference) list).getEntryValues());
    }

    @Test
    public void settingsScreenShowsEverySettingWithItsChoicesAndWritesTheDefaults() {
        SettingsActivity settings = openSettings();
        for (String key : new String[] { "useLockscreen", "setting24time", "settingPadHour", "settingUseCurrentLocation", "settingDefaultLocation" })
            assertTrue(key, settings.findPreference(key) != null);
        assertEquals("[Weather, Messages, Music, Connections, Sounds, Last tab used]", entries(settings.findPreference("settingsDefaultTab")));
        assertEquals("[F, C, K]", entries(settings.findPreference("settingTemperatureUnit")));
        assertEquals("[Every hour, Every 2 hours, Every 4 hours, Every day, Every 3 days, Never]",
                entries(settings.findPreference("settingWeatherRefreshRate")));
        // On the default configuration there are no news sections; the large-qualifier test below
        // shows where they appear.
        assertNull(settings.findPreference("cat1"));

        // Opening the screen alone writes these defaults, so they are readable without the user
        // touching anything.
        assertEquals("Weather", prefs().getString("settingsDefaultTab", null));
        assertEquals("F", prefs().getString("settingTemperatureUnit", null));
        assertEquals("Chicago, IL", prefs().getString("settingDefaultLocation", null));
        // The true fallback would make this fail if the key were missing, so it proves that false
        // was actually written.
        assertFalse(prefs().getBoolean("useLockscreen", true));
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenSettingsAddTheFiveNewsSections() {
        SettingsActivity settings = openSettings();
        for (int i = 1; i <= 5; i++)
            assertTrue(settings.findPreference("cat" + i) instanceof CustomListPreference);
        // The last value, at index 8, is the custom-search choice; the last test picks it to open
        // the text dialog.
        assertEquals("[All, Top Stories, World, Business, Sci/Tech, Sports, Health, Entertainment, Custom search\u2026]",
                entries(settings.findPreference("cat1")));
        // The defaults differ per section: cat1 starts at Top Stories and cat5 at Sports.
        assertEquals("Top Stories", prefs().getString("cat1", null));
        assertEquals("Sports", prefs().getString("cat5", null));
    }

    @Test
    public void changedSettingsAreReadByTheLockScreenNextTime() {
        // Only the stored preferences change here. The lock screen built next must read them fresh
        // when it starts.
        SettingsActivity settings = openSettings();
        ((ListPreference) settings.findPreference("settingsDefaultTab")).setValue("Sounds");
        ((CheckBoxPreference) settings.findPreference("setting24time")).setChecked(true);

        TabParentActivity lockScreen = Robolectric.buildActivity(TabParentActivity.class).setup().get();
        // Tab 4 is Sounds, and an empty period text shows that the 24-hour setting took effect.
        assertEquals(4, lockScreen.getTabHost().getCurrentTab());
        assertTrue(((TextView) lockScreen.findViewById(R.id.tabparent_period)).getText().length() == 0);
    }

    @Test
    public void lockScreenSwitchStartsTheServiceWhichBringsTheLockScreenUpOnScreenOn() {
        CheckBoxPreference lockScreenSwitch = (CheckBoxPreference) openSettings().findPreference("useLockscreen");
        // Checking the switch must start the service and disable the keyguard at once, before any
        // screen event.
        lockScreenSwitch.setChecked(true);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BroadcastStarterService.class.getName(), service.getComponent().getClassName());
        assertFalse(keyguardEnabled());

        // The started intent is reused to build the service, and create alone is enough for the
        // screen-on broadcast below to reach it.
        Robolectric.buildService(BroadcastStarterService.class, service).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Intent lockScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(TabParentActivity.class.getName(), lockScreen.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a service context, which
        // has no task of its own.
        assertTrue((lockScreen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Unchecking must reverse both effects: the service stops and the keyguard is enabled
        // again.
        lockScreenSwitch.setChecked(false);
        assertEquals(BroadcastStarterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(keyguardEnabled());
    }

    @Test
    public void bootAppliesTheSavedSwitch() {
        // commit writes synchronously, so the boot receiver sees the value when idle delivers the
        // broadcast.
        prefs().edit().putBoolean("useLockscreen", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(BroadcastStarterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(keyguardEnabled());

        // The same broadcast with the switch off must stop the service, so boot applies either
        // saved state and does not only start it.
        prefs().edit().putBoolean("useLockscreen", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(BroadcastStarterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(keyguardEnabled());
    }

    /**
     * Sends screen-on and drains the main looper, so any activity start is queued before the
     * caller checks.
     */
    private void screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
    }

    @Test
    public void screenOnIsSkippedDuringACallAndOnceAfterTheMotorolaAlarm() {
        // Built without an intent; creation alone sets up the screen-on handling these checks
        // need.
        Robolectric.buildService(BroadcastStarterService.class).create();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook both count as a call, and a screen-on in either state must start
        // nothing.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        screenOn();
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        screenOn();
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // After ALARM_CLOCK_MOTOBLUR exactly one screen-on is skipped; the next one starts the
        // lock screen again.
        app.sendBroadcast(new Intent(BroadcastStarterService.ALARM_CLOCK_MOTOBLUR));
        screenOn();
        assertNull(shadowOf(app).getNextStartedActivity());
        screenOn();
        assertEquals(TabParentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "large")
    public void customNewsSectionStoresTheTypedTextAndTheNewsHeaderShowsIt() throws Exception {
        SettingsActivity settings = openSettings();
        ListView list = settings.getListView();
        int position = settings.getPreferenceScreen().getPreferenceCount() - 4; // cat2
        // Clicking the preference's row opens its choice dialog, as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 8 is Custom search…, which leads to a second dialog for the text.
        shadowOf(choices).clickOnItem(8);
        choices.dismiss(); // ListPreference posts the dismiss to a decor view that Robolectric does not attach
        // idle lets the list preference finish handling the choice and show the text dialog before
        // it is fetched.
        idle();

        AlertDialog textDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(textDialog).getView()).setText("tiles");
        // The positive button commits both the choice and the typed text.
        textDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Custom search\u2026", prefs().getString("cat2", null));
        assertEquals("tiles", prefs().getString("cat2" + CustomListPreference.CUSTOM_KEY_SUFFIX, null));

        // The news tab fetches over HTTP, so tasks run in place and the server starts before any
        // activity is built.
        TestSupport.runTasksInPlace();
        com.sun.net.httpserver.HttpServer server = TestSupport.startServer();
        TabParentActivity lockScreen = Robolectric.buildActivity(TabParentActivity.class).setup().get();
        // Built with the content intent from the lock screen's tab host, matching what TabHost
        // would start.
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, TestSupport.tabIntent(lockScreen, "news")).setup().get();
        ListView sections = (ListView) news.findViewById(android.R.id.list);
        java.util.List<Object> headers = new java.util.ArrayList<>();
        // Only the String items are section headers, so this filter collects the headers in order.
        for (int i = 0; i < sections.getAdapter().getCount(); i++)
            if (sections.getAdapter().getItem(i) instanceof String)
                headers.add(sections.getAdapter().getItem(i));
        // cat2 is headed by the typed text, while the other sections keep their default
        // categories.
        assertEquals(Arrays.asList("Top Stories", "tiles", "Business", "Sci/Tech", "Sports"), headers);
        // Stopped here because this class has no teardown and only this test starts a server.
        server.stop(0);
    }
}
