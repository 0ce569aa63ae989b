/*
 * Stand-in for the support library's NotificationCompat: its Builder hands on to the framework
 * Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static class Builder {

        private final Notification.Builder builder;

        /**
         * Needs the framework's API 26 constructor, unlike the support builder, which also runs on
         * older releases.
         */
        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setContent(RemoteViews views) {
            builder.setContent(views);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
