/*
 * Builds an event from a property-list dictionary and answers calendar and clock questions about
 * it. The inner "eLockerItem" dictionary supplies the item's own fields, and the outer one
 * supplies the pin time, the locations and the location id. Day checks turn millisecond stamps
 * into dd-MM-yyyy strings and parse them back, so only the calendar day counts. Time-of-day checks
 * parse k:mm strings onto a common day. The constructor ends by scanning up to a year of days
 * through isScheduledForDate to cache the next occurrence. Most schedule methods read templateData
 * without a null check, so they need an item that came with "templateData".
 */
package com.cyvotro.skyrail.item_models;

import android.os.Environment;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.cyvotro.skyrail.globals.ApplicationGlobals;
import com.cyvotro.skyrail.language.LanguageHandler;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Sorted by compareTo on start time of day, so sorting a list puts timed events first in clock
 * order.
 */
public class EventItem implements Serializable, java.lang.Comparable<EventItem> {

	/**
	 * Used both to format and to parse, so formatting a stamp and parsing the text back drops the
	 * time of day and leaves local midnight.
	 */
	public static final String DISPLAY_DATE_FORMAT = "dd-MM-yyyy";

    public EventTemplateData templateData;
    public SiteBeacon myBeacon;
    private String name = "";
	private String previewUrl = "";
	private String fileViewUrl = "";
	private String thumbnailUrl = "";
	private String remoteFilePath = "";	
	private String lastModified = "";
	private String relatedDataLastModified = "";
    /**
     * Stays 0 when the outer dictionary has no "datePinned" key.
     */
    private Long datePinned = 0L;
	private boolean isFolder;
    /**
     * Set true only when the outer dictionary carries "locationId", or later through the setter.
     */
    private boolean isLocationId = false;
	private int objectReferenceId;
	private int parentTopicId;
    /**
     * Cache filled by setMyNextOccurrence; it stays null when no day in the next 365 matches or
     * there is no template.
     */
    private Date nextOccurrence;
	
	/**
	 * Holds only those children of "childItems" that have their own "childItems" entry.
	 */
	private List<PinboardItemStrip> stripItemsList = new ArrayList<PinboardItemStrip>();
	public ArrayList<MapLocation> mapLocationArrayList = new ArrayList<MapLocation>();
	/**
	 * Built with just a location id, and only when the outer dictionary has "locationId";
	 * otherwise null.
	 */
	public MapLocation locationData;
	
	public EventItem(NSDictionary nsDictionaryObject) {
        // The outer dictionary must contain "eLockerItem"; without it the next line throws a
        // NullPointerException.
        NSDictionary eLockerObject = (NSDictionary) (nsDictionaryObject.getHashMap().get("eLockerItem"));
		
		// String.valueOf turns a null value into the text "null", so a missing key leaves "null"
		// in these fields instead of the "" default.
		this.name = String.valueOf(eLockerObject.objectForKey("name"));
		this.previewUrl = String.valueOf(eLockerObject.objectForKey("previewUrl"));
		this.fileViewUrl = String.valueOf(eLockerObject.objectForKey("fileViewUrl"));
		this.thumbnailUrl = String.valueOf(eLockerObject.objectForKey("thumbnailUrl"));
		this.remoteFilePath = String.valueOf(eLockerObject.objectForKey("remoteFilePath"));
		// parseBoolean gives false for anything but "true" in any case, including a missing key.
		this.isFolder = Boolean.parseBoolean(String.valueOf(eLockerObject.get("isFolder")));
		// The value must be integer text, or this throws NumberFormatException and the item is not
		// built.
		this.objectReferenceId = Integer.parseInt(String.valueOf(eLockerObject.get("objectReferenceId")));		
		this.lastModified = String.valueOf(eLockerObject.get("lastModified"));

        // When the key is absent the field stays "", which makes wasLastModifiedToday fail to
        // parse and return false.
        if (eLockerObject.containsKey("relatedDataLastModified")) {
            this.relatedDataLastModified = String.valueOf(eLockerObject.get("relatedDataLastModified"));
        }

		//Extract date pinned time
		if (nsDictionaryObject.getHashMap().containsKey("datePinned")) {
			this.datePinned = Long.parseLong(String.valueOf(nsDictionaryObject.getHashMap().get("datePinned")));
		}

        //Strip items
        NSArray strips = (NSArray) (eLockerObject.getHashMap().get("childItems"));
        if (strips != null) {
            // Counts 1 to count and reads index i - 1, so it visits every element from 0 to count
            // - 1.
            for (int i = 1; i <= strips.count(); i++) {
                NSDictionary stripItem = (NSDictionary) (strips.objectAtIndex(i - 1));
				// Children without "childItems" are dropped.
				if (stripItem.containsKey("childItems")) {
					stripItemsList.add(new PinboardItemStrip(stripItem));
				}
            }
        }

        //Template data
        NSArray templates = (NSArray) (eLockerObject.getHashMap().get("templateData"));
        if (templates != null) {
            // Without this, templateData stays null and the schedule methods that read it without
            // a check will throw.
            templateData = new EventTemplateData(templates);
        }

        // Locations are read from the outer dictionary, not from the inner item.
        NSArray mapLocations = (NSArray) (nsDictionaryObject.getHashMap().get("locations"));
        if (mapLocations != null) {
            for (int i = 1; i <= mapLocations.count(); i++) {
                NSDictionary location = (NSDictionary) (mapLocations.objectAtIndex(i - 1));
                mapLocationArrayList.add(new MapLocation(location));
            }
        }

        if (nsDictionaryObject.containsKey("locationId")) {
            locationData = new MapLocation();
            // The id must be integer text; a value of 0 still sets isLocationId, but hasLocationId
            // treats 0 as no location.
            locationData.setLocationId(Integer.parseInt(String.valueOf(nsDictionaryObject.get("locationId"))));
            isLocationId = true;
        }

        // Nothing has set nextOccurrence yet, so building an item always runs the year-long scan
        // in setMyNextOccurrence.
        if (this.nextOccurrence == null){
            setMyNextOccurrence();
        }

	}

