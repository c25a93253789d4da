/*
 * Temperature units; only K lacks a degree, and unknown strings parse to F.
 */
package com.mimerel.lockscreen.weather;

public enum WeatherUnit {
	F, C, K;
	
	public boolean hasDegree() {
		return this != K;
	}

	public static WeatherUnit parseUnit(String string) {
		// Defaults to fahrenheit.
		return "C".equals(string) ? C : ("K".equals(string) ? K : F);
	}
}
