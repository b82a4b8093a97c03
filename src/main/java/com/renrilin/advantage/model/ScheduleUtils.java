package com.renrilin.advantage.model;

import java.util.Calendar;

/** Helpers for the once-a-minute schedule checks of scenes. */
public class ScheduleUtils {

    /** What a schedule asks for at a given minute. */
    public enum ScheduleState {
        notScheduled,
        startTimeIsScheduled,
        stopTimeIsScheduled
    }

    /** Minutes since midnight of the given time, e.g. 13:05 gives 785. */
    public static int getCurrentMinutesOfTheDay(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    /** Whether dayOfWeek (Calendar.SUNDAY = 1 .. SATURDAY = 7) is in the mask (bit 0 = Sunday). */
    static boolean isActiveDay(Integer activeDays, int dayOfWeek) {
        return activeDays != null && (activeDays & (1 << (dayOfWeek - 1))) != 0;
    }

    /** "Monday, Tuesday" etc. for the days of the mask, Monday first. */
    static String dayNames(Integer activeDays) {
        String[] names = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        int[] days = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
                Calendar.SATURDAY, Calendar.SUNDAY};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < days.length; i++) {
            if (isActiveDay(activeDays, days[i])) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(names[i]);
            }
        }
        return sb.toString();
    }
}
