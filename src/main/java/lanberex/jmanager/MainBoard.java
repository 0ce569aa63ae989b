/*
 * Runs the app's main settings screen, built entirely in code. There the user turns the app on or
 * off, sets an automatic turn-off time, chooses whether to mute the ring stream and the
 * notification, music and system streams, and manages an exception list of rules. onCreate
 * measures the display and builds every view, then shows a permission error page, the first-run
 * help page or the main screen; showMainScreen starts MyService and a background version check.
 * Switch listeners route through turnAppOn, turnAppOff and the mute helpers, which share state
 * through static AppState fields and save each choice in the SharedPreferences file named by
 * AppState.prefsName. The turn-off time is armed with AlarmManager; MyAlarmReceiver then reopens
 * this activity with action "AlarmOff", and onNewIntent switches the app off.
 */
package lanberex.jmanager;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Every widget field below is null until onCreate builds the main layout, so turnAppOn,
 * turnAppOff, leaveSelectionMode and all listeners depend on onCreate having passed its
 * early-finish check. The activity keeps running in the background: onBackPressed and the
 * "AlarmOff" path move the task back instead of finishing. Outside the early return in onCreate,
 * only shutDown calls finish().
 */
public class MainBoard extends android.support.v7.app.c {

    /**
     * Static, so one Handler is shared by every instance of this activity. It carries the delayed
     * second performClick posted in onActivityResult, and onDestroy clears all of its pending
     * callbacks and messages at once.
     */
    private static Handler uiHandler = new Handler();

    /**
     * Selected turn-off hour on the 24-hour clock, 0 to 23, as given by Calendar.HOUR_OF_DAY or by
     * the time picker. The picker listener updates it together with AppState.autoTurnOffHour.
     */
    private int turnOffHour;
    /**
     * Selected turn-off minute, 0 to 59. Together with turnOffHour, it is the only input
     * setTurnOffAlarm reads to place the alarm.
     */
    private int turnOffMinute;
    /**
     * Set once onWindowFocusChanged has recomputed the usable height and cell size, so that work
     * runs at most once per activity instance.
     */
    private boolean layoutMeasured = false;
    private RelativeLayout mainLayout;
    /**
     * Assigned this as the first step of onCreate and used for strings, preference keys and
     * PendingIntents; any code that ran before that assignment would see null.
     */
    Context appContext;
    /**
     * Built lazily by setTurnOffAlarm or shutDown, whichever runs first in this instance.
     */
    private AlarmManager alarmManager;
    /**
     * Broadcast PendingIntent for MyAlarmReceiver with action "TurnOffAlarm" and request code 0.
     * Because it is rebuilt from the same receiver class, action and request code each time, a
     * fresh copy matches an alarm set earlier and can cancel it.
     */
    private PendingIntent alarmIntent;
    /**
     * Set only by showMainScreen. If the user never reaches the main screen it stays null, and
     * shutDown skips stopService.
     */
    private Intent serviceIntent;
    private TextView turnOffTimeText;
    private Switch muteCallsSwitch;
    private Switch muteMessagesSwitch;
    private Switch enableSwitch;
    private CheckBox autoTurnOffBox;
    private TextView muteCallsText;
    private TextView muteMessagesText;
    private TextView exceptionText;
    private Switch exceptionSwitch;
    private ProgressBar progressBar;
    /**
     * List position of the row picked by a long press, or -1 when no row is selected.
     */
    private int selectedPosition = -1;
    /**
     * Row view picked by a long press. restoreSelectedRowColor dereferences it, so it must be
     * non-null whenever that method runs.
     */
    private TextView selectedView;
    private ExceptionListView exceptionList;
    private ImageView addButton;
    private TextView addLabel;
    private LinearLayout deleteBar;
    /**
     * True from a long press on a list row until leaveSelectionMode. While it is set, row taps and
     * further long presses are ignored, and the back key cancels the selection.
     */
    private boolean selectionMode = false;
    /**
     * Second-step flags of the delete bar. deleteOneMode is set by the left button and
     * deleteAllMode by the right one, each only when neither is set yet, so at most one of them is
     * ever true.
     */
    private boolean deleteOneMode = false;
    private boolean deleteAllMode = false;
    /**
     * Set just before ManageException starts and cleared in onActivityResult for RESULT_OK or
     * RESULT_CANCELED. While it is true, row taps and the add button do nothing, so a quick double
     * tap cannot open the editor twice.
     */
    private boolean exceptionScreenOpen = false;
    /**
     * Records that the silent-ringer warning was just shown, so the focus gain that follows
     * closing the warning box does not show it again.
     */
    private boolean silentWarningShown = false;

