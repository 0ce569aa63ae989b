/*
 * Robolectric tests for MyService's call handling. Each test stores settings and rules and starts
 * the service as Android would. It then moves the shadow TelephonyManager from idle to ringing and
 * reads whether the ring stream was left unmuted. The tests show rule type 1 letting calls ring
 * and type 2 keeping them muted. Type 3 mutes the first muteCount calls, type 4 rings a repeat
 * within the given minutes, and type 5 sends an SMS. Time passing is simulated by moving the times
 * recorded in AppState.ruleCounters back, not by advancing a clock.
 */
package lanberex.jmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    /**
     * Both numbers are written in other formats than the stored rules (+1-5550100100 and
     * +1-5550100101), so matching must ignore punctuation and spaces.
     */
    private static final String ALICE = "+1 (555) 010-0100";
    private static final String BOB = "+1 555 010 0101";

    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;
    private TelephonyManager phone;

    @Before
    public void setUp() {
        Harness.reset();
        app = Harness.app();
        prefs = app.getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Permissions are granted, the app is enabled and the exception list is on before each
        // test; some tests turn a switch off again.
        Harness.grantPermissions();
        store(R.string.app_enabled_key, true);
        store(R.string.exception_list_key, true);
    }

    private void store(int key, boolean value) {
        prefs.edit().putBoolean(app.getString(key), value).commit();
    }

    /**
     * Slot 0 with true adds the rule after those already stored; RuleManagerTest shows the
     * resulting order.
     */
    private void rule(String number, int type, int muteCount, int minutes, String sms, boolean callAfterSms) {
        RuleManager.saveRule(app, 0, new ContactRule("Rule", number, type, muteCount, minutes, sms, callAfterSms), true);
    }

    /** The service as Android starts it on its own. */
    private ServiceController<MyService> start() {
        // No intent is passed to startCommand, as when Android restarts the service on its own.
        return Robolectric.buildService(MyService.class).create().startCommand(0, 1);
    }

    /** A call rings in and ends; true when the ringer was on while it rang. */
    private boolean call(String number) {
        // Going to idle first makes each ringing a new state change, so repeated calls from the
        // same number are each seen as a fresh call.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        // Idling the main looper lets the service's call-state callback run before the ringer is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The ringer is read while the phone is still ringing.
        return !audio.isStreamMute(AudioManager.STREAM_RING);
    }

    /** Time passes: the call and SMS times the service recorded move back by this much. */
    private void later(Duration time) {
        // Index 2 holds a recorded time in milliseconds, and 0 means nothing has been recorded
        // yet. Such entries are left at 0, so a rule that has seen no call does not gain a time.
        // For example, later(5 min minus 1 s) subtracts 299000 ms.
        for (long[] counters : AppState.ruleCounters) {
            if (counters[2] != 0) {
                counters[2] -= time.toMillis();
            }
        }
    }

    private String title() {
        // The second text of the latest notification is what these tests treat as its title.
        return Harness.notificationTexts().get(1);
    }

    @Test
    public void startsAloneWithTheStoredStateInTheForegroundAndTheRulesLoaded() {
        rule("+1-5550100100", 3, 1, 0, "", false);
        MyService service = start().get();
        // The service must run in the foreground under notification id 9876.
        assertEquals(9876, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(Harness.texts(shadowOf(service).getLastForegroundNotification()).contains("Call monitoring is enabled"));
        // One counter entry exists per loaded rule.
        assertEquals(1, AppState.ruleCounters.size());

        // Type 3 with a count of 1 mutes the first call, and the next one rings.
        assertFalse(call(ALICE));
        assertTrue(title().startsWith("Last call was muted at "));
        assertTrue(call(ALICE));
    }

    @Test
    public void withoutTheExceptionListEveryCallIsMutedAndTheTimeShown() {
        store(R.string.exception_list_key, false);
        rule("+1-5550100100", 1, 0, 0, "", false);
        start();
        // The time is read before and after the call, so the check still passes if the minute
        // changes during the call.
        Calendar before = Calendar.getInstance();
        assertFalse(call(ALICE));
        Calendar after = Calendar.getInstance();
        String title = title();
        assertTrue(title, title.equals("Last call was muted at " + shown(before))
                || title.equals("Last call was muted at " + shown(after)));
    }

    private static String shown(Calendar time) {
        return Initialize.formatTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    @Test
    public void muteTimesAreShownOnATwelveHourClock() {
        // Hour 0 is shown as "00" rather than 12, minutes always take two digits, hour 13 becomes
        // 1 PM and hour 12 stays 12 PM.
        assertEquals("00:07 AM", Initialize.formatTime(0, 7));
        assertEquals("9:30 AM", Initialize.formatTime(9, 30));
        assertEquals("12:00 PM", Initialize.formatTime(12, 0));
        assertEquals("1:05 PM", Initialize.formatTime(13, 5));
    }

    @Test
    public void theFirstRuleHoldingTheNumberDecidesElseTheCallStaysMuted() {
        // ALICE is in both rules, but the first rule (type 1) decides and the call rings. BOB is
        // only in the type 2 rule and stays muted. An unlisted number stays muted because the
        // exception list is on.
        rule("+1-5550100100", 1, 0, 0, "", false);
        rule("+1-5550100101, +1-5550100100", 2, 0, 0, "", false);
        start();
        assertTrue(call(ALICE));
        assertFalse(call(BOB));
        assertFalse(call("+1 555 010 0199"));
    }

    @Test
    public void muteFirstCallsKeepsTheFirstNMutedAndRingsTheNext() {
        // A mute count of 2 mutes calls one and two, and every later call rings.
        rule("+1-5550100100", 3, 2, 0, "", false);
        start();
        assertFalse(call(ALICE));
        assertFalse(call(ALICE));
        assertTrue(call(ALICE));
        assertTrue(call(ALICE));
    }

    @Test
    public void aRepeatWithinTheMinutesRings() {
        // The window is 5 minutes. After the ring, an immediate call is muted again. Exactly five
        // minutes later the call is outside the window and muted. A call one minute after that
        // muted call rings, so muted calls also record their time.
        rule("+1-5550100100", 4, 0, 5, "", false);
        start();
        assertFalse(call(ALICE));
        later(Duration.ofMinutes(5).minusSeconds(1));
        assertTrue(call(ALICE));
        assertFalse("a ring starts the count again", call(ALICE));
        later(Duration.ofMinutes(5));
        assertFalse(call(ALICE));
        later(Duration.ofMinutes(1));
        assertTrue(call(ALICE));
    }

    @Test
    public void smsRuleSendsOneSmsAndRingsACallAfterTheMinute() {
        // ALICE's SMS rule rings a later call. BOB's SMS rule does not.
        rule("+1-5550100100", 5, 0, 0, "Busy, will call back", true);
        rule("+1-5550100101", 5, 0, 0, "Driving", false);
        start();
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());

        assertFalse(call(ALICE));
        // The SMS goes to the number with its formatting removed and the plus kept.
        assertEquals("+15550100100", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Busy, will call back", sms.getLastSentTextMessageParams().getText());
        sms.clearLastSentTextMessageParams();
        // The muted call at 59 s does not restart the minute. The call 61 s after the SMS rings
        // and no second SMS is sent.
        later(Duration.ofSeconds(59));
        assertFalse(call(ALICE));
        later(Duration.ofSeconds(2));
        assertTrue(call(ALICE));
        assertNull("one SMS only", sms.getLastSentTextMessageParams());

        assertFalse(call(BOB));
        assertEquals("Driving", sms.getLastSentTextMessageParams().getText());
        // Without callAfterSms, BOB stays muted even two minutes later.
        later(Duration.ofMinutes(2));
        assertFalse(call(BOB));
    }

    @Test
    public void theAnyNumberRuleCountsEachCallerApart() {
        // The number "-1" makes the rule match any caller, and its mute count is kept for each
        // caller separately.
        rule("-1", 3, 1, 0, "", false);
        start();
        assertFalse(call(ALICE));
        assertFalse(call(BOB));
        assertTrue(call(ALICE));
        assertTrue(call(BOB));
    }

    @Test
    public void backToIdleMutesTheRingerAgainWhileTheAppMutesCalls() {
        rule("+1-5550100100", 1, 0, 0, "", false);
        start();
        assertTrue(call(ALICE));
        // Returning to idle mutes the ringer again after a call that rang.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
    }

    @Test
    public void withTheAppOffCallsRingAndNothingIsPosted() {
        // With the app disabled, calls ring and the notification says tracking is unavailable.
        store(R.string.app_enabled_key, false);
        start();
        assertTrue(call(BOB));
        assertEquals("Unable to track your incoming calls", title());
    }

    @Test
    public void notificationSwitchTurnsTheAppOffAndMainBoardFollows() throws Exception {
        ActivityController<MainBoard> board = Harness.laterStart();
        MyService service = start().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's RemoteViews are inflated into a FrameLayout so the switch can be
        // clicked like a real view.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        shown.findViewById(R.id.callMonitoringSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppState.appEnabled);
        assertTrue(Harness.notificationTexts().contains("Call monitoring is disabled"));
        // The service tells MainBoard about the change by starting it with the action
        // EnableDisable, delivered here as a new intent.
        Intent follow = shadowOf(app).getNextStartedActivity();
        assertEquals("EnableDisable", follow.getAction());
        board.newIntent(follow);
        View root = board.get().getWindow().getDecorView();
        assertFalse(Harness.switchOf(root, "Run Call Manager").isChecked());

        // Sending the notification's content intent starts an activity with the action
        // Notification.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Notification", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void removingTheTaskRestartsTheServiceThreeSecondsLater() {
        MyService service = start().get();
        // With a null intent the service schedules its own restart through AlarmManager.
        service.onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // This equality relies on the Robolectric clock not advancing between onTaskRemoved and
        // this read.
        assertEquals(SystemClock.elapsedRealtime() + 3000, alarm.triggerAtTime);
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(MyService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
