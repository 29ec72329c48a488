/*
 * Builds an event's display data from a plist array of entries that each carry a "meaning" key and
 * a "value", then serves it through getters that can format it for display. The constructor fills
 * most fields, and only startDate has a setter. An entry whose meaning is "event_info" holds a
 * JSON string that supplies the schedule, status and price fields. Each field keeps its
 * initializer when its key is absent. The formatting getters turn epoch milliseconds into English
 * dates, 24-hour times into 12-hour times, and minute counts into hour and minute phrases.
 */
package com.cyvotro.skyrail.item_models;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class EventTemplateData implements Serializable {


	private String name = "";
	private String summary = "";
	private String details = "";
	private String ticketsUrl = "";
	/**
	 * Defaults to 1 and is replaced only by the JSON "recurrence" integer.
	 */
	private int recurrence = 1;
	/**
	 * Holds day indices as text, with Monday as 0 and Sunday as 6. recurringPatternContainsDay
	 * tests it by substring search.
	 */
	private String recurrencePattern = "";
	/**
	 * Epoch milliseconds. The JSON carries this value as a string, which is parsed with
	 * Long.parseLong.
	 */
	private long startDate = 0;
	private String startTime = "";
	private String endTime = "";
	private long cutOffTime = 0;
	/**
	 * One-based index into the names in getStatus, so the default 1 reads as "Open".
	 */
	private int status = 1;
	private String statusText = "";
	private long endDate = 0;
	private String duration = "";
	private String tip = "";
	private String cost = "";
	private boolean disableAlerts = false;
	/**
	 * Zero, the default, means the status applies to the nearest date (see
	 * doesStatusApplyToNearestDate).
	 */
	private long statusDateTo = 0;
	private long statusTextDateTo = 0;
	
	private boolean detailsIsHtml = false;
	
	public EventTemplateData(NSArray eventTemplateData) {
		
		// The loop runs from 1 to count and reads index i-1, so each entry is visited once. An
		// entry with an unknown meaning is skipped, and a repeated meaning overwrites the earlier
		// value.
		for (int i=1; i <= eventTemplateData.count();i++) {
			// If the lookup yields null, String.valueOf gives the text "null", which matches no
			// label.
			String label = String.valueOf(((NSDictionary) eventTemplateData.objectAtIndex(i-1)).objectForKey("meaning"));
			if (label.equals("title")) {
				name =  String.valueOf(((NSDictionary) eventTemplateData.objectAtIndex(i-1)).objectForKey("value"));
			} else if (label.equals("summary")) {
				summary =  String.valueOf(((NSDictionary) eventTemplateData.objectAtIndex(i-1)).objectForKey("value"));			
			} else if (label.equals("url")) {
				ticketsUrl =  String.valueOf(((NSDictionary) eventTemplateData.objectAtIndex(i-1)).objectForKey("value"));
			} else if (label.equals("event_info")) {
				// Need to parse out JSON string
				String eventStringData =  String.valueOf(((NSDictionary) eventTemplateData.objectAtIndex(i-1)).objectForKey("value"));
				try {
					// Keys are read in order inside one try block. A bad value, such as a
					// non-numeric startDate, stops the remaining keys, keeps those already
					// assigned, and is only logged.
					JSONObject eventData = new JSONObject(eventStringData);
					if (eventData.has("recurrence")) { recurrence = eventData.getInt("recurrence"); }
					if (eventData.has("recurrencePattern")) { recurrencePattern = eventData.getString("recurrencePattern"); }
					// startDate and endDate arrive as strings and are parsed here. cutOffTime,
					// statusDateTo and statusTextDateTo are read directly as JSON numbers.
					if (eventData.has("startDate")) { startDate = Long.parseLong(eventData.getString("startDate")); }
					if (eventData.has("time")) { startTime = eventData.getString("time"); }
					if (eventData.has("endTime")) { endTime = eventData.getString("endTime"); }
					if (eventData.has("cutOffTime")) { cutOffTime = eventData.getLong("cutOffTime"); }
					if (eventData.has("status")) { status = eventData.getInt("status"); }
					if (eventData.has("statusText")) { statusText = eventData.getString("statusText"); }
					if (eventData.has("endDate")) { endDate = Long.parseLong(eventData.getString("endDate")); }
					if (eventData.has("duration")) { duration = eventData.getString("duration"); }
					if (eventData.has("tip")) { tip = eventData.getString("tip"); }
					if (eventData.has("cost")) { cost = eventData.getString("cost"); }
					if (eventData.has("disableAlerts")) { disableAlerts = eventData.getBoolean("disableAlerts"); }
					if (eventData.has("statusDateTo")) { statusDateTo = eventData.getLong("statusDateTo"); }
					if (eventData.has("statusTextDateTo")) { statusTextDateTo = eventData.getLong("statusTextDateTo"); }
				} catch (Throwable e) {
                    // The JSON could not be parsed - log it and carry on
                    Log.e("EventTemplateData", "Could not parse malformed JSON");
                }
				
			} else if (label.equals("details")) {
				details =  String.valueOf(((NSDictionary) eventTemplateData.objectAtIndex(i-1)).objectForKey("value"));
				// Set if this value is HTML or not
				boolean isHtml = Boolean.parseBoolean(String.valueOf(((NSDictionary) eventTemplateData.objectAtIndex(i-1)).objectForKey("isHtml")));
				if (isHtml) {
					detailsIsHtml = true;
				} else {
					// In plain-text details each carriage return is replaced by a <br/> tag. HTML
					// details are kept as given.
					details = details.replaceAll("\r", "<br/>");
					detailsIsHtml = false;
				}
			}
		}

	}
	
	/**
	 * Maps the English day name to its index in a Monday-first week and reports whether that digit
	 * occurs anywhere in the pattern. With the pattern "0,4", "Monday" and "Friday" give true. A
	 * name not in the list gives -1, which matches only if the pattern contains "-1".
	 */
	public boolean recurringPatternContainsDay(String day) {
		
		ArrayList<String> days = new ArrayList<String>();
		days.add("Monday");
		days.add("Tuesday");
		days.add("Wednesday");
		days.add("Thursday");
		days.add("Friday");
		days.add("Saturday");
		days.add("Sunday");
		
		int dayIndex = days.indexOf(day);
		
		if (recurrencePattern.contains(String.valueOf(dayIndex))) {
			return true;
		} else {
			return false;
		}

	}
	
	public String getName() {
		return name;
	}

	public String getSummary() {
		return summary;
	}

	public String getDetails() {
		return details;
	}
	
	/**
	 * Returns the same flag as isDetailsHtml.
	 */
	public boolean isDetailsIsHtml() {
		return detailsIsHtml;
	}

	public int getRecurrence() {
		return recurrence;
	}

	public String getStartDate(boolean formatted) {
		String date = "";	
		if (formatted) {
			// Formats epoch milliseconds as full day name, short month, two-digit day and
			// four-digit year, in English and the device's default time zone.
			SimpleDateFormat df = new SimpleDateFormat("EEEE MMM dd yyyy", Locale.ENGLISH);
			date = df.format(new Date(startDate));
		} else {
			date = String.valueOf(startDate);
		}
		return date;
	}
	
	public void setStartDate(long date) {
		this.startDate = date;
	}

	public String getStartTime(boolean formatted) {
		String time = "";
		if (formatted) {
			// Convert 24-hour time to 12-hour time
			SimpleDateFormat sdf = new SimpleDateFormat("k:mm",Locale.ENGLISH);
			Date d = null;
			try {
				d = sdf.parse(startTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// When parsing fails, the stack trace is printed and the stored text is returned
			// unchanged, so an empty startTime stays empty.
			if (d != null)
				time = String.valueOf(new SimpleDateFormat("h:mm aa",Locale.ENGLISH).format(d.getTime()));
			else 
				time = startTime;
		} else {
			time = startTime;
		}
		
		return time;
	}

	public String getEndTime(boolean formatted) {
		String time = "";
		// Works like getStartTime but on endTime, falling back to the raw text when it cannot be
		// parsed.
		if (formatted) {
			// Convert 24-hour time to 12-hour time
			SimpleDateFormat sdf = new SimpleDateFormat("k:mm",Locale.ENGLISH);
			Date d = null;
			try {
				d = sdf.parse(endTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (d != null)
				time = String.valueOf(new SimpleDateFormat("h:mm aa",Locale.ENGLISH).format(d.getTime()));
			else 
				time = endTime;
		} else {
			time = endTime;
		}
		
		return time;
	}

	public long getCutOffTime() {
		return cutOffTime;
	}

	public String getStatus() {
		
		ArrayList<String> statusNames = new ArrayList<String>();
		statusNames.add("Open");
		statusNames.add("Closed");
		statusNames.add("Cancelled");
		statusNames.add("Filling up");
		statusNames.add("At capacity");
		statusNames.add("Open - round trip OK");
		statusNames.add("Open - one way only");
		statusNames.add(">20 min wait");
		statusNames.add("Temporarily closed");
		statusNames.add("Sold out");
		statusNames.add("One way only, >20 min wait");
		statusNames.add("15 minute wait");
		statusNames.add("30 minute wait");
		statusNames.add("45 minute wait");
		
		// Indexes with status minus one, so status 1 gives "Open" and 14 gives "45 minute wait". A
		// status of 0 or above 14 throws IndexOutOfBoundsException.
		return statusNames.get(status-1);
	}

	public String getStatusText() {
		return statusText;
	}

	public String getEndDate(boolean formatted) {
		String date = "";	
		if (formatted) {
			SimpleDateFormat df = new SimpleDateFormat("EEEE MMM dd yyyy", Locale.ENGLISH);
			date = df.format(new Date(endDate));
		} else {
			date = String.valueOf(endDate);
		}
		return date;
	}

	public String getStatusAppliesToDate(boolean formatted) {
		String date = "";	
		// Uses the same date pattern as getStartDate. The unformatted form returns the raw
		// milliseconds as text.
		if (formatted) {
			SimpleDateFormat df = new SimpleDateFormat("EEEE MMM dd yyyy", Locale.ENGLISH);
			date = df.format(new Date(statusDateTo));
		} else {
			date = String.valueOf(statusDateTo);
		}
		return date;
	}

	public String getStatusTextAppliesToDate(boolean formatted) {
		String date = "";	
		if (formatted) {
			SimpleDateFormat df = new SimpleDateFormat("EEEE MMM dd yyyy", Locale.ENGLISH);
			date = df.format(new Date(statusTextDateTo));
		} else {
			date = String.valueOf(statusTextDateTo);
		}
		return date;
	}
	
	public boolean doesStatusApplyToNearestDate() {
		if (statusDateTo == 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean doesStatusTextApplyToNearestDate() {
		// Zero, the default when the JSON omits statusTextDateTo, means the status text applies to
		// the nearest date.
		if (statusTextDateTo == 0) {
			return true;
		} else {
			return false;
		}
	}

	public String getDuration(boolean formatted) {
		String durationString = "";
		if (formatted) {
			// duration is a count of minutes held as text. Integer.parseInt throws
			// NumberFormatException when it is empty (its default) or non-numeric.
			int durationInt = Integer.parseInt(duration);
			// For example, 90 gives "1 hour 30 minutes", 120 gives "2 hours" and 61 gives "1 hour
			// 1 minute".
			if (durationInt>=60) {
				int hours = durationInt / 60;
				int minutes = durationInt % 60;
				String hrText = " hours";
				String minText = " minutes";
				if (hours == 1) {
					hrText = " hour";
				}
				if (minutes == 1) {
					minText = " minute";
				}
				
				if (minutes == 0) {
					durationString = String.valueOf(hours) + hrText;	
				} else {
					durationString = String.valueOf(hours) + hrText + " " + String.valueOf(minutes) + minText;
				}
			} else {
				// Below 60 the stored text is used as is, so 1 gives "1 minute" and 45 gives "45
				// minutes".
				String minText = " minutes";
				if (Integer.parseInt(duration) == 1) {
					minText = " minute";
				}
				durationString = duration + minText;
			}
		
		} else {
			durationString = duration;
		}
		return durationString;
	}

	public boolean isDetailsHtml() {
		return detailsIsHtml;
	}

	public String getTicketsUrl() {
		return ticketsUrl;
	}


	public String getTip() {
		return tip;
	}

	public String getCost() {
		return cost;
	}
	
	public boolean getDisableAlerts() {
		return disableAlerts;
	}
	

}