    /**
     * Cost text is compared in lower case with the literal phrase, so any case of that phrase
     * counts as no cost; getCost must not return null.
     */
    public boolean hasCost(){
        if (templateData != null) {
            return !templateData.getCost().isEmpty() && !templateData.getCost().toLowerCase().contentEquals("free with zoo entry");
        } else {
            return false;
        }
    }

    /**
     * Reads the raw name field, not getName(), so a template name is ignored here; the match is
     * case-insensitive and can fall anywhere in the name.
     */
    public boolean isGlobalAnnouncement(){
        if(name.toLowerCase().contains("global announcement")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when relatedDataLastModified falls at or after local midnight of the given
     * dd-MM-yyyy day, so a later day also counts. For day D, a stamp at 00:00 on D gives true and
     * one at 23:59 on D-1 gives false. An empty argument means today.
     */
    public boolean wasLastModifiedToday(String currentDateString) {

        boolean isModifiedTodayOrYounger;
        SimpleDateFormat sdfServer = new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.ENGLISH);

        //Compare by date only
        String todayDateString = "";
        if (currentDateString.isEmpty()) {
            todayDateString = sdfServer.format(System.currentTimeMillis());
        } else {
            todayDateString = currentDateString;
        }

        try {

            //Same date Test
            SimpleDateFormat sdfClient = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZ yyyy", Locale.ENGLISH);
            Date dateLastModified = sdfClient.parse(relatedDataLastModified);
            Date todayDate = sdfServer.parse(todayDateString);
            isModifiedTodayOrYounger = !dateLastModified.before(todayDate);

        } catch (ParseException e) {

            e.printStackTrace();
            // An empty or unreadable stamp counts as not modified.
            isModifiedTodayOrYounger = false;
        }

        return isModifiedTodayOrYounger;
    }

	/**
	 * True when today is a scheduled day and the clock is inside the start to end window. A
	 * missing or unreadable start or end time leaves that side open, since both helpers return
	 * false in those cases.
	 */
	public boolean isValidForNow(){

		SimpleDateFormat sdfServer = new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.ENGLISH);
		String todayDateString = sdfServer.format(System.currentTimeMillis());
        boolean result = false;

        if (isScheduledForDate(todayDateString)){
            if (this.getName().contains("Dandy")){
                Log.e("Catch", "Catch");
            }
            if (!beforeStartTime() && !afterEndTime()) {
                // now check for start time and end time
                result = true;
            }
        }

        return result;

	}

