/*
 * Subclasses supply the name, copy, icons, priority and timing of one reminder. trigger() builds
 * the notification from them and records the showing in NudgeStore under the nudge's name. That
 * name is both the notification tag and the store key, so two nudges with the same name replace
 * each other's notification and share one count.
 */
package com.miritec.utils360;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

/**
 * A reminder shown as a notification when NudgeService picks it. Subclasses say when they are
 * alive (may still fire some day) and active (should fire now), and what the notification shows.
 */
public abstract class Nudge {

    public enum NudgeCategory {
        ACTIVATION,
        RETENTION,
        PREMIUM
    }

    private final Context context;

    public Nudge(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract NudgeCategory getCategory();

    /** Lower values are tried first. */
    public abstract int getPriority();

    public abstract boolean isAlive();

    public abstract boolean isActive(long time);

    protected abstract String getName();

    protected abstract String getTitleCopy();

    protected abstract String getTextCopy();

    protected abstract PendingIntent getPendingIntent();

    protected abstract int getSmallIcon();

    protected Bitmap getLargeIcon() {
        return null;
    }

    protected int getColor() {
        return 0;
    }

    /** Called before the notification is shown; false cancels this trigger. */
    protected boolean onTrigger() {
        return true;
    }

    /** How many times this nudge has been shown. */
    public int getDisplayCount() {
        // getNextTriggerTime returns the stored count, so a nudge never triggered gives 0 and one
        // shown twice gives 2.
        return (int) NudgeStore.getInstance(context).getNextTriggerTime(getName());
    }

    /** Shows the nudge's notification unless onTrigger() refuses; true when it was shown. */
    public boolean trigger() {
        // A refusal returns before anything is built or recorded, so the display count does not
        // change.
        if (!onTrigger()) {
            return false;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(getSmallIcon())
                .setLargeIcon(getLargeIcon())
                .setColor(getColor())
                .setContentTitle(getTitleCopy())
                .setContentText(getTextCopy())
                .setContentIntent(getPendingIntent())
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag and id 0 together name the notification, so a later trigger of the same nudge
        // replaces its earlier one rather than adding another.
        manager.notify(getName(), 0, builder.build());
        NudgeStore.getInstance(context).recordTrigger(getName());
        return true;
    }
}
