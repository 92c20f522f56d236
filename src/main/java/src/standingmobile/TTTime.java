/*
 * Turns a fixed-layout timestamp string into epoch milliseconds and into seconds elapsed since
 * then. getTicks reads fields by character position: day name at 0 to 3, month at 4 to 7, day of
 * month at 8 to 10, hour 11 to 13, minute 14 to 16, second 17 to 19, and the year from 26 to the
 * end. The characters between the seconds and the year are not read, and all fields are set in
 * GMT.
 */
package src.standingmobile;

import java.util.Calendar;
import java.util.TimeZone;

public class TTTime {

    /**
     * Integer division truncates toward zero; a timestamp later than the device clock gives a
     * negative result.
     */
    public static long seconds(String twitterTime) {
        long ticks = getTicks(twitterTime);
        return (System.currentTimeMillis() - ticks) / 1000;
    }

    public static long getTicks(String twitterTime) {
        long ticks = 0;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // An unrecognised day name leaves Sunday, just as an unrecognised month below leaves
        // January.
        int dow = Calendar.SUNDAY;

        String dayName = twitterTime.substring(0, 3).trim();
        if (dayName.toUpperCase().compareTo("MON") == 0) {
            dow = Calendar.MONDAY;
        } else if (dayName.toUpperCase().compareTo("TUE") == 0) {
            dow = Calendar.TUESDAY;
        } else if (dayName.toUpperCase().compareTo("WED") == 0) {
            dow = Calendar.WEDNESDAY;
        } else if (dayName.toUpperCase().compareTo("THU") == 0) {
            dow = Calendar.THURSDAY;
        } else if (dayName.toUpperCase().compareTo("FRI") == 0) {
            dow = Calendar.FRIDAY;
        } else if (dayName.toUpperCase().compareTo("SAT") == 0) {
            dow = Calendar.SATURDAY;
        } else if (dayName.toUpperCase().compareTo("SUN") == 0) {
            dow = Calendar.SUNDAY;
        }
        // The milliseconds are cleared, so equal timestamps give equal ticks.
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DAY_OF_WEEK, dow);

        String monthName = twitterTime.substring(4, 7).trim();
        int m = Calendar.JANUARY;
        if (monthName.toUpperCase().compareTo("FEB") == 0) {
            m = Calendar.FEBRUARY;
        } else if (monthName.toUpperCase().compareTo("MAR") == 0) {
            m = Calendar.MARCH;
        } else if (monthName.toUpperCase().compareTo("APR") == 0) {
            m = Calendar.APRIL;
        } else if (monthName.toUpperCase().compareTo("MAY") == 0) {
            m = Calendar.MAY;
        } else if (monthName.toUpperCase().compareTo("JUN") == 0) {
            m = Calendar.JUNE;
        } else if (monthName.toUpperCase().compareTo("JUL") == 0) {
            m = Calendar.JULY;
        } else if (monthName.toUpperCase().compareTo("AUG") == 0) {
            m = Calendar.AUGUST;
        } else if (monthName.toUpperCase().compareTo("SEP") == 0) {
            m = Calendar.SEPTEMBER;
        } else if (monthName.toUpperCase().compareTo("OCT") == 0) {
            m = Calendar.OCTOBER;
        } else if (monthName.toUpperCase().compareTo("NOV") == 0) {
            m = Calendar.NOVEMBER;
        } else if (monthName.toUpperCase().compareTo("DEC") == 0) {
            m = Calendar.DECEMBER;
        }

        cal.set(Calendar.MONTH, m);
        // Shorter strings make substring throw, and non-numeric fields make parseInt throw;
        // neither is caught here.
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(twitterTime.substring(8, 10).trim()));
        int hour = Integer.parseInt(twitterTime.substring(11, 13).trim());

        // The 24-hour value is split for the 12-hour fields: hour 14 sets PM with HOUR 2, while 0
        // through 12 go to AM unchanged.
        if (hour > 12) {
            cal.set(Calendar.AM_PM, Calendar.PM);
            cal.set(Calendar.HOUR, hour - 12);
        } else {
            cal.set(Calendar.AM_PM, Calendar.AM);
            cal.set(Calendar.HOUR, hour);
        }

        cal.set(Calendar.MINUTE, Integer.parseInt(twitterTime.substring(14, 16).trim()));
        cal.set(Calendar.SECOND, Integer.parseInt(twitterTime.substring(17, 19).trim()));
        cal.set(Calendar.YEAR, Integer.parseInt(twitterTime.substring(26).trim()));

        ticks = cal.getTime().getTime();

        return ticks;
    }
}
