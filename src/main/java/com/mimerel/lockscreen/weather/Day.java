/*
 * Turns a weekday constant into that day's full name in the device's default locale. It does this
 * by moving a calendar from today to a date that falls on the wanted weekday and formatting only
 * its name.
 */
package com.mimerel.lockscreen.weather;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public enum Day {
	MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;
	
	@SuppressLint("SimpleDateFormat")
	public String humanReadable(){
		// The "EEEE" pattern prints the full weekday name, so the date that gets formatted only
		// matters for its weekday.
		SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE");
		
		GregorianCalendar cal = new GregorianCalendar();
		
		// Calendar numbers weekdays from SUNDAY = 1 to SATURDAY = 7, the same scale the switch
		// below assigns to day.
		int today = cal.get(Calendar.DAY_OF_WEEK);
		
		int day = 0;
		
		switch(this){
		case MONDAY:
			day = Calendar.MONDAY;
			break;
		case TUESDAY:
			day = Calendar.TUESDAY;
			break;
		case WEDNESDAY:
			day = Calendar.WEDNESDAY;
			break;
		case THURSDAY:
			day = Calendar.THURSDAY;
			break;
		case FRIDAY:
			day = Calendar.FRIDAY;
			break;
		case SATURDAY:
			day = Calendar.SATURDAY;
			break;
		case SUNDAY:
			day = Calendar.SUNDAY;
			break;
		default:
			return "Unknown";
		}
		// Move the calendar to the wanted weekday so the localized day name can be formatted
		cal.add(Calendar.DAY_OF_MONTH, -(today - day) % 7);
		
		// The offset is (-(today - day)) % 7 and always lies between -6 and 6. For example, with
		// today Wednesday (4) and day Monday (2), the calendar moves -2 days. With today Monday
		// (2) and day Friday (6), it moves +4 days. Either direction lands on the right weekday.
		return simpleDateformat.format(cal.getTime());
		
	}
}
