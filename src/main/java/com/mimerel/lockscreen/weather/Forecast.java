/*
 * Holds one day's forecast, with the high and low stored in Fahrenheit. getHigh and getLow convert
 * them on each read into whatever unit setUnit last chose, and the unit starts as F.
 */
package com.mimerel.lockscreen.weather;

import java.io.Serializable;

public class Forecast implements Serializable{

	private static final long serialVersionUID = 2596155296540885278L;

	private WeatherUnit unit = WeatherUnit.F;
	
	private final Day day;
	
	private String condition;
	
	private final double highF, lowF;
	
	public Forecast(Day day, String condition, double highF, double lowF){
		this.day = day;
		this.condition = condition;
		this.highF = highF;
		this.lowF = lowF;
	}
	
	public final Day getDay(){
		return day;
	}
	
	public void setUnit(WeatherUnit unit){
		this.unit = unit;
	}
	
	public WeatherUnit getUnit(){
		return unit;
	}
	
	public double getHigh() {
		switch(unit){
		case C:
			return Weather.FtoC(highF);
		case F:
			return highF;
		case K:
			return Weather.FtoK(highF);
		}
		// This is reached only by a WeatherUnit constant other than C, F or K.
		return 0;
	}

	public double getLow() {
		switch(unit){
		case C:
			return Weather.FtoC(lowF);
		case F:
			return lowF;
		case K:
			return Weather.FtoK(lowF);
		}
		return 0;
	}

	public String getCondition() {
		return condition;
	}
}