    /**
     * Chooses the status date, falling back to the status text date, and treats "0" as no date. It
     * is valid when that date's day is on or after the target day: a status on day D is valid for
     * D and not for D+1. templateData must be non-null, because only ParseException is caught.
     */
    public boolean isValidForTargetDate(String targetDateString) {

        boolean isValid;
        SimpleDateFormat sdfServer = new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.ENGLISH);

        //Compare by date only
        String todayDateString = "";
        if (targetDateString.isEmpty()) {
            todayDateString = sdfServer.format(System.currentTimeMillis());
        } else {
            todayDateString = targetDateString;
        }

        try {

            //Same date Test
            String statusDate = "";
            statusDate = this.templateData.getStatusAppliesToDate(false);
            if (statusDate.contentEquals("0")) {
                statusDate = this.templateData.getStatusTextAppliesToDate(false);
            }

            //If no status date, base on last modified
            if (statusDate.contentEquals("0")) {
                // With neither date set, the relatedDataLastModified stamp decides.
                return wasLastModifiedToday(todayDateString);
            }

            // The status date must be millisecond text; formatting and re-parsing drops the time
            // so only days are compared.
            Date dateLastModified = sdfServer.parse(sdfServer.format(Long.parseLong(statusDate)));
            Date todayDate = sdfServer.parse(todayDateString);
            isValid = !dateLastModified.before(todayDate);

        } catch (ParseException e) {

            e.printStackTrace();
            isValid = false;
        }

