/*
 * Holds one fetched weather result: the location, the current temperature in both Fahrenheit and
 * Celsius, the condition text, the forecasts, and the time it was generated. It also provides the
 * unit conversions that Forecast uses, and it turns a refresh-interval choice into milliseconds.
 */
package com.mimerel.lockscreen.weather;

import android.app.AlarmManager;
import android.content.Context;
import android.content.res.Resources;

import com.mimerel.lockscreen.R;

import java.io.Serializable;
import java.util.List;

public class Weather implements Serializable {

	private static final long serialVersionUID = 8146300047571229607L;
	private String currentLocation;
	/**
	 * Both scales are stored as supplied. Kelvin is derived from tempF on request.
	 */
	private double tempF, tempC;
	private String condition;
	private List<Forecast> forecasts;
	private final long timestampGenerated;

	public Weather(final String currentLocation, final double tempF, final double tempC, final String currentCondition, final long timestampGenerated) {
		this.currentLocation = currentLocation;
		this.tempF = tempF;
		this.tempC = tempC;
		this.condition = currentCondition;
		this.timestampGenerated = timestampGenerated;
	}

	public String getCurrentLocation() {
		return currentLocation;
	}

	public double getTemp(final WeatherUnit unit) {
		switch (unit) {
		case C:
			return tempC;
		case F:
			return tempF;
		case K:
			return FtoK(tempF);
		default:
			// This is reached only by a WeatherUnit constant other than C, F or K.
			return 0;
		}
	}

	public String getCondition() {
		return condition;
	}

	public List<Forecast> getForecasts() {
		return forecasts;
	}

	public void setForecasts(final List<Forecast> forecasts) {
		this.forecasts = forecasts;
	}

	public long getTimestampGenerated() {
		return timestampGenerated;
	}

	public static double FtoC(final double f) {
		// For example, 212 F gives (212 - 32) * 5 / 9 = 100.
		return (f - 32) * 5 / 9;
	}

	public static double FtoK(final double f) {
		// For example, 32 F gives (32 + 459.67) * 5 / 9 = 273.15.
		return (f + 459.67) * 5 / 9;
	}

	/**
	 * Compares the chosen text with the app's refresh-interval string resources and returns that
	 * interval in milliseconds; for example, "every 2 hours" gives 2 * 3,600,000 = 7,200,000. A
	 * null string, the "never" entry, or any unmatched text all return 0.
	 */
	public static long refreshRateToLong(final Context context, final String refreshString) {
		long freshness = 0L;
		if (refreshString != null) {
			final Resources resources = context.getResources();
			if (refreshString.equals(resources.getString(R.string.weatherTimeEveryHour))) {
				freshness = AlarmManager.INTERVAL_HOUR;
			} else if (refreshString.equals(resources.getString(R.string.weatherTimeEvery2Hours))) {
				freshness = AlarmManager.INTERVAL_HOUR * 2;
			} else if (refreshString.equals(resources.getString(R.string.weatherTimeEvery4Hours))) {
				freshness = AlarmManager.INTERVAL_HOUR * 4;
			} else if (refreshString.equals(resources.getString(R.string.weatherTimeEveryDay))) {
				freshness = AlarmManager.INTERVAL_DAY;
			} else if (refreshString.equals(resources.getString(R.string.weatherTimeEvery3Days))) {
				freshness = AlarmManager.INTERVAL_DAY * 3;
			} else if (refreshString.equals(resources.getString(R.string.weatherTimeNever))) {
			}
		}
		return freshness;
	}
	
	@Override
	public String toString() {
		// Only the Fahrenheit temperature is printed, after the timestamp and location.
		return timestampGenerated + " " + currentLocation + ": " + tempF;
	}
}
