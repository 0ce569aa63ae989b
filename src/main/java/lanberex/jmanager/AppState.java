/*
 * Holds process-wide static state that the app's classes share: user option flags, counters,
 * layout sizes, cached graphics and audio objects, and the status fields that VersionChecker's
 * callbacks write. Each value is read and written in place, with no synchronization.
 */
package lanberex.jmanager;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;

import java.util.ArrayList;

public final class AppState {

    static ArrayList<long[]> ruleCounters;

    static boolean appRunning = false;

    static int titleIcon = 0;
    static boolean hideTips = false;

    static boolean useExceptionList = false;
    static boolean notificationsMuted = false;
    static boolean appEnabled = false;
    static boolean muteMessages = false;
    static boolean autoTurnOff = false;

    static int screenWidth;
    static int autoTurnOffMinute = 0;
    static int exitButtonIcon = 0;
    static int thumbButtonIcon = 0;
    static int blockedCount = 0;
    static int autoTurnOffHour = 0;
    static int pendingCount = 0;
    static int savedCount;

    static int unitCellSize = 60;
    static int cellSizeX;
    static int cellSizeY;

    static float ratio = 0.6f;

    /**
     * Name of the SharedPreferences file that RuleManager uses to read and write every stored
     * rule.
     */
    static String prefsName = "jmanager_user_data";

    static int displayHeight;
    static int screenHeight;
    static boolean animationFailed = false;

    static Bitmap actionBarBackground;
    static AnimationDrawable animation;
    static AudioManager audioManager;

    /**
     * loading, cancelled, hasError, lastError and versionCode are written by VersionChecker. Once
     * cancelled is true, its callbacks leave them alone.
     */
    static boolean loading = false;
    static boolean cancelled = false;
    static boolean hasError = false;
    static String lastError = "";

    static int versionCode = 0;
    static boolean ringerMuted = false;

    static int appIcon;
    static int goBackIcon;
    static int logoIcon;

    static boolean muteCalls = true;

    static float smallScale = 0.75f;
    static float mediumScale = 1.2f;
    static float largeScale = 1.5f;
    static float xLargeScale = 2f;

    /**
     * Builds one zero-filled long[3] for each rule in RuleManager's in-memory list, so it must run
     * after that list is filled. An empty list gives an empty ruleCounters.
     */
    public static void initCounters() {

        ruleCounters = new ArrayList<>();

        for (int i = 0; i < RuleManager.getRuleCount(); i++) {
            ruleCounters.add(new long[3]); // one counter array per rule
        }

    }

    // derived cell sizes: double and one-and-a-third of the unit cell
    public static void calculateCellSizes() {
        // With the default unitCellSize of 60 this gives 120 by 80. The integer division
        // truncates, so 61 gives 122 by 81.
        cellSizeX = unitCellSize * 2;
        cellSizeY = unitCellSize + (unitCellSize / 3);
    }

}