    /**
     * Static nested receiver for the turn-off alarm, so the system can create it without an
     * activity instance. When AppState.appEnabled is set in this process, it sends an intent with
     * action "AlarmOff" to MainBoard. CLEAR_TOP with SINGLE_TOP lets a running MainBoard at the
     * top of its task receive it through onNewIntent instead of a new instance being created. When
     * the flag is false, the broadcast does nothing.
     */
    public static class MyAlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (AppState.appEnabled) {
                Intent viewIntent = new Intent(c, MainBoard.class);
                viewIntent.setAction("AlarmOff");
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The activity intent is wrapped in a PendingIntent and sent. Any exception from
                // creating or sending it, such as a cancelled PendingIntent, is dropped, and the
                // alarm then has no effect.
                try {
                    PendingIntent viewPendingIntent = PendingIntent.getActivity(c,
                            0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    viewPendingIntent.send();
                } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Background check for a newer version. It holds the context only through a WeakReference, so
     * a pending task does not keep the activity alive. doInBackground sets checkResult;
     * onPostExecute, on the UI thread, reads it and opens UpdateVersion when it is greater than
     * 18. Because the AsyncTask is raw, its parameter and result types are Object.
     */
    private static final class VersionCheckTask extends AsyncTask {
        private WeakReference<Context> contextRef;
        /**
         * Stays 0 unless a completed check without error copies AppState.versionCode into it; 0
         * never opens the update screen.
         */
        private int checkResult = 0;
        private VersionCheckTask(Context context) {
            contextRef = new WeakReference<>(context);
        }
        @Override
        protected Void doInBackground(Object... params) {
            try {
                long versionCode = 0L;
                // loading is raised before fetchVersionCode so the wait below has a flag to poll,
                // and cancelled is reset in case an earlier check timed out.
                AppState.loading = true;
                AppState.cancelled = false;
                versionCode = VersionChecker.fetchVersionCode();
                // A version code of 0 or less from fetchVersionCode ends the check at once, with
                // result 0 and loading cleared.
                if (versionCode > 0) {
                    int count = 0;
                    // wait needs this task's monitor, hence the synchronized block. Each wait
                    // returns after at most 500 ms, and the loop ends early only when other code
                    // clears AppState.loading.
                    synchronized (this) {
                        // Wait up to ten seconds for the check to finish
                        while (AppState.loading && count < 20) {
                            wait(500);
                            ++count;
                        }
                        // count reaches 20 only when all twenty waits passed with loading still
                        // set. The check is then marked cancelled and loading is cleared, so later
                        // readers do not see a stale in-progress flag.
                        if (count == 20) {
                            AppState.loading = false;
                            AppState.cancelled = true;
                            checkResult = 0;
                        } else {
                            // On completion, the fetched versionCode is used as the result only when no error
                            // was flagged. Any error, a non-positive version code or an exception
                            // all give 0.
                            if (!AppState.hasError) {
                                checkResult = AppState.versionCode;
                            } else {
                                checkResult = 0;
                            }
                        }
                    }
                } else {
                    AppState.loading = false;
                    checkResult = 0;
                }
            } catch (Exception ignored) {
                // Any exception, including an interrupted wait, clears loading and leaves result
                // 0, which onPostExecute ignores.
                AppState.loading = false;
                checkResult = 0;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Object result) {
            // The referenced context may already be collected once the activity is gone; then
            // nothing is started.
            Context context = contextRef.get();
            if (checkResult > 18 && context != null) {
                Intent intent = new Intent(context, UpdateVersion.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-activity context as
                // well as from the activity this reference normally holds.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Builds the first-run help page inside parentLayout: a full-height ScrollView holding a
     * vertical column of a title, three message texts, a weighted spacer and an OK button.
     * showHelpPage is its only caller.
     */
    private void addHelpView(LinearLayout parentLayout) {
        TextView settingsTitle = null;
        TextView permissionText = null;
        TextView permissionInfo = null;
        TextView lockInfo = null;
        TextView okInfo = null;
        View spacerView = null;
        ScrollView scrollView = null;
        LinearLayout subLayout = null;
        android.widget.LinearLayout.LayoutParams params = null;
        scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(getResources().getColor(R.color.transparent));
        scrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // fillViewport stretches the column to at least the visible height, which lets the
        // weighted spacer push the OK button to the bottom when the texts are short.
        scrollView.setFillViewport(true);
        subLayout = new LinearLayout(this);
        subLayout.setOrientation(LinearLayout.VERTICAL);
        subLayout.setBackgroundColor(
                getResources().getColor(R.color.transparent));
        settingsTitle = new TextView(this);
        settingsTitle.setGravity(Gravity.CENTER);
        settingsTitle.setTypeface(null, Typeface.BOLD);
        settingsTitle.setTextColor(getResources().getColor(R.color.black));
        settingsTitle.setTransformationMethod(null);
        settingsTitle.setIncludeFontPadding(false);
        settingsTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                settingsTitle.getTextSize() * AppState.xLargeScale);
        settingsTitle.setText("Settings");
        params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Margins are whole unitCellSize steps; with a 90 px cell, the title sits 90 px from the
        // top and from each side.
        params.leftMargin = AppState.unitCellSize;
        params.rightMargin = AppState.unitCellSize;
        params.topMargin = AppState.unitCellSize;
        settingsTitle.setLayoutParams(params);
        subLayout.addView(settingsTitle);
        permissionText = new TextView(this);
        permissionText.setGravity(Gravity.CENTER);
        permissionText.setTypeface(null, Typeface.BOLD);
        permissionText.setTextColor(getResources().getColor(R.color.darkslategray));
        permissionText.setTransformationMethod(null);
        permissionText.setIncludeFontPadding(false);
        permissionText.setText(getString(R.string.first_run_permission_msg));
        params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Message texts use half-cell side margins, so they get more width than the title; with a
        // 90 px cell that is 45 px per side.
        params.leftMargin = AppState.unitCellSize / 2;
        params.rightMargin = AppState.unitCellSize / 2;
        params.topMargin = AppState.unitCellSize;
        permissionText.setLayoutParams(params);
        subLayout.addView(permissionText);
        permissionInfo = new TextView(this);
        permissionInfo.setGravity(Gravity.CENTER);
        permissionInfo.setTypeface(null, Typeface.BOLD);
        permissionInfo.setTextColor(
                getResources().getColor(R.color.darkslategray));
        permissionInfo.setTransformationMethod(null);
        permissionInfo.setIncludeFontPadding(false);
        permissionInfo.setText(
                getString(R.string.autostart_permission_msg));
        // permissionInfo and lockInfo reuse the params object built for permissionText, so all
        // three texts share its half-cell side margins and one-cell top margin.
        permissionInfo.setLayoutParams(params);
        subLayout.addView(permissionInfo);
        lockInfo = new TextView(this);
        lockInfo.setGravity(Gravity.CENTER);
        lockInfo.setTypeface(null, Typeface.BOLD);
        lockInfo.setTextColor(
                getResources().getColor(R.color.darkslategray));
        lockInfo.setTransformationMethod(null);
        lockInfo.setIncludeFontPadding(false);
        lockInfo.setText(getString(R.string.app_lock_msg));
        lockInfo.setLayoutParams(params);
        subLayout.addView(lockInfo);
        spacerView = new View(appContext);
        params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // MATCH_PARENT height with weight 1 in a vertical LinearLayout makes the spacer take the
        // height left over after the texts and the button.
        params.weight = 1;
        spacerView.setLayoutParams(params);
        subLayout.addView(spacerView);
        okInfo = new TintOnTouchView(this);
        okInfo.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.shape_rect_deepyellow));
        okInfo.setTextColor(getResources().getColor(R.color.offwhite));
        okInfo.setClickable(true);
        okInfo.setGravity(Gravity.CENTER);
        okInfo.setTypeface(null, Typeface.BOLD);
        okInfo.setIncludeFontPadding(false);
        okInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                okInfo.getTextSize() * AppState.mediumScale);
        okInfo.setText("Ok, Got it");
        okInfo.setMinHeight(AppState.unitCellSize);
        // Worked sizes for a 90 px cell: left and right padding (int) (90 × 1.5) = 135 px, top and
        // bottom padding 45 px, and a minimum height of 90 px.
        okInfo.setPadding((int) (AppState.unitCellSize * 1.5),
                AppState.unitCellSize / 2, (int) (AppState.unitCellSize * 1.5),
                AppState.unitCellSize / 2);
        okInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Clearing the first-run flag makes onCreate go straight to showMainScreen()
                    // next time. A failed commit is ignored and the help page opens anyway.
                    SharedPreferences prefs = getSharedPreferences(
                            AppState.prefsName, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(
                            appContext.getString(R.string.first_run_key), false);
                    editor.commit();
                } catch (Exception ignored) { }
                // showMainScreen() replaces this help page with the main layout and starts the
                // service.
                showMainScreen();
            }
        });
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // The OK button sits 1.5 cells below the spacer and one cell above the bottom edge.
        params.topMargin = (int) (AppState.unitCellSize * 1.5);
        params.bottomMargin = AppState.unitCellSize;
        okInfo.setLayoutParams(params);
        subLayout.addView(okInfo);
        scrollView.addView(subLayout);
        parentLayout.addView(scrollView);
    }

