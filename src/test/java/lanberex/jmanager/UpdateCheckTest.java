/*
 * Robolectric tests of the app's update check, where a JSON file named by the "jmanager.database"
 * system property stands in for the version store and is rewritten per test in a temporary folder.
 * Each test starts MainBoard or UpdateVersion, runs the queued background work through Harness,
 * then reads the next started activity from the shadow application or the texts on screen. The
 * About screen is reached from the action bar's go-back view, and its "Check for update" text
 * opens UpdateVersion. Harness is reset before each test and the property is cleared after, so no
 * database path carries over.
 */
package lanberex.jmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UpdateCheckTest {

    private static final String EXPIRED = "This version of Call Manager has expired. Please check for the"
            + " updates & download the latest version today.";
    private static final String UP_TO_DATE = "This version of Call Manager is up-to-date. No further update is"
            + " available at present.";
    /**
     * Update opens this link while activity checks are off; once only WEB resolves to an activity,
     * the last test expects WEB instead.
     */
    private static final String MARKET = "market://details?id=lanberex.jmanager";
    private static final String WEB = "http://play.google.com/store/apps/details?id=lanberex.jmanager";

    /**
     * Gives each test a fresh directory, removed afterwards, so database.json never survives from
     * an earlier test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        Harness.reset();
        app = Harness.app();
    }

    @After
    public void tearDown() {
        // Static AppState fields are not touched here, so tests that depend on them set them
        // themselves.
        System.clearProperty("jmanager.database");
    }

    /** The database file holds this text; null leaves the named file missing. */
    private void database(String json) throws Exception {
        File file = new File(folder.getRoot(), "database.json");
        if (json != null) {
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
        // The property is set even for null, so the read then fails on a missing file rather than
        // on an unset path; a second call in one test rewrites the same file.
        System.setProperty("jmanager.database", file.getPath());
    }

    /**
     * version("19") gives {"appTable": {"versionCode": 19}}; the code goes in raw, so
     * version("\"19\"") stores a JSON string instead of a number.
     */
    private static String version(String code) {
        return "{\"appTable\": {\"versionCode\": " + code + "}}";
    }

    /**
     * Consumes the next started intent, checks that it targets the expected screen, then builds
     * that screen from the same intent so it sees what the app sent.
     */
    private <T extends Activity> T open(Class<T> screen) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** MainBoard's start, its own check left out, then the About screen from the app icon. */
    private AboutMe about() {
        MainBoard board = Harness.laterStart().get();
        Harness.holdBackground();
        // Clicking this view is what must start AboutMe; open fails otherwise.
        board.findViewById(R.id.action_bar_go_back).performClick();
        return open(AboutMe.class);
    }

    /**
     * Returns the update screen before any background work has run, so callers can inspect the
     * progress state first.
     */
    private UpdateVersion checkFromAbout() {
        Harness.text(Harness.root(about()), "Check for update").performClick();
        return open(UpdateVersion.class);
    }

    @Test
    public void startOpensTheUpdateScreenOnlyForANewerVersion() throws Exception {
        // Code 18, code 19 as a string, unparsable JSON and a missing file must each start
        // nothing; json is the assert message, so a failure names its case.
        for (String json : new String[] {version("18"), version("\"19\""), "{", null}) {
            Harness.reset();
            database(json);
            Harness.laterStart();
            Harness.runBackground(true);
            assertNull(json, shadowOf(app).getNextStartedActivity());
        }
        Harness.reset();
        database(version("19"));
        Harness.laterStart();
        Harness.runBackground(true);
        UpdateVersion update = open(UpdateVersion.class);
        assertTrue(Harness.texts(Harness.root(update)).containsAll(java.util.Arrays.asList(EXPIRED, "Cancel", "Update")));
    }

    @Test
    public void noAnswerWithinTenSecondsOpensNothing() throws Exception {
        database(version("19"));
        Harness.laterStart();
        // The same newer code that opens the update screen above starts nothing when runBackground
        // is given false.
        Harness.runBackground(false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aboutShowsItsTextLinkNameAndLogoAndTheRoundButtonCloses() {
        AboutMe about = about();
        View root = Harness.root(about);
        assertTrue(Harness.texts(root).containsAll(java.util.Arrays.asList("About this app...",
                "Enjoy Call Manager !", "email : developer@mail.example")));
        // Runs pending main-thread work, including layout, before the logo's width is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(Harness.image(root, R.mipmap.jmanager_logo).getWidth() > 0);

        TextView info = Harness.textStarting(root, "Hey you !");
        Spanned text = (Spanned) info.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span in the text starting "Hey you !" must cover exactly "here", and
        // clicking it views the policy page.
        assertEquals("here", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(info);
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://policy.example/p/privacy-policy.html", policy.getDataString());

        Harness.image(root, R.mipmap.button_thumb).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void checkForUpdateShowsProgressThenUpToDateOrExpired() throws Exception {
        database(version("18"));
        UpdateVersion update = checkFromAbout();
        assertTrue(Harness.texts(Harness.root(update)).contains("Checking for updates..."));
        ImageView progress = Harness.field(update, "progressIcon");
        // The progress animation must already run before the background check is let go.
        assertTrue(((AnimationDrawable) progress.getBackground()).isRunning());
        Harness.runBackground(true);
        assertTrue(Harness.texts(Harness.root(update)).contains(UP_TO_DATE));
        assertFalse(Harness.texts(Harness.root(update)).contains("Update"));

        // Rewrites the same file; a second trip through About opens a new UpdateVersion that reads
        // code 19.
        database(version("19"));
        update = checkFromAbout();
        Harness.runBackground(true);
        assertTrue(Harness.texts(Harness.root(update)).contains(EXPIRED));
        assertTrue(Harness.text(Harness.root(update), "Update").isShown());
    }

    @Test
    public void anUnreadableDatabaseShowsTheErrorOrNoInternet() throws Exception {
        database(null);
        UpdateVersion update = checkFromAbout();
        Harness.runBackground(true);
        TextView message = Harness.textStarting(Harness.root(update), "Unable to get the version code due to some network error.");
        // A missing file gives the network error text in red while a network is active.
        assertEquals(app.getColor(R.color.red), message.getCurrentTextColor());

        // With no active network the same missing file yields the no-internet string instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        update = checkFromAbout();
        Harness.runBackground(true);
        assertTrue(Harness.texts(Harness.root(update)).contains(app.getString(R.string.no_internet_error_msg)));
    }

    @Test
    public void closingWhileTheCheckWaitsLetsItEndQuietly() throws Exception {
        database(version("18"));
        Harness.text(Harness.root(about()), "Check for update").performClick();
        ActivityController<UpdateVersion> update = Robolectric.buildActivity(UpdateVersion.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // The background work runs on its own thread so the main thread can close the screen while
        // the check is still loading; the loop below waits until AppState.loading is set.
        Thread check = new Thread(Harness.background::runAll);
        check.start();
        while (!AppState.loading) {
            Thread.sleep(10);
        }
        Harness.text(Harness.root(update.get()), "Close").performClick();
        assertTrue(update.get().isFinishing());
        update.pause().stop().destroy();
        check.join();
        // Delivers anything the finished check posted to the main thread after the screen was
        // destroyed; it must start nothing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateOpensTheStorePageAndTheOtherButtonsClose() throws Exception {
        // Sets the static state directly, so UpdateVersion built without an intent offers the
        // update for code 19.
        AppState.appRunning = true;
        AppState.versionCode = 19;
        UpdateVersion update = Robolectric.buildActivity(UpdateVersion.class).setup().get();
        // Back is ignored on this screen; only its buttons close it.
        update.onBackPressed();
        assertFalse(update.isFinishing());
        Harness.text(Harness.root(update), "Update").performClick();
        assertEquals(MARKET, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(update.isFinishing());

        // From here startActivity only succeeds for intents that resolve, and only the web address
        // is registered, so the market link is not the one opened.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
        update = Robolectric.buildActivity(UpdateVersion.class).setup().get();
        Harness.text(Harness.root(update), "Update").performClick();
        assertEquals(WEB, shadowOf(app).getNextStartedActivity().getDataString());

        update = Robolectric.buildActivity(UpdateVersion.class).setup().get();
        Harness.text(Harness.root(update), "Cancel").performClick();
        assertTrue(update.isFinishing());
    }
}
