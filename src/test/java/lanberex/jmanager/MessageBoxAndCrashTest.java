/*
 * Robolectric tests for the message box screen, the crash screen and state restore after the
 * process is rebuilt. Each test builds activities from intents and finds widgets by their text
 * through Harness helpers. It then clicks them and checks result codes, finishing state, started
 * intents and the static fields of AppState. The crash test puts a recording default
 * uncaught-exception handler in place before app.onCreate() and restores the previous one after
 * the crashing thread ends.
 */
package lanberex.jmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * Every test here runs on a phone-sized screen of 360 by 640 dp at xhdpi density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessageBoxAndCrashTest {

    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() {
        Harness.reset();
        app = Harness.app();
        // The audio service is read to set the ringer mode and to check whether streams are muted.
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The box as a screen starts it, with the app running. */
    private DisplayMsgBox box(Integer type) {
        Intent intent = new Intent(app, DisplayMsgBox.class).putExtra("displayMessage", "Hello");
        // With a null type no messageBoxType extra is sent, so the box uses its own default; the
        // first test expects an OK button in that case.
        if (type != null) {
            intent.putExtra("messageBoxType", type);
        }
        return Robolectric.buildActivity(DisplayMsgBox.class, intent).setup().get();
    }

    /**
     * Opens a box and checks that the message is shown. It clicks the button with the given label,
     * requires that click to finish the box, and returns the result code the box set.
     */
    private int answer(Integer type, String button) {
        DisplayMsgBox box = box(type);
        assertTrue(Harness.texts(Harness.root(box)).contains("Hello"));
        Harness.text(Harness.root(box), button).performClick();
        assertTrue(box.isFinishing());
        return shadowOf(box).getResultCode();
    }

    @Test
    public void messageBoxesAnswerWithTheirButtons() {
        // This is set before any box is built; the last test shows that a box built without it
        // shows the autokill dialog instead of the message.
        AppState.appRunning = true;
        assertEquals(Activity.RESULT_OK, answer(null, "OK"));
        assertEquals(Activity.RESULT_OK, answer(1, "OK"));
        // Type 2 offers Yes and No: Yes answers RESULT_OK and No answers RESULT_CANCELED.
        assertEquals(Activity.RESULT_OK, answer(2, "Yes"));
        assertEquals(Activity.RESULT_CANCELED, answer(2, "No"));
    }

    @Test
    public void hidingTheSilentRingerTipIsStoredAndKeptAtTheNextStart() {
        // With a silent ringer, a later start of MainBoard opens the tip box as its next started
        // activity.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        MainBoard board = Harness.laterStart().get();
        Intent tip = shadowOf(board).getNextStartedActivity();
        DisplayMsgBox box = Robolectric.buildActivity(DisplayMsgBox.class, tip).setup().get();
        // The tick must come before OK so that the choice is stored when the box closes.
        Harness.text(Harness.root(box), "Do not show this message again.").performClick();
        Harness.text(Harness.root(box), "OK").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(box).getResultCode());

        // After a reset and a new later start, no activity is started, so the hidden choice was
        // stored and read back.
        Harness.reset();
        board = Harness.laterStart().get();
        assertNull(shadowOf(board).getNextStartedActivity());
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashScreenWhichUnmutesAndCloses() throws Exception {
        // Seven frames are made but only the first five go into the expected text, so the message
        // keeps five frames. Each frame's toString is appended right after the header line with no
        // separator between frames.
        StackTraceElement[] frames = new StackTraceElement[7];
        StringBuilder expected = new StringBuilder("java.lang.IllegalStateException: boom\n");
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new StackTraceElement("lanberex.jmanager.Frame", "m" + i, "Frame.java", i);
            if (i < 5) {
                expected.append(frames[i]);
            }
        }
        final IllegalStateException crash = new IllegalStateException("boom");
        crash.setStackTrace(frames);
        // The app starts under Android's own handler, which closes the app after a crash.
        final Throwable[] closed = new Throwable[1];
        // The current handler is kept so it can be put back after the crash.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                closed[0] = error;
            }
        });
        // onCreate runs after the recording handler is in place. The assertions below expect the
        // app to start LastBreath and still pass the error on to that handler.
        app.onCreate();
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw crash;
            }
        });
        crashing.start();
        // Joining waits until the handlers have run before anything is checked.
        crashing.join();
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(crash, closed[0]);

        // The crash screen is started through the Application context, so it is read from the
        // app's shadow.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LastBreath.class.getName(), opened.getComponent().getClassName());
        assertEquals(expected.toString(), opened.getStringExtra("errorMessage"));

        // Ring and music are muted first, so the check below shows that LastBreath unmutes both.
        for (int stream : new int[] {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC}) {
            audio.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0);
        }
        LastBreath screen = Robolectric.buildActivity(LastBreath.class, opened).setup().get();
        assertTrue(Harness.texts(Harness.root(screen)).contains("Fatal Error"));
        // The body text starts with the fixed sentence and ends with a blank line followed by the
        // trace.
        assertTrue(Harness.textStarting(Harness.root(screen), "A fatal error has occurred").getText().toString()
                .endsWith("\n\n" + expected));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING) || audio.isStreamMute(AudioManager.STREAM_MUSIC));
        Harness.text(Harness.root(screen), "Close").performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScreenRecreatedFromItsBundleGetsTheAppStateBack() {
        MainBoard board = Harness.laterStart().get();
        // Clicking the action bar title opens the AboutMe screen.
        board.findViewById(R.id.action_bar_title).performClick();
        Intent about = shadowOf(app).getNextStartedActivity();
        ActivityController<AboutMe> shown = Robolectric.buildActivity(AboutMe.class, about).setup();
        Bundle saved = new Bundle();
        shown.saveInstanceState(saved);
        // These are the sizes computed during the first start; the recreated screen must bring
        // back the same values.
        int[] sizes = {AppState.screenWidth, AppState.screenHeight, AppState.unitCellSize, AppState.cellSizeX};

        Harness.reset();
        // Setup is given the saved bundle, as when Android rebuilds the screen in a new process.
        AboutMe recreated = Robolectric.buildActivity(AboutMe.class, about).setup(saved).get();
        assertTrue(AppState.appRunning);
        // Comparing the arrays as strings gives a readable message when they differ.
        assertEquals(Arrays.toString(sizes), Arrays.toString(new int[] {AppState.screenWidth,
                AppState.screenHeight, AppState.unitCellSize, AppState.cellSizeX}));
        assertEquals(R.mipmap.jmanager_icon, AppState.appIcon);
        assertTrue(Harness.image(Harness.root(recreated), R.mipmap.button_thumb).isShown());
        assertFalse(recreated.isFinishing());
    }

    @Test
    public void aScreenOpenedInARebuiltProcessWithoutStateSaysSoAndCloses() {
        // The loop runs twice, once pressing the positive button and once cancelling the dialog,
        // with 0 marking the cancel case; both paths must finish the box.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, 0}) {
            Harness.reset();
            // AppState.appRunning is not set here, unlike in the first test, and the box shows the
            // autokill dialog.
            DisplayMsgBox box = box(1);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.android_autokill_error_title), shadowOf(dialog).getTitle().toString());
            if (button == 0) {
                dialog.cancel();
            } else {
                dialog.getButton(button).performClick();
            }
            // Idling the main looper runs the dialog callbacks before the finishing check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(box.isFinishing());
        }
    }
}