        return isValid;

    }

    /**
     * Both times parse onto the same default day, so only hour and minute are compared; it is
     * strictly before, so the start minute itself returns false.
     */
    public boolean beforeStartTime() {

        if (this.templateData.getStartTime(false).isEmpty())
            return false;

        String nowTimeString = new SimpleDateFormat("k:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        SimpleDateFormat sf = new SimpleDateFormat("k:mm", Locale.ENGLISH);
        Date nowTime;
        boolean isBefore = false;
        try {
            Date startTime = sf.parse(this.templateData.getStartTime(false));
            nowTime = sf.parse(nowTimeString);
            isBefore = nowTime.before(startTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        if (isBefore) {
            return true;
        }
        return false;
    }

    /**
     * Strictly after, so the end minute itself still counts as inside the window; for example,
     * with end 17:00, the time 17:00 gives false and 17:01 gives true.
     */
    public boolean afterEndTime() {

        if (this.templateData.getEndTime(false).isEmpty())
            return false;

        String nowTimeString = new SimpleDateFormat("k:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        SimpleDateFormat sf = new SimpleDateFormat("k:mm", Locale.ENGLISH);
        Date nowTime;
        boolean isAfter = false;
        try {
            Date endTime = sf.parse(this.templateData.getEndTime(false));
            nowTime = sf.parse(nowTimeString);
            isAfter = nowTime.after(endTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        if (isAfter) {
            return true;
        }
        return false;
    }

    /**
     * A status exactly equal to "Open", with that case, returns false at once; any other status
     * falls through to the status-date check.
     */
    public boolean isNotOpenStatus(String currentDateString){

        if (templateData != null) {

            if (templateData.getStatus().contentEquals("Open")) {
                return false;
            }
        } else {
            // Without a template there is no status date, so the last-modified stamp decides, as
            // it does in isValidForTargetDate.
            return wasLastModifiedToday(currentDateString);
        }

        return isValidForTargetDate(currentDateString);
    }

    public boolean hasMapLocation(){

        // A location id of 0 counts as no location; this test is the same one hasLocationId uses.
        if (locationData == null || locationData.getLocationId() == 0) {

            return false;
        } else {

            return true;
        }
    }


    /**
     * Items are ordered by start time of day. A start time that does not read as k:mm goes after
     * the readable ones, and items without a template or a start time go last. Items in the same
     * group without a readable time compare as equal.
     */
    @Override
    public int compareTo(EventItem compareObject) {

        // Worked case: "9:00" against "14:30" parses to 09:00 and 14:30 on the same day, so the
        // result is negative and the 9:00 item sorts first.
        if(this.hasStartTime() && compareObject.hasStartTime()) {
            SimpleDateFormat sdf = new SimpleDateFormat("k:mm", new Locale("en"));
            Date startTime = null;
            Date otherStartTime = null;
            try {
                startTime = sdf.parse(this.templateData.getStartTime(false));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                otherStartTime = sdf.parse(compareObject.templateData.getStartTime(false));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (startTime == null || otherStartTime == null) {
                // Only this time readable gives -1, only the other gives 1, and neither gives 0.
                return startTime != null ? -1 : (otherStartTime != null ? 1 : 0);
            }
            return startTime.compareTo(otherStartTime);
        } else{

            return this.hasStartTime() ? -1 : (compareObject.hasStartTime() ? 1 : 0);
        }
    }

    private boolean hasStartTime() {
        // A template whose start time is empty counts the same as having no template.
        return templateData != null && !templateData.getStartTime(false).isEmpty();
    }

    public boolean hasLocationId(){

        if (locationData == null || locationData.getLocationId() == 0) {

            return false;
        } else {

            return true;
        }
    }

    /**
     * Start and end dates are millisecond text from the template and must parse as longs; a
     * NumberFormatException is not caught. The code treats recurrence 1 as one-off, 2 as weekly on
     * pattern days, and 3 as the alternating-week walk below. Dates outside the start to end range
     * are rejected first.
     */
    public boolean isScheduledForDate(String dateString){

        //Same date Test
        SimpleDateFormat sdfServer = new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.ENGLISH);
        Date startDate = null;
        Date targetDate = null;
        try {

            String startDateString = sdfServer.format(Long.parseLong(templateData.getStartDate(false)));
            targetDate = sdfServer.parse(dateString);
            startDate = sdfServer.parse(startDateString);
            String dayOfWeek = "";
            int dayCount = 1;

            //Reject if after startDate and non-recurring
            if(targetDate.after(startDate) && templateData.getRecurrence() == 1) {
                return false;
            }

            if(targetDate.before(startDate)) {
                return false;
            }

            // An empty or zero end date leaves the schedule open-ended.
            if (!templateData.getEndDate(false).isEmpty()) {
                long endDateMillis = Long.parseLong(templateData.getEndDate(false));
                Date endDate = sdfServer.parse(sdfServer.format(endDateMillis));
                // The end day itself still matches, because only days strictly after it are
                // rejected.
                if (targetDate.after(endDate) && endDateMillis != 0) {
                    return false;
                }
            }

            //Need to exclude the start date though from checks below so lets find out what date it is
            if (sdfServer.format(Long.parseLong(templateData.getStartDate(false))).contentEquals(dateString)) {
                return true;
            }

            //Date format to display the day of the Week
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE", Locale.ENGLISH);

            //Get day of week name
            dayOfWeek = simpleDateformat.format(targetDate);

            //Check if the event falls on the day of the week which is right for its reccurence pattern
            if (templateData.getRecurrence() == 1 && templateData.recurringPatternContainsDay(dayOfWeek)) {
                return true;
            }

            // Recurrence 2 matches any day from the start onward whose weekday is in the pattern,
            // up to the end date.
            if (templateData.getRecurrence() == 2 && templateData.recurringPatternContainsDay(dayOfWeek)) {
                return true;
            }

            // Recurrence 3 walks forward in runs of seven days with a seven-day gap between runs.
            // From start day S it visits S to S+6, jumps to S+14, visits S+14 to S+20, then jumps
            // to S+28; days S+7 to S+13 never match.
            if (templateData.getRecurrence() == 3 && templateData.recurringPatternContainsDay(dayOfWeek)) {

                //Step forward from the start date until the target date is passed
                while (!startDate.after(targetDate)) {

                    //test if the next event day is the same as the target date
                    String intervalDateString = sdfServer.format(startDate);
                    if (intervalDateString.contentEquals(dateString))
                        return true;
                    else {

                        //Skip the week off: from the run's last day, the next run starts 8 days on
                        if (dayCount == 7) {
                            startDate = EventItem.incrementDateDays(startDate, 8);
                            dayCount = 1;

                            //Increment the day by 1 and loop again so we can see if the occurance lines up with that only
                        } else {
                            dayCount = dayCount + 1;
                            startDate = EventItem.incrementDateDays(startDate, 1);
                        }
                    }
                }

            }


            //We did not get any Hits on any of those checks
            return false;

        } catch (ParseException e1) {

            e1.printStackTrace();
            return false;
        }
    }

    /**
     * A positive cut-off is compared with the current hour and minute as milliseconds since
     * midnight, with seconds ignored. At 14:05 that is 50,400,000 + 300,000 = 50,700,000, which
     * passes a cut-off of 50,400,000 (14:00). Otherwise the start time is the cut-off.
     */
    public boolean alreadyPastCutOffTime(){

        if (templateData.getCutOffTime() > 0){
            long minutes = TimeUnit.MINUTES.toMillis(Calendar.getInstance().get(Calendar.MINUTE));
            long hours = TimeUnit.HOURS.toMillis(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));

            return hours + minutes > templateData.getCutOffTime();

        } else {

            String nowTimeString = new SimpleDateFormat("k:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime());
            SimpleDateFormat sf = new SimpleDateFormat("k:mm", Locale.ENGLISH);
            Date nowTime;
            boolean isAfter = false;
            try {
                Date startTime = sf.parse(this.templateData.getStartTime(false));
                nowTime = sf.parse(nowTimeString);
                isAfter = nowTime.after(startTime);
            } catch (ParseException e) {
                e.printStackTrace();
                // An empty or unreadable start time counts as not past.
                return false;
            }
            if (isAfter) {
                return true;
            }
            return false;
        }

    }

    /**
     * Strictly after the k:mm start time; the start minute itself and an unreadable time both
     * return false.
     */
    public boolean alreadyPastStartTime(){

        String nowTimeString = new SimpleDateFormat("k:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        SimpleDateFormat sf = new SimpleDateFormat("k:mm", Locale.ENGLISH);
        Date nowTime;
        boolean isAfter = false;
        try {
            Date startTime = sf.parse(this.templateData.getStartTime(false));
            nowTime = sf.parse(nowTimeString);
            isAfter = nowTime.after(startTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        if (isAfter) {
            return true;
        }
        return false;


    }

    /**
     * Whole minutes from now to the start time, with the division truncating toward zero: at 9:15
     * with start 10:00 this gives 45, and after the start it is negative. It returns -1 when
     * either time fails to parse.
     */
    public long minutesUntilEventStart(){

        String nowTimeString = new SimpleDateFormat("k:mm", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("k:mm", Locale.ENGLISH);
        Date nowTime = null;
        Date startTime = null;
        try {
            nowTime = sdf.parse(nowTimeString);
            startTime = sdf.parse(templateData.getStartTime(false));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (nowTime != null && startTime != null) {
            long difference = startTime.getTime() - nowTime.getTime();
            return difference / 60000;
        } else {
            return -1;
        }
    }

    /**
     * False whenever there is no template; otherwise the template's flag decides.
     */
    public boolean alertsDisabled(){

        if (templateData != null) {
            if (templateData.getDisableAlerts()){

                return templateData.getDisableAlerts();
            } else {

                return false;
            }

        } else {

            return false;
        }
    }
	
	//Date Helpers	
	public static boolean isServerDateNewer(String serverDateString, String clientDateString){
	
		//Test if there is a client date
		if (clientDateString.isEmpty()){
			
			return true;
		}  
		
		boolean isLastModifiedGreaterThanDate;
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd hh:mm:ss ZZZZ yyyy", Locale.ENGLISH);

		Date serverDate;
		Date clientDate;
		try {
			serverDate = sdf.parse(serverDateString);
			clientDate = sdf.parse(clientDateString);
			isLastModifiedGreaterThanDate = clientDate.before(serverDate);
						
		} catch (ParseException e) {
			
			e.printStackTrace();
			isLastModifiedGreaterThanDate = false;
		}
		
		if (isLastModifiedGreaterThanDate){
			
			return true;
		}
		
		return false;
	}

    /**
     * Calendar.add on DATE keeps the local time of day and rolls over months and years; a negative
     * amount moves backward.
     */
    public static Date incrementDateDays(Date date, int dayAmount){

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, dayAmount);
        return c.getTime();
    }

	//Getters and setters
    public String getName() {

        // A non-empty template name wins over the dictionary name.
        if (templateData != null && !templateData.getName().isEmpty()) {
            return templateData.getName();
        } else {
            return name;
        }
    }

    public String getPreviewUrl() {
			
		return previewUrl;
	}	
	
	public String getFileViewUrl(){
		
		return fileViewUrl;
	}	
	
	public String getThumbnailUrl(){
		
		return thumbnailUrl;
	}
	
	public String getRemoteFilePath() {
		
		return remoteFilePath;
	}	
	
	public boolean isFolder(){
		
		return isFolder;
	}	
	
	public List<PinboardItemStrip> getStripItemsList() {
		
		return stripItemsList;	
	}	
	
	public int getObjectReferenceId() {
		
		return objectReferenceId;
	}	

	public int getParentTopicId() {
		
		return parentTopicId;
	}	
	
	public void setParentTopicId(int parentTopicId) {
			
		this.parentTopicId = parentTopicId;
	}

    public boolean isLocationId() {
        return isLocationId;
    }

    public void setIsLocationId(boolean isLocationIdBool) {
        this.isLocationId = isLocationIdBool;
    }


    public String getLastModified() {
		
		return lastModified;
	}

	public Long getDatePinned() {

		return this.datePinned;
	}
	
	/**
	 * The directory is the remote path up to and including its last "/", plus "previewUrl/". For
	 * "/docs/a/file.pdf" that gives "/docs/a/previewUrl/". With no "/" the prefix is empty. The
	 * file name is getName() without "?", "%" and "#", and the app language code sits between the
	 * app folder and the directory.
	 */
	public File getLocalPreviewLocation(){
		
		//Build file Location from url path
		String dirpath = remoteFilePath.substring(0, remoteFilePath.lastIndexOf("/") + 1) + "previewUrl/";
		String fileName = getName().replace("?", "").replace("%", "").replace("#", "");
		LanguageHandler languageHandler = new LanguageHandler();

		return new File(Environment.getExternalStorageDirectory().toString() + "/Skyrail/" + languageHandler.getAppLanguage(ApplicationGlobals.getContext()) + dirpath + fileName);
	}
	
	/**
	 * Same path as getLocalPreviewLocation but without the "previewUrl/" folder.
	 */
	public File getLocalFileViewLocation(){
		
		//Build file Location from url path
		String dirpath = remoteFilePath.substring(0, remoteFilePath.lastIndexOf("/") + 1);
		String fileName = getName().replace("?", "").replace("%", "").replace("#", "");
		LanguageHandler languageHandler = new LanguageHandler();

		return new File(Environment.getExternalStorageDirectory().toString() + "/Skyrail/" + languageHandler.getAppLanguage(ApplicationGlobals.getContext()) + dirpath + fileName);
	}

    public Date getNextOccurrence() {
        return nextOccurrence;
    }

    /**
     * Runs the scan if needed and shows the day number with a short English month name; it returns
     * "" when no occurrence is found.
     */
    public String getNextOccurrenceFormatted() {

        if (nextOccurrence == null) {
            setMyNextOccurrence();
        }

        if (nextOccurrence == null){
            return "";
        }

        SimpleDateFormat sdf = new SimpleDateFormat("d MMM", Locale.ENGLISH);
        return sdf.format(nextOccurrence);
    }

    /**
     * Runs only while the cache is empty and a template exists. Once set, the cached value is not
     * recomputed, so it keeps its day on later calls.
     */
    public void setMyNextOccurrence() {

        if (nextOccurrence == null && templateData != null) {

            try {

                SimpleDateFormat sdfServer = new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.ENGLISH);
                // Formatting and re-parsing moves today to local midnight, so the stored
                // occurrence is a midnight Date that matches the day strings passed to
                // isScheduledForDate.
                Date todayDate = sdfServer.parse(sdfServer.format(System.currentTimeMillis()));
                String dateString = sdfServer.format(todayDate);

                //Add 365 Days
                Calendar c = Calendar.getInstance();
                c.setTime(todayDate);
                // The loop stops when the day reaches today + 365, so it checks today through
                // today + 364.
                c.add(Calendar.DATE, 365);
                Date futureDate = c.getTime();

                //Validates the start date; throws if it cannot be parsed
                sdfServer.parse(sdfServer.format(Long.parseLong(templateData.getStartDate(false))));

                //From Today date till one year from now - look for the first occuerance
                while (todayDate.before(futureDate)) {

                    if (isScheduledForDate(dateString)) {

                        // The first matching day wins.
                        setNextOccurrence(todayDate);
                        return;
                    } else {

                        //Increment the day by 1 and loop again
                        todayDate = EventItem.incrementDateDays(todayDate, 1);
                        dateString = sdfServer.format(todayDate);
                    }
                }

            } catch (ParseException e1) {

                e1.printStackTrace();
            }


        }
    }

    public void setNextOccurrence(Date nextOccurrence) {
        this.nextOccurrence = nextOccurrence;
    }
}
