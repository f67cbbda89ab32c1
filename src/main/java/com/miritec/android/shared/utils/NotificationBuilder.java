package com.miritec.android.shared.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belroria.android.c.R;

/**
 * Builds and shows one app notification, identified by tag and id, on the app's channel or another.
 */
public class NotificationBuilder {
    private static final String CHANNEL_ID = "default";

    /** What the notification is: ONGOING tells of work the app is doing now. */
    public enum NotificationType {
        ONGOING(Notification.CATEGORY_SERVICE),
        /** Asks the user to act: shown at high priority. */
        ACTION(Notification.CATEGORY_EVENT);

        private final String category;

        NotificationType(String category) {
            this.category = category;
        }
    }

    private final Context context;
    private final String channelId;
    private final NotificationCompat.Builder builder;
    private String tag;
    private int id;

    public NotificationBuilder(Context context) {
        this(context, CHANNEL_ID);
    }

    /** On the channel of that id (and name), rather than the app's. */
    public NotificationBuilder(Context context, String channelId) {
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        int icon = this.context.getApplicationInfo().icon;
        builder = new NotificationCompat.Builder(this.context, channelId)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(this.context.getString(R.string.life360))
                .setAutoCancel(true);
    }

    public NotificationBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public NotificationBuilder setId(int id) {
        this.id = id;
        return this;
    }

    public NotificationBuilder setTitle(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public NotificationBuilder setText(CharSequence text) {
        builder.setContentText(text).setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        return this;
    }

    public NotificationBuilder setContentIntent(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    public NotificationBuilder setPriority(int priority) {
        builder.setPriority(priority);
        return this;
    }

    public NotificationBuilder setType(NotificationType type) {
        builder.setCategory(type.category);
        if (type == NotificationType.ACTION) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        return this;
    }

    public NotificationBuilder setAutoCancel(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    public NotificationBuilder setOngoing(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    /** Names the circle member the notification is about, in its extras. */
    public NotificationBuilder setMemberInfo(String circleId, String memberId) {
        builder.getExtras().putString("EXTRA_CIRCLE_ID", circleId);
        builder.getExtras().putString("EXTRA_MEMBER_ID", memberId);
        return this;
    }

    /** A button of the notification that sends the intent. */
    public NotificationBuilder addAction(CharSequence title, PendingIntent intent) {
        builder.addAction(0, title, intent);
        return this;
    }

    /** Names the circle member and groups the notification with the circle's others. */
    public NotificationBuilder setGroup(String circleId, String memberId) {
        builder.setGroup(circleId);
        return setMemberInfo(circleId, memberId);
    }

    public void show() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    channelId.equals(CHANNEL_ID) ? context.getString(R.string.life360) : channelId.trim(),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(tag, id, builder.build());
    }
}
