/*
 * Shows the Weather tab. In onCreate it registers itself with a GoogleWeatherController and then
 * gets WeatherScreen callbacks. updateView fills in the current condition, location, temperature
 * and icon, plus three day cards from the forecast list, and may briefly flash an umbrella image
 * once per morning when the condition mentions rain. Condition text is matched to drawables by
 * keyword checks in the order snow, partly cloudy, rain, sun. The static helpers getConditionImage
 * and formatTemp are also used by TabParentActivity's header.
 */
package com.mimerel.lockscreen.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimerel.lockscreen.R;
import com.mimerel.lockscreen.weather.Forecast;
import com.mimerel.lockscreen.weather.GoogleWeatherController;
import com.mimerel.lockscreen.weather.Weather;
import com.mimerel.lockscreen.weather.WeatherController;
import com.mimerel.lockscreen.weather.WeatherScreen;
import com.mimerel.lockscreen.weather.WeatherUnit;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class WeatherActivity extends SubActivity implements WeatherScreen {

	private ImageView imgIcon, umbrella;
	private TextView tvCondition, tvCityState, tvTemp;
	private Typeface roboto, robotoBold;
	/**
	 * Each day view holds the same child ids, which setWeatherForDay looks up inside it.
	 */
	private View today, tommorow, in2days;
	
	private WeatherController controller;
	
	// For the umbrella functionality
	private static final String UMBRELLA_HAPPENED_LAST = "umbrella_happened_last";
	/**
	 * The window is inclusive at both ends because umbrellaCheck compares with >= and <=: 10:00:00
	 * qualifies, 10:00:01 does not.
	 */
	private static final int UMBRELLA_START_HOUR = 5; // 5:00 am
	private static final int UMBRELLA_END_HOUR = 10; // 10:00 am
	/**
	 * How long the umbrella stays visible, in milliseconds.
	 */
	private static final int UMBRELLA_DELAY_TIME = 3000;
	
	private SharedPreferences sharedPrefs;
	/**
	 * Parsed once in onCreate, so this tab keeps its unit until the activity is recreated.
	 */
	private WeatherUnit unit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weather);

		tvCondition = (TextView)findViewById(R.id.weatherCondition);
		tvCityState = (TextView)findViewById(R.id.weatherCityState);
		tvTemp = (TextView)findViewById(R.id.weatherTemperature);
		imgIcon = (ImageView)findViewById(R.id.weatherIcon);

		today = findViewById(R.id.weatherToday);
		tommorow = findViewById(R.id.weatherTommorow);
		in2days = findViewById(R.id.weather2Days);
		
		umbrella = (ImageView) findViewById(R.id.weather_umbrella_flash);
		
		roboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		robotoBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		unit = WeatherUnit.parseUnit(sharedPrefs.getString(getString(R.string.settingTemperatureUnit), 
				null));
		
		controller = new GoogleWeatherController();
		controller.register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void updateView(Weather weather) { 
		// A null weather is ignored and the previous contents stay on screen.
		if(weather != null) {
			umbrellaCheck(weather);
			
			stopLoadingScreen();
			
			if(tvCondition != null)
			{
				tvCondition.setText(capitalize(weather.getCondition()));
				tvCondition.setTypeface(roboto);
			}
			
			tvCityState.setText(weather.getCurrentLocation());
			tvCityState.setHorizontallyScrolling(true);
			tvCityState.setEllipsize(TextUtils.TruncateAt.END);
			tvCityState.setTypeface(roboto);
			
			if(tvTemp != null)
			{
				tvTemp.setText(formatTemp(weather.getTemp(unit), unit));
				tvTemp.setTypeface(roboto);
			}
			
			if(imgIcon != null)
			{
				imgIcon.setImageResource(getConditionImage(weather.getCondition()));
			}
			
			List<Forecast> forecasts = weather.getForecasts();
			// The day cards are filled only when there are at least three forecasts; otherwise
			// they keep their old contents. The third card gets a null label, so its name comes
			// from the forecast's own day.
			if(forecasts != null && forecasts.size() >= 3){
				setWeatherForDay(today, forecasts.get(0), "TODAY");
				setWeatherForDay(tommorow, forecasts.get(1), "TOMORROW");
				setWeatherForDay(in2days, forecasts.get(2), null);
			}
			
			if(forecasts != null && forecasts.size() > 0) {
				Forecast today = forecasts.get(0);
				today.setUnit(unit);
			}
		}
	}
	
	/**
	 * Shows the umbrella for a short time (if it should happen)
	 * 
	 * @param weather The weather object
	 */
	private void umbrellaCheck(Weather weather) {
		// Builds midnight, 5:00 and 10:00 for today in the default time zone. A stored time
		// earlier than today's midnight means the umbrella has not been shown today; the default 0
		// means never. For example, if it was shown at 6:30 today, the stored 6:30 is past
		// midnight and it is skipped. Tomorrow at 6:30 it is eligible again.
		long timeNow;
		Calendar cal = new GregorianCalendar();
		timeNow = cal.getTimeInMillis();
		long startOfDay, startTime, endTime;
		long lastEpochCheck = sharedPrefs.getLong(UMBRELLA_HAPPENED_LAST, 0);
		// The year, month and day constructor leaves the time at 00:00.
		startOfDay = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).getTimeInMillis();
		startTime = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 
				UMBRELLA_START_HOUR, 0).getTimeInMillis();
		endTime = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 
				UMBRELLA_END_HOUR, 0).getTimeInMillis();
		
		/*	check for the following conditions to decide if we should show the umbrella.
		*	1. That it hasn't happened already today
		*	2. That it is within the designated time
		*	3. That it is raining
		*/
		boolean isDueThisMorning, isRaining;
		isDueThisMorning = (lastEpochCheck < startOfDay) && (timeNow >= startTime && timeNow <= endTime);
		isRaining = isRain(weather.getCondition());
		if(isDueThisMorning && isRaining) {
			// update preferences to reflect that the umbrella was shown
			SharedPreferences.Editor editor = sharedPrefs.edit();
			// The time is stored before the image is shown, so later updates the same morning skip
			// it.
			editor.putLong(UMBRELLA_HAPPENED_LAST, timeNow);
			editor.commit();
			
			// make the umbrella visible
			umbrella.setVisibility(View.VISIBLE);
			
			// Create a handler to hide the umbrella after a delay
			Runnable unsetUmbrellaContent = new Runnable() {
				@Override
				public void run() {
					umbrella.setVisibility(View.GONE);
				}
			};
			
			// initiate the hide
			Handler handler = new Handler();
			handler.postDelayed(unsetUmbrellaContent, UMBRELLA_DELAY_TIME);
			
		}
	}
	
	/**
	 * Sets the unit on the forecast before its high and low are read, so both are formatted with
	 * the current unit. A null day label is replaced by the forecast's day name in upper case.
	 */
	public void setWeatherForDay(View dayView, Forecast forecast, String day) {
		forecast.setUnit(unit);
		
		if(day == null)
			day = forecast.getDay().humanReadable().toUpperCase();
		
		TextView dayName, dayCondition, dayHigh, dayLow;
		ImageView dayIcon;
		
		dayName = (TextView)dayView.findViewById(R.id.weatherDayName);
		dayIcon = (ImageView)dayView.findViewById(R.id.weatherDayIcon);
		dayCondition = (TextView)dayView.findViewById(R.id.weatherDayCondition);
		dayHigh = (TextView)dayView.findViewById(R.id.weatherDayHigh);
		dayLow = (TextView)dayView.findViewById(R.id.weatherDayLow);
		
		dayName.setTypeface(robotoBold);
		dayCondition.setTypeface(robotoBold);
		dayHigh.setTypeface(roboto);
		dayLow.setTypeface(roboto);

		dayName.setText(day);
		dayIcon.setImageResource(getForecastImage(forecast.getCondition()));
		dayCondition.setText(forecast.getCondition());

		dayHigh.setText(formatTemp(forecast.getHigh(), unit));
		dayLow.setText(formatTemp(forecast.getLow(), unit));
	}
	
	/**
	 * Capitalize the first letter of each word
	 * 
	 * @param str
	 * @return
	 */
	public String capitalize(String str) {
		// Uppercases only the first letter of each space-separated word, so "light rain" becomes
		// "Light Rain". The input must not have a leading space or two spaces in a row, because an
		// empty word makes substring(0, 1) throw.
		if(str == null || str.length() == 0)
			return str;
		String capString = "";
		String[] words = str.split(" ");
		for(String s: words) {
			String first = s.substring(0, 1);
			first = first.toUpperCase();
			capString += " "+first+s.substring(1);
		}
		// Drops the space put before the first word.
		return capString.trim();
	}
	
	/**
	 * Gets the ID of the drawable to use for display on the lockscreen. This
	 * should be a large image
	 * 
	 * @param condition The weather condition string
	 * @return The ID of the drawable to use
	 */
	public static int getConditionImage(String condition) {
		// The order of checks decides ties: "Rain and Snow" gets the snow image because snow is
		// checked first, and "Chance of Showers" gets rain. Null or unmatched text gets the cloudy
		// image, which is also the result of the "cloud" branch.
		int imageId = R.drawable.weather_cloudy_large;
		if(condition == null)
			return imageId;
			
		condition = condition.toLowerCase();
		if(isSnow(condition)) {
			imageId = R.drawable.weather_snow_large;
		} else if(isPartlyCloudy(condition)) {
			imageId = R.drawable.weather_partlycloudy_large;
		} else if(isRain(condition)) {
			imageId = R.drawable.weather_rain_large;
		} else if(isSun(condition)) {
			imageId = R.drawable.weather_sunny_large;
		} else if(condition.contains("cloud")) {
			imageId = R.drawable.weather_cloudy_large;
		} else {
			imageId = R.drawable.weather_cloudy_large;
		}
		return imageId;
	}
	
	/**
	 * Same keyword mapping as getConditionImage, but with the small forecast drawables.
	 */
	private int getForecastImage(String condition) {
		int imageId = R.drawable.weather_cloudy_small;
		if(condition == null)
			return imageId;
		
		condition = condition.toLowerCase();
		if(isSnow(condition)) {
			imageId = R.drawable.weather_snow_small;
		} else if(isPartlyCloudy(condition)) {
			imageId = R.drawable.weather_partlycloudy_small;
		} else if(isRain(condition)) {
			imageId = R.drawable.weather_rain_small;
		} else if(isSun(condition)) {
			imageId = R.drawable.weather_sunny_small;
		} else if(condition.contains("cloud")) {
			imageId = R.drawable.weather_cloudy_small;
		} else {
			imageId = R.drawable.weather_cloudy_small;
		}
		return imageId;
	}
	
	/**
	 * Formats the temperature represented as a double, rounded to a whole
	 * number, with a degree sign if the unit has one.
	 * <p>
	 * 45°
	 * 
	 * @param temp The temperature
	 * @param unit The units of measurement
	 * @return The string representation of the temperature
	 */
	public static String formatTemp(double temp, WeatherUnit unit) {
		// "%.0f" rounds to a whole number using the default locale, so 45.5 gives "46" and 45.4
		// gives "45". U+00B0 is added only when unit.hasDegree() is true.
		return String.format("%.0f", temp) + (unit.hasDegree() ? "\u00B0" : "");
	}
	
	public void setLoadingScreen() {
		if(tvCondition != null)
			tvCondition.setText(R.string.loading_weather);
	}

	public void stopLoadingScreen() {
	}
	
	/**
	 * Substring matching, so "thunderstorm" counts through "storm". umbrellaCheck calls this too,
	 * with a condition that is not checked for null.
	 */
	private static boolean isRain(String condition) {
		condition = condition.toLowerCase();
		return condition.contains("rain") || condition.contains("shower") || condition.contains("drizzle") || condition.contains("storm");
	}
	
	private static boolean isPartlyCloudy(String condition) {
		condition = condition.toLowerCase();
		return condition.contains("partly cloudy");
	}
	
	/**
	 * "flurr" matches both "flurry" and "flurries".
	 */
	private static boolean isSnow(String condition) {
		condition = condition.toLowerCase();
		return condition.contains("snow") || condition.contains("flurr") || condition.contains("hail") || condition.contains("sleet");
	}
	
	private static boolean isSun(String condition) {
		condition = condition.toLowerCase();
		// "sun" also matches "sunny", so "Partly Sunny" gets the sunny image: isPartlyCloudy only
		// matches the exact phrase "partly cloudy".
		return condition.contains("clear") || condition.contains("sun");
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void setNoConnectionScreen() {
		tvCondition.setText("No Network Connection Available");
	}

	@Override
	public void setFailureScreen() {
		tvCondition.setText("Failed to retreive weather data");
	}
}
