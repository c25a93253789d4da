/*
 * View callbacks the controller drives: wait, no-connection, failure and weather states.
 */
package com.mimerel.lockscreen.weather;

import android.content.Context;

public interface WeatherScreen {
	void setLoadingScreen();
	void setNoConnectionScreen();
	void setFailureScreen();
	void updateView(Weather weather);
	Context getContext();
}
