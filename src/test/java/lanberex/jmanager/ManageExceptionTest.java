/*
 * Drives the rule editor as a user would and checks what it stores through RuleManager. add opens
 * MainBoard's list once per test and taps its add button, openedEditor builds the editor from the
 * intent MainBoard started, and finish hands the editor's result code back and lets the list
 * reload. pick taps the contacts image, checks the picker intent and returns a URI from
 * FakeContacts, which setUp registers under the contacts authority. The SIM country is set so that
 * numbers without a country code get one.
 */
package lanberex.jmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ManageExceptionTest {

    /**
     * Leading texts of the two target options: a picked contact, or any number not listed.
     */
    private static final String CHOOSE = "Choose a contact to add: ";
    private static final String ANY = "Any number not in Exception List";

    private Application app;
    private SharedPreferences prefs;
    private MainBoard board;

    @Before
    public void setUp() {
        Harness.reset();
        app = Harness.app();
        prefs = app.getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);
        // Registered anew for each test, so its onCreate empties the contacts left by earlier
        // tests.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
    }

    /** The editor MainBoard opened last, as Android starts it. */
    private ManageException openedEditor() {
        // Peeks rather than takes the started intent, so finish can still take it from the queue
        // to hand back the result.
        return Robolectric.buildActivity(ManageException.class,
                shadowOf(board).peekNextStartedActivityForResult().intent).setup().get();
    }

    private ManageException add() {
        // MainBoard is built once per test, so later adds reuse it and its saved rules.
        if (board == null) {
            board = Harness.showList();
        }
        Harness.<View>field(board, "addButton").performClick();
        return openedEditor();
    }

    /** Hands the editor's result to MainBoard and lets its list reload. */
    private void finish(ManageException editor) {
        ShadowActivity.IntentForResult started = shadowOf(board).getNextStartedActivityForResult();
        // Only the result code goes back, with no data; advancing the looper a second lets the
        // list's reload run.
        shadowOf(board).receiveResult(started.intent, shadowOf(editor).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void click(Activity activity, String text) {
        Harness.textStarting(Harness.root(activity), text).performClick();
    }

    /** Taps the arrow in the text of the option that starts with this. */
    private static void tap(Activity activity, String option, String arrow, int times) {
        for (int i = 0; i < times; i++) {
            TextView view = Harness.textStarting(Harness.root(activity), option);
            Spanned text = (Spanned) view.getText();
            // Finds the arrow's index in the option's text and fires the clickable span covering
            // that one character, once per repeat.
            int at = text.toString().indexOf(arrow);
            text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(view);
        }
    }

    private void pick(ManageException editor, Uri contact) {
        Harness.image(Harness.root(editor), R.mipmap.button_contacts).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        assertEquals(3000, picker.requestCode);
        // Hands back the contact URI as the system picker would, as the result's data.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
    }

    @Test
    public void addsAContactRuleWithNormalizedNumbersShownInTheList() {
        ManageException editor = add();
        assertFalse(Harness.text(Harness.root(editor), "Save").isEnabled());
        pick(editor, FakeContacts.add("7", "Alice", "(555) 010-0100", "0555 0101", "+1 555 0102",
                "+44 20 7946 0000", "ext"));
        // Traced from the picks: (555) 010-0100 becomes +1-5550100100, 0555 0101 drops its leading
        // 0 to +1-5550101, +1 555 0102 keeps +1, the +44 number loses its spaces, and ext, with no
        // digits, is left out.
        String numbers = "+1-5550100100, +1-5550101, +1-5550102, +442079460000";
        // The editor shows the first 27 characters of the numbers and then ..., while the list
        // shows 31.
        assertTrue(Harness.texts(Harness.root(editor)).contains("Alice\n(" + numbers.substring(0, 27) + "...)"));
        assertTrue(Harness.text(Harness.root(editor), "Save").isEnabled());

        click(editor, "Save");
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(1, prefs.getInt(app.getString(R.string.num_of_rules_key), 0));
        assertEquals(numbers, RuleManager.loadRule(app, 1).getContactNumberDisplay());
        // The rule lands in slot 1, and the default action stores type 1.
        assertEquals(1, RuleManager.loadRule(app, 1).getRuleType());
        finish(editor);
        assertTrue(Harness.texts(Harness.root(board)).contains("Alice\n(" + numbers.substring(0, 31) + "...)"));
    }

    @Test
    public void aContactWithoutAUsableNumberIsRefused() {
        ManageException editor = add();
        pick(editor, FakeContacts.add("8", "Nobody", "ext"));
        Intent box = shadowOf(editor).getNextStartedActivity();
        assertEquals(app.getString(R.string.no_valid_phone_number_msg), box.getStringExtra("displayMessage"));
        // text throws when nothing shows this text, so this checks the choose option is still
        // there.
        Harness.text(Harness.root(editor), CHOOSE);
        assertFalse(Harness.text(Harness.root(editor), "Save").isEnabled());
    }

    @Test
    public void anyNumberRuleStaysLastAndCanBeSavedOnce() {
        ManageException editor = add();
        CompoundButton any = (CompoundButton) Harness.text(Harness.root(editor), ANY);
        any.performClick();
        assertTrue(Harness.text(Harness.root(editor), "Save").isEnabled());
        click(editor, "Save");
        finish(editor);
        assertEquals("-1", RuleManager.loadRule(app, 1).getContactNumberDisplay());
        assertEquals("Any other number", RuleManager.loadRule(app, 1).getContactName());

        editor = add();
        assertFalse(Harness.text(Harness.root(editor), ANY).isEnabled());
        pick(editor, FakeContacts.add("9", "Bob", "555 0103"));
        click(editor, "Save");
        finish(editor);
        assertEquals("Bob", RuleManager.loadRule(app, 1).getContactName());
        assertEquals("-1", RuleManager.loadRule(app, 2).getContactNumberDisplay());
        assertEquals(2, prefs.getInt(app.getString(R.string.num_of_rules_key), 0));
    }

    @Test
    public void actionsStoreTheirTypeAndCountsWithinTheirBounds() {
        ManageException editor = add();
        click(editor, ANY);
        // With the any-number target the SMS action is disabled.
        assertFalse(Harness.textStarting(Harness.root(editor), "Mute the call, send one SMS").isEnabled());
        click(editor, "Mute first \u25c0");
        tap(editor, "Mute first \u25c0", "\u25c0", 1);
        // The call count is capped: one left tap and twelve right taps end at 9, stored with type
        // 3.
        tap(editor, "Mute first \u25c0", "\u25b6", 12);
        assertTrue(Harness.textStarting(Harness.root(editor), "Mute first \u25c0 9 call(s)").isShown());
        click(editor, "Save");
        ContactRule rule = RuleManager.loadRule(app, 1);
        assertEquals(3, rule.getRuleType());
        assertEquals(9, rule.getRuleMuteCount());

        RuleManager.resetStoredRules(app);
        editor = add();
        click(editor, ANY);
        click(editor, "Mute first call, but ring");
        tap(editor, "Mute first call, but ring", "\u25c0", 1);
        tap(editor, "Mute first call, but ring", "\u25b6", 1000);
        assertTrue(Harness.textStarting(Harness.root(editor), "Mute first call, but ring").getText().toString()
                .endsWith("\u25c0 999 minute(s) \u25b6 "));
        // The minutes cap at 999 after a thousand right taps; 899 left taps then give 999 - 899 =
        // 100, stored with type 4.
        tap(editor, "Mute first call, but ring", "\u25c0", 899);
        click(editor, "Save");
        rule = RuleManager.loadRule(app, 1);
        assertEquals(4, rule.getRuleType());
        assertEquals(100, rule.getRuleMinuteCount());

        for (String action : new String[] {"Mute all calls from", "Ring all calls from"}) {
            // Rules are cleared on each pass so each save lands in slot 1; mute all calls stores
            // type 2, ring all calls type 1.
            RuleManager.resetStoredRules(app);
            editor = add();
            click(editor, ANY);
            click(editor, action);
            click(editor, "Save");
            assertEquals(action.startsWith("Mute") ? 2 : 1, RuleManager.loadRule(app, 1).getRuleType());
        }
    }

    @Test
    public void editFillsTheFormAndSaveOverwritesTheSlot() {
        RuleManager.saveRule(app, 0, new ContactRule("Alice", "+1-5550100", 1, 0, 0, "", false), true);
        RuleManager.saveRule(app, 0, new ContactRule("Bob", "+1-5550101", 3, 4, 0, "", false), true);
        board = Harness.showList();
        ((ViewGroup) Harness.textStarting(Harness.root(board), "Bob").getParent()).getChildAt(1).performClick();
        ManageException editor = openedEditor();
        assertEquals(2000, editor.getIntent().getIntExtra("Mode", 0));
        assertTrue(Harness.texts(Harness.root(editor)).contains("Bob\n(+1-5550101)"));
        assertTrue(((CompoundButton) Harness.textStarting(Harness.root(editor), "Mute first \u25c0 4 call(s)")).isChecked());
        assertTrue(Harness.text(Harness.root(editor), "Save").isEnabled());

        click(editor, "Mute all calls from");
        click(editor, "Save");
        finish(editor);
        assertEquals(2, prefs.getInt(app.getString(R.string.num_of_rules_key), 0));
        assertEquals(2, RuleManager.loadRule(app, 2).getRuleType());
        assertEquals("Bob", RuleManager.loadRule(app, 2).getContactName());
    }

    @Test
    public void saveNeedsACompleteTarget() {
        ManageException editor = add();
        TextView save = Harness.text(Harness.root(editor), "Save");
        click(editor, ANY);
        assertTrue(save.isEnabled());
        click(editor, CHOOSE);
        assertFalse(save.isEnabled());
        pick(editor, FakeContacts.add("5", "Carol", "555 0104"));
        assertTrue(save.isEnabled());
    }

    @Test
    public void backAndCancelReturnCanceledAndExitMakesMainBoardQuit() {
        ManageException editor = add();
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        finish(editor);

        editor = add();
        click(editor, "Cancel this");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        finish(editor);

        editor = add();
        editor.findViewById(R.id.action_bar_exit).performClick();
        Harness.answer(editor, DisplayMsgBox.class, "Yes");
        assertEquals(7777, shadowOf(editor).getResultCode());
        finish(editor);
        assertTrue(board.isFinishing());
    }

    @Test
    public void withoutContactsPermissionTheEditorClosesAtOnce() {
        board = Harness.showList();
        // Revoked after the list is up, so only the editor meets the missing permission; it
        // finishes at once with a canceled result.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        ManageException editor = add();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }
}