    /**
     * Arms or clears the one-shot alarm that ends the enabled state at turnOffHour:turnOffMinute.
     * The alarm goes to MyAlarmReceiver, which forwards "AlarmOff" to onNewIntent. turnAppOn,
     * turnAppOff, the auto turn-off checkbox and the time picker all call it.
     */
    private void setTurnOffAlarm(boolean set) {
        // The PendingIntent is built on the first call in this instance, so cancel has something
        // to match even when this instance never set an alarm.
        if (alarmManager == null || alarmIntent == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(appContext, MainBoard.MyAlarmReceiver.class);
            intent.setAction("TurnOffAlarm");
            alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        }
        // Any earlier turn-off alarm is always cancelled first. setTurnOffAlarm(false) therefore
        // only clears the alarm, and setTurnOffAlarm(true) never leaves two alarms pending.
        alarmManager.cancel(alarmIntent);
        if (set) {
            int currentTime = 0;
            int alarmTime = 0;
            int hours, mins;
            // cal starts at the current instant, seconds and milliseconds included, and is moved
            // forward by the computed gap. The alarm therefore fires in the target minute, at the
            // same second offset as now.
            final Calendar cal = Calendar.getInstance();
            currentTime = cal.get(Calendar.HOUR_OF_DAY) * 60 +
                    cal.get(Calendar.MINUTE);
            // Minutes until the next occurrence of the selected time
            alarmTime = turnOffHour * 60 + turnOffMinute;
            // A time equal to now counts as passed and moves to tomorrow. Worked example: now
            // 22:30 is 1350 minutes and the target 06:15 is 375; 375 ≤ 1350, so it becomes 1815,
            // and minus 1350 that gives 465 minutes, or 7 hours 45 minutes ahead.
            if (alarmTime <= currentTime) {
                alarmTime += 24 * 60;
            }
            alarmTime -= currentTime;
            hours = alarmTime / 60;
            mins = alarmTime % 60;
            // Adding to HOUR_OF_DAY and MINUTE lets Calendar roll over into the next day, month or
            // year as needed.
            cal.add(Calendar.HOUR_OF_DAY, hours);
            cal.add(Calendar.MINUTE, mins);
            // The manager and PendingIntent are fetched again with the same receiver, action and
            // request code. With flags 0, getBroadcast yields a PendingIntent matching the one
            // cancelled above.
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(appContext, MainBoard.MyAlarmReceiver.class);
            intent.setAction("TurnOffAlarm");
            alarmIntent = PendingIntent.getBroadcast(
                    appContext, 0, intent, 0);
            // On API 23 and later, the alarm is set as an alarm clock whose show intent opens
            // MainBoard's launcher entry. API 19 to 22 uses setExact with RTC_WAKEUP, and earlier
            // versions use set. Each level thus gets a wake-up alarm at the exact wall-clock time.
            if (Build.VERSION.SDK_INT >= 23) {
                Intent mainBoard = new Intent(appContext, MainBoard.class);
                mainBoard.setAction("android.intent.action.MAIN");
                mainBoard.addCategory("android.intent.category.LAUNCHER");
                PendingIntent openIntent = PendingIntent.getActivity(
                        appContext, 0, mainBoard, 0);
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(
                        cal.getTimeInMillis(), openIntent);
                alarmManager.setAlarmClock(info, alarmIntent);
            } else if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        cal.getTimeInMillis(), alarmIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        cal.getTimeInMillis(), alarmIntent);
            }
        }
    }

    /**
     * Applies the master switch by calling turnAppOn or turnAppOff, then stores the state. Both
     * already store the same key, so it is written twice.
     */
    private void applyAppEnabled(boolean checked) {
        if (checked) {
            turnAppOn();
        } else {
            turnAppOff();
        }
        try {
            SharedPreferences prefs = getSharedPreferences(
                    AppState.prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(appContext.getString(R.string.app_enabled_key),
                    checked);
            editor.commit();
        } catch (Exception ignored) { }
    }

    /**
     * Shows the first-run help page as the whole content view.
     */
    private void showHelpPage() {
        // The offwhite column behind the transparent help ScrollView gives the page its
        // background. setContentView replaces whatever was shown before, including the permission
        // error page.
        LinearLayout subLayout = new LinearLayout(this);
        subLayout.setOrientation(LinearLayout.VERTICAL);
        subLayout.setBackgroundColor(
                getResources().getColor(R.color.offwhite));
        addHelpView(subLayout);
        setContentView(subLayout);
    }

    /**
     * Shows the main screen. If blocking was already on, it re-checks the switch and applies the
     * on state. It then starts MyService and runs the version check.
     */
    private void showMainScreen() {
        if (AppState.appEnabled) {
            // setChecked(true) fires the enable listener, which calls applyAppEnabled(true) and
            // therefore turnAppOn(), so it runs here once through the listener and once directly.
            enableSwitch.setChecked(true);
            turnAppOn();
        }
        // onCreate builds mainLayout before either caller can reach this method, so it is not null
        // here.
        setContentView(mainLayout);
        serviceIntent = new Intent(this, MyService.class);
        startService(serviceIntent);
        // Each call starts a new VersionCheckTask with this activity as its context.
        new VersionCheckTask(appContext).execute();
    }

    /**
     * Rebuilds the exception list from a new RuleAdapter and resets the AppState counters. It is
     * called after any rule change so the list matches storage.
     */
    private void reloadExceptionList() {
        RuleAdapter adapter = new RuleAdapter(this);
        exceptionList.setAdapter(adapter);
        AppState.initCounters();
    }

    /**
     * Leaves selection mode. It hides the delete bar, clears the selected row and both delete
     * modes, and re-enables the controls. The time text is re-enabled only while auto turn-off is
     * checked.
     */
    private void leaveSelectionMode() {
        deleteBar.setVisibility(View.INVISIBLE);
        selectedPosition = -1;
        selectedView = null;
        selectionMode = false;
        deleteOneMode = false;
        deleteAllMode = false;
        enableSwitch.setEnabled(true);
        autoTurnOffBox.setEnabled(true);
        turnOffTimeText.setEnabled(autoTurnOffBox.isChecked());
        muteCallsSwitch.setEnabled(true);
        muteMessagesSwitch.setEnabled(true);
        exceptionSwitch.setEnabled(true);
        exceptionList.setEnabled(true);
        addButton.setEnabled(true);
        addLabel.setEnabled(true);
    }

    /**
     * Restores the selected row's text colour. It needs selectedView to be non-null, so call it
     * before leaveSelectionMode(), which clears it.
     */
    private void restoreSelectedRowColor() {
        selectedView.setTextColor(
                getResources().getColor(R.color.offwhite));
    }

    /**
     * Turns blocking on. It sets the coloured background, enables the dependent controls,
     * re-arms the turn-off alarm if that is checked, reapplies the mute switches, posts the "on"
     * notification and stores the enabled state.
     */
    private void turnAppOn() {
        // The flag is set first; MyAlarmReceiver reads it to decide whether the alarm should reach
        // the activity.
        AppState.appEnabled = true;
        mainLayout.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.gradient_color));
        autoTurnOffBox.setTextColor(
                getResources().getColor(R.color.offwhite));
        autoTurnOffBox.setEnabled(true);
        // The alarm is re-armed only while auto turn-off is checked. setTurnOffAlarm cancels
        // before it sets, so the repeated turnAppOn calls from showMainScreen still leave a single
        // alarm pending.
        if (autoTurnOffBox.isChecked()) {
            turnOffTimeText.setTextColor(getResources().getColor(R.color.deepyellow));
            turnOffTimeText.setEnabled(true);
            setTurnOffAlarm(true);
        } else {
            turnOffTimeText.setTextColor(getResources().getColor(R.color.gray));
            turnOffTimeText.setEnabled(false);
        }
        muteCallsText.setTextColor(getResources().getColor(R.color.offwhite));
        muteCallsSwitch.setEnabled(true);
        muteMessagesText.setTextColor(getResources().getColor(R.color.offwhite));
        muteMessagesSwitch.setEnabled(true);
        exceptionText.setTextColor(getResources().getColor(R.color.offwhite));
        exceptionSwitch.setEnabled(true);
        // When the exception switch is off, the list, add button and label keep their current
        // visibility, which turnAppOff or the switch listener left INVISIBLE.
        if (exceptionSwitch.isChecked()) {
            exceptionList.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            addLabel.setVisibility(View.VISIBLE);
            reloadExceptionList();
        }
        // Muting follows the saved switch states. The helpers check AppState.ringerMuted and
        // AppState.notificationsMuted, so running turnAppOn twice does not mute twice.
        if (muteCallsSwitch.isChecked()) {
            muteRinger();
        }
        if (muteMessagesSwitch.isChecked()) {
            muteNotifications();
        }
        // Notification id 9876 is shared by turnAppOn, turnAppOff, onNewIntent and shutDown, so
        // each update replaces the one posted before.
        Notification notification = Initialize.createNotification(this, "", true);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(9876, notification);
        try {
            SharedPreferences prefs = getSharedPreferences(
                    AppState.prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(appContext.getString(R.string.app_enabled_key),
                    true);
            editor.commit();
        } catch (Exception ignored) { }
    }

    /**
     * Turns blocking off. It greys and disables the controls, cancels the turn-off alarm,
     * unmutes everything this app muted and posts the "off" notification.
     */
    private void turnAppOff() {
        // Clearing the flag first makes MyAlarmReceiver ignore any alarm that still fires.
        AppState.appEnabled = false;
        mainLayout.setBackgroundColor(getResources().getColor(R.color.darkgray));
        autoTurnOffBox.setTextColor(getResources().getColor(R.color.gray));
        autoTurnOffBox.setEnabled(false);
        // When the checkbox is unchecked, its listener has already cancelled the alarm, so only
        // the checked case needs a cancel here.
        if (autoTurnOffBox.isChecked()) {
            setTurnOffAlarm(false);
        }
        turnOffTimeText.setTextColor(getResources().getColor(R.color.gray));
        turnOffTimeText.setEnabled(false);
        muteCallsText.setTextColor(getResources().getColor(R.color.gray));
        muteCallsSwitch.setEnabled(false);
        muteMessagesText.setTextColor(getResources().getColor(R.color.gray));
        muteMessagesSwitch.setEnabled(false);
        exceptionText.setTextColor(getResources().getColor(R.color.gray));
        exceptionSwitch.setEnabled(false);
        // The list is hidden whatever the exception switch shows. The switch keeps its checked
        // state, so turnAppOn shows and reloads the list again.
        exceptionList.setVisibility(View.INVISIBLE);
        addButton.setVisibility(View.INVISIBLE);
        addLabel.setVisibility(View.INVISIBLE);
        // unmuteRinger and unmuteNotifications act only on streams this app has marked as muted,
        // so turning blocking off never unmutes streams the user muted elsewhere.
        unmuteRinger();
        unmuteNotifications();
        Notification notification = Initialize.createNotification(this, "", false);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(9876, notification);
        try {
            SharedPreferences prefs = getSharedPreferences(
                    AppState.prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(appContext.getString(R.string.app_enabled_key),
                    false);
            editor.commit();
        } catch (Exception ignored) { }
    }

    /**
     * Mutes the ring stream once. AppState.ringerMuted records that this app did it, so repeated
     * calls are no-ops. API 23+ uses adjustStreamVolume with ADJUST_MUTE, and older versions use
     * setStreamMute.
     */
    private void muteRinger() {
        if (!AppState.ringerMuted) {
            if (AppState.audioManager == null) {
                AppState.audioManager = (AudioManager)
                        getSystemService(AUDIO_SERVICE);
            }
            if (Build.VERSION.SDK_INT >= 23) {
                AppState.audioManager.adjustStreamVolume(
                        AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
            } else {
                AppState.audioManager.setStreamMute(
                        AudioManager.STREAM_RING, true);
            }
            AppState.ringerMuted = true;
        }
    }

    /**
     * Undoes muteRinger only when ringerMuted is set. That flag is then cleared so the next
     * muteRinger mutes again.
     */
    private void unmuteRinger() {
        if (AppState.ringerMuted) {
            if (AppState.audioManager == null) {
                AppState.audioManager = (AudioManager)
                        getSystemService(AUDIO_SERVICE);
            }
            if (Build.VERSION.SDK_INT >= 23) {
                AppState.audioManager.adjustStreamVolume(
                        AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                AppState.audioManager.setStreamMute(
                        AudioManager.STREAM_RING, false);
            }
            AppState.ringerMuted = false;
        }
    }

    /**
     * Mutes the notification, music and system streams together. AppState.notificationsMuted
     * marks that this app muted them.
     */
    private void muteNotifications() {
        if (!AppState.notificationsMuted) {
            if (AppState.audioManager == null) {
                AppState.audioManager = (AudioManager)
                        getSystemService(AUDIO_SERVICE);
            }
            if (Build.VERSION.SDK_INT >= 23) {
                AppState.audioManager.adjustStreamVolume(
                        AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
                AppState.audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                AppState.audioManager.adjustStreamVolume(
                        AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);
            } else {
                AppState.audioManager.setStreamMute(
                        AudioManager.STREAM_NOTIFICATION, true);
                AppState.audioManager.setStreamMute(
                        AudioManager.STREAM_MUSIC, true);
                AppState.audioManager.setStreamMute(
                        AudioManager.STREAM_SYSTEM, true);
            }
            AppState.notificationsMuted = true;
        }
    }

    /**
     * Unmutes the three streams muted by muteNotifications, only if notificationsMuted shows
     * that it did so.
     */
    private void unmuteNotifications() {
        if (AppState.notificationsMuted) {
            if (AppState.audioManager == null) {
                AppState.audioManager = (AudioManager)
                        getSystemService(AUDIO_SERVICE);
            }
            if (Build.VERSION.SDK_INT >= 23) {
                AppState.audioManager.adjustStreamVolume(
                        AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
                AppState.audioManager.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                AppState.audioManager.adjustStreamVolume(
                        AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                AppState.audioManager.setStreamMute(
                        AudioManager.STREAM_NOTIFICATION, false);
                AppState.audioManager.setStreamMute(
                        AudioManager.STREAM_MUSIC, false);
                AppState.audioManager.setStreamMute(
                        AudioManager.STREAM_SYSTEM, false);
            }
            AppState.notificationsMuted = false;
        }
    }

    /**
     * Shuts the app down. It stops the service, removes the notification, cancels the turn-off
     * alarm, stores the app as disabled and finishes with RESULT_OK.
     */
    private void shutDown() {
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        AppState.appRunning = false;
        NotificationManager nManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        nManager.cancel(9876);
        // The PendingIntent is rebuilt if needed with the same receiver, action and request code
        // as in setTurnOffAlarm, so cancel also removes an alarm set by an earlier instance.
        if (alarmManager == null || alarmIntent == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(appContext, MainBoard.MyAlarmReceiver.class);
            intent.setAction("TurnOffAlarm");
            alarmIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        }
        alarmManager.cancel(alarmIntent);
        try {
            SharedPreferences prefs = getSharedPreferences(
                    AppState.prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(appContext.getString(R.string.app_enabled_key),
                    false);
            editor.commit();
        } catch (Exception ignored) { }
        // The result is set before finish so that a caller that started this activity for a result
        // receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Request codes: 1000 is the exit confirmation box opened by the exit icon; 2000 is
     * ManageException, opened to add or edit a rule; 3000 is the permission message box opened
     * from onCreate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1000:
                if (resultCode == RESULT_OK) {
                    shutDown();
                }
                break;
            case 2000:
                if (resultCode == RESULT_OK) {
                    // Trace: the first performClick turns the switch off, so its listener hides
                    // the list and stores false. 1000 ms later, the second click turns it back on,
                    // which shows the list, reloads it through reloadExceptionList and stores
                    // true. The progress bar is visible during that second.
                    if (exceptionSwitch.isEnabled() && exceptionSwitch.isChecked()) {
                        // Toggle the list off and on again to reload it
                        exceptionSwitch.performClick();
                        progressBar.setVisibility(View.VISIBLE);
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                exceptionSwitch.performClick();
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }, 1000);
                    }
                    exceptionScreenOpen = false;
                } else if (resultCode == RESULT_CANCELED) {
                    exceptionScreenOpen = false;
                } else if (resultCode == 7777) {
                    // Result code 7777 from the exception screen closes the app in the same way as
                    // a confirmed exit.
                    shutDown();
                }
                break;
            case 3000:
                if (resultCode == RESULT_OK) {
                    // Code 3000 is only started after the permission check in onCreate, which runs
                    // only on API 23 and later, so requestPermissions is available here. The
                    // answer arrives in onRequestPermissionsResult under code 4000.
                    requestPermissions(new String[] {
                            Manifest.permission.MODIFY_AUDIO_SETTINGS,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.READ_CONTACTS}, 4000);
                }
                break;
            default: break;
        }
    }

    @Override
    public void onBackPressed() {
        if (selectionMode) {
            restoreSelectedRowColor();
            leaveSelectionMode();
        } else {
            // Outside selection mode, back moves the task behind others instead of finishing. The
            // activity, its pending alarm and any streams it muted stay as they are.
            moveTaskToBack(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = this;
        // A launcher start when this activity is not the task root means the task already has
        // activities beneath it. This copy finishes and returns before building any view.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
                    Intent.ACTION_MAIN.equals(intent.getAction())) {
                finish();
                return;
            }
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The width and full height are kept in AppState.screenWidth and AppState.displayHeight,
        // and the provisional usable height in screenHeight.
        AppState.screenWidth = dm.widthPixels;
        AppState.displayHeight = dm.heightPixels;
        AppState.screenHeight = (int) (AppState.displayHeight * 0.85);
        // The cell is the smaller of width / 12 and usable height / 17, so a 12-by-17 grid of
        // cells fits. Worked example for 1080 × 1920: screenHeight is (int) (1920 × 0.85) = 1632,
        // 1080 / 12 = 90 and 1632 / 17 = 96, so unitCellSize is 90.
        AppState.unitCellSize = (AppState.screenWidth / 12 < AppState.screenHeight / 17) ?
                AppState.screenWidth / 12 : AppState.screenHeight / 17;
        // restoreState receives the bundle that onSaveInstanceState fills with the running flag,
        // the width, the usable height and the cell size.
        Initialize.restoreState(this, savedInstanceState);
        Initialize.loadIcons(appContext);
        final android.support.v7.app.a actionBar;
        // An "AppEnabled" extra overrides AppState.appEnabled for this start. A missing key keeps
        // the current value, and an exception while reading it is ignored.
        Bundle intentData = getIntent().getExtras();
        if (intentData != null) {
            try {
                AppState.appEnabled = intentData.getBoolean(
                        "AppEnabled", AppState.appEnabled);
            } catch (Exception ignored) { }
        }
        // The custom bar layout is inflated without a parent, and its three icons are looked up by
        // id only after the bar calls below.
        ViewGroup actionBarView = (ViewGroup) getLayoutInflater().inflate(
                R.layout.my_action_bar, null);
        actionBar = e().a();
        if (actionBar != null) {
            actionBar.a();
            actionBar.a(false);
            actionBar.b();
            actionBar.c();
            actionBar.a(actionBarView);
            Toolbar parent = (Toolbar) actionBarView.getParent();
            parent.e();
            parent.setPadding(0, 0, 0, 0);
            actionBar.a(new BitmapDrawable(AppState.actionBarBackground));
        }
        ImageView goBack = findViewById(R.id.action_bar_go_back);
        ImageView titleImage = findViewById(R.id.action_bar_title);
        ImageView exitApp = findViewById(R.id.action_bar_exit);
        // The icons are sized from the cell, at about 4/3 of unitCellSize in height. The left icon is
        // 1.15 times as wide and the title image four times as wide.
        int size = AppState.unitCellSize + AppState.unitCellSize / 3;
        // With a 90 px cell, size is 90 + 30 = 120, so the left icon is (int) (120 × 1.15) = 138
        // by 120 px and the title image is 480 by 120 px.
        android.widget.RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        (int) (size * 1.15), size);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        goBack.setLayoutParams(params);
        goBack.setImageResource(AppState.appIcon);
        goBack.setPadding(0, 0, 0, 0);
        goBack.setClickable(true);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app icon and the title image both open AboutMe.
                Intent intent = new Intent(getApplicationContext(), AboutMe.class);
                startActivity(intent);
            }
        });
        size = AppState.unitCellSize + AppState.unitCellSize / 3;
        params = new android.widget.RelativeLayout.LayoutParams(
                size * 4, size);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleImage.setLayoutParams(params);
        titleImage.setImageResource(AppState.titleIcon);
        titleImage.setPadding(0, 0, 0, 0);
        titleImage.setClickable(true);
        titleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AboutMe.class);
                startActivity(intent);
            }
        });
        // The exit icon is 1.5 cells wide and one cell high, with a quarter cell of horizontal
        // padding per side: 135 by 90 px with 22 px padding for a 90 px cell.
        params = new android.widget.RelativeLayout.LayoutParams(
                AppState.unitCellSize + AppState.unitCellSize / 2, AppState.unitCellSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        exitApp.setLayoutParams(params);
        exitApp.setImageResource(AppState.exitButtonIcon);
        exitApp.setPadding(AppState.unitCellSize / 4,
                0, AppState.unitCellSize / 4, 0);
        exitApp.setClickable(true);
        exitApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent msgIntent = new Intent(getApplicationContext(), DisplayMsgBox.class);
                msgIntent.putExtra("displayMessage", appContext.getString(R.string.app_close_warning_msg));
                msgIntent.putExtra("messageBoxType", 2);
                // Exit first asks for confirmation. Only RESULT_OK from the box, as request code
                // 1000, reaches shutDown().
                startActivityForResult(msgIntent, 1000);
            }
        });
        // mainLayout holds three children in add order: the scrolling settings column, the delete
        // bar pinned to the bottom, and the progress bar. RelativeLayout draws later children over
        // earlier ones, so the bar and the spinner appear above the list.
        mainLayout = new RelativeLayout(this);
        mainLayout.setBackgroundColor(getResources().getColor(R.color.darkgray));
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(getResources().getColor(R.color.transparent));
        scrollView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        scrollView.setFillViewport(true);
        LinearLayout subLayout = new LinearLayout(this);
        subLayout.setOrientation(LinearLayout.VERTICAL);
        subLayout.setBackgroundColor(
                getResources().getColor(R.color.transparent));
        subLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        RelativeLayout innerSubLayout = new RelativeLayout(this);
        innerSubLayout.setBackgroundColor(
                getResources().getColor(R.color.transparent));
        TextView mainTitle = new TextView(this);
        mainTitle.setGravity(Gravity.LEFT);
        mainTitle.setTypeface(null, Typeface.BOLD);
        mainTitle.setTextColor(
                getResources().getColor(R.color.offwhite));
        mainTitle.setTransformationMethod(null);
        mainTitle.setIncludeFontPadding(false);
        mainTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                mainTitle.getTextSize() * AppState.largeScale);
        mainTitle.setText("Run Call Manager");
        android.widget.RelativeLayout.LayoutParams lParams =
                new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lParams.leftMargin = AppState.unitCellSize / 3;
        mainTitle.setLayoutParams(lParams);
        innerSubLayout.addView(mainTitle);
        // enableSwitch starts unchecked and gets its listener only after every widget exists, so
        // setChecked here runs no code. showMainScreen later checks it when AppState.appEnabled is
        // set.
        enableSwitch = new Switch(this);
        enableSwitch.setGravity(Gravity.RIGHT);
        enableSwitch.setEnabled(true);
        enableSwitch.setChecked(false);
        lParams = new
                RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        enableSwitch.setLayoutParams(lParams);
        innerSubLayout.addView(enableSwitch);
        LinearLayout.LayoutParams params0 = new
                LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params0.topMargin = AppState.unitCellSize / 2;
        params0.gravity = Gravity.CENTER_HORIZONTAL;
        innerSubLayout.setLayoutParams(params0);
        subLayout.addView(innerSubLayout);   //Add Run Call Manager title switch view
        innerSubLayout = new RelativeLayout(this);
        innerSubLayout.setBackgroundColor(
                getResources().getColor(R.color.transparent));
        // The checkbox starts grey and disabled; turnAppOn enables and colours it only while the
        // app is on.
        autoTurnOffBox = new CheckBox(this);
        autoTurnOffBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        autoTurnOffBox.setTypeface(null, Typeface.BOLD);
        autoTurnOffBox.setTextColor(getResources().getColor(R.color.gray));
        autoTurnOffBox.setTransformationMethod(null);
        autoTurnOffBox.setIncludeFontPadding(false);
        autoTurnOffBox.setText("Automatically turn off at : ");
        autoTurnOffBox.setChecked(false);
        autoTurnOffBox.setEnabled(false);
        // The checked and unchecked states map to the same offwhite colour, so the box tint does
        // not change with its state.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { -android.R.attr.state_checked }};
        int[] colors = new int[] {
                getResources().getColor(R.color.offwhite),
                getResources().getColor(R.color.offwhite)};
        autoTurnOffBox.setButtonTintList(new ColorStateList(states, colors));
        lParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lParams.leftMargin = AppState.unitCellSize / 4;
        autoTurnOffBox.setLayoutParams(lParams);
        innerSubLayout.addView(autoTurnOffBox);
        turnOffTimeText = new TextView(this);
        turnOffTimeText.setGravity(Gravity.RIGHT);
        turnOffTimeText.setTypeface(null, Typeface.BOLD);
        turnOffTimeText.setTextColor(
                getResources().getColor(R.color.gray));
        turnOffTimeText.setEnabled(false);
        // A saved time is used only when both parts are non-negative. Otherwise the default is now
        // plus six hours, wrapped past midnight: at 20:15 the hour becomes 26, and minus 24 gives
        // 02:15.
        if (AppState.autoTurnOffHour >= 0 && AppState.autoTurnOffMinute >= 0) {
            turnOffHour = AppState.autoTurnOffHour;
            turnOffMinute = AppState.autoTurnOffMinute;
        } else {
            final Calendar cal = Calendar.getInstance();
            turnOffHour = cal.get(Calendar.HOUR_OF_DAY) + 6;
            turnOffMinute = cal.get(Calendar.MINUTE);
            if (turnOffHour >= 24) {
                turnOffHour -= 24;
            }
        }
        turnOffTimeText.setText(Initialize.formatTime(
                turnOffHour, turnOffMinute));
        lParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lParams.rightMargin = AppState.unitCellSize / 4;
        turnOffTimeText.setLayoutParams(lParams);
        innerSubLayout.addView(turnOffTimeText);
        // The saved state is applied before the listener is attached, so restoring it neither arms
        // the alarm nor writes preferences. turnAppOn arms the alarm once the app is on.
        if (AppState.autoTurnOff) {
            autoTurnOffBox.setChecked(true);
        } else {
            autoTurnOffBox.setChecked(false);
        }
        autoTurnOffBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Checking arms the alarm at once and unchecking cancels it. The box is
                        // enabled only while the app is on, so this listener runs only in the on
                        // state. The choice goes to AppState.autoTurnOff and the auto_turnoff_key
                        // preference.
                        AppState.autoTurnOff = isChecked;
                        if (isChecked) {
                            turnOffTimeText.setTextColor(getResources().getColor(R.color.deepyellow));
                            turnOffTimeText.setEnabled(true);
                            setTurnOffAlarm(true);
                        } else {
                            turnOffTimeText.setTextColor(getResources().getColor(R.color.gray));
                            turnOffTimeText.setEnabled(false);
                            setTurnOffAlarm(false);
                        }
                        try {
                            SharedPreferences prefs = getSharedPreferences(
                                    AppState.prefsName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(appContext.getString(
                                    R.string.auto_turnoff_key), isChecked);
                            editor.commit();
                        } catch (Exception ignored) { }
                    }
                });
        turnOffTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current turn-off time in 12-hour display mode but still
                // reports hourOfDay from 0 to 23. A new time is copied to the fields and AppState,
                // shown, re-armed at once and saved under the hour and minute keys.
                TimePickerDialog time = new TimePickerDialog(MainBoard.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                                AppState.autoTurnOffHour = hourOfDay;
                                turnOffHour = hourOfDay;
                                AppState.autoTurnOffMinute = minute;
                                turnOffMinute = minute;
                                turnOffTimeText.setText(Initialize.formatTime(
                                        turnOffHour, turnOffMinute));
                                setTurnOffAlarm(true);
                                try {
                                    SharedPreferences prefs = getSharedPreferences(
                                            AppState.prefsName, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt(appContext.getString(
                                            R.string.auto_turnoff_hour_key), turnOffHour);
                                    editor.putInt(appContext.getString(
                                            R.string.auto_turnoff_minute_key), turnOffMinute);
                                    editor.commit();
                                } catch (Exception ignored) { }
                            }
                        }, turnOffHour, turnOffMinute, false);
                time.setTitle("Select Time");
                time.show();
            }
        });  //Button pressed for selecting turn off time
        LinearLayout.LayoutParams params1 = new
                LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params1.topMargin = AppState.unitCellSize / 2;
        params1.gravity = Gravity.CENTER_HORIZONTAL;
        innerSubLayout.setLayoutParams(params1);
        subLayout.addView(innerSubLayout); // Adding turn off at switch and selector view
        innerSubLayout = new RelativeLayout(this);
        innerSubLayout.setBackgroundColor(
                getResources().getColor(R.color.transparent));
        muteCallsText = new TextView(this);
        muteCallsText.setGravity(Gravity.LEFT);
        muteCallsText.setTypeface(null, Typeface.BOLD);
        muteCallsText.setTextColor(
                getResources().getColor(R.color.gray));
        muteCallsText.setTransformationMethod(null);
        muteCallsText.setIncludeFontPadding(false);
        muteCallsText.setText("Mute all calls");
        lParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lParams.leftMargin = AppState.unitCellSize / 2;
        muteCallsText.setLayoutParams(lParams);
        innerSubLayout.addView(muteCallsText);
        muteCallsSwitch = new Switch(this);
        muteCallsSwitch.setGravity(Gravity.RIGHT);
        muteCallsSwitch.setEnabled(false);
        // Both mute switches are restored and disabled before their listeners are attached, so the
        // restore mutes nothing. turnAppOn enables the switches and applies the muting when the
        // app is on.
        if (AppState.muteCalls) {
            muteCallsSwitch.setChecked(true);
        } else {
            muteCallsSwitch.setChecked(false);
        }
        lParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        muteCallsSwitch.setLayoutParams(lParams);
        innerSubLayout.addView(muteCallsSwitch);
        muteCallsSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Turning call muting on mutes the ring stream at once. Turning it off
                        // restores the stream and opens a message box with the unmute warning; the
                        // choice is saved under mute_call_key either way.
                        AppState.muteCalls = isChecked;
                        if (isChecked) {
                            muteRinger();
                        } else {
                            unmuteRinger();
                            String displayMsg = getString(R.string.unmute_call_warning_msg);
                            Intent msgIntent = new Intent(getApplicationContext(), DisplayMsgBox.class);
                            msgIntent.putExtra("displayMessage", displayMsg);
                            msgIntent.putExtra("messageBoxType", 1);
                            startActivity(msgIntent);
                        }
                        try {
                            SharedPreferences prefs = getSharedPreferences(
                                    AppState.prefsName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(appContext.getString(
                                    R.string.mute_call_key), isChecked);
                            editor.commit();
                        } catch (Exception ignored) { }
                    }
                });
        LinearLayout.LayoutParams params2 = new
                LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.topMargin = AppState.unitCellSize / 2;
        params2.gravity = Gravity.CENTER_HORIZONTAL;
        innerSubLayout.setLayoutParams(params2);
        subLayout.addView(innerSubLayout); // Adding mute all calls switch view
        innerSubLayout = new RelativeLayout(this);
        innerSubLayout.setBackgroundColor(
                getResources().getColor(R.color.transparent));
        muteMessagesText = new TextView(this);
        muteMessagesText.setGravity(Gravity.LEFT);
        muteMessagesText.setTypeface(null, Typeface.BOLD);
        muteMessagesText.setTextColor(
                getResources().getColor(R.color.gray));
        muteMessagesText.setTransformationMethod(null);
        muteMessagesText.setIncludeFontPadding(false);
        muteMessagesText.setText("Mute messages and notifications");
        lParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lParams.leftMargin = AppState.unitCellSize / 2;
        muteMessagesText.setLayoutParams(lParams);
        innerSubLayout.addView(muteMessagesText);
        muteMessagesSwitch = new Switch(this);
        muteMessagesSwitch.setGravity(Gravity.RIGHT);
        muteMessagesSwitch.setEnabled(false);
        if (AppState.muteMessages) {
            muteMessagesSwitch.setChecked(true);
        } else {
            muteMessagesSwitch.setChecked(false);
        }
        lParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        muteMessagesSwitch.setLayoutParams(lParams);
        innerSubLayout.addView(muteMessagesSwitch);
        muteMessagesSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Mutes or restores the notification, music and system streams together,
                        // and stores the choice under mute_msg_key.
                        AppState.muteMessages = isChecked;
                        if (isChecked) {
                            muteNotifications();
                        } else {
                            unmuteNotifications();
                        }
                        try {
                            SharedPreferences prefs = getSharedPreferences(
                                    AppState.prefsName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(appContext.getString(
                                    R.string.mute_msg_key), isChecked);
                            editor.commit();
                        } catch (Exception ignored) { }
                    }
                });
        LinearLayout.LayoutParams params3 = new
                LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params3.topMargin = AppState.unitCellSize / 2;
        // The last mute row adds a one-cell bottom margin before the exception section.
        params3.bottomMargin = AppState.unitCellSize;
        params3.gravity = Gravity.CENTER_HORIZONTAL;
        innerSubLayout.setLayoutParams(params3);
        subLayout.addView(innerSubLayout); // Adding Mute messages and notification switch view
        innerSubLayout = new RelativeLayout(this);
        innerSubLayout.setBackgroundColor(
                getResources().getColor(R.color.transparent));
        exceptionText = new TextView(this);
        exceptionText.setGravity(Gravity.LEFT);
        exceptionText.setTypeface(null, Typeface.BOLD);
        exceptionText.setTextColor(
                getResources().getColor(R.color.offwhite));
        exceptionText.setTransformationMethod(null);
        exceptionText.setIncludeFontPadding(false);
        exceptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                exceptionText.getTextSize() * AppState.largeScale);
        exceptionText.setText("Exception List");
        lParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lParams.leftMargin = AppState.unitCellSize / 3;
        exceptionText.setLayoutParams(lParams);
        innerSubLayout.addView(exceptionText);
        exceptionSwitch = new Switch(this);
        exceptionSwitch.setGravity(Gravity.RIGHT);
        // The exception switch state comes from AppState.useExceptionList. The listener is attached later,
        // so this restore causes no reload.
        exceptionSwitch.setChecked(AppState.useExceptionList);
        exceptionSwitch.setEnabled(false);
        lParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        exceptionSwitch.setLayoutParams(lParams);
        innerSubLayout.addView(exceptionSwitch);
        LinearLayout.LayoutParams params4 = new
                LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params4.topMargin = AppState.unitCellSize / 2;
        params4.gravity = Gravity.CENTER_HORIZONTAL;
        innerSubLayout.setLayoutParams(params4);
        subLayout.addView(innerSubLayout); // Adding Exception list title switch view
        // The list starts INVISIBLE and is shown only while both the app and the exception switch
        // are on.
        exceptionList = new ExceptionListView(this);
        exceptionList.setVerticalScrollBarEnabled(false);
        exceptionList.setHorizontalScrollBarEnabled(false);
        exceptionList.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        LinearLayout.LayoutParams params5 = new
                LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params5.gravity = Gravity.LEFT;
        params5.topMargin = AppState.unitCellSize / 2;
        params5.leftMargin = AppState.unitCellSize / 2;
        params5.rightMargin = AppState.unitCellSize / 3;
        exceptionList.setLayoutParams(params5);
        subLayout.addView(exceptionList);
        exceptionList.setVisibility(ListView.INVISIBLE);
        exceptionList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view,
                                            int position, long id) {
                        // Taps are ignored during a delete selection and while ManageException is
                        // already open. Otherwise the editor opens with Mode 2000 and the tapped
                        // position, under request code 2000.
                        if (selectionMode) {
                            return;
                        }
                        if (exceptionScreenOpen) {
                            return;
                        }
                        Intent manageIntent = new Intent(
                                getApplicationContext(), ManageException.class);
                        manageIntent.putExtra("Mode", 2000);
                        manageIntent.putExtra("Position", position);
                        exceptionScreenOpen = true;
                        startActivityForResult(manageIntent,
                                2000);
                    }
                });
        addButton = new ImageView(this);
        addButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addButton.setImageResource(R.mipmap.button_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exceptionScreenOpen) {
                    return;
                }
                Intent manageIntent = new Intent(
                        getApplicationContext(), ManageException.class);
                // Adding a rule uses Mode 1000 and sends no Position, but it shares request code
                // 2000 with editing, so onActivityResult handles both in the same way.
                manageIntent.putExtra("Mode", 1000);
                exceptionScreenOpen = true;
                startActivityForResult(manageIntent,
                        2000);
            }
        });
        // The add button is a two-cell square: 180 by 180 px for a 90 px cell, one cell below the
        // list.
        params5 = new LinearLayout.LayoutParams(
                AppState.unitCellSize * 2, AppState.unitCellSize * 2);
        params5.gravity = Gravity.CENTER_HORIZONTAL;
        params5.topMargin = AppState.unitCellSize;
        addButton.setLayoutParams(params5);
        subLayout.addView(addButton);
        addButton.setVisibility(ImageView.INVISIBLE);
        addLabel = new TextView(this);
        addLabel.setGravity(Gravity.CENTER);
        addLabel.setTextColor(getResources().getColor(R.color.offwhite));
        addLabel.setTransformationMethod(null);
        addLabel.setIncludeFontPadding(false);
        addLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                addLabel.getTextSize() * AppState.smallScale);
        addLabel.setText("Add Exception");
        params5 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params5.gravity = Gravity.CENTER_HORIZONTAL;
        params5.topMargin = AppState.unitCellSize / 6;
        params5.bottomMargin = AppState.unitCellSize / 4;
        addLabel.setLayoutParams(params5);
        subLayout.addView(addLabel);
        addLabel.setVisibility(ImageView.INVISIBLE);
        // The master switch listener is attached only here, after every widget it touches exists;
        // turnAppOn and turnAppOff read nearly all of them.
        enableSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        applyAppEnabled(isChecked);
                    }
                });
        exceptionSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // The switch state goes to AppState.useExceptionList and
                        // exception_list_key. Turning it on also rebuilds the list from a new
                        // RuleAdapter.
                        AppState.useExceptionList = isChecked;
                        if (isChecked) {
                            exceptionList.setVisibility(View.VISIBLE);
                            addButton.setVisibility(View.VISIBLE);
                            addLabel.setVisibility(View.VISIBLE);
                            reloadExceptionList();
                        } else {
                            exceptionList.setVisibility(View.INVISIBLE);
                            addButton.setVisibility(View.INVISIBLE);
                            addLabel.setVisibility(View.INVISIBLE);
                        }
                        try {
                            SharedPreferences prefs = getSharedPreferences(
                                    AppState.prefsName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(appContext.getString(
                                    R.string.exception_list_key), isChecked);
                            editor.commit();
                        } catch (Exception ignored) { }
                    }
                });
        // The delete bar is a two-cell-high row pinned to the bottom of mainLayout. Both buttons
        // use WRAP_CONTENT width with weight 1, so any free width is split evenly between them.
        deleteBar = new LinearLayout(this);
        deleteBar.setOrientation(LinearLayout.HORIZONTAL);
        deleteBar.setGravity(Gravity.CENTER);
        deleteBar.setBackgroundColor(getResources().getColor(R.color.transparent));
        final TextView deleteThisRule = new TintOnTouchView(this);
        deleteThisRule.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.shape_rect_offwhite));
        deleteThisRule.setTextColor(getResources().getColor(R.color.darkslategray));
        deleteThisRule.setClickable(true);
        deleteThisRule.setGravity(Gravity.CENTER);
        params5 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params5.gravity = Gravity.LEFT;
        params5.weight = 1;
        deleteThisRule.setLayoutParams(params5);
        deleteBar.addView(deleteThisRule);
        final TextView deleteAllRule = new TintOnTouchView(this);
        deleteAllRule.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.shape_rect_offwhite));
        deleteAllRule.setTextColor(getResources().getColor(R.color.darkslategray));
        deleteAllRule.setClickable(true);
        deleteAllRule.setGravity(Gravity.CENTER);
        params5 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params5.gravity = Gravity.RIGHT;
        params5.weight = 1;
        deleteAllRule.setLayoutParams(params5);
        deleteBar.addView(deleteAllRule);
        exceptionList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                           int position, long id) {
                // Returning true consumes the long press, so the tap listener does not fire for it
                // as well.
                if (selectionMode) {
                    return true;
                }
                // Labels and colours are reset here because an earlier confirm step may have
                // changed them. The master and mute switches, the checkbox, the time text, the
                // list and the add button are then disabled until the selection ends.
                deleteThisRule.setText("Delete");
                deleteAllRule.setText("Delete All");
                deleteAllRule.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.shape_rect_offwhite));
                deleteAllRule.setTextColor(getResources().getColor(R.color.darkslategray));
                deleteBar.setVisibility(View.VISIBLE);
                selectedPosition = position;
                // Each row view must be a TextView, because it is cast here and recoloured later.
                selectedView = (TextView) view;
                selectionMode = true;
                enableSwitch.setEnabled(false);
                autoTurnOffBox.setEnabled(false);
                turnOffTimeText.setEnabled(false);
                muteCallsSwitch.setEnabled(false);
                muteMessagesSwitch.setEnabled(false);
                exceptionSwitch.setEnabled(false);
                exceptionList.setEnabled(false);
                addButton.setEnabled(false);
                addLabel.setEnabled(true);
                return true;
            }
        });
        // Two-step delete. From the initial Delete and Delete All labels, a tap on Delete arms
        // deleteOneMode and turns the right button into a yellow "Delete this rule" confirm, while
        // the left one reads "Cancel this". Once either mode is armed, this left button cancels
        // the whole selection.
        deleteThisRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteOneMode || deleteAllMode) {
                    restoreSelectedRowColor();
                    leaveSelectionMode();
                } else {
                    deleteOneMode = true;
                    deleteThisRule.setText("Cancel this");
                    deleteAllRule.setText("Delete this rule");
                    deleteAllRule.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.shape_rect_deepyellow));
                    deleteAllRule.setTextColor(getResources().getColor(R.color.offwhite));
                }
            }
        });
        deleteAllRule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The right button confirms an armed mode, or arms delete-all when no mode is
                // armed yet.
                if (deleteOneMode) {
                    int index = selectedPosition;
                    // The rule number passed is the list position plus one, so the first row,
                    // position 0, is sent as 1. On success the list is rebuilt; on failure a
                    // read/write error box opens. The selection ends either way.
                    if (RuleManager.deleteRule(appContext, index + 1)) {
                        reloadExceptionList();
                    } else {
                        String displayMsg = getString(R.string.read_write_error_msg);
                        Intent msgIntent = new Intent(getApplicationContext(), DisplayMsgBox.class);
                        msgIntent.putExtra("displayMessage", displayMsg);
                        msgIntent.putExtra("messageBoxType", 1);
                        startActivity(msgIntent);
                    }
                    leaveSelectionMode();
                } else if (deleteAllMode) {
                    // A failed reset opens the same read/write error box as a failed single
                    // delete, and the selection ends either way.
                    if (RuleManager.resetStoredRules(appContext)) {
                        reloadExceptionList();
                    } else {
                        String displayMsg = getString(R.string.read_write_error_msg);
                        Intent msgIntent = new Intent(getApplicationContext(), DisplayMsgBox.class);
                        msgIntent.putExtra("displayMessage", displayMsg);
                        msgIntent.putExtra("messageBoxType", 1);
                        startActivity(msgIntent);
                    }
                    leaveSelectionMode();
                } else {
                    deleteAllMode = true;
                    deleteThisRule.setText("Cancel this");
                    deleteAllRule.setText("Delete all rules");
                    deleteAllRule.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.shape_rect_deepyellow));
                    deleteAllRule.setTextColor(getResources().getColor(R.color.offwhite));
                }
            }
        });
        android.widget.RelativeLayout.LayoutParams params6 = new
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                AppState.unitCellSize * 2);
        params6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params6.addRule(RelativeLayout.CENTER_HORIZONTAL);
        deleteBar.setLayoutParams(params6);
        deleteBar.setVisibility(View.INVISIBLE);
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.INVISIBLE);
        // The spinner is a three-cell square placed four cells above the bottom: 270 px square and
        // 360 px up for a 90 px cell.
        params6 = new
                RelativeLayout.LayoutParams(AppState.unitCellSize * 3,
                AppState.unitCellSize * 3);
        params6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params6.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params6.bottomMargin = AppState.unitCellSize * 4;
        progressBar.setLayoutParams(params6);
        // Blocking descendant focus keeps the switches, checkbox and list inside the column from
        // taking focus.
        subLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        scrollView.addView(subLayout);
        mainLayout.addView(scrollView);
        mainLayout.addView(deleteBar);
        mainLayout.addView(progressBar);
        boolean requestPermission = false;
        // Runtime permission checks exist only from API 23. Below that, requestPermission stays
        // false and the error page is never shown.
        if (Build.VERSION.SDK_INT >= 23) {
            int result1 = checkSelfPermission(
                    Manifest.permission.MODIFY_AUDIO_SETTINGS);
            int result2 = checkSelfPermission(
                    Manifest.permission.READ_PHONE_STATE);
            int result3 = checkSelfPermission(
                    Manifest.permission.READ_CONTACTS);
            if (result1 == PackageManager.PERMISSION_DENIED ||
                    result2 == PackageManager.PERMISSION_DENIED ||
                    result3 == PackageManager.PERMISSION_DENIED) {
                requestPermission = true;
            }
        }
        // When any of the three permissions is denied, the error page replaces the content and a
        // message box opens under request code 3000. Its RESULT_OK leads to the system permission
        // request, and granting all three shows the help page.
        if (requestPermission) {
            RelativeLayout errorLayout = new RelativeLayout(this);
            errorLayout.setBackgroundColor(getResources().getColor(R.color.darkgray));
            TextView permissionError = new TextView(this);
            permissionError.setGravity(Gravity.CENTER);
            permissionError.setTypeface(null, Typeface.BOLD);
            permissionError.setTextColor(getResources().getColor(R.color.offwhite));
            permissionError.setTransformationMethod(null);
            permissionError.setIncludeFontPadding(false);
            permissionError.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    permissionError.getTextSize() * AppState.xLargeScale);
            permissionError.setText("Insufficient\nPermission\nError");
            android.widget.RelativeLayout.LayoutParams layoutParams = new
                    RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.leftMargin = AppState.unitCellSize;
            layoutParams.rightMargin = AppState.unitCellSize;
            layoutParams.topMargin = AppState.unitCellSize;
            permissionError.setLayoutParams(layoutParams);
            errorLayout.addView(permissionError);
            permissionError = new TextView(this);
            permissionError.setGravity(Gravity.CENTER);
            permissionError.setTypeface(null, Typeface.BOLD);
            permissionError.setTextColor(getResources().getColor(R.color.offwhite));
            permissionError.setTransformationMethod(null);
            permissionError.setIncludeFontPadding(false);
            permissionError.setText(getString(R.string.insufficient_permission_error_desc));
            layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.leftMargin = AppState.unitCellSize;
            layoutParams.rightMargin = AppState.unitCellSize;
            layoutParams.bottomMargin = AppState.unitCellSize * 3;
            permissionError.setLayoutParams(layoutParams);
            errorLayout.addView(permissionError);
            setContentView(errorLayout);
            String displayMsg = getString(R.string.insufficient_permission_error_msg);
            Intent msgIntent = new Intent(getApplicationContext(), DisplayMsgBox.class);
            msgIntent.putExtra("displayMessage", displayMsg);
            msgIntent.putExtra("messageBoxType", 2);
            startActivityForResult(msgIntent,
                    3000);
        } else {
            // firstRun stays true when the preference is missing or reading it throws, so the help
            // page is the fallback. The help page's OK button stores false and opens the main
            // screen.
            boolean firstRun = true;
            try {
                firstRun = getSharedPreferences(
                        AppState.prefsName, Context.MODE_PRIVATE).getBoolean(
                        appContext.getString(R.string.first_run_key), true);
            } catch (Exception ignored) { }
            if (firstRun) {
                showHelpPage();
            } else {
                showMainScreen();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeCallbacksAndMessages(null) drops everything queued on the shared static handler,
        // including a pending second performClick that would otherwise touch this instance's views
        // after destruction.
        uiHandler.removeCallbacksAndMessages(null);
        // Streams this app muted are restored when the activity is destroyed. Since back only
        // moves the task behind others, this happens after shutDown or when the system destroys
        // the activity.
        unmuteRinger();
        unmuteNotifications();
        enableSwitch = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Actions handled: "Notification" reposts notification 9876 for the current enabled state;
        // "EnableDisable" toggles the master switch, whose listener applies the change; "AlarmOff"
        // comes from MyAlarmReceiver. Other actions fall to default and are ignored.
        switch (intent.getAction()) {
            case "Notification":
                Notification notification = Initialize.createNotification(appContext,
                        "", AppState.appEnabled);
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(9876, notification);
                break;
            case "EnableDisable":
                enableSwitch.performClick();
                break;
            case "AlarmOff":
                applyAppEnabled(false);
                // applyAppEnabled(false) already applied the off state. setChecked(false) then
                // syncs the switch, and if the switch was on, its listener runs
                // applyAppEnabled(false) again.
                enableSwitch.setChecked(false);
                // After the alarm turns the app off, the task moves behind others while the
                // activity keeps running.
                moveTaskToBack(true);
                break;
            default: break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 4000:
                // The three results come in the order requested from onActivityResult, and all
                // must be granted. A denial or a shorter array leaves the permission error page
                // showing.
                if (grantResults.length >= 3 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    showHelpPage();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // These four values are what Initialize.restoreState gets back in onCreate.
        outstate.putBoolean("app_running", AppState.appRunning);
        outstate.putInt("screen_width", AppState.screenWidth);
        // The saved height is the usable height screenHeight, not the full screen height.
        outstate.putInt("screen_height", AppState.screenHeight);
        outstate.putInt("unit_cell_size", AppState.unitCellSize);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        int titleHeight;
        // This runs on the first focus change, after layout, when the decor and content positions
        // are known. titleHeight starts as the gap between the top of the visible frame and the
        // top of the content view.
        if (!layoutMeasured) {
            // Recompute the usable height once the window is laid out
            Rect rect = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            titleHeight = window.findViewById(Window.ID_ANDROID_CONTENT).getTop() - rect.top;
            // When e().a() is non-null, its e() value is added to titleHeight; otherwise 15% of
            // the provisional screenHeight is added.
            if (e().a() != null) {
                titleHeight += e().a().e();
            } else {
                titleHeight += (int) (AppState.screenHeight * 0.15);
            }
            // Worked example: displayHeight 1920 and titleHeight 200 give screenHeight 1720. 1720
            // / 17 = 101 is above 1080 / 12 = 90, so the cell stays 90.
            AppState.screenHeight = AppState.displayHeight - titleHeight;
            // The cell size is recomputed with the same rule as onCreate, and calculateCellSizes
            // then derives the dependent sizes. Views built in onCreate keep the sizes they were
            // built with.
            AppState.unitCellSize = (AppState.screenWidth / 12 < AppState.screenHeight / 17) ?
                    AppState.screenWidth / 12 : AppState.screenHeight / 17;
            AppState.calculateCellSizes();
            layoutMeasured = true;
        }
        // The ringer check runs only when the window gains focus and AppState.hideTips is
        // false.
        if (hasFocus && !AppState.hideTips) {
            // Trace: when the ringer mode is not normal, a warning box opens and
            // silentWarningShown is set. The next focus gain, usually the return from that box,
            // takes the else branch and only clears the flag. A later focus gain warns again if
            // the ringer is still not normal.
            if (!silentWarningShown & !isFinishing()) {
                if (AppState.audioManager == null) {
                    AppState.audioManager = (AudioManager)
                            getSystemService(AUDIO_SERVICE);
                }
                // titleHeight is reused here to hold the ringer mode. Any mode other than
                // RINGER_MODE_NORMAL, such as silent or vibrate, triggers the warning.
                titleHeight = AppState.audioManager.getRingerMode();
                if (titleHeight != AudioManager.RINGER_MODE_NORMAL) {
                    String displayMsg = getString(R.string.system_silent_warning_msg);
                    Intent msgIntent = new Intent(getApplicationContext(), DisplayMsgBox.class);
                    msgIntent.putExtra("displayMessage", displayMsg);
                    msgIntent.putExtra("messageBoxType", 3);
                    startActivity(msgIntent);
                    silentWarningShown = true;
                }
            } else {
                silentWarningShown = false;
            }
        }
    }
}
