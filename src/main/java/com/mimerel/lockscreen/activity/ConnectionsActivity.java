package com.mimerel.lockscreen.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.mimerel.lockscreen.R;
import com.mimerel.lockscreen.connections.BatteryView;

/**
 * Connections tab: the battery, and toggles that show and switch Wi-Fi, Bluetooth, airplane mode,
 * brightness, rotation lock and sync.
 */
public class ConnectionsActivity extends SubActivity implements View.OnClickListener {

	/**
	 * Brightness steps in click order; 0 stands for automatic brightness.
	 */
	private static final int[] BRIGHTNESS_PERCENT = { 0, 25, 50, 75, 100 };
	private static final int[] BRIGHTNESS_ART = { R.drawable.connections_brightnessauto, R.drawable.connections_brightness_25,
			R.drawable.connections_brightness_50, R.drawable.connections_brightness_75, R.drawable.connections_brightness_100 };

	private BatteryView battery;
	private View wifi, bluetooth, airplane, brightness, rotateLock, sync;
	private WifiManager wifiManager;
	private BluetoothAdapter bluetoothAdapter;
	private ContentResolver resolver;

	BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			battery.setProgress(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
			battery.setMax(intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
			battery.setStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connections);

		battery = (BatteryView) findViewById(R.id.connectionBattery);
		wifi = findViewById(R.id.connections_wifi);
		bluetooth = findViewById(R.id.connections_bluetooth);
		airplane = findViewById(R.id.connections_airplane_mode);
		brightness = findViewById(R.id.connections_brightness);
		rotateLock = findViewById(R.id.connections_rotate_lock);
		sync = findViewById(R.id.connections_sync);
		for (View toggle : new View[] { wifi, bluetooth, airplane, brightness, rotateLock, sync })
			toggle.setOnClickListener(this);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		resolver = getContentResolver();

		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		updateToggles();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(batteryReceiver);
	}

	@Override
	public void onClick(View toggle) {
		if (toggle == wifi) {
			wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
		} else if (toggle == bluetooth) {
			if (bluetoothAdapter.isEnabled())
				bluetoothAdapter.disable();
			else
				bluetoothAdapter.enable();
		} else if (toggle == airplane) {
			boolean on = !isAirplaneModeOn();
			Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
			sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
		} else if (toggle == rotateLock) {
			Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, isRotationLocked() ? 1 : 0);
		} else if (toggle == sync) {
			ContentResolver.setMasterSyncAutomatically(!ContentResolver.getMasterSyncAutomatically());
		} else if (toggle == brightness) {
			setBrightnessStep((getBrightnessStep() + 1) % BRIGHTNESS_PERCENT.length);
		}
		updateToggles();
	}

	private void updateToggles() {
		wifi.setBackgroundResource(wifiManager.isWifiEnabled() ? R.drawable.connections_wifion : R.drawable.connections_wifioff);
		bluetooth.setBackgroundResource(bluetoothAdapter.isEnabled() ? R.drawable.connections_bluetoothon : R.drawable.connections_bluetoothoff);
		airplane.setBackgroundResource(isAirplaneModeOn() ? R.drawable.connections_flighton : R.drawable.connections_flightoff);
		rotateLock.setBackgroundResource(isRotationLocked() ? R.drawable.connections_rotatelockon : R.drawable.connections_rotatelockoff);
		sync.setBackgroundResource(ContentResolver.getMasterSyncAutomatically() ? R.drawable.connections_syncon : R.drawable.connections_syncoff);
		brightness.setBackgroundResource(BRIGHTNESS_ART[getBrightnessStep()]);
	}

	private boolean isAirplaneModeOn() {
		return Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
	}

	private boolean isRotationLocked() {
		return Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1) == 0;
	}

	/**
	 * The step nearest to the system brightness (0 to 255), or 0 when it is automatic.
	 */
	private int getBrightnessStep() {
		if (Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
			return 0;
		int percent = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255) * 100 / 255;
		return Math.max(1, Math.min(4, Math.round(percent / 25f)));
	}

	private void setBrightnessStep(int step) {
		boolean auto = step == 0;
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, auto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
				: Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (auto) {
			params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		} else {
			Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, BRIGHTNESS_PERCENT[step] * 255 / 100);
			params.screenBrightness = BRIGHTNESS_PERCENT[step] / 100f;
		}
		getWindow().setAttributes(params);
	}
}
