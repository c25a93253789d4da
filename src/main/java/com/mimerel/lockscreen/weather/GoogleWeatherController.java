/*
 * Fetches the weather XML feed for a place name or a "latitude,longitude" string and reads it with
 * a pull parser. Opening tags go to processStartElement. It fills the current-condition fields
 * while inside current_conditions and the forecast fields while inside forecast_conditions. Each
 * closing forecast_conditions tag turns the collected forecast fields into a Forecast and clears
 * them. After the parse, the fields are packed into one Weather object together with the forecasts
 * list.
 */
package com.mimerel.lockscreen.weather;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parse state lives in fields, so an instance carries values from earlier calls. Each fetch gets
 * a forecasts list of its own, and a failed fetch gives timestamp 0.
 */
public class GoogleWeatherController extends WeatherController {
	/**
	 * These flags are set by the opening current_conditions and forecast_conditions tags and
	 * cleared by the matching closing tags. They are set after the data checks, so the opening tag
	 * itself is never read as data.
	 */
	private boolean isCurrent = false, isForecast = false;
	private List<Forecast> forecasts = new ArrayList<Forecast>(3);
	private static final String GOOGLE_WEATHER_URL = "http://www.google.com/ig/api?weather=";

	// Current Location Details
	private String currentLocation, currentCondition;
	private double tempF, tempC;
	private long timestamp;

	// Forecast details
	private Day fDay;
	private String fCondition;
	private double fTempHigh, fTempLow;

	@Override
	public Weather getLatestWeatherData(String location) {
		if (location == null) {
			return null;
		}

		// A fresh list keeps forecasts from a previous call from being appended to this result.
		forecasts = new ArrayList<Forecast>(3);
		InputStreamReader reader = null;
		try {
			boolean isGpsLocation = false;

			String[] latlong = location.split(",");

			if (latlong.length == 2) {
				// The pattern matches two plain or exponent-form numbers joined by a single comma
				// with no spaces. For example, "45.5,-122.68" counts as GPS, while "Paris, France"
				// splits into two parts but fails because of the space and letters.
				if (location.matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?,[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?"))
					isGpsLocation = true;

			}

			if (isGpsLocation) {
				currentLocation = "Current Location";
				// For example, "45.5,-122.68" becomes ",,,45500000,-122680000".
				location = ",,," + e6Format(latlong[0]) + "," + e6Format(latlong[1]);
			} else {
				currentLocation = location;
			}

			// Only place names are URL-encoded as UTF-8, which turns a space into "+". The GPS
			// form is sent as built, with its commas left literal.
			if (!isGpsLocation)
				location = URLEncoder.encode(location, "utf-8");

			URL url = new URL(GOOGLE_WEATHER_URL + location);

			XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance(System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);

			XmlPullParser xpp = parserFactory.newPullParser();

			reader = new InputStreamReader(url.openStream());
			xpp.setInput(reader);

			int eventType = xpp.getEventType();
			// A do-while is used so the event that exists before the first next() call is also
			// handled.
			do {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					processStartElement(xpp);
					break;

				case XmlPullParser.END_TAG:
					processEndElement(xpp);
					break;

				default:
					break;

				}
				eventType = xpp.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);

		} catch (IOException e) {
			e.printStackTrace();
			// A timestamp of 0 marks the result as a failure, whatever the fields kept.
			timestamp = 0;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			timestamp = 0;
		} finally {
			// The connection is given back on success and on failure alike.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
		}
		// The result is built even after a failure, so fields not overwritten in this call, such
		// as tempF, still hold values from an earlier call.
		final Weather w = new Weather(currentLocation, tempF, tempC, currentCondition, timestamp);
		w.setForecasts(forecasts);
		return w;
	}

	private void processStartElement(XmlPullParser xpp) {
		if (xpp.getName().equals("forecast_date")) {
			try {
				// The data attribute is parsed with the default locale's date-time format. Any
				// parse failure, including a missing attribute, falls back to the current time.
				timestamp = DateFormat.getDateTimeInstance().parse(xpp.getAttributeValue(null, "data")).getTime();
			} catch (Exception e) {
				timestamp = new Date().getTime();
			}
		}

		if (xpp.getName().equals("city")) {
			String s = xpp.getAttributeValue(null, "data");
			// A blank or missing city keeps the query text or "Current Location" as the location.
			if (s != null) {
				if (s.trim().length() > 0) {
					currentLocation = s;
				}
			}
		}
		if (isCurrent) {

			// The tag name "condition" appears in both blocks, and the flags decide whether it
			// sets the current field or the forecast field.
			if (xpp.getName().equals("condition")) {
				currentCondition = xpp.getAttributeValue(null, "data");
			}

			if (xpp.getName().equals("temp_f")) {
				tempF = Double.parseDouble(xpp.getAttributeValue(null, "data"));
			}

			if (xpp.getName().equals("temp_c")) {
				tempC = Double.parseDouble(xpp.getAttributeValue(null, "data"));
			}
		}
		if (isForecast) {

			if (xpp.getName().equals("day_of_week")) {
				fDay = parseDay(xpp.getAttributeValue(null, "data"));
			}

			if (xpp.getName().equals("condition")) {
				fCondition = xpp.getAttributeValue(null, "data");
			}

			if (xpp.getName().equals("high")) {
				fTempHigh = Double.parseDouble(xpp.getAttributeValue(null, "data"));
			}

			if (xpp.getName().equals("low")) {
				fTempLow = Double.parseDouble(xpp.getAttributeValue(null, "data"));
			}
		}

		if (xpp.getName().equals("current_conditions")) {
			isCurrent = true;
		}

		if (xpp.getName().equals("forecast_conditions")) {
			isForecast = true;
		}
	}

	/**
	 * Only the exact, case-sensitive three-letter English abbreviations are recognised, and
	 * anything else yields null.
	 */
	private Day parseDay(String day) {
		if (day.equals("Mon")) {
			return Day.MONDAY;
		} else if (day.equals("Tue")) {
			return Day.TUESDAY;
		} else if (day.equals("Wed")) {
			return Day.WEDNESDAY;
		} else if (day.equals("Thu")) {
			return Day.THURSDAY;
		} else if (day.equals("Fri")) {
			return Day.FRIDAY;
		} else if (day.equals("Sat")) {
			return Day.SATURDAY;
		} else if (day.equals("Sun")) {
			return Day.SUNDAY;
		}
		return null;
	}

	private void processEndElement(XmlPullParser xpp) {
		if (xpp.getName().equals("current_conditions")) {
			isCurrent = false;
		}
		if (xpp.getName().equals("forecast_conditions")) {
			final Forecast f = new Forecast(fDay, fCondition, fTempHigh, fTempLow);
			// A block is kept unless both its day and its condition are missing. The reset below
			// applies either way, so the next block starts from null and 0.
			if (!(fDay == null && fCondition == null)) {
				forecasts.add(f);
			}
			isForecast = false;
			fDay = null;
			fCondition = null;
			fTempHigh = fTempLow = 0;
		}
	}

	// Converts a decimal coordinate into the E6 form used by the weather query: the coordinate
	// times one million as a whole number, e.g. "-122.68" gives "-122680000"
	private String e6Format(String coordinate) {
		return Long.toString(Math.round(Double.parseDouble(coordinate) * 1e6));
	}
}
