/*
 * Formats the current time in fixed patterns, and parses, compares and formats date strings. Each
 * current-time method builds a new SimpleDateFormat per call from Calendar.getInstance(). The
 * parsing methods catch parse errors, print them and return a fallback of 0, false, an empty
 * string or null. getStringFromDateAndTime writes, and getDateAndTimeFromString reads, the same
 * dd/MM/yyyy HH:mm shape.
 */
package com.telnolor.adgwmsapp.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimeUtils {

    public static String getDateTime() {
        // hh is the 12-hour clock and aa adds the AM/PM marker, so 15:05:09 prints as 03:05:09
        // followed by the locale's PM text.
        return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    public static  String getDateTime24() {
        // Same shape but with HH, the 24-hour clock, so 15:05 stays 15:05.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }


    /**
     * The caller's pattern is used as given; an invalid pattern makes the SimpleDateFormat
     * constructor throw IllegalArgumentException.
     */
    public static String getDateTime(String dateFormat) {
        return new SimpleDateFormat(dateFormat, Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    public static String getYear() {
        return new SimpleDateFormat("yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    public static String getMonth() {
        return new SimpleDateFormat("MM", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    public static String getDay() {
        return new SimpleDateFormat("dd", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    public static String getTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
    }

    public static String getDateTimeWithoutFormat() {
        // Uses the default locale's standard date-time style instead of a fixed pattern, so the
        // output shape depends on the device language.
        DateFormat df = DateFormat.getDateTimeInstance();
        Date dateobj = new Date();
        return df.format(dateobj);
    }


    /**
     * Returns Calendar's day-of-week constant, from 1 for Sunday to 7 for Saturday, or 0 when the
     * yyyy-MM-dd string can't be parsed.
     */
    public static int getDayNumber(String stringDate) {
        int dayOfWeek = 0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = dateFormat.parse(stringDate);
            Calendar calendar = Calendar.getInstance();
            if (date != null) {
                calendar.setTime(date);
            }
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dayOfWeek;
    }

    /**
     * strDate must include the time part, because a date-only string fails to parse and gives
     * false. dayOfWeek is compared with Calendar constants such as Calendar.MONDAY.
     */
    public static boolean isDayOfWeek(String strDate, int dayOfWeek) {
        boolean isDayOFWeek = false;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = dateFormat.parse(strDate);
            Calendar cal = Calendar.getInstance();
            if (date != null) {
                cal.setTime(date);
            }
            isDayOFWeek = (cal.get(Calendar.DAY_OF_WEEK) == dayOfWeek);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isDayOFWeek;
    }


    /**
     * Returns the Spanish weekday name for a yyyy-MM-dd string, or an empty string when parsing
     * fails.
     */
    public static String getDayText(String stringDate) {
        String strDay = "";
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = dateFormat.parse(stringDate);
            Calendar cal = Calendar.getInstance();
            if (date != null) {
                cal.setTime(date);
            }
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    strDay = "Domingo";
                    break;
                case Calendar.MONDAY:
                    strDay = "Lunes";
                    break;
                case Calendar.TUESDAY:
                    strDay = "Martes";
                    break;
                case Calendar.WEDNESDAY:
                    strDay = "Miércoles";
                    break;
                case Calendar.THURSDAY:
                    strDay = "Jueves";
                    break;
                case Calendar.FRIDAY:
                    strDay = "Viernes";
                    break;
                case Calendar.SATURDAY:
                    strDay = "Sábado";
                    break;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strDay;
    }


    /**
     * @return the number of whole days from StartDate to EndDate, or 0 if they can't be parsed
     */

    public static long daysBetween(String StartDate, String EndDate, String pattern) {
        long days = 0;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
            Date dt1 = dateFormat.parse(StartDate); // StartDate: "2019-09-04 10:15:50"
            Date dt2 = dateFormat.parse(EndDate); // EndDate: "2019-09-14 01:15:50" "yyyy-MM-dd HH:mm:ss"
            long diff = 0;
            if (dt2 != null) {
                diff = dt2.getTime();
            }
            if (dt1 != null) {
                diff = diff - dt1.getTime();
            }
            // Integer division truncates: a 36-hour difference gives 1 day, and an end before the
            // start gives a negative count.
            days = diff / (24 * 60 * 60 * 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return days;
    }


    /**
     * Inclusive at both ends and independent of order: the sign product is also non-negative when
     * endDate comes before sourceDate and the searched date lies between them. Any parse failure
     * returns false.
     */
    public static boolean isBetweenDates(String sourceDate, String endDate, String toFindDate, String pattern) {
        boolean result = false;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
            Date dt1 = dateFormat.parse(sourceDate); // StartDate: "2019-09-04 10:15:50"
            Date dt2 = dateFormat.parse(endDate); // EndDate: "2019-09-14 01:15:50" "yyyy-MM-dd HH:mm:ss"
            Date dt3 = dateFormat.parse(toFindDate);
            if(dt1 != null && dt2 != null && dt3 != null) {
                // the product is >= 0 when the searched date lies between the start (sourceDate) and the end (endDate) dates, inclusive.
                return ( ( dt1.compareTo(dt3) ) * ( dt3.compareTo(dt2) ) ) >= 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    public static boolean isBeforeToday(String dateToCheck) {
        boolean isBeforeToday = false;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date dt1 = dateFormat.parse(dateToCheck);
            // Today's date is formatted and parsed back with the same pattern, so both values sit
            // at midnight. A date equal to today counts as neither before nor after.
            Date dt2 = dateFormat.parse(getDate());
            if (dt1 != null && dt1.before(dt2)) {
                isBeforeToday = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isBeforeToday;
    }

    public static boolean isAfterToday(String dateToCheck) {
        boolean isAfterToday = false;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date dt1 = dateFormat.parse(dateToCheck);
            Date dt2 = dateFormat.parse(getDate());
            // Mirrors isBeforeToday using after(), so today itself returns false.
            if (dt1 != null && dt1.after(dt2)) {
                isAfterToday = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAfterToday;
    }


    public static String getFirstDateOfWeek() {
        Calendar calendar = Calendar.getInstance();
        // The time fields are zeroed first so the result is midnight; setting DAY_OF_WEEK then
        // moves to Monday inside the calendar's current week.
        calendar.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).format(calendar.getTime());
    }

    public static String getFirstDateOfMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        // Only the day changes, to 1; the year and month stay current.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).format(calendar.getTime());
    }

    // Returns null when the string can't be parsed
    public static Date getDateFromString(String strDate) {
        Date date = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Lenient parsing rolls out-of-range fields over, so month 13 becomes January of the
            // following year instead of failing.
            dateFormat.setLenient(true);
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }


    // Returns null when the string can't be parsed
    public static Date getDateAndTimeFromString(String strDate) {
        Date date = null;
        try {
            // HH is the 24-hour clock, matching the output of getStringFromDateAndTime.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            // Lenient parsing also accepts the single-digit day and month that
            // getStringFromDateAndTime writes.
            dateFormat.setLenient(true);
            date = dateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }


    public static String getStringFromDate(Date date) {
        String strDate = "";
        if(date == null) {
            return strDate;
        }
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(date);
        // Calendar months are 0-based, hence the +1. The fields are not zero-padded, so day 5 of
        // month 3 gives "5/3/" followed by the year.
        int month = (c.get(Calendar.MONTH) + 1);
        strDate += c.get(Calendar.DAY_OF_MONTH);
        strDate += "/";
        strDate += month;
        strDate += "/";
        strDate += c.get(Calendar.YEAR);
        return strDate;

    }

    public static String getStringFromDateAndTime(Date date) {
        String strDate = "";
        if(date == null) {
            return strDate;
        }
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(date);
        int month = (c.get(Calendar.MONTH) + 1);
        strDate += c.get(Calendar.DAY_OF_MONTH);
        strDate += "/";
        strDate += month;
        strDate += "/";
        strDate += c.get(Calendar.YEAR);
        strDate += " ";

        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        // Unlike the date part, hours and minutes are padded to two digits, so 9:05 gives "09:05".
        String curTime = String.format(Locale.getDefault(),"%02d:%02d", h, m);
        return strDate + curTime;

    }


}
