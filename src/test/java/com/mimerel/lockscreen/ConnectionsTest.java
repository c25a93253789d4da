package com.mimerel.lockscreen;

import static com.mimerel.lockscreen.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import com.mimerel.lockscreen.activity.ConnectionsActivity;
import com.mimerel.lockscreen.connections.BatteryView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /** The screen the battery draws on: what it writes, and the colour of its first fill. */
    private static class Screen extends Canvas {
        final List<String> texts = new ArrayList<>();
        int fillColor;

        Screen() {
            super(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
            if (fillColor == 0)
                fillColor = paint.getColor();
        }
    }

    private Screen battery(ConnectionsActivity tab, int level) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100).putExtra("status", 2));
        idle();
        Screen screen = new Screen();
        tab.findViewById(R.id.connectionBattery).draw(screen);
        return screen;
    }

    @Test
    public void batteryShowsTheBroadcastLevelAndLowLevelInRed() {
        ConnectionsActivity tab = TestSupport.startTab("conections", ConnectionsActivity.class);
        Screen screen = battery(tab, 68);
        assertEquals("[68%]", screen.texts.toString());
        assertEquals(Color.LTGRAY, screen.fillColor);
        assertEquals(2, ((BatteryView) tab.findViewById(R.id.connectionBattery)).getStatus());

        screen = battery(tab, 10);
        assertEquals("[10%]", screen.texts.toString());
        assertEquals(Color.RED, screen.fillColor);
    }

    private static int art(View toggle) {
        return shadowOf(toggle.getBackground()).getCreatedFromResId();
    }

    /** Checks the toggle shows the state found, then that two clicks switch the state and its art and back. */
    private static void assertToggles(View toggle, BooleanSupplier state, int on, int off) {
        boolean found = state.getAsBoolean();
        assertEquals(found ? on : off, art(toggle));
        toggle.performClick();
        assertEquals(!found, state.getAsBoolean());
        assertEquals(found ? off : on, art(toggle));
        toggle.performClick();
        assertEquals(found, state.getAsBoolean());
        assertEquals(found ? on : off, art(toggle));
    }

    @Test
    public void eachToggleShowsTheStateFoundAndSwitchesItBothWays() {
        wifi.setWifiEnabled(true);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.disable();
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        ContentResolver.setMasterSyncAutomatically(false);
        ConnectionsActivity tab = TestSupport.startTab("conections", ConnectionsActivity.class);

        assertToggles(tab.findViewById(R.id.connections_wifi), wifi::isWifiEnabled, R.drawable.connections_wifion, R.drawable.connections_wifioff);
        assertToggles(tab.findViewById(R.id.connections_bluetooth), bluetooth::isEnabled, R.drawable.connections_bluetoothon,
                R.drawable.connections_bluetoothoff);
        assertToggles(tab.findViewById(R.id.connections_airplane_mode), () -> Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1,
                R.drawable.connections_flighton, R.drawable.connections_flightoff);
        assertToggles(tab.findViewById(R.id.connections_rotate_lock),
                () -> Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1) == 0, R.drawable.connections_rotatelockon,
                R.drawable.connections_rotatelockoff);
        assertToggles(tab.findViewById(R.id.connections_sync), ContentResolver::getMasterSyncAutomatically, R.drawable.connections_syncon,
                R.drawable.connections_syncoff);
        Intent airplane = shadowOf(app).getBroadcastIntents().stream().filter(i -> Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(i.getAction())).findFirst().get();
        assertTrue(!airplane.getBooleanExtra("state", true));
    }

    @Test
    public void brightnessStepsThroughTheLevelsAndBackToAutomatic() {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        ConnectionsActivity tab = TestSupport.startTab("conections", ConnectionsActivity.class);
        View brightness = tab.findViewById(R.id.connections_brightness);
        assertEquals(R.drawable.connections_brightnessauto, art(brightness));

        int[] art = { R.drawable.connections_brightness_25, R.drawable.connections_brightness_50, R.drawable.connections_brightness_75,
                R.drawable.connections_brightness_100 };
        for (int step = 0; step < 4; step++) {
            brightness.performClick();
            assertEquals(art[step], art(brightness));
            assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
            assertEquals((step + 1) * 25 * 255 / 100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1));
            assertEquals((step + 1) / 4f, tab.getWindow().getAttributes().screenBrightness, 0.001);
        }
        brightness.performClick();
        assertEquals(R.drawable.connections_brightnessauto, art(brightness));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }
}
