/*
 * Robolectric tests that open the weather tab, and once the large-screen lock screen header, and
 * check the city, condition, temperature, icons and day rows it shows. Weather replies come from a
 * local HTTP server started in setUp. Location fixes and reverse geocoding are simulated through
 * shadows, and time is moved on by idling the main looper. Each test writes its preferences before
 * it starts a tab, so the tab reads them when it opens. The shared static PhoneGeocoder.address
 * and the JVM default time zone outlive a test, which is why tearDown puts the zone back.
 */
package com.mimerel.lockscreen;

import static com.mimerel.lockscreen.TestSupport.idle;
import static com.mimerel.lockscreen.TestSupport.prefs;
import static com.mimerel.lockscreen.TestSupport.startTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimerel.lockscreen.activity.TabParentActivity;
import com.mimerel.lockscreen.activity.WeatherActivity;
import com.mimerel.lockscreen.weather.Weather;
import com.mimerel.lockscreen.weather.WeatherController;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.StandInServer;

/**
 * Registering PhoneGeocoder here makes every Geocoder the app creates in these tests answer from
 * it instead of the framework.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherTest.PhoneGeocoder.class)
public class WeatherTest {

    /** The phone's geocoder: answers every fix with the address a test gives. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Shared static answer; tearDown leaves the last value in place, so any test that needs
         * geocoding sets it first, as startWithLocationFix and the Portland step do.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Latitude, longitude and maxResults are ignored, so every fix maps to the one address
            // set by the test; with nothing set the list holds a single null.
            return Collections.singletonList(address);
        }
    }

    private HttpServer server;
    /**
     * JUnit builds a new instance for each test, so this holds the zone from before that test's
     * setLocalHour call and tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // The refresh-timer test swaps in another server, so tearDown stops whichever one this
        // field holds last.
        server = TestSupport.startServer();
        TestSupport.runTasksInPlace();
        // The typed place is lower case, but the tests expect "Springfield, IL", so the shown city
        // name is not just the preference echoed back.
        prefs().edit().putString("settingDefaultLocation", "springfield, il").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // setLocalHour changes the JVM-wide default; without this, later tests would run with a
        // shifted wall clock and calendar.
        TimeZone.setDefault(zone);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int image(View view, int id) {
        // Icons are compared by the R.drawable id the drawable was loaded from, not by pixels.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private WeatherActivity startWeatherTab() {
        WeatherActivity tab = startTab("weather", WeatherActivity.class);
        idle();
        return tab;
    }

    private void assertDay(WeatherActivity tab, int row, String name, String condition, int icon, String high, String low) {
        // Each day row repeats the same child ids, so the lookups in text and image are scoped to
        // the row view and not the whole window.
        View day = tab.findViewById(row);
        assertEquals(name, text(day, R.id.weatherDayName));
        assertEquals(condition, text(day, R.id.weatherDayCondition));
        assertEquals(icon, image(day, R.id.weatherDayIcon));
        assertEquals(high, text(day, R.id.weatherDayHigh));
        assertEquals(low, text(day, R.id.weatherDayLow));
    }

    @Test
    public void weatherTabShowsThePlacesWeatherAndThreeDays() {
        WeatherActivity tab = startWeatherTab();

        assertEquals("Springfield, IL", text(tab.getWindow().getDecorView(), R.id.weatherCityState));
        assertEquals("Partly Cloudy", text(tab.getWindow().getDecorView(), R.id.weatherCondition));
        assertEquals("50\u00B0", text(tab.getWindow().getDecorView(), R.id.weatherTemperature));
        assertEquals(R.drawable.weather_partlycloudy_large, image(tab.getWindow().getDecorView(), R.id.weatherIcon));
        assertDay(tab, R.id.weatherToday, "TODAY", "Sunny", R.drawable.weather_sunny_small, "59\u00B0", "41\u00B0");
        assertDay(tab, R.id.weatherTommorow, "TOMORROW", "Light Rain", R.drawable.weather_rain_small, "50\u00B0", "32\u00B0");
        // The third row is named after the weekday two days ahead, in the default locale,
        // upper-cased; run on a Monday it expects "WEDNESDAY".
        Calendar in2Days = Calendar.getInstance();
        in2Days.add(Calendar.DAY_OF_MONTH, 2);
        assertDay(tab, R.id.weather2Days, new SimpleDateFormat("EEEE").format(in2Days.getTime()).toUpperCase(), "Snow",
                R.drawable.weather_snow_small, "23\u00B0", "14\u00B0");
    }

    @Test
    public void temperaturesFollowTheUnitSetting() {
        // Worked numbers: 50 F gives (50 - 32) * 5 / 9 = 10 C, and today's high of 59 F gives 15
        // C.
        prefs().edit().putString("settingTemperatureUnit", "C").commit();
        WeatherActivity tab = startWeatherTab();
        assertEquals("10\u00B0", text(tab.getWindow().getDecorView(), R.id.weatherTemperature));
        assertEquals("15\u00B0", text(tab.findViewById(R.id.weatherToday), R.id.weatherDayHigh));

        // In Kelvin the degree sign is dropped. The current 10 C gives 283, and today's low of 41
        // F, which is 5 C, gives 278.
        prefs().edit().putString("settingTemperatureUnit", "K").commit();
        // A second tab is started because the unit preference is read when a tab opens.
        tab = startWeatherTab();
        assertEquals("283", text(tab.getWindow().getDecorView(), R.id.weatherTemperature));
        assertEquals("278", text(tab.findViewById(R.id.weatherToday), R.id.weatherDayLow));
    }

    @Test
    public void unknownPlaceShowsTheFailureText() {
        // No place by this name is known to the server, so the fetch fails and the condition line
        // shows the failure text.
        prefs().edit().putString("settingDefaultLocation", "Atlantis").commit();
        WeatherActivity tab = startWeatherTab();
        assertEquals("Failed to retreive weather data", text(tab.getWindow().getDecorView(), R.id.weatherCondition));
    }

    @Test
    public void goodResultIsCachedAndShownWithoutFetchWhileFresh() throws Exception {
        // An hourly rate keeps the first result fresh for the second opening, which follows at
        // once.
        prefs().edit().putString("settingWeatherRefreshRate", "Every hour").commit();
        startWeatherTab();
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), WeatherController.CACHED_WEATHER_DATA_FILENAME).exists());

        // With the server gone, a refetch would fail and show the failure text, so the old city
        // and condition prove the cache was used.
        server.stop(0);
        WeatherActivity tab = startWeatherTab();
        assertEquals("Springfield, IL", text(tab.getWindow().getDecorView(), R.id.weatherCityState));
        assertEquals("Partly Cloudy", text(tab.getWindow().getDecorView(), R.id.weatherCondition));
    }

    /** Caches weather fetched two hours ago, with an hourly refresh rate. */
    private static void cacheStaleWeather() throws Exception {
        prefs().edit().putString("settingWeatherRefreshRate", "Every hour").commit();
        Context context = RuntimeEnvironment.getApplication();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getCacheDir(), WeatherController.CACHED_WEATHER_DATA_FILENAME)))) {
            // 2 * 3600 * 1000 = 7,200,000 ms, two hours back, which is twice the hourly rate, so
            // the entry is already stale. It is written with Java serialization under the file
            // name the controller uses.
            out.writeObject(new Weather("Old Town", 1, 1, "Fog", System.currentTimeMillis() - 2 * 3600 * 1000));
        }
    }

    @Test
    public void staleCacheIsFetchedAgain() throws Exception {
        cacheStaleWeather();
        WeatherActivity tab = startWeatherTab();
        // "Old Town" would show if the stale entry were used, so "Springfield, IL" proves a new
        // fetch was made for the default location.
        assertEquals("Springfield, IL", text(tab.getWindow().getDecorView(), R.id.weatherCityState));
    }

    @Test
    public void refreshTimerFetchesAgainAndTheRowsShowTheNewForecast() throws Exception {
        // The default server is replaced by one built on a temp places file, so the test can
        // rewrite the weather between two fetches.
        server.stop(0);
        Path places = Files.createTempFile("places", ".txt");
        // Fields are name | latitude | longitude | condition | temperature F | forecast days as
        // condition/low/high, so tomorrow's row is the second entry, "Sunny".
        Files.write(places, "Springfield, IL | 39.78 | -89.65 | Sunny | 50 | Sunny/41/59; Sunny/42/60; Sunny/43/61\n".getBytes());
        // Port 0 lets the server pick a free port. The next line points the app's HTTP proxy at
        // that port, so the app's requests reach this server.
        server = StandInServer.start(0, places, Paths.get("src/test/resources/stories.txt"));
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        prefs().edit().putString("settingWeatherRefreshRate", "Every 2 hours").commit();
        WeatherActivity tab = startWeatherTab();
        assertEquals("Sunny", text(tab.findViewById(R.id.weatherTommorow), R.id.weatherDayCondition));

        Files.write(places, "Springfield, IL | 39.78 | -89.65 | Snow | 30 | Snow/21/31; Cloudy/22/32; Snow/23/33\n".getBytes());
        // Moving the clock one second past the two-hour rate lets the refresh timer fire; the new
        // file makes tomorrow "Cloudy" and the current temperature 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2).plusSeconds(1));
        idle();
        assertEquals("Cloudy", text(tab.findViewById(R.id.weatherTommorow), R.id.weatherDayCondition));
        assertEquals("30\u00B0", text(tab.getWindow().getDecorView(), R.id.weatherTemperature));
    }

    @Test
    public void refreshWithTheServerGoneShowsTheFailureTextNotTheOldWeather() {
        prefs().edit().putString("settingWeatherRefreshRate", "Every hour").commit();
        WeatherActivity tab = startWeatherTab();
        server.stop(0);
        // One second past the hourly rate the refresh runs against the stopped server, and the
        // failure text must replace the earlier "Partly Cloudy".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1).plusSeconds(1));
        idle();
        assertEquals("Failed to retreive weather data", text(tab.getWindow().getDecorView(), R.id.weatherCondition));
    }

    /**
     * The geocoder answer is set before the fix arrives, and fine-location permission is granted
     * and GPS enabled so the tab can ask for a fix.
     */
    private WeatherActivity startWithLocationFix(Address address, double latitude, double longitude) {
        PhoneGeocoder.address = address;
        prefs().edit().putBoolean("settingUseCurrentLocation", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        WeatherActivity tab = startWeatherTab();
        // Before any fix is delivered the tab shows the loading text and not the default
        // location's weather.
        assertEquals("Loading weather\u2026", text(tab.getWindow().getDecorView(), R.id.weatherCondition));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(locations).simulateLocation(fix);
        idle();
        // Once the first fix is handled, no GPS request may remain registered.
        assertTrue("GPS is released after the fix", shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        return tab;
    }

    private static Address place(String locality, String adminArea) {
        // Only locality and admin area are set; the tests expect the city line to read "locality,
        // adminArea".
        Address address = new Address(Locale.US);
        address.setLocality(locality);
        address.setAdminArea(adminArea);
        return address;
    }

    @Test
    public void staleCacheOrTheRefreshTimerAsksForTheCurrentLocationAgainAndItIsReverseGeocodedToItsPlacesWeather() throws Exception {
        cacheStaleWeather();
        WeatherActivity tab = startWithLocationFix(place("Rivertown", "VT"), 44.52, -72.68);
        assertEquals("Rivertown, VT", text(tab.getWindow().getDecorView(), R.id.weatherCityState));
        assertEquals("68\u00B0", text(tab.getWindow().getDecorView(), R.id.weatherTemperature));

        // Opened again on the fresh cache, then the hourly timer: a new fix, never the typed place.
        tab = startWeatherTab();
        assertEquals("Rivertown, VT", text(tab.getWindow().getDecorView(), R.id.weatherCityState));
        // Opening again on a fresh cache showed Rivertown without a new fix. Passing the hourly
        // rate puts the tab back into loading, waiting for a fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1).plusSeconds(1));
        assertEquals("Loading weather\u2026", text(tab.getWindow().getDecorView(), R.id.weatherCondition));
        // The geocoder answer is changed before the second fix, so "Portland, OR" can only come
        // from the new fix.
        PhoneGeocoder.address = place("Portland", "OR");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.52);
        fix.setLongitude(-122.68);
        shadowOf((LocationManager) tab.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals("Portland, OR", text(tab.getWindow().getDecorView(), R.id.weatherCityState));
    }

    @Test
    public void fixWithoutAPlaceNameIsSentAsCoordinatesAndAnsweredForTheNearestPlace() {
        // The Address has no locality, so the test expects the fix to go out as coordinates.
        // StandInServer answers a ",,,latE6,lonE6" query, for example 45520000 and -122680000,
        // with the nearest record.
        WeatherActivity tab = startWithLocationFix(new Address(Locale.US), 45.52, -122.68);
        assertEquals("Portland, OR", text(tab.getWindow().getDecorView(), R.id.weatherCityState));
    }

    @Test
    public void noEnabledLocationProviderShowsTheNoConnectionText() {
        // All three providers are disabled and no permission is granted, so the tab cannot get a
        // fix and must show the no-connection text.
        prefs().edit().putBoolean("settingUseCurrentLocation", true).commit();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        WeatherActivity tab = startWeatherTab();
        assertEquals("No Network Connection Available", text(tab.getWindow().getDecorView(), R.id.weatherCondition));
    }

    /** Moves the default time zone so that the wall clock now reads the given hour. */
    private static void setLocalHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Worked example: for hour 7 at UTC hour 20, floorMod(7 - 20 + 12, 24) - 12 = 11, giving
        // GMT+11:00, and 20 + 11 = 31 reads 7. The offset always lies in -12..+11.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        // %+03d always writes a sign and two digits, for example "GMT+11:00" or "GMT-05:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    @Test
    public void umbrellaFlashesOnceOnARainyMorning() {
        prefs().edit().putString("settingDefaultLocation", "Rivertown, VT").commit();
        // Seven o'clock falls inside the morning window that the umbrella test depends on, and
        // Rivertown's weather is the rainy case.
        setLocalHour(7);
        WeatherActivity tab = startWeatherTab();
        View umbrella = tab.findViewById(R.id.weather_umbrella_flash);
        assertEquals(View.VISIBLE, umbrella.getVisibility());
        // Three seconds on the main looper is enough for the flash to end and the view to be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, umbrella.getVisibility());

        // Reopening the tab the same morning must not flash again, which is the "once" in the test
        // name.
        tab = startWeatherTab();
        assertEquals(View.GONE, tab.findViewById(R.id.weather_umbrella_flash).getVisibility());
    }

    @Test
    public void umbrellaStaysHiddenOutsideTheMorningAndWhenItIsDry() {
        prefs().edit().putString("settingDefaultLocation", "Rivertown, VT").commit();
        // Noon is outside the morning window, so even rainy Rivertown keeps the umbrella hidden.
        setLocalHour(12);
        assertEquals(View.GONE, startWeatherTab().findViewById(R.id.weather_umbrella_flash).getVisibility());

        // Springfield is the dry case: its first test shows today as "Sunny", so the umbrella
        // stays hidden at 7.
        prefs().edit().putString("settingDefaultLocation", "Springfield, IL").commit();
        setLocalHour(7);
        assertEquals(View.GONE, startWeatherTab().findViewById(R.id.weather_umbrella_flash).getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenHeaderShowsTemperatureConditionAndIcon() {
        // The large qualifier selects the layout that carries weather in the lock screen's own
        // header, so the parent activity is started instead of the weather tab.
        TabParentActivity lockScreen = Robolectric.buildActivity(TabParentActivity.class).setup().get();
        idle();
        View header = lockScreen.getWindow().getDecorView();
        assertEquals("50\u00B0", text(header, R.id.tabparent_temperature));
        // The header shows the same "Partly Cloudy" condition, but with a line break between the
        // two words.
        assertEquals("Partly\nCloudy", text(header, R.id.tabparent_condition));
        assertEquals(R.drawable.weather_partlycloudy_large, image(header, R.id.tabparent_weather_image));
    }
}
