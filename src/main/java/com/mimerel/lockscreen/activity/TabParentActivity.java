/*
 * Runs the lock screen: a TabHost holding five tab activities, a clock and date header, and an
 * unlock gesture view, plus current weather on large screens. onCreate builds the tabs
 * (createTabs) and then sets up the header (initTime). Every tab switch goes through setCurrentTab
 * or tabHandler, which keep the ToggleButton bar's highlight in step with the TabHost. tabHandler
 * also stores the index as "lastTab" for the next start. A receiver registered in onStart and
 * removed in onStop calls updateTime once a minute. Choosing an unlock quadrant may start another
 * app and then finishes this activity.
 */
package com.mimerel.lockscreen.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mimerel.lockscreen.R;
import com.mimerel.lockscreen.unlock.UnlockView;
import com.mimerel.lockscreen.weather.GoogleWeatherController;
import com.mimerel.lockscreen.weather.Weather;
import com.mimerel.lockscreen.weather.WeatherController;
import com.mimerel.lockscreen.weather.WeatherScreen;
import com.mimerel.lockscreen.weather.WeatherUnit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements WeatherScreen so that a WeatherController can push data into the header through
 * updateView; the loading, failure and no-connection callbacks leave the header unchanged.
 */
public class TabParentActivity extends TabActivity implements WeatherScreen {

	TabHost tabHost;
	/**
	 * Tab index 1 belongs to either messaging or news, and which one depends on whether the layout
	 * has a messaging button. Code that touches messaging, news or sounds checks them for null
	 * where the button may be missing.
	 */
	ToggleButton weather, messaging, news, music, connections, sounds;
	
	TextView day, date, time, period;
	/**
	 * Read once in initTime from "setting24time" and "settingPadHour", so a changed preference
	 * only takes effect when the activity is created again.
	 */
	private boolean isTime24hours;
	private boolean shouldPadZeros;
	/**
	 * The weather fields are set only by initWeather, which runs only on large screens; updateView
	 * reads temperature and weatherImage without a null check.
	 */
	WeatherController controller;
	TextView condition;
	ImageView weatherImage;
	TextView temperature;
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			updateTime();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		tabHost = getTabHost();
		tabHost.setBackgroundColor(getResources().getColor(R.color.background_color));
		
		// createTabs must run before initTime, and initTime must run before onStart calls
		// updateTime, because updateTime writes to the views that initTime looks up.
		createTabs();
		
		initTime();
		
