/*
 * Robolectric tests for RuleManager's storage and lookup. The first two tests work through shared
 * preferences: saving, deleting and resetting change the stored rule count and the rules in slots
 * 1 to that count, and a flag records whether an any-number rule is stored. The last test uses the
 * in-memory addRule list and findRuleIndex, which takes a number as a digits-only long.
 */
package lanberex.jmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuleManagerTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Harness.reset();
        app = Harness.app();
        prefs = app.getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Slot 0 appends a new rule, and saveRule must report success.
     */
    private void add(String name, String number) {
        assertTrue(RuleManager.saveRule(app, 0, new ContactRule(name, number, 1, 0, 0, "", false), true));
    }

    private int count() {
        // -1 is returned when no count has been stored at all.
        return prefs.getInt(app.getString(R.string.num_of_rules_key), -1);
    }

    private boolean anySaved() {
        return prefs.getBoolean(app.getString(R.string.rules_any_number_option_saved_key), false);
    }

    /** The names in slots 1 to the stored count. */
    private String names() {
        StringBuilder names = new StringBuilder();
        for (int slot = 1; slot <= count(); slot++) {
            names.append(RuleManager.loadRule(app, slot).getContactName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void rulesTakeSlotsOneToTheCountAndDeleteShiftsTheLaterOnesUp() {
        add("A", "+1-1");
        add("B", "+1-2");
        add("C", "+1-3");
        assertEquals("A B C", names());

        // Deleting slot 1 moves B and C up to slots 1 and 2, and deleting slot 2 then removes C.
        assertTrue(RuleManager.deleteRule(app, 1));
        assertEquals("B C", names());
        assertTrue(RuleManager.deleteRule(app, 2));
        assertEquals("B", names());

        assertTrue(RuleManager.resetStoredRules(app));
        assertEquals(0, count());
    }

    @Test
    public void theAnyNumberRuleIsKeptLast() {
        add("A", "+1-1");
        // The any-number rule is saved second but is listed last once B is added.
        add("Any", "-1");
        add("B", "+1-2");
        assertEquals("A B Any", names());
        assertTrue(anySaved());

        // Edited into the first slot, it moves to the end.
        RuleManager.saveRule(app, 3, new ContactRule("C", "+1-3", 1, 0, 0, "", false), true);
        // Overwriting slot 3, which held the any-number rule, with C clears the flag.
        assertFalse(anySaved());
        // Saving the any-number rule into slot 1 replaces A and puts it last, giving B C Any.
        RuleManager.saveRule(app, 1, new ContactRule("Any", "-1", 2, 0, 0, "", false), true);
        assertEquals("B C Any", names());
        assertTrue(anySaved());

        // Deleting the last slot removes the any-number rule and clears the flag.
        assertTrue(RuleManager.deleteRule(app, 3));
        assertFalse(anySaved());
        assertTrue(RuleManager.resetStoredRules(app));
        assertFalse(anySaved());
    }

    @Test
    public void findRuleIndexTakesTheFirstHolderElseALastAnyNumberRule() {
        RuleManager.addRule(new ContactRule("A", "+1-5550100, +1-5550101", 1, 0, 0, "", false));
        RuleManager.addRule(new ContactRule("Any", "-1", 2, 0, 0, "", false));
        RuleManager.addRule(new ContactRule("B", "+1-5550101", 2, 0, 0, "", false));
        // 15550101 is A's second number, so A at index 0 wins over B, which holds the same number.
        assertEquals(0, RuleManager.findRuleIndex(15550101L));
        // The any-number rule at index 1 is not last, so an unknown number finds nothing.
        assertEquals("an any-number rule counts only when last", -1, RuleManager.findRuleIndex(15550199L));

        RuleManager.addRule(new ContactRule("Any", "-1", 2, 0, 0, "", false));
        assertEquals(0, RuleManager.findRuleIndex(15550101L));
        // The any-number rule appended at index 3 is now last, so the unknown number maps to it.
        assertEquals(3, RuleManager.findRuleIndex(15550199L));
    }
}
