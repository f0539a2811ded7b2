/*
 * Builds and posts status-bar notifications. From API 26 (O) it uses the platform
 * Notification.Builder with a channel id, and before that NotificationCompat.Builder. The show
 * methods fill in a channel when none is given, build through either the full or the simple
 * builder, and post under the caller's id, so reusing an id replaces the earlier notification. The
 * full builder adds an expandable big-text style and the simple one does not. Each
 * NotificationAction holder becomes one action button, and the timestamped variant prefixes the
 * current time before taking the simple path.
 */
package com.telmeno.helpers.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.telmeno.StringResources;
import com.telmeno.helpers.TimeUtils;

import java.util.Date;
import java.util.List;

public class NotificationHelper {
    /**
     * Holds one action button's icon, label and intent. The no-argument constructor leaves icon at
     * 0 and the other two fields null.
     */
    public static class NotificationAction{
        private int icon;
        private String actionTitle;
        private PendingIntent actionIntent;

        public NotificationAction(){
        }

        public NotificationAction(int icon, String actionTitle, PendingIntent actionIntent){
            this.icon = icon;
            this.actionTitle = actionTitle;
            this.actionIntent = actionIntent;
        }
    }
    /**
     * From API 26, notificationChannel must be non-null because its id is read, and title must be
     * non-null. Before API 26 the channel is ignored and may be null.
     */
    public static Notification buildNotification(Context context,  String title, String text, int icon, NotificationChannel notificationChannel,
                                                 boolean hasSound, boolean autoCancel, boolean onGoing, PendingIntent contentIntent,
                                                 List<NotificationAction> actions) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 or later
            Notification.Builder builder = new Notification.Builder(context, notificationChannel.getId())
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentText(text)
                    .setSmallIcon(icon)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(autoCancel)
                    .setOngoing(onGoing);
            // On API 26 and later an empty title is left unset, while the pre-26 branch always
            // sets the title as given.
            if (!title.isEmpty()){
                builder.setContentTitle(title);
            }
            // A null list adds no actions. Otherwise each entry becomes one button, in list order.
            if (actions != null){
                for(NotificationAction action: actions){
                    Notification.Action.Builder actionBuilder = new Notification.Action.Builder(action.icon, action.actionTitle, action.actionIntent);
                    builder.addAction(actionBuilder.build());
                }
            }
            return builder.build();
        } else {
            // Before API 26
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(title);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(text);
            builder.setStyle(style);
            builder.setContentText(text);
            builder.setSmallIcon(icon);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(autoCancel);
            builder.setOngoing(onGoing);
            // hasSound is read only before API 26. From API 26, sound comes from the channel's
            // settings.
            if (hasSound){
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            if (actions != null){
                for(NotificationAction action: actions){
                    NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(action.icon, action.actionTitle, action.actionIntent);
                    builder.addAction(actionBuilder.build());
                }
            }
            return builder.build();
        }
    }

    /**
     * Same as buildNotification but without the big-text style, so long text cannot be expanded.
     * The title is set even when it is empty.
     */
    public static Notification buildSimpleNotification(Context context, String title, String text, int icon, NotificationChannel notificationChannel,
                                                       boolean hasSound, boolean autoCancel, boolean onGoing, PendingIntent contentIntent, List<NotificationAction> actions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 or later
            Notification.Builder builder = new Notification.Builder(context, notificationChannel.getId())
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(icon)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(autoCancel)
                    .setOngoing(onGoing);
            if (actions != null){
                for(NotificationAction action: actions){
                    Notification.Action.Builder actionBuilder = new Notification.Action.Builder(action.icon, action.actionTitle, action.actionIntent);
                    builder.addAction(actionBuilder.build());
                }
            }
            return builder.build();
        } else {
            // Before API 26
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setSmallIcon(icon);
            builder.setContentIntent(contentIntent);
            builder.setAutoCancel(autoCancel);
            builder.setOngoing(onGoing);
            if (hasSound){
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            if (actions != null){
                for(NotificationAction action: actions){
                    NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(action.icon, action.actionTitle, action.actionIntent);
                    builder.addAction(actionBuilder.build());
                }
            }
            return builder.build();
        }
    }
    /**
     * Returns null below API 26, where channels do not exist. Otherwise it registers a
     * low-importance channel, which makes no sound, named from string resources, and returns it.
     */
    public static NotificationChannel createNotificationChannel(Context context){
        NotificationChannel notificationChannel = null;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(context.getString(StringResources.notificationChannelId), context.getString(StringResources.notificationChannelName), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(context.getString(StringResources.notificationChannelDescription));
            // Registering an id that already exists creates no duplicate channel; the existing one
            // stays in use.
            nm.createNotificationChannel(notificationChannel);
        }
        return notificationChannel;
    }
    public static void showNotification(Context context, String title, String text, int icon, int notificationId, NotificationChannel notificationChannel,
                                        boolean hasSound, boolean autoCancel, boolean onGoing, PendingIntent contentIntent, List<NotificationAction> actions) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Needed only from API 26, where the builder reads the channel id. A channel passed in by
        // the caller is used as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel == null){
            notificationChannel = createNotificationChannel(context);
        }
        Notification notification = buildNotification(context, title, text, icon, notificationChannel,
                hasSound, autoCancel, onGoing, contentIntent, actions);
        nm.notify(notificationId, notification);
    }
    public static void showSimpleNotification(Context context, String title, String text, int icon, int notificationId, NotificationChannel notificationChannel,
                                              boolean hasSound, boolean autoCancel, boolean onGoing, PendingIntent contentIntent, List<NotificationAction> actions) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationChannel == null){
            notificationChannel = createNotificationChannel(context);
        }
        Notification notification = buildSimpleNotification(context, title, text, icon, notificationChannel,
                hasSound, autoCancel, onGoing, contentIntent, actions);
        nm.notify(notificationId, notification);
    }
    public static void showTimestampedNotification(Context context, String title, String text, int notificationId, NotificationChannel notificationChannel, boolean hasSound) {
        // The prefix comes from the shared TimeUtils.dateFormat, so text "Done" becomes the
        // formatted current time, a space, then "Done".
        String newText = TimeUtils.dateFormat.format(new Date()) + " " + text;
        // Uses the info icon, cancels on tap, is not ongoing, and has no content intent or
        // actions.
        showSimpleNotification(context, title, newText, android.R.drawable.ic_dialog_info, notificationId, notificationChannel, hasSound, true, false, null, null);
    }
}
