package lanberex.jmanager;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;

import java.util.ArrayList;

/**
 * Holds process-wide shared state as static fields. Every value is lost when the process ends,
 * apart from what is stored under prefsName.
 */
public final class AppState {

    static ArrayList<long[]> ruleCounters;

    static boolean serviceRunning = false;

    static int lastCallTime = 0;
    static boolean smsReceived = false;

    static boolean dialing = false;
    static boolean ringing = false;
    static boolean blocking = false;
    static boolean muted = false;
    static boolean pendingCheck = false;

    static int ringerMode;
    static int attemptCount = 0;
    static int mutedCalls = 0;
    static int mutedSms = 0;
    static int blockedCount = 0;
    static int retryCount = 0;
    static int pendingCount = 0;
    static int savedCount;

    static int baseDelay = 60;
    static int longDelay;
    static int mediumDelay;

    static float ratio = 0.6f;

    /**
     * All SharedPreferences reads and writes in RuleManager use this file name, so renaming it
     * loses every stored rule.
     */
    static String prefsName = "jmanager_user_data";

    static int savedVolume;
    static int maxVolume;
    static boolean ringerMuted = false;

    static Bitmap iconBitmap;
    static AnimationDrawable animation;
    static AudioManager audioManager;

    static boolean loading = false;
    static boolean cancelled = false;
    static boolean hasError = false;
    static String lastError = "";

    static int versionCode = 0;
    static boolean notified = false;

    static int minuteUsed;
    static int backButtonImage;
    static int logoImage;

    static boolean enabled = true;

    static float smallScale = 0.75f;
    static float mediumScale = 1.2f;
    static float largeScale = 1.5f;
    static float xLargeScale = 2f;

    /**
     * The counter list has one entry per cached rule, so it must be built after the rules are
     * loaded. If rules are added or removed later, the list is no longer aligned with them until
     * this runs again.
     */
    public static void initCounters() {

        ruleCounters = new ArrayList<>();

        for (int i = 0; i < RuleManager.getRuleCount(); i++) {
            // Each entry has three long slots, all starting at 0.
            ruleCounters.add(new long[3]); // one counter array per rule
        }

    }

    // derived delays: double and one-and-a-third of the base delay
    public static void computeDelays() {
        longDelay = baseDelay * 2;
        mediumDelay = baseDelay + (baseDelay / 3);
    }

}
