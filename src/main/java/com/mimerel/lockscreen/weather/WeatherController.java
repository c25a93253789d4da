/*
 * Fetches weather for a preference-set or GPS-derived location, caches it on disk and pushes it to
 * a registered screen. register reads preferences, shows the cached weather if it is still fresh,
 * otherwise calls updateWeather, and arms a refresh timer. updateWeather either starts
 * WeatherLookup directly or waits for a location fix whose reverse-geocoded name replaces the
 * location field before the lookup. WeatherLookup calls the subclass's getLatestWeatherData in the
 * background, then caches and displays the result. View calls go through a weak reference, so once
 * the screen is collected they do nothing.
 */
package com.mimerel.lockscreen.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mimerel.lockscreen.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public abstract class WeatherController {
	/**
	 * Name of the file under the context's cache directory; cacheWeatherData overwrites it and
	 * getWeatherFromCache reads it back.
	 */
	public static final String CACHED_WEATHER_DATA_FILENAME = "old_weather_data";
	
	/**
	 * Weak, so the controller does not keep the screen alive; getContext then returns null, which
	 * makes caching, geocoding and timer refreshes skip their work.
	 */
	private WeakReference<WeatherScreen> weatherScreen;
	private CountDownTimer timer;
	private LocationManager locationManager;

	/**
	 * Query passed to getLatestWeatherData; set from the default-location preference in register
	 * and replaced by each reverse-geocode result.
	 */
	private String location;
	private Weather weather;

	private Context getContext() {
		WeatherScreen ws = weatherScreen.get();
		return ws == null ? null : ws.getContext();
	}

	/**
	 * Runs on the AsyncTask background thread. Returning null leaves the wait screen up; a
	 * timestamp of 0 shows the failure screen and is not cached.
	 */
	public abstract Weather getLatestWeatherData(String location);

	public void askViewToUpdate(Weather weather) {
		Log.d("Test", "Asking view to update weather"+weather);
		if (weatherScreen != null) {
			WeatherScreen ws = weatherScreen.get();
			if (ws != null) {
				// A timestamp of 0 marks a failed fetch. The failure screen is set and stays, and
				// updateView does not receive that weather.
				if (weather.getTimestampGenerated() == 0)
					ws.setFailureScreen();
				else
					ws.updateView(weather);
			}
		}
	}

	public void askViewToUseWaitScreen() {
		WeatherScreen ws = weatherScreen.get();
		if (ws != null)
			ws.setLoadingScreen();
	}
	
	private void askViewToUseNoConnectionScreen() {
		WeatherScreen ws = weatherScreen.get();
		if (ws != null)
			ws.setNoConnectionScreen();		
	}

	/**
	 * onPreExecute shows the wait screen before the background fetch starts.
	 */
	public void weatherUpdate() {
		Log.d("Test", "Getting the latest weather data"+weather);
		WeatherLookup weatherLookup = new WeatherLookup();
		weatherLookup.execute();
	}

	private class WeatherLookup extends AsyncTask<Void, Void, Weather> {
	    @Override
	    protected void onPreExecute() {
			Log.d("Test", "pre lookup");
			askViewToUseWaitScreen();	    	
	    }
		
	    @Override
	    protected void onPostExecute(Weather weather) {
	    	Log.d("Test", "post lookup "+weather);
	    	// A null result is neither cached nor shown, so the wait screen stays until the next
	    	// refresh.
	    	if (weather != null) {
				cacheWeatherData(weather);
				askViewToUpdate(weather);
			}
	    }

		@Override
		protected Weather doInBackground(Void... params) {
	    	Log.d("Test", "looking up weather");
			// Reads the field when the task runs, so a geocoded location assigned just before
			// weatherUpdate is the one fetched.
			return getLatestWeatherData(location);
		}
	}
	
	public void register(WeatherScreen screen) {
		// Kill any previous timers.
		if (timer != null)
			timer.cancel();
		
		// Register the new screen.
		weatherScreen = new WeakReference<WeatherScreen>(screen);
		
		// The weak reference is set first because getWeatherFromCache and the timer reach the
		// context through it.
		Context context = screen.getContext();

		// Load needed preferences.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String refreshString = sharedPrefs.getString(context.getString(R.string.settingWeatherRefreshRate), null);
		// A value of 0 or less skips the refresh timer below.
		long refreshTime = Weather.refreshRateToLong(context, refreshString);
		boolean shouldUseGps = sharedPrefs.getBoolean(context.getString(R.string.settingUseCurrentLocation), false);
		location = sharedPrefs.getString(context.getString(R.string.settingDefaultLocation), context.getString(R.string.defaultCity));

		// Load the current weather (if it already exists).
		weather = getWeatherFromCache();
		if (weather != null) {
			long today = (new Date()).getTime();
			
			// Example: generated at T with refreshTime 3600000, reading at exactly T+3600000
			// counts as stale because of the <= test.
			boolean shouldRefresh = weather.getTimestampGenerated() + refreshTime <= today;

			Calendar cal1 = new GregorianCalendar();  
			cal1.setTimeInMillis( weather.getTimestampGenerated() );

			Calendar cal2 = new GregorianCalendar();
			cal2.setTimeInMillis(today);

			// Example: a cache written at 23:50 on the 3rd and read at 00:10 on the 4th is
			// refetched even though the refresh time has not passed.
			boolean isDifferentDay = cal1.get(Calendar.DAY_OF_MONTH) != cal2.get(Calendar.DAY_OF_MONTH);
			
			// A stale cache is dropped and updated below as a missing one is.
			if (shouldRefresh || isDifferentDay)
				weather = null;
			else
				askViewToUpdate(weather);
		}
		if (weather == null)
			updateWeather(shouldUseGps);

		// Register refresh timer
		if (refreshTime > 0) {
			// The tick interval exceeds the duration, so onTick never fires. onFinish fires once,
			// refreshTime after each register call, and updates as for a stale cache while the
			// screen is alive.
			timer = new CountDownTimer(refreshTime, refreshTime + 1) {
				@Override
				public void onTick(long millisUntilFinished) { }
				
				@Override
				public void onFinish() {
					// The screen may have been collected since register; then no update is
					// attempted.
					if (getContext() != null)
						updateWeather(shouldUseGps);
				}
			};
			timer.start();
		}
	}

	/**
	 * For no cache, a stale one, or the refresh timer: the GPS path asks for the location again
	 * when the setting is on. Otherwise the stored location preference is fetched.
	 */
	private void updateWeather(boolean shouldUseGps) {
		if (shouldUseGps) {
	        // Kept in a field so the listener can unregister itself through it.
	        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
	        Criteria criteria = new Criteria();
	        criteria.setAccuracy(Criteria.ACCURACY_FINE);
	        // The true flag returns only an enabled provider, or null if none fits.
	        String provider = locationManager.getBestProvider(criteria, true);

	        if (provider != null && locationManager.isProviderEnabled(provider) ) {
	        	ReverseGeolocationListener reverseGeolocationListener = new ReverseGeolocationListener();
	            // The listener takes the first fix, at most every 60000 ms and 100 m, and then
	            // removes itself, so GPS is released; the refresh timer asks again. The fix leads
	            // to a reverse geocode and a weather lookup.
	            locationManager.requestLocationUpdates(provider, 60000, 100, reverseGeolocationListener);
				askViewToUseWaitScreen();
	        } else {
	        	// No usable provider: the no-connection screen is shown and no lookup starts.
	        	askViewToUseNoConnectionScreen();
	        }
		} else {
			// Refresh the weather of the stored location.
			weatherUpdate();
		}
	}

	private void cacheWeatherData(Weather w) {		
		Context context = getContext();
		// Failed fetches (timestamp 0) are not written, so the previous good cache survives.
		if (context != null && w.getTimestampGenerated() != 0) {
			try {
				OutputStream buffer = new BufferedOutputStream(new FileOutputStream(new File(context.getCacheDir(), CACHED_WEATHER_DATA_FILENAME)));
				ObjectOutput output = new ObjectOutputStream(buffer);
				try {
					// Weather has to be Serializable for this to succeed; otherwise the
					// IOException is only logged.
					output.writeObject(w);
				} finally {
					// Closing flushes the buffered stream; without it the file could be left
					// truncated.
					output.close();
				}
			} catch (IOException ex) {
				Log.w("Serialization Error", "Cannot perform output.", ex);
			}			
		}
	}
	
	private Weather getWeatherFromCache() {
		Context context = getContext();
		Weather cached = null;
		if (context != null) {
			try {
				File cacheFile = new File(context.getCacheDir(), CACHED_WEATHER_DATA_FILENAME);
				// A missing file returns null, which makes register fetch fresh data.
				if (!cacheFile.exists())
					return null;
				
				InputStream buffer = new BufferedInputStream(new FileInputStream(cacheFile));
				try {
					ObjectInput input = new ObjectInputStream(buffer);
					// On ClassNotFoundException cached stays null and the caller fetches anew.
					cached = (Weather)input.readObject();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					Log.e("Serialzation Error", "Unable to reserialize cache", e);
				} finally {
					// Closes the file also when an empty or corrupt one gives no object stream.
					buffer.close();
				}
			} catch (IOException ex) {
				// Read failures, including an unreadable file, also return null.
				Log.w("Serialization Error", "Cannot perform deserialzation.", ex);
			}			
		}
		return cached;
	}
	
	private class ReverseGeolocationListener implements LocationListener {
		public ReverseGeolocationListener() { }

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		
		@Override
		public void onProviderEnabled(String provider) { }
		
		@Override
		public void onProviderDisabled(String provider) { }
		
		@Override
		public void onLocationChanged(Location loc) {
			Log.e("Location", "Changed");
			// Removed before anything else so only the first fix is handled.
			locationManager.removeUpdates(this);
			(new AsyncTask<Location, Void, String>() {
				@Override
				protected String doInBackground(Location... loc) {
					String location = null;
		            try {
			            // Looked up here, in the background, since the screen may be gone by the
			            // time the fix arrives.
			            Context context = getContext();
		            	if (context == null) {
		            		Log.w("Bad Context", "No context for location change");
		            	} else {
		            		Geocoder geocoder = new Geocoder(context);
		    	            double lat = loc[0].getLatitude();
		    	            double lon = loc[0].getLongitude();
		    	            // Only the best single match is requested.
		    	            List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
		    	            if (addresses.size() > 0)  {
		    	            	Address place = addresses.get(0);
		    	                
		    	            	String adminArea = place.getAdminArea();
								String sublocality = place.getSubLocality();
								String locality = place.getLocality();
								
								// Example: sublocality "Ville" and admin area "Region" give
								// "Ville, Region"; with neither locality field, coordinates 48.8
								// and 2.3 give "48.8,2.3".
								if (sublocality != null)
									location = sublocality+", "+adminArea;
								else if (locality != null)
									location = locality+", "+adminArea;
								else
									location = lat+","+lon;
								
								Log.v("loc", "SAA: "+place.getSubAdminArea());
        						Log.v("loc", "Local: "+place.getLocality());
        						Log.v("loc", "SLocal: "+place.getSubLocality());
        						Log.v("loc", "STf: "+place.getSubThoroughfare());
        						Log.v("loc", "Tf: "+place.getThoroughfare());
        						Log.v("loc", "Pc: "+place.getPostalCode());
        						Log.v("loc", "Addr0: "+place.getAddressLine(0));
        						Log.v("loc", "Addr1: "+place.getAddressLine(1));        						
        					}
		    	        }
		            } catch (IOException e) {
		            	Log.w("Reverse Geolocation data not available", e.toString());
		            }
		            // Null when there is no context, no address, or a geocoder IOException.
		            return location;
				}
				@Override
				protected void onPostExecute(String result) {
					Log.d("Test", "post reverse "+result);
					if (result != null) {
						// Writes the outer location field, not the background task's local, so the
						// following weatherUpdate fetches it.
						location = result;
						weatherUpdate();
					}
				}
	        }).execute(loc);
		}
	}
}
