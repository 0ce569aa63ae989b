/*
 * Robolectric tests that drive MainBoard through its launch paths, switches, auto turn off alarm,
 * exception list, exit and tips on a fixed 360 by 640 dp xhdpi screen. setUp resets the app's
 * static state through Harness so each test starts like a fresh process, and views are then found
 * by the text they show. Results are checked in the view tree, in the shared preferences the
 * screen writes, and in the shadowed audio, alarm, notification and activity services. Rules are
 * seeded through RuleManager before launch, or saved behind the screen's back before an editor
 * result is delivered.
 */
package lanberex.jmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainBoardTest {

    private Application app;
    /**
     * The preferences file MainBoard writes its settings to, read back to check what was stored.
     */
    private SharedPreferences prefs;
    private AudioManager audio;

    @Before
    public void setUp() {
        // Comes first: it clears AppState, empties the RuleManager cache and marks it
        // uninitialized, so flags or rules from an earlier test cannot leak into this one.
        Harness.reset();
        app = Harness.app();
        prefs = app.getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Runs what is queued on the main looper now, such as work from a receiver or a dialog choice,
     * without moving the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void saveRule(String name, String numbers) {
        // Stores a new rule of type 1 with zero counts, the type the editor saves for ring all
        // calls, so it is there before MainBoard loads its list.
        RuleManager.saveRule(Harness.app(), 0, new ContactRule(name, numbers, 1, 0, 0, "", false), true);
    }

    @Test
    public void withoutPermissionsAsksForThemAndShowsHelpOnceAllAreGranted() {
        MainBoard board = Harness.launch().get();
        assertTrue(Harness.texts(Harness.root(board)).contains("Insufficient\nPermission\nError"));

        Intent box = Harness.answer(board, DisplayMsgBox.class, "Yes");
        assertEquals(2, box.getIntExtra("messageBoxType", 0));
        ShadowActivity.PermissionsRequest request = shadowOf(board).getLastRequestedPermission();
        assertEquals(4000, request.requestCode);
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.MODIFY_AUDIO_SETTINGS)),
                new HashSet<>(Arrays.asList(request.requestedPermissions)));

        int granted = PackageManager.PERMISSION_GRANTED;
        // Help appears only when all three are granted: a result with one denial leaves it hidden,
        // the next with all granted shows it.
        board.onRequestPermissionsResult(4000, request.requestedPermissions,
                new int[] {granted, PackageManager.PERMISSION_DENIED, granted});
        assertFalse(Harness.texts(Harness.root(board)).contains("Settings"));
        board.onRequestPermissionsResult(4000, request.requestedPermissions, new int[] {granted, granted, granted});
        assertTrue(Harness.texts(Harness.root(board)).contains("Settings"));
    }

    @Test
    public void firstRunShowsHelpThenMainScreenUnderTheActionBar() {
        Harness.grantPermissions();
        MainBoard board = Harness.launch().get();
        assertTrue(Harness.texts(Harness.root(board)).contains("Settings"));

        Harness.text(Harness.root(board), "Ok, Got it").performClick();

        // Each action bar image must be shown with a drawable made from a resource; a created-from
        // id of 0 would mean none was set.
        for (int id : new int[] {R.id.action_bar_go_back, R.id.action_bar_title, R.id.action_bar_exit}) {
            ImageView image = board.findViewById(id);
            assertTrue(image.isShown());
            assertNotEquals(0, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        List<String> texts = Harness.texts(Harness.root(board));
        assertFalse(texts.contains("Settings"));
        // texts walks the tree depth first, so these indexes give the switches' order on screen.
        assertTrue(texts.indexOf("Run Call Manager") >= 0);
        assertTrue(texts.indexOf("Run Call Manager") < texts.indexOf("Mute all calls"));
        assertTrue(texts.indexOf("Mute all calls") < texts.indexOf("Exception List"));
        // Dismissing help stores first run as false, starts MyService and queues the update check
        // in Harness.background, where it waits unrun.
        assertFalse(prefs.getBoolean(app.getString(R.string.first_run_key), true));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue("the update check runs", Harness.background.hasQueuedTasks());

        // A launch after reset reads the stored flag and goes straight to the main screen.
        Harness.reset();
        MainBoard later = Harness.launch().get();
        texts = Harness.texts(Harness.root(later));
        assertFalse(texts.contains("Settings"));
        assertTrue(texts.contains("Run Call Manager"));
    }

    @Test
    public void runSwitchTurnsTheAppOnAndOffAndComesBackAtTheNextStart() {
        MainBoard board = Harness.laterStart().get();
        Harness.switchOf(Harness.root(board), "Run Call Manager").performClick();
        assertTrue(prefs.getBoolean(app.getString(R.string.app_enabled_key), false));

        Harness.reset();
        board = Harness.laterStart().get();
        CompoundButton run = Harness.switchOf(Harness.root(board), "Run Call Manager");
        assertTrue(run.isChecked());
        View main = Harness.field(board, "mainLayout");
        assertEquals(R.drawable.gradient_color, shadowOf(main.getBackground()).getCreatedFromResId());
        assertTrue(Harness.switchOf(Harness.root(board), "Mute all calls").isEnabled());
        assertTrue(Harness.notificationTexts().contains("Call monitoring is enabled"));
        // The ringer is muted at start because reset leaves muteCalls true.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));

        run.performClick();
        // Turning off swaps the background for a plain dark gray ColorDrawable, disables the mute
        // switch, unmutes the ringer, changes the notification and stores the off flag.
        assertEquals(app.getColor(R.color.darkgray), ((ColorDrawable) main.getBackground()).getColor());
        assertFalse(Harness.switchOf(Harness.root(board), "Mute all calls").isEnabled());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        assertTrue(Harness.notificationTexts().contains("Call monitoring is disabled"));
        assertFalse(prefs.getBoolean(app.getString(R.string.app_enabled_key), true));
    }

    @Test
    public void autoTurnOffArmsTheAlarmAndItsBroadcastTurnsTheAppOff() {
        ActivityController<MainBoard> controller = Harness.laterStart();
        View root = Harness.root(controller.get());
        Harness.switchOf(root, "Run Call Manager").performClick();
        TextView box = Harness.text(root, "Automatically turn off at : ");
        // The time text is the second child beside the box, so both are found from the box's
        // parent.
        TextView time = (TextView) ((ViewGroup) box.getParent()).getChildAt(1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Checking the box arms one alarm whose trigger, formatted as local hour and minute
        // through Initialize.formatTime, must equal the time shown.
        box.performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(time.getText().toString(),
                Initialize.formatTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));

        // A time that has passed today rings tomorrow.
        Calendar passed = Calendar.getInstance();
        // At 10:30:45, say, this picks 10:29, which has already passed today.
        passed.add(Calendar.MINUTE, -1);
        time.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming a new time replaces the armed alarm rather than adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        long wait = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // In the example, tomorrow at 10:29:00 is 23 h 58 min 15 s away; the window above 23 h 58
        // min up to one day allows for the seconds already gone in the current minute.
        assertTrue(wait > Duration.ofHours(23).plusMinutes(58).toMillis() && wait <= Duration.ofDays(1).toMillis());
        // The default of -1 makes a missing key fail these checks.
        assertEquals(passed.get(Calendar.HOUR_OF_DAY), prefs.getInt(app.getString(R.string.auto_turnoff_hour_key), -1));
        assertEquals(passed.get(Calendar.MINUTE), prefs.getInt(app.getString(R.string.auto_turnoff_minute_key), -1));

        box.performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Re-arming and firing runs MainBoard's receiver, which starts MainBoard with action
        // AlarmOff; delivering that through newIntent turns the app off, stores it and leaves no
        // alarm.
        box.performClick();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Intent brought = shadowOf(app).getNextStartedActivity();
        assertEquals("AlarmOff", brought.getAction());
        controller.newIntent(brought);
        assertFalse(Harness.switchOf(root, "Run Call Manager").isChecked());
        assertFalse(prefs.getBoolean(app.getString(R.string.app_enabled_key), true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmBroadcastWhileTheAppIsOffBringsNothing() {
        Harness.laterStart();
        new MainBoard.MyAlarmReceiver().onReceive(app, new Intent("TurnOffAlarm"));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void muteAllCallsMutesTheRingerAndUncheckingWarns() {
        MainBoard board = Harness.laterStart().get();
        Harness.switchOf(Harness.root(board), "Run Call Manager").performClick();
        CompoundButton mute = Harness.switchOf(Harness.root(board), "Mute all calls");
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));

        mute.performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
        Intent warning = shadowOf(board).getNextStartedActivity();
        assertEquals(app.getString(R.string.unmute_call_warning_msg), warning.getStringExtra("displayMessage"));

        mute.performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        assertTrue(prefs.getBoolean(app.getString(R.string.mute_call_key), false));
    }

    @Test
    public void muteMessagesMutesNotificationMusicAndSystemStreams() {
        MainBoard board = Harness.laterStart().get();
        Harness.switchOf(Harness.root(board), "Run Call Manager").performClick();
        CompoundButton mute = Harness.switchOf(Harness.root(board), "Mute messages and notifications");
        int[] streams = {AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_MUSIC, AudioManager.STREAM_SYSTEM};

        mute.performClick();
        for (int stream : streams) {
            assertTrue(audio.isStreamMute(stream));
        }
        mute.performClick();
        for (int stream : streams) {
            assertFalse(audio.isStreamMute(stream));
        }
        assertFalse(prefs.getBoolean(app.getString(R.string.mute_msg_key), true));
    }

    @Test
    public void exceptionListShowsRulesOpensTheEditorAndReloadsAfterASave() {
        saveRule("Alice", "+1-5550100, +1-5550101");
        MainBoard board = Harness.showList();
        List<String> texts = Harness.texts(Harness.root(board));
        assertTrue(texts.contains("Alice\n(+1-5550100, +1-5550101)"));
        assertTrue(texts.contains("Add Exception"));

        ImageView add = Harness.field(board, "addButton");
        // The add button starts ManageException for a result with Mode 1000 and request code 2000;
        // a canceled result is handed back before the next tap.
        add.performClick();
        ShadowActivity.IntentForResult editor = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(ManageException.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(1000, editor.intent.getIntExtra("Mode", 0));
        assertEquals(2000, editor.requestCode);
        shadowOf(board).receiveResult(editor.intent, android.app.Activity.RESULT_CANCELED, null);

        // Tapping the first row's symbol text opens the editor with Mode 2000 and Position 0, that
        // row's index.
        Harness.text(Harness.root(board), "\u2261").performClick();
        editor = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(2000, editor.intent.getIntExtra("Mode", 0));
        assertEquals(0, editor.intent.getIntExtra("Position", -1));

        // The rule saved here shows only after the OK result; idleFor advances the main looper a
        // second so delayed work such as the list reload also runs.
        saveRule("Bob", "+1-5550102");
        shadowOf(board).receiveResult(editor.intent, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Harness.texts(Harness.root(board)).contains("Bob\n(+1-5550102)"));
    }

    @Test
    public void aRowRecycledForAnotherRuleShowsAndOpensThatRule() {
        saveRule("Alice", "+1-5550100");
        saveRule("Bob", "+1-5550101");
        MainBoard board = Harness.showList();
        ListView list = Harness.field(board, "exceptionList");
        View row = list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals(Arrays.asList("Bob\n(+1-5550101)", "\u2261"), Harness.texts(row));
        Harness.text(row, "\u2261").performClick();
        assertEquals(1, shadowOf(board).getNextStartedActivityForResult().intent.getIntExtra("Position", -1));
    }

    @Test
    public void theEditorOpensOnceUntilItReturns() {
        saveRule("Alice", "+1-5550100");
        MainBoard board = Harness.showList();
        ImageView add = Harness.field(board, "addButton");
        add.performClick();
        add.performClick();
        ShadowActivity.IntentForResult editor = shadowOf(board).getNextStartedActivityForResult();
        assertNull(shadowOf(board).getNextStartedActivityForResult());
        shadowOf(board).receiveResult(editor.intent, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Harness.text(Harness.root(board), "\u2261").performClick();
        add.performClick();
        editor = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(2000, editor.intent.getIntExtra("Mode", 0));
        assertNull(shadowOf(board).getNextStartedActivityForResult());
        shadowOf(board).receiveResult(editor.intent, android.app.Activity.RESULT_CANCELED, null);
        add.performClick();
        assertEquals(1000, shadowOf(board).getNextStartedActivityForResult().intent.getIntExtra("Mode", 0));
    }

    @Test
    public void aLoneAnyNumberRuleShowsAsAnyNumber() {
        RuleManager.saveRule(app, 0, new ContactRule("Any other number", "-1", 2, 0, 0, "", false), true);
        MainBoard board = Harness.showList();
        assertTrue(Harness.texts(Harness.root(board)).contains("Any number"));
    }

    @Test
    public void aSavedRuleThatCannotBeReadIsLeftOut() {
        prefs.edit().putInt(app.getString(R.string.num_of_rules_key), 1).commit();
        MainBoard board = Harness.showList();
        assertEquals(0, Harness.<ListView>field(board, "exceptionList").getCount());
    }

    @Test
    public void longPressOnANameDeletesThatRuleOrAllOrCancels() {
        saveRule("Alice", "+1-5550100");
        saveRule("Bob", "+1-5550101");
        saveRule("Carol", "+1-5550102");
        MainBoard board = Harness.showList();
        View root = Harness.root(board);

        Harness.text(root, "Bob\n(+1-5550101)").performLongClick();
        board.onBackPressed();
        assertFalse(Harness.texts(root).contains("Delete All"));
        Harness.text(root, "Bob\n(+1-5550101)").performLongClick();
        Harness.text(root, "Delete").performClick();
        Harness.text(root, "Cancel this").performClick();
        // The list is read only after idling the main looper.
        idle();
        assertTrue(Harness.texts(root).contains("Bob\n(+1-5550101)"));
        assertFalse(Harness.texts(root).contains("Delete All"));

        Harness.text(root, "Bob\n(+1-5550101)").performLongClick();
        Harness.text(root, "Delete").performClick();
        Harness.text(root, "Delete this rule").performClick();
        idle();
        List<String> texts = Harness.texts(root);
        assertFalse(texts.contains("Bob\n(+1-5550101)"));
        assertTrue(texts.contains("Alice\n(+1-5550100)") && texts.contains("Carol\n(+1-5550102)"));

        Harness.text(root, "Carol\n(+1-5550102)").performLongClick();
        Harness.text(root, "Delete All").performClick();
        Harness.text(root, "Delete all rules").performClick();
        idle();
        assertFalse(Harness.texts(root).contains("Alice\n(+1-5550100)"));
        assertEquals(0, prefs.getInt(app.getString(R.string.num_of_rules_key), -1));
    }

    @Test
    public void exitAsksAndYesStopsEverything() {
        MainBoard board = Harness.laterStart().get();
        Harness.switchOf(Harness.root(board), "Run Call Manager").performClick();
        // Arms the auto turn off alarm so the exit can be seen cancelling it.
        Harness.text(Harness.root(board), "Automatically turn off at : ").performClick();

        board.findViewById(R.id.action_bar_exit).performClick();
        Intent box = Harness.answer(board, DisplayMsgBox.class, "Yes");
        assertEquals(app.getString(R.string.app_close_warning_msg), box.getStringExtra("displayMessage"));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(Harness.notificationTexts().isEmpty());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertFalse(prefs.getBoolean(app.getString(R.string.app_enabled_key), true));
        assertTrue(board.isFinishing());
    }

    @Test
    public void silentRingerShowsTheTipUnlessTipsAreHidden() {
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        MainBoard board = Harness.laterStart().get();
        Intent tip = shadowOf(board).getNextStartedActivity();
        assertEquals(3, tip.getIntExtra("messageBoxType", 0));
        assertEquals(app.getString(R.string.system_silent_warning_msg), tip.getStringExtra("displayMessage"));

        Harness.reset();
        prefs.edit().putBoolean(app.getString(R.string.hide_tips_key), true).commit();
        board = Harness.laterStart().get();
        assertNull(shadowOf(board).getNextStartedActivity());
    }

    /**
     * Native graphics decode the real image, so the bitmap's size and recycled state are real.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theActionBarKeepsItsBackgroundOnAScreenAsWideAsTheImage() {
        // The 360 x 90 placeholder decodes to 720 x 180 here: the size the bar asks for.
        MainBoard board = Harness.laterStart().get();
        // The bitmap kept in AppState is still full width and not recycled after start, so the bar
        // can still draw it.
        assertEquals(720, AppState.actionBarBackground.getWidth());
        assertFalse(AppState.actionBarBackground.isRecycled());
    }

    @Test
    public void appIconAndTitleOpenAbout() {
        MainBoard board = Harness.laterStart().get();
        for (int id : new int[] {R.id.action_bar_go_back, R.id.action_bar_title}) {
            board.findViewById(id).performClick();
            assertEquals(AboutMe.class.getName(), shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
