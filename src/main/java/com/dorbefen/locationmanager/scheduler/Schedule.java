/*
 * Holds one schedule record as start and end Calendar values plus either a list of weekday numbers
 * or a flag marking a fixed date range. The constructor parses the record once. isActive and
 * alignTo then move a weekly schedule's start and end onto the date of a given calendar, while a
 * date range keeps its parsed dates. Every separator, the date pattern and the display text are
 * literals decoded at run time through Schedule$ScheduleEvent.decrypt, so loading this class runs
 * that decoder for its two static fields.
 */
package com.dorbefen.locationmanager.scheduler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Parses a single schedule record.
 */
public class Schedule {
    public Calendar start;
    public Calendar end;
    private List<Integer> days = new ArrayList<Integer>();
    private boolean isDateRange = false;
    /**
     * Both statics are created when the class loads, so an exception while decoding surfaces as an
     * ExceptionInInitializerError.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState("")));
    private static Pattern datePattern = Pattern.compile(Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState("")));

    public Schedule(String schedule) {
        parse(schedule);
    }

    private void parse(String schedule) {
        // The record needs at least two fields: csv[0] holds the days or the start date, and
        // csv[1] holds the times or the end date.
        String[] csv = schedule.split(Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState("")));

        // Both calendars start at the current time, and parse overwrites only the fields it sets,
        // so a weekly schedule keeps today's date until it is aligned.
        start = Calendar.getInstance(Locale.US);
        end = Calendar.getInstance(Locale.US);

        // Extract the enabled days or the date range.
        if (csv[0].contains(Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState("")))) {
            if (datePattern.matcher(csv[0]).matches()) {
                isDateRange = true;
                String[] dateString = csv[0].split(Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState("")));
                start.set(Calendar.YEAR, Integer.parseInt(dateString[0]));
                // Calendar months start at 0, so a month written as 1 to 12 is shifted down by
                // one.
                start.set(Calendar.MONTH, Integer.parseInt(dateString[1]) -1);
                start.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dateString[2]));

                if (datePattern.matcher(csv[1]).matches()) {
                    String endDateString[] = csv[1].split(Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState("")));
                    end.set(Calendar.YEAR, Integer.parseInt(endDateString[0]));
                    end.set(Calendar.MONTH, Integer.parseInt(endDateString[1]) -1);
                    end.set(Calendar.DAY_OF_MONTH, Integer.parseInt(endDateString[2]));
                    // The fourth element of each date is its time, so csv[1] is rebuilt as start
                    // time, separator and end time for the shared time parsing below.
                    csv[1] = dateString[3] + Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState("")) + endDateString[3];
                } else {
                    // Without an end date, the range ends on its start date.
                    end.set(Calendar.YEAR, start.get(Calendar.YEAR));
                    end.set(Calendar.MONTH, start.get(Calendar.MONTH));
                    end.set(Calendar.DAY_OF_MONTH, start.get(Calendar.DAY_OF_MONTH));
                }
            } else {
                String[] days = csv[0].split(Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState("")));
                int firstDay = Integer.parseInt(days[0]);
                int lastDay = Integer.parseInt(days[1]);
                // The range is inclusive: first 2 and last 6 give days 2, 3, 4, 5 and 6, and
                // nothing is added if the first is greater than the last.
                for(int i=firstDay; i<=lastDay; i++) {
                    this.days.add(i);
                }
            }
        } else {
            String[] days = csv[0].split(Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState("")));
            for (int i=0, len=days.length; i<len; i++) {
                this.days.add(Integer.parseInt(days[i]));
            }
        }
        String[] times = csv[1].split(Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState("")));
        String[] startElements = times[0].split(Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState("")));
        // Seconds and milliseconds are cleared, so comparisons work at minute precision.
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startElements[0]));
        start.set(Calendar.MINUTE, Integer.parseInt(startElements[1]));
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        String[] endElements = times[1].split(Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState("")));
        end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endElements[0]));
        end.set(Calendar.MINUTE, Integer.parseInt(endElements[1]));
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        // An end earlier than the start is read as crossing midnight: 22:00 to 06:00 on one date
        // ends at 06:00 the next day.
        if (isDateRange && end.before(start)) {
            end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }
    /**
     * Values are compared with Calendar.DAY_OF_WEEK numbers, where Sunday is 1 and Saturday 7.
     */
    public Boolean containsDay(int day) {
        return days.contains(day);
    }

    public boolean isDateRange() { return isDateRange; }

    /**
     * A weekly schedule is first moved onto now's date and rejected on weekdays not in the list.
     * The window is half-open: it includes start and excludes end.
     */
    public boolean isActive(Calendar now) {
        if (!isDateRange) {
            alignTo(now);
            if (!containsDay(now.get(Calendar.DAY_OF_WEEK))) { return false; }
        }
        return !now.before(start) && now.before(end);
    }

    /**
     * Aligns the schedule's dates to the date of the supplied calendar.
     */
    public void alignTo(Calendar now) {
        // Only the date fields change, so the parsed times stay. An overnight window again ends on
        // the following day.
        if (isDateRange) { return; }
        start.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
        start.set(Calendar.YEAR, now.get(Calendar.YEAR));
        end.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
        end.set(Calendar.YEAR, now.get(Calendar.YEAR));
        if (end.before(start)) {
            end.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    public boolean isPast() {
        // For weekly schedules, end reflects the last alignTo call, or the date of parsing if
        // alignTo was never called.
        Calendar now = Calendar.getInstance(Locale.US);
        return now.after(end);
    }

    @Override
    public String toString() {
        // Joins the decoded literals with both instants formatted through the shared dateFormat
        // and with the days list as ArrayList prints it.
        Date startAt = start.getTime();
        Date endAt = end.getTime();
        return Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState(""))
                + dateFormat.format(startAt)
                + Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState(""))
                + dateFormat.format(endAt)
                + Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState(""))
                + days
                + Schedule$ScheduleEvent.decrypt(ScheduleAlarmReceiver$ScheduleAlarmReceiver.getState(""));
    }
}
