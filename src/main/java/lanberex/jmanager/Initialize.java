package lanberex.jmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/***
 * Class to perform most of app initialization tasks
 * Eg: Setting variables, restoring saved states, Loading configuration and resources
 *
 */

public final class Initialize {

    /**
     * Method to create notification bar instance with remote view layout
     * @param context   Context
     * @param lastMuted Empty string or time formatted in hh:mm a
     * @param status    Current status of whether call is being monitored or not
     * @return          Notification object
     */
    static Notification createNotification(Context context, String lastMuted, boolean status){
        // Setup views
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_notification);
        // Set data
        if(status){
            // Monitoring on: opaque background, switch drawn on, and the title depends on whether
            // a call was muted.
            views.setImageViewResource(R.id.notification_background, R.mipmap.notification_background);
            views.setTextViewText(R.id.callMonitoringStatus, "Call monitoring is enabled");
            views.setImageViewResource(R.id.callMonitoringSwitch, R.mipmap.switch_on);
            // lastMuted must not be null; an empty string means no call has been muted since the
            // notification was last rebuilt.
            if(!lastMuted.isEmpty()){
                views.setTextViewText(R.id.myTitle, "Last call was muted at "+lastMuted);
                views.setImageViewResource(R.id.myIcon, R.mipmap.jmanager_icon_small_missed);
            }else{
                views.setTextViewText(R.id.myTitle, "Only important calls will be allowed");
                views.setImageViewResource(R.id.myIcon, R.mipmap.jmanager_icon_small_enabled);
            }
        }else{
            // Monitoring off ignores lastMuted entirely, so no muted time is ever shown while
            // disabled.
            views.setImageViewResource(R.id.notification_background, R.mipmap.notification_transparent);
            views.setTextViewText(R.id.callMonitoringStatus, "Call monitoring is disabled");
            views.setImageViewResource(R.id.callMonitoringSwitch, R.mipmap.switch_off);
            views.setTextViewText(R.id.myTitle, "Unable to track your incoming calls");
            views.setImageViewResource(R.id.myIcon, R.mipmap.jmanager_icon_small_disabled);
        }
        // Setup listener for toggling call monitoring (notification)
        Intent buttonIntent = new Intent(context, NotificationActionReceiver.class);
        // The receiver toggles on any broadcast it gets, so the action string only labels the
        // intent.
        buttonIntent.setAction("TurnOnOff"); // The name of action tells what's done inside the class
        buttonIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // From non activity
        // Request code 0 with FLAG_UPDATE_CURRENT means every rebuild replaces the same pending
        // intent instead of adding a new one.
        views.setOnClickPendingIntent(R.id.callMonitoringSwitch, PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // Setup listener for click
        Intent notificationIntent = new Intent(context, MainBoard.class);
        // MainBoard can tell a tap on the notification body from other launches by this action.
        notificationIntent.setAction("Notification");
        // SINGLE_TOP with CLEAR_TOP reuses a running MainBoard rather than stacking a second copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Setup notification channel for latest version
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "Call Manager";
            String description = "Call Manager Notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id must match the one passed to the builder below, or the notification
            // is dropped on API 26 and later.
            NotificationChannel channel = new NotificationChannel("lanberex.jmanager", name, importance);
            channel.setDescription(description);
            // Register channel with the system.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if(notificationManager != null) {
                // Creating an existing channel again is a no-op, so calling this on every rebuild
                // is harmless.
                notificationManager.createNotificationChannel(channel);
            }
        }
        // Create notification instance
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "lanberex.jmanager");
        // Setup notification attributes
        if(status){
            if(!lastMuted.isEmpty()){
                // The small icon follows the same three states as the icon inside the remote view.
                notification.setSmallIcon(R.mipmap.jmanager_icon_small_missed);
            }else{
                notification.setSmallIcon(R.mipmap.jmanager_icon_small_enabled);
            }
        }else{
            notification.setSmallIcon(R.mipmap.jmanager_icon_small_disabled);
        }
        notification.setContentIntent(contentIntent);
        // The custom RemoteViews layout replaces the standard title and text fields.
        notification.setContent(views);
        return notification.build();
    }

    /**
     * Function used exclusively to perform actions on app options
     */
    public static class NotificationActionReceiver extends BroadcastReceiver{
        /**
         * Toggles monitoring from the notification switch, redraws the notification and tells
         * MainBoard about the new state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Toggle app status first!
            AppState.appEnabled = !AppState.appEnabled;
            // Now send and update the notification
            Notification notification = Initialize.createNotification(context, "", AppState.appEnabled);
            // 9876 is the same id that the service passes to startForeground, so this replaces the
            // foreground notification in place.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Rebuilding with an empty lastMuted clears any "last call muted" text after a toggle.
            notificationManager.notify(9876, notification);
            // Now send the pending intent to change its display
            Intent orderIntent = new Intent(context, MainBoard.class);
            orderIntent.setAction("EnableDisable");
            orderIntent.putExtra("AppEnabled", AppState.appEnabled);
            orderIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                // Request code 0 is the body-click intent's too, but the EnableDisable action makes
                // this a PendingIntent of its own, so the body-click intent keeps its action.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, orderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                contentIntent.send();
            }catch (Exception error){
                // If MainBoard cannot be reached, the toggle is undone and the notification is
                // redrawn, so the app state and the display stay in step.
                AppState.appEnabled = !AppState.appEnabled;
                notification = Initialize.createNotification(context, "", AppState.appEnabled);
                notificationManager.notify(9876, notification);
            }
        }
    }

    /**
     * Function to resize bitmap.
     * @param bitmap    Bitmap which has to be resized
     * @param newWidth  The needed width
     * @param newHeight The needed height
     * @return          Resized bitmap
     */
    static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // The source must not be null; decodeBackground can return null, and that would throw
        // here.
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // Setup matrix
        Matrix matrix = new Matrix();
        // try to scale it with var x and var y
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        // Filter false uses nearest-neighbour scaling, which is faster but rougher.
        Bitmap newBmp = Bitmap.createBitmap(bitmap,0,0,width,height,matrix,false);
        // Free Up system memory; at the same size createBitmap returns the source itself, which
        // must then stay alive
        if (newBmp != bitmap) {
            bitmap.recycle();
        }
        // The input bitmap is recycled, so callers must not use it after this returns.
        return newBmp;
    }

    /**
     * Function to decode background bitmap from resources with min factor
     * @param res   Resource where from bitmap has to be decoded
     * @return      Resulting bitmap
     */
    private static Bitmap decodeBackground(Resources res) {
        // Tries a full-size decode and then coarser subsampling while memory runs out.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Values are 1 to 32, and the decoder rounds inSampleSize down to a power of two, e.g. 3
        // acts as 2.
        options.inSampleSize = 1;
        while (options.inSampleSize <= 32) {
            try {
                return BitmapFactory.decodeResource(res, R.mipmap.actionbar_background, options);
            } catch (OutOfMemoryError outOfMemoryError) {
                // Each failure makes the next attempt smaller, e.g. sample size 4 keeps a quarter
                // of the width and height.
                options.inSampleSize++;
            }
        }
        // Returns null when even sample size 32 runs out of memory.
        return null;
    }

    /**
     * Function to format time based on 12-hr clock
     * @param hrOfDay   time
     * @param minutes   time
     * @return          Formatted String
     */
    static String formatTime(int hrOfDay, int minutes){
        // Decide to show AM or PM
        String time_type;
        // Noon (12) is PM and midnight (0) is AM.
        if(hrOfDay >= 12){
            time_type = "PM";
        }else{
            time_type = "AM";
        }
        // Decide to change hour from 24 to 12 hours clock
        if(hrOfDay > 12){
            // 13 to 23 become 1 to 11, and 12 stays 12.
            hrOfDay -= 12;
        }
        // The hour is not zero-padded, e.g. 9 and 5 gives "9:05 AM".
        String hour = Integer.toString(hrOfDay);
        if(hrOfDay==0){
            // Midnight shows as "00", e.g. 0 and 7 gives "00:07 AM".
            hour = "00";
        }
        // Now add minute
        String min = Integer.toString(minutes);
        if(minutes < 10){
            // Minutes are padded to two digits, e.g. 5 becomes "05".
            min = "0"+min;
        }
        // Now concatenate all
        return hour+":"+min+" "+time_type;
    }

    /**
     * Function to load all preferences
     * @param context   Context where function is called so that changes can be done to UI
     */
    static void loadPreferences(Context context){
        // Load Preferences and turn app on if it was running before
        // Check for Common Preference File
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);
        // Check and get if app was enabled
        try{
            // Each key is read in its own try block, so a value stored with the wrong type resets
            // only that setting to its default.
            AppState.appEnabled = sharedPreferences.getBoolean(context.getString(R.string.app_enabled_key), false);
        }catch (Exception error){
            AppState.appEnabled = false;
        }
        // Check and get if auto turn off was set
        try{
            AppState.autoTurnOff = sharedPreferences.getBoolean(context.getString(R.string.auto_turnoff_key), false);
        }catch (Exception error){
            AppState.autoTurnOff = false;
        }
        // Check and get auto turn off hour
        try{
            // -1 means no auto turn off time has been saved.
            AppState.autoTurnOffHour = sharedPreferences.getInt(context.getString(R.string.auto_turnoff_hour_key), -1);
        }catch (Exception error){
            AppState.autoTurnOffHour = -1;
        }
        // Check and get auto turn off min
        try{
            AppState.autoTurnOffMinute = sharedPreferences.getInt(context.getString(R.string.auto_turnoff_minute_key), -1);
        }catch (Exception error){
            AppState.autoTurnOffMinute = -1;
        }
        // Now get mute settings
        // Get the calls settings
        try{
            // Calls are muted by default, while messages are not.
            AppState.muteCalls = sharedPreferences.getBoolean(context.getString(R.string.mute_call_key), true);
        }catch (Exception error){
            AppState.muteCalls = true;
        }
        // Get the sms settings
        try{
            AppState.muteMessages = sharedPreferences.getBoolean(context.getString(R.string.mute_msg_key), false);
        }catch (Exception error){
            AppState.muteMessages = false;
        }
        // If exception list is used
        try{
            AppState.useExceptionList = sharedPreferences.getBoolean(context.getString(R.string.exception_list_key), false);
        }catch (Exception error){
            AppState.useExceptionList = false;
        }
        // If to hide tips screen!
        try{
            AppState.hideTips = sharedPreferences.getBoolean(context.getString(R.string.hide_tips_key), false);
        }catch (Exception error){
            AppState.hideTips = false;
        }
    }

    /**
     * Function to restore saved state of app
     * @param context           Context where function is called so that changes can be done to UI
     * @param savedInstanceState   Saved state bundle
     */
    static void restoreState(Context context, Bundle savedInstanceState){
        // Restore any saved state to avoid unnecessary calls from android or user actions
        if(!AppState.appRunning){
            // Only runs on the first activity of a process; if appRunning is already set, nothing
            // is restored.
            if(savedInstanceState!=null){
                // Restore app running state
                AppState.appRunning = savedInstanceState.getBoolean("app_running");
                // Restore screen width
                AppState.screenWidth = savedInstanceState.getInt("screen_width");
                // Restore screen height
                AppState.screenHeight = savedInstanceState.getInt("screen_height");
                // Restore cellsize
                AppState.unitCellSize = savedInstanceState.getInt("unit_cell_size");
                // Recalculate x and y cell dimensions!!
                AppState.calculateCellSizes();
                // Reload icons from resources
                loadIcons(context);
            }else{
                // Check if activity is mainboard else close it!
                Activity activity = (Activity) context;
                // A fresh start with no saved state is accepted only in MainBoard; any other
                // activity means the process was rebuilt behind the user's back.
                if(activity.getClass().getSimpleName().equalsIgnoreCase("MainBoard")){
                    // Setup the first ever state
                    AppState.appRunning = true;
                    // Load settings
                    loadPreferences(context);
                }else{
                    // Show error dialog and close the activity
                    final Activity finalActivity = activity;
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    // Add title
                    alertDialog.setTitle(context.getString(R.string.android_autokill_error_title));
                    // Add message
                    alertDialog.setMessage(context.getString(R.string.android_autokill_error_msg));
                    // Add close button
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Both dismiss paths finish the activity, so a cancelled dialog
                            // behaves like OK.
                            finalActivity.finish();
                        }
                    });
                    // Now what if user presses back button
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            finalActivity.finish();
                        }
                    });
                    // Finally show dialog!
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Function to load all icons. It should be loaded once!
     * @param context   Context for accessing resources
     */
    static void loadIcons(Context context){
        // Now load icons
        AppState.appIcon = R.mipmap.jmanager_icon;
        AppState.logoIcon = R.mipmap.jmanager_logo;
        AppState.exitButtonIcon = R.mipmap.button_exit;
        AppState.thumbButtonIcon = R.mipmap.button_thumb;
        AppState.titleIcon = R.mipmap.jmanager_title;
        AppState.goBackIcon = R.mipmap.go_back;
        // Needs screenWidth and unitCellSize set first; the action bar background is three cells
        // tall.
        AppState.actionBarBackground = scaleBitmap(decodeBackground(context.getResources()), AppState.screenWidth, AppState.unitCellSize*3);
    }
}
