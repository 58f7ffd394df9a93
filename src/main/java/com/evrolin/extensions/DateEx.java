/*
 * Converts between timestamp strings, Date objects and short English display text. stringToDate
 * parses, beautifyDate and beautifyTime render a Date as a month-day-year label and a 12-hour
 * clock, and timeSince gives a coarse age label measured against the current time. The name
 * lookups map zero-based indexes to text and return a single space for any index out of range;
 * beautifyDate relies on numberToMonth.
 */
package com.evrolin.extensions;

import android.annotation.SuppressLint;

import com.allevex.android.evrolin.EvroLinApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateEx {

	@SuppressLint("SimpleDateFormat")
	public static Date stringToDate(String inString) {
		// The pattern has no zone designator, so input is read in the device's default time zone;
		// a parse failure goes to the application's exception handler and null is returned, so
		// callers must check for null.
		SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date current_date = null;

		try {
			current_date = dfm.parse(inString);
		} catch (Exception ex) {
			EvroLinApplication.handleException("DateEx", ex);
		}

		return current_date;
	}

	public static String beautifyDate(Date inDate) {
		String ret = "";

		if (inDate != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(inDate);
			
			StringBuilder sb = new StringBuilder();
			// Calendar.MONTH is zero-based, which is the indexing numberToMonth expects; a null
			// Date skips this and returns an empty string.
			sb.append(numberToMonth(cal.get(Calendar.MONTH)))
			.append(' ')
			.append(cal.get(Calendar.DATE))
			.append(", ")
			.append(cal.get(Calendar.YEAR));
			
			ret = sb.toString();
		}

		return ret;
	}
	
	public static String beautifyTime(Date inDate) {
		StringBuilder sb = new StringBuilder();
	    Calendar cal = Calendar.getInstance();
	    if(inDate != null) {
	    	cal.setTime(inDate);
	    	// HOUR runs 0 to 11, so midnight and noon both read 0 and are shown as 12, e.g. 12:07
	    	// PM.
	    	int hour = cal.get(Calendar.HOUR);
	    	if(hour == 0) {
	    		hour = 12;
	    	}
	    	sb.append(hour).append(':');  
	        // Pads single-digit minutes, so minute 5 prints as 05 rather than 5.
	        if(cal.get(Calendar.MINUTE) < 10) {
	        	sb.append(0);
	        }
	        sb.append(cal.get(Calendar.MINUTE));
	        if(cal.get(Calendar.AM_PM) == Calendar.AM) {
	        	sb.append(" AM");
	        }else{
	        	sb.append(" PM");
	        }
	    }
	    return sb.toString();
	}
	
	public static String numberToDayOfWeek(int inDay) {
		String ret = "";
		switch (inDay) {
		case 0:
			ret = "Sun";
			break;
		case 1:
			ret = "Mon";
			break;
		case 2:
			ret = "Tues";
			break;
		case 3:
			ret = "Wed";
			break;
		case 4:
			ret = "Thur";
			break;
		case 5:
			ret = "Fri";
			break;
		case 6:
			ret = "Sat";
			break;
		default:
			ret = " ";
			break;
		}
		return ret;
	}
	
	public static String numberToMonth(int inMonth) {
		String ret = "";
		switch (inMonth) {
		case 0:
			ret = "January";
			break;
		case 1:
			ret = "February";
			break;
		case 2:
			ret = "March";
			break;
		case 3:
			ret = "April";
			break;
		case 4:
			ret = "May";
			break;
		case 5:
			ret = "June";
			break;
		case 6:
			ret = "July";
			break;
		case 7:
			ret = "August";
			break;
		case 8:
			ret = "September";
			break;
		case 9:
			ret = "October";
			break;
		case 10:
			ret = "November";
			break;
		case 11:
			ret = "December";
			break;
		default:
			ret = " ";
			break;
		}
		return ret;
	}

	public static String timeSince(Date datePosted) {
		StringBuilder sb = new StringBuilder();
		Calendar now = Calendar.getInstance();
		Calendar posted = Calendar.getInstance();
		posted.setTime(datePosted);
		int dateDiff = 0;
		// Compares calendar fields rather than elapsed time, checking the largest differing field
		// first: a post from December 31 viewed on January 1 reports 1 year, not 1 day.
		if (now.get(Calendar.YEAR) != posted.get(Calendar.YEAR)) {
			dateDiff = now.get(Calendar.YEAR) - posted.get(Calendar.YEAR);
			if (dateDiff > 1) {
				sb.append(dateDiff).append(" years");
			} else {
				sb.append(dateDiff).append(" year");
			}
		} else if (now.get(Calendar.MONTH) != posted.get(Calendar.MONTH)) {
			dateDiff = now.get(Calendar.MONTH) - posted.get(Calendar.MONTH);
			if (dateDiff > 1) {
				sb.append(dateDiff).append(" months");
			} else {
				sb.append(dateDiff).append(" month");
			}
		} else if (now.get(Calendar.DAY_OF_MONTH) != posted
				.get(Calendar.DAY_OF_MONTH)) {
			dateDiff = now.get(Calendar.DAY_OF_MONTH)
					- posted.get(Calendar.DAY_OF_MONTH);
			if (dateDiff > 1) {
				sb.append(dateDiff).append(" days");
			} else {
				sb.append(dateDiff).append(" day");
			}
		} else {
			sb.append("Today");
		}

		return sb.toString();
	}
}
