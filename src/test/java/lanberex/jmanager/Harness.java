package lanberex.jmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the tests: a fresh app state, the user's launch, and reading the screen. */
final class Harness {

    /** Holds the app's background tasks (the update check) until a test runs them. */
    static PausedExecutorService background;

    private Harness() {
    }

    /** The app's static state as a new process has it. */
    static void reset() {
        // These fields are static and outlive each test's activity, so each one is set back to a
        // new process's value here.
        AppState.ruleCounters = null;
        AppState.appRunning = false;
        AppState.titleIcon = 0;
        AppState.hideTips = false;
        AppState.useExceptionList = false;
        AppState.notificationsMuted = false;
        AppState.appEnabled = false;
        AppState.muteMessages = false;
        AppState.autoTurnOff = false;
        AppState.autoTurnOffMinute = 0;
        AppState.exitButtonIcon = 0;
        AppState.thumbButtonIcon = 0;
        AppState.autoTurnOffHour = 0;
        AppState.unitCellSize = 60;
        AppState.animationFailed = false;
        AppState.actionBarBackground = null;
        AppState.animation = null;
        AppState.audioManager = null;
        AppState.loading = false;
        AppState.cancelled = false;
        AppState.hasError = false;
        AppState.lastError = "";
        AppState.versionCode = 0;
        AppState.ringerMuted = false;
        AppState.appIcon = 0;
        AppState.muteCalls = true;
        RuleManager.clearCache();
        try {
            // The field is private, so it is cleared through reflection; the next RuleManager use
            // then starts as in a new process.
            Field initialized = RuleManager.class.getDeclaredField("initialized");
            initialized.setAccessible(true);
            initialized.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Each reset makes a new executor, so tasks an earlier test queued never run in this one.
        holdBackground();
    }

    /** From now on the app's background tasks wait in {@link #background}; earlier ones never run. */
    static void holdBackground() {
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Runs the background tasks waiting so far, on their own thread, as Android would. While they
     * run the main thread delivers what they post unless {@code answering} is false, as when the
     * database gives no answer; their results are delivered at the end.
     */
    static void runBackground(boolean answering) throws InterruptedException {
        // Runs on its own thread so that a task can wait for something posted to the main thread
        // while the loop below idles that thread.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                background.runAll();
            }
        });
        worker.start();
        // With answering false, posts only queue up while the worker lives; the final idle below
        // delivers them. Each join waits at most 20 ms before checking again.
        while (worker.isAlive()) {
            if (answering) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            worker.join(20);
        }
        // Delivers the tasks' results and anything they posted after the last turn of the loop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user accepts the three permissions MainBoard asks for. */
    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    /** MainBoard as the launcher starts it after the first run, with the permissions granted. */
    static ActivityController<MainBoard> laterStart() {
        grantPermissions();
        // commit writes before returning, so the flag is stored before the activity reads it.
        app().getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE).edit()
                .putBoolean(app().getString(R.string.first_run_key), false).commit();
        return launch();
    }

    /** MainBoard's main screen after a later start, on, with its exception list shown. */
    static MainBoard showList() {
        MainBoard board = laterStart().get();
        switchOf(root(board), "Run Call Manager").performClick();
        switchOf(root(board), "Exception List").performClick();
        // Runs what the clicks posted, so the list is filled before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return board;
    }

    /** MainBoard as the launcher starts it, shown with the window's focus. */
    static ActivityController<MainBoard> launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() creates, starts, resumes and shows the activity; the focus change then completes
        // the launch as the launcher would.
        return Robolectric.buildActivity(MainBoard.class, launch).setup().windowFocusChanged(true);
    }

    /**
     * Opens the screen the activity started for a result, taps the button with this text there
     * and hands the result back, as Android does. Returns the intent the screen was started with.
     */
    static Intent answer(Activity parent, Class<? extends Activity> screen, String button) {
        // This also removes the intent from the queue, so each call answers the next screen
        // started. The parent must have started one.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        Activity opened = Robolectric.buildActivity(screen, started.intent).setup().get();
        text(opened.getWindow().getDecorView(), button).performClick();
        // Delivers the screen's result code and intent to the parent's onActivityResult.
        shadowOf(parent).receiveResult(started.intent, shadowOf(opened).getResultCode(),
                shadowOf(opened).getResultIntent());
        return started.intent;
    }

    /** The texts of the app's notification, or an empty list when none is posted. */
    static List<String> notificationTexts() {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification the app posts under id 9876.
        return texts(shadowOf(manager).getNotification(9876));
    }

    /** The texts a notification shows, or an empty list for none. */
    static List<String> texts(Notification notification) {
        if (notification == null) {
            return new ArrayList<>();
        }
        // The notification must have a custom content view; it is inflated into a throwaway
        // FrameLayout so its texts can be read.
        return texts(notification.contentView.apply(app(), new FrameLayout(app())));
    }

    /** A private field of the screen, read as the tests need to see it. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // Looks only in the runtime class itself, not its superclasses. A T that does not
            // match the field fails with a ClassCastException where the caller assigns it.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen's whole view tree. */
    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The switch beside this label on MainBoard. */
    static CompoundButton switchOf(View root, String label) {
        // Relies on the layout: the label and its switch share a parent, and the switch is child
        // 1.
        return (CompoundButton) ((ViewGroup) text(root, label).getParent()).getChildAt(1);
    }

    /** The texts shown under the view, in screen order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, null);
        return texts;
    }

    /** The shown TextView with this text. */
    static TextView text(View root, String text) {
        return textStarting(root, text, true);
    }

    /** The shown TextView whose text starts with this. */
    static TextView textStarting(View root, String start) {
        return textStarting(root, start, false);
    }

    private static TextView textStarting(View root, String text, boolean whole) {
        // Takes the first match in depth-first order, skipping views that are not visible. A
        // failure lists every text shown.
        List<TextView> found = new ArrayList<>();
        collect(root, new ArrayList<String>(), found);
        for (TextView view : found) {
            String shown = view.getText().toString();
            if (whole ? shown.equals(text) : shown.startsWith(text)) {
                return view;
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + texts(root));
    }

    /** The shown ImageView drawing this resource. */
    static ImageView image(View view, int resId) {
        // A view that is not visible hides its whole subtree, as in collect.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == resId) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = image(((ViewGroup) view).getChildAt(i), resId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts, List<TextView> views) {
        // Only the view's own visibility flag is checked. Subclasses of TextView, such as buttons
        // and switches, are collected too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
            if (views != null) {
                views.add((TextView) view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, views);
            }
        }
    }
}
