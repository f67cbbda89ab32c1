/*
 * Builds one alarm through chained setters, then schedule() hands it to AlarmManager as an
 * RTC_WAKEUP alarm, repeating when an interval is set and one-shot otherwise. cancel() removes
 * whatever alarm is tied to the same PendingIntent. The setters only store values, so they must
 * all come before schedule().
 */
package com.miritec.utils360;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import java.util.Calendar;

/**
 * Sets or cancels the alarm of one PendingIntent: first after a delay, then every interval,
 * moved into the allowed hours of the day when a range is given.
 */
public class AlarmBuilder {
    private final Context context;
    private PendingIntent pendingIntent;
    private int delay;
    private int interval;
    /**
     * -1 means no hour range; schedule() checks only beginHour for this.
     */
    private int beginHour = -1;
    private int endHour = -1;

    public AlarmBuilder(Context context) {
        this.context = context;
    }

    public AlarmBuilder setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
        return this;
    }

    public AlarmBuilder setDelay(int delayMs) {
        this.delay = delayMs;
        return this;
    }

    public AlarmBuilder setInterval(int intervalMs) {
        this.interval = intervalMs;
        return this;
    }

    public AlarmBuilder setHourRange(int beginHour, int endHour) {
        this.beginHour = beginHour;
        this.endHour = endHour;
        return this;
    }

    public AlarmBuilder cancel() {
        if (pendingIntent != null) {
            alarmManager().cancel(pendingIntent);
        }
        return this;
    }

    public AlarmBuilder schedule() {
        long time = System.currentTimeMillis() + delay;
        if (beginHour >= 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // Outside the range, the time moves to beginHour on the hour: later the same day when
            // it is too early, the next day when it is at or past endHour. Example with range 9 to
            // 21: 22:30 becomes 09:00 the next day, and 07:15 becomes 09:00 the same day.
            if (hour < beginHour || hour >= endHour) {
                if (hour >= endHour) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                calendar.set(Calendar.HOUR_OF_DAY, beginHour);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                time = calendar.getTimeInMillis();
            }
        }
        // A zero or negative interval gives a single alarm.
        if (interval > 0) {
            alarmManager().setRepeating(AlarmManager.RTC_WAKEUP, time, interval, pendingIntent);
        } else {
            alarmManager().set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
        return this;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