		// close the status bar until the phone is unlocked
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// dismiss the system keyguard
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// check if device is tablet
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Masking screenLayout leaves the size bucket; LARGE and XLARGE count as a tablet.
		boolean isTablet = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		
		if(!isTablet)
		{
			// disable auto-rotation to make the lockscreen look ok
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else
		{
			// only grab weather info if on a tablet
			initWeather();
			
			// keep the lockscreen always on top
			getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	/**
	 * Saves the open tab index as an Integer across a configuration change; createTabs reads it
	 * back with getLastNonConfigurationInstance and casts it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
	    return tabHost.getCurrentTab();
	}
	
	private void createTabs()
	{
		weather = (ToggleButton)findViewById(R.id.tabbar_weather);
		messaging = (ToggleButton)findViewById(R.id.tabbar_messages);
		news = (ToggleButton)findViewById(R.id.tabbar_news);
		music = (ToggleButton)findViewById(R.id.tabbar_music);
		connections = (ToggleButton)findViewById(R.id.tabbar_connections);
		sounds = (ToggleButton)findViewById(R.id.tabbar_sounds);
		
		Resources res = getResources();
		TabHost.TabSpec spec;
		Intent intent;
		
		intent = new Intent().setClass(this, WeatherActivity.class);
		// An empty label makes each tab indicator show only its drawable.
		spec = tabHost.newTabSpec("weather").setIndicator("", res.getDrawable(R.drawable.tabbar_weather)).setContent(intent);
		
		tabHost.addTab(spec);
		
		// Index 1 becomes the Messages tab when the layout has a messaging button, and the News
		// tab otherwise; both use the same icon. Tabs are always added in the order 0 weather, 1
		// messages/news, 2 music, 3 connections, 4 sounds, and setCurrentTab and tabHandler both
		// rely on that order.
		if(messaging != null)
		{
			intent = new Intent().setClass(this, MessagesActivity.class);
			spec = tabHost.newTabSpec("messages").setIndicator("", res.getDrawable(R.drawable.tabbar_messages)).setContent(intent);
			tabHost.addTab(spec);
		}
		else
		{
			intent = new Intent().setClass(this, NewsActivity.class);
			spec = tabHost.newTabSpec("news").setIndicator("", res.getDrawable(R.drawable.tabbar_messages)).setContent(intent);
			tabHost.addTab(spec);
		}
		
		intent = new Intent().setClass(this, MusicActivity.class);
		spec = tabHost.newTabSpec("music").setIndicator("", res.getDrawable(R.drawable.tabbar_music)).setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, ConnectionsActivity.class);
		spec = tabHost.newTabSpec("conections").setIndicator("", res.getDrawable(R.drawable.tabbar_connections)).setContent(intent);
		tabHost.addTab(spec);
		
		intent = new Intent().setClass(this, SoundsActivity.class);
		spec = tabHost.newTabSpec("sounds").setIndicator("", res.getDrawable(R.drawable.tabbar_sounds)).setContent(intent);
		tabHost.addTab(spec);
		
		// get the default tab value
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(this);
		// With the empty default, no branch below matches. The TabHost stays on the first added
		// tab and no toggle button is highlighted.
		String defaultTab = sharePref.getString("settingsDefaultTab", "");
		
		Object lastConfig = getLastNonConfigurationInstance();
		
		// A retained index takes priority over the preference. For example, if the connections tab
		// (3) was open during a configuration change, tab 3 reopens.
		if(lastConfig != null)
		{
			setCurrentTab((Integer) lastConfig);
		}
		else
		{
			if (defaultTab.equals(getString(R.string.tabWeather))) {
				tabHost.setCurrentTab(0);
				weather.setSelected(true);
			} else if (defaultTab.equals(getString(R.string.tabMessaging))) {
				// Index 1 is news on large screens; setCurrentTab highlights whichever is there.
				setCurrentTab(1);
			} else if (defaultTab.equals(getString(R.string.tabMusic))) {
				tabHost.setCurrentTab(2);
				music.setSelected(true);
			} else if (defaultTab.equals(getString(R.string.tabConnections))) {
				tabHost.setCurrentTab(3);
				connections.setSelected(true);
			} else if (defaultTab.equals(getString(R.string.tabSounds))) {
				tabHost.setCurrentTab(4);
				sounds.setSelected(true);
			}
			
			// The "last tab" choice reuses the index that tabHandler saved, and falls back to 0
			// (weather) when none is stored.
			if (defaultTab.equals(getString(R.string.tabLast))) {
				int tabIndex = sharePref.getInt("lastTab", 0);
				setCurrentTab(tabIndex);
			}
		}
	}
	
	/**
	 * Highlights the button for tabIndex, using news for index 1 when there is no messaging
	 * button, and then switches the TabHost. An index outside 0 to 4 highlights nothing.
	 */
	private void setCurrentTab(int tabIndex)
	{
		switch (tabIndex) {
		case 0:
			weather.setSelected(true);
			break;
		case 1:
			if(messaging != null){
				messaging.setSelected(true);
			}
			else
				news.setSelected(true);
			break;
		case 2:
			music.setSelected(true);
			break;
		case 3:
			connections.setSelected(true);
			break;
		case 4:
			sounds.setSelected(true);
			break;
		}
		
		tabHost.setCurrentTab(tabIndex);
	}
	
	/**
	 * Takes the clicked view. It clears every highlight, then selects the tab and button whose id
	 * matches and saves that index under "lastTab". If the id matches nothing, all highlights are
	 * cleared, the tab stays the same and no index is written.
	 */
	public void tabHandler(View target) {
		weather.setSelected(false);
		if(messaging != null){
			messaging.setSelected(false);
		}
		if(news != null){
			news.setSelected(false);
		}
		music.setSelected(false);
		connections.setSelected(false);
		if(sounds != null){
			sounds.setSelected(false);
		}
		
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharePref.edit();
		
		//button clicked comes in
		int buttonId = target.getId();

		if (buttonId == R.id.tabbar_weather) {
			tabHost.setCurrentTab(0);
			weather.setSelected(true);
			editor.putInt("lastTab", 0);
		} else if (buttonId == R.id.tabbar_messages) {
			tabHost.setCurrentTab(1);
			messaging.setSelected(true);
			editor.putInt("lastTab", 1);
		} else if (buttonId == R.id.tabbar_news) {
			tabHost.setCurrentTab(1);
			news.setSelected(true);
			editor.putInt("lastTab", 1);
		} else if (buttonId == R.id.tabbar_music) {
			tabHost.setCurrentTab(2);
			music.setSelected(true);
			editor.putInt("lastTab", 2);
		} else if (buttonId == R.id.tabbar_connections) {
			tabHost.setCurrentTab(3);
			connections.setSelected(true);
			editor.putInt("lastTab", 3);
		} else if (buttonId == R.id.tabbar_sounds) {
			tabHost.setCurrentTab(4);
			sounds.setSelected(true);
			editor.putInt("lastTab", 4);
		}
		
		// commit writes synchronously, so a restart right after the click still sees the new
		// "lastTab".
		editor.commit();
	}

	@Override
	public void onBackPressed() {
		// disable pressing back button
	}

	/**
	 * Returning false stops the search UI from opening over the lock screen.
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	/**
	 * Builds the header: it reads the clock format flags, finds the day, date, time and period
	 * views, applies the Roboto fonts from assets, and attaches the unlock quadrant listener.
	 */
	private void initTime() {
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(this);
		isTime24hours = sharePref.getBoolean("setting24time", false);
		shouldPadZeros = sharePref.getBoolean("settingPadHour", false);
		
		day = (TextView)findViewById(R.id.tabparent_day);
		date = (TextView)findViewById(R.id.tabparent_date);
		time = (TextView)findViewById(R.id.tabparent_time);
		period = (TextView)findViewById(R.id.tabparent_period);
		
		day.setShadowLayer(1, 0, 0, Color.BLACK);
		date.setShadowLayer(1, 0, 0, Color.BLACK);
		
		Typeface roboto = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
		Typeface robotoBold = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Bold.ttf");
		
		time.setTypeface(roboto);
		period.setTypeface(roboto);
		day.setTypeface(robotoBold);
		date.setTypeface(robotoBold);
		
		UnlockView unlockView = (UnlockView)findViewById(R.id.tabparent_unlockview);
		// Quadrant 1 launches nothing and just finishes. Quadrant 2 opens search on a tablet or
		// the SMS app on a phone. Quadrant 3 opens the still camera and quadrant 4 the music
		// player. Any other value leaves the lock screen open.
		unlockView.setOnQuadrantSelectedListener(new UnlockView.OnQuadrantSelectedListener() {
			
			@Override
			public void onQuadrantSelected(int quadrant) {
				Intent intent = null;
				boolean shouldDestroy = true;

				switch (quadrant) {
				case 1: // unlock
					break;
				case 2: // message / search
					int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
					boolean isTablet = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
					
					if(isTablet)
					{
						intent = new Intent("android.intent.action.SEARCH");
						// NO_HISTORY keeps the launched activity out of the back stack once the
						// user leaves it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					}
					else
					{
						intent = new Intent("android.intent.action.MAIN");
						intent.setType("vnd.android-dir/mms-sms");						
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					}
					
					
					break;
				case 3: // camera
					intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					break;
				case 4:
					intent = new Intent("android.intent.action.MUSIC_PLAYER");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					break;
				default:
					shouldDestroy = false;
					break;
				}
				
				if(intent != null)
					startActivity(intent);
				// Finishing removes the lock screen, so for quadrant 1 this step alone is the
				// unlock.
				if(shouldDestroy)
					finish();
			}
		});	
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		IntentFilter filter = new IntentFilter();
		// TIME_TICK is delivered once a minute and only to receivers registered at runtime. It
		// drives the clock refresh while the lock screen is visible: onStop unregisters it.
		filter.addAction(Intent.ACTION_TIME_TICK);
		
		registerReceiver(receiver, filter);
		
		// Refreshes at once because the first tick can be up to a minute away.
		updateTime();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		try
		{
			// Any exception here is ignored, for example when the receiver is not registered.
			unregisterReceiver(receiver);
		}
		catch(Exception ex)
		{
			
		}
	}

	/**
	 * Formats the clock from one Calendar read. In 12-hour mode HOUR runs 0 to 11 and 0 is shown
	 * as 12, so 00:05 becomes "12:05". In 24-hour mode HOUR_OF_DAY is used and the period is
	 * empty. With padding on, hour 9 becomes "09", otherwise "9".
	 */
	private void updateTime()
	{
		Calendar calendar = Calendar.getInstance();
		int hour;
		String period;

		if (isTime24hours) {
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			period = "";
		} else {
			hour = calendar.get(Calendar.HOUR);
			if (hour == 0)
				hour = 12;
			// Pattern "a" gives the default locale's AM/PM marker, which is then lowercased.
			SimpleDateFormat formatAmPm = new SimpleDateFormat("a");
			period = formatAmPm.format(calendar.getTime());
			period = period.toLowerCase();
		}

		int minuteInt = calendar.get(Calendar.MINUTE);
		// Minutes are always two digits: 7 becomes "07".
		String minute = String.format("%02d", minuteInt);
		
		String hourString = "";
		if (shouldPadZeros) {
			hourString = String.format("%02d", hour);
		} else {
			hourString = Integer.toString(hour);
		}
		String theTime = hourString + ":" + minute;
		time.setText(theTime);
		this.period.setText(period);

		// The weekday and month names come from a fresh Date, and the day of month comes from
		// calendar. The date line is the uppercased month name, a space, then the unpadded day
		// number.
		SimpleDateFormat formatMonth = new SimpleDateFormat("MMMM");
		String monthDate = formatMonth.format(new Date(System.currentTimeMillis()));
		SimpleDateFormat formatDay = new SimpleDateFormat("EEEE");
		String weekDate = formatDay.format(new Date(System.currentTimeMillis()));

		day.setText(weekDate.toUpperCase());
		date.setText(monthDate.toUpperCase() + " " + calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Called on every onResume on a large screen, so each resume creates a new
	 * GoogleWeatherController and registers this activity with it. The condition view may be
	 * absent from the layout; temperature and weatherImage are not checked.
	 */
	private void initWeather() {
		Typeface roboto = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Regular.ttf");
		Typeface robotoBold = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Bold.ttf");
		
		temperature = (TextView) findViewById(R.id.tabparent_temperature);
		temperature.setTypeface(roboto);
		
		condition = (TextView) findViewById(R.id.tabparent_condition);
		if (condition != null)
			condition.setTypeface(robotoBold);
		
		weatherImage = (ImageView) findViewById(R.id.tabparent_weather_image);

		controller = new GoogleWeatherController();
		controller.register(this);
	}

	@Override
	public void updateView(Weather weather) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		WeatherUnit unit = WeatherUnit.parseUnit(sharedPrefs.getString(getString(R.string.settingTemperatureUnit), null));

		if (condition != null) {
			condition.setText(weather.getCondition().replaceAll("\\s+", "\n"));
		}

		temperature.setText(WeatherActivity.formatTemp(weather.getTemp(unit), unit));

		weatherImage.setImageResource(WeatherActivity.getConditionImage(weather.getCondition()));
	}

	@Override
	public void setNoConnectionScreen() {
		// do nothing
	}

	@Override
	public void setFailureScreen() {
		// do nothing
	}

	@Override
	public void setLoadingScreen() {
		// do nothing
	}

	/**
	 * Gives the controller this activity as its Context.
	 */
	@Override
	public Context getContext() {
		return this;
	}
}
