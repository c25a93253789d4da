/*
 * Maps each weather condition to the display text shown for it. Any constant without its own case,
 * such as UNKNOWN or RAIN_SHOWERS, falls through to the default branch and reads "Unknown".
 */
package com.mimerel.lockscreen.weather;

public enum Condition {
	CLEAR, CLOUDY, FOG, HAZE, LIGHT_RAIN, MOSTLY_CLOUDY, OVERCAST, PARTLY_CLOUDY, RAIN, RAIN_SHOWERS, SHOWERS, THUNDERSTORM, CHANCE_OF_SHOWERS, CHANCE_OF_SNOW, CHANCE_OF_STORM, MOSTLY_SUNNY,
	PARTLY_SUNNY, SCATTERED_SHOWERS, SUNNY, UNKNOWN;
	
	public String humanReadable(){
		switch(this){
		case CLEAR:
			return "Clear";
		case CLOUDY:
			return "Cloudy";
		case FOG:
			return "Fog";
		case HAZE:
			return "Haze";
		case LIGHT_RAIN:
			return "Light Rain";
		case MOSTLY_CLOUDY:
			return "Mostly Cloudy";
		case OVERCAST:
			return "Overcast";
		case PARTLY_CLOUDY:
			return "Partly Cloudy";
		case RAIN:
			return "Rain";
		case SHOWERS:
			return "Showers";
		case THUNDERSTORM:
			return "Thunderstorm";
		case CHANCE_OF_SHOWERS:
			return "Chance of Showers";
		case CHANCE_OF_SNOW:
			return "Chance of Snow";
		case CHANCE_OF_STORM:
			return "Chance of Storm";
		case MOSTLY_SUNNY:
			return "Mostly Sunny";
		case PARTLY_SUNNY:
			return "Partly Sunny";
		case SCATTERED_SHOWERS:
			return "Scattered Showers";
		case SUNNY:
			return "Sunny";
		default:
			return "Unknown";
		}
	}
}
