/*
 * Keeps rules in two separate places. The first is an in-memory list that findRuleIndex searches
 * and that only addRule and clearCache change. The second is a SharedPreferences store, where each
 * rule field sits under a resource-string prefix followed by a slot number, beside a stored rule
 * count and a flag that says whether a match-any rule (number display "-1") is saved. loadRule,
 * saveRule, deleteRule and resetStoredRules touch only the store. Stored edits work by loading and
 * re-saving whole slots, so deleteRule and compactRules are built from repeated loadRule and
 * saveRule calls.
 */
package lanberex.jmanager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public final class RuleManager {

    private static ArrayList<ContactRule> rules = new ArrayList<>();

    private static boolean initialized = false;

    // returns index number of rule with phone number of contact, or -1 if no matches
    // if nothing matches and the last rule is a match-any rule, the index number of that rule
    public static int findRuleIndex(long phoneNum) {

        int i;
        int index = -1;
        int matchAnyIndex = -1;

        // Rules are scanned in list order and the first rule holding the number wins. Example with
        // rules [A holding 555, B with display -1]: 555 gives 0 and 777 gives 1. With an empty
        // list, every number gives -1.
        for (i = 0; i < rules.size(); i++) {

            long[] numbers = rules.get(i).getContactNumberList();

            for (long num : numbers) {

                if (num == phoneNum) {
                    index = i;
                    break;
                }

            }

            if (index >= 0) break;

        }

        // The fallback is tried only when there is no exact match, and only on the last rule. A -1
        // rule anywhere else is never used as a fallback.
        if (index < 0 && rules.size() > 0) {

            i = rules.size() - 1; //check for last rule

            //if last rule is set to match any, return this index number
            if (rules.get(i).getContactNumberDisplay().equals("-1")) { //  (-1 means any)
                matchAnyIndex = i;
            }

        }

        return matchAnyIndex >= 0 ? matchAnyIndex : index;

    }

    public static ContactRule getRule(int index) {

        return rules.get(index);

    }

    /**
     * Missing keys fall back to empty strings, 0 and false, so an unused slot yields a blank rule
     * rather than null. Null comes only when a read or the constructor throws, for example when a
     * key holds a value of another type.
     */
    public static ContactRule loadRule(Context context, int ruleIndex) {

        SharedPreferences userSettings;

        String rulesKeyPrefix = context.getString(R.string.rules_contact_name_key);
        String rulesNumKeyPrefix = context.getString(R.string.rules_contact_num_key);
        String rulesType = context.getString(R.string.rules_type_key);
        String muteCount = context.getString(R.string.rules_mute_count_key);
        String minuteCount = context.getString(R.string.rules_minute_count_key);
        String smsText = context.getString(R.string.rules_sms_text_key);
        String callAfterSMSKey = context.getString(R.string.rules_call_after_sms_key);

        String iName = rulesKeyPrefix + ruleIndex;
        String iNum = rulesNumKeyPrefix + ruleIndex;
        String iType = rulesType + ruleIndex;
        String iMute = muteCount + ruleIndex;
        String iMinute = minuteCount + ruleIndex;
        String iSms = smsText + ruleIndex;
        String iCallAfter = callAfterSMSKey + ruleIndex;

        try {

            String stringKeyDefault = "";

            ContactRule importedRule;

            String cName, cNum;
            int rType, rMute, rMinute;
            String rSms;
            Boolean rCall1SMS;

            userSettings = context.getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);

            cName = userSettings.getString(iName, stringKeyDefault);
            cNum = userSettings.getString(iNum, stringKeyDefault);
            rType = userSettings.getInt(iType, 0);
            rMute = userSettings.getInt(iMute, 0);
            rMinute = userSettings.getInt(iMinute, 0);
            rSms = userSettings.getString(iSms, stringKeyDefault);
            rCall1SMS = userSettings.getBoolean(iCallAfter, false);

            importedRule = new ContactRule(cName, cNum, rType, rMute, rMinute, rSms, rCall1SMS);

            return importedRule;

        } catch (Exception ex) {
            return null;
        }

    }

    public static void addRule(ContactRule newRule) {

        rules.add(newRule);

    }

    public static boolean isInitialized() {
        return initialized;
    }

    // note: resetting rules does not delete stored data
    public static boolean resetStoredRules(Context context) {

        SharedPreferences userSettings;
        SharedPreferences.Editor userSettingsEditor;

        userSettings = context.getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();

        try {

            int iRuleCount = 0;
            userSettingsEditor.putInt(context.getString(R.string.num_of_rules_key), iRuleCount);
            userSettingsEditor.putBoolean(context.getString(R.string.rules_any_number_option_saved_key), false);

            userSettingsEditor.commit();

        } catch (Exception ex) {
            userSettingsEditor.clear();
            return false;
        }

        return true;

    }

    /**
     * Index 0 means append and any other index overwrites that slot. Stored slots therefore run
     * from 1 to the saved count, because an append writes to count + 1 and raises the count.
     */
    public static boolean saveRule(Context context, int ruleIndex, ContactRule currentRule,
                                   boolean compactRulesFlag) {

        SharedPreferences userSettings;
        SharedPreferences.Editor userSettingsEditor;

        userSettings = context.getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();

        String rulesKeyPrefix = context.getString(R.string.rules_contact_name_key);
        String rulesNumKeyPrefix = context.getString(R.string.rules_contact_num_key);
        String rulesType = context.getString(R.string.rules_type_key);
        String muteCount = context.getString(R.string.rules_mute_count_key);
        String minuteCount = context.getString(R.string.rules_minute_count_key);
        String smsText = context.getString(R.string.rules_sms_text_key);
        String callAfterSMSKey = context.getString(R.string.rules_call_after_sms_key);

        try {

            int iRuleCount = userSettings.getInt(context.getString(R.string.num_of_rules_key), 0);

            if (ruleIndex == 0) {

                //-1 means any number
                if (!currentRule.getContactNumberDisplay().equals("-1")
                        && userSettings.getBoolean(context.getString(R.string.rules_any_number_option_saved_key), false)) {

                    //last rule is match-all and the new rule is not:
                    //the new rule takes the match-all rule's slot, the match-all rule moves one place down

                    boolean successfull;
                    // Assumes the match-any rule sits in slot iRuleCount. Example with count 3:
                    // slot 3 is blanked, the -1 rule is rewritten to slot 4, the new rule is then
                    // written to slot 3, and the count becomes 4.
                    ContactRule lastRule = loadRule(context, iRuleCount);

                    //blank placeholder in the match-all slot
                    successfull = saveRule(context, iRuleCount,
                            new ContactRule("", "0", 0, 0, 0, "", false), false);
                    // The second save runs only if the first succeeded. Either failure throws to
                    // the outer catch, but a nested save that already committed stays written.
                    successfull = successfull ? saveRule(context, iRuleCount + 1, lastRule, false) : successfull;

                    if (!successfull) {
                        throw new Exception();
                    }

                    ruleIndex = iRuleCount;

                } else {
                    ruleIndex = iRuleCount + 1; //adds new rule
                }

                userSettingsEditor.putInt(context.getString(R.string.num_of_rules_key), iRuleCount + 1);

            }

            String iName = rulesKeyPrefix + ruleIndex;
            String iNum = rulesNumKeyPrefix + ruleIndex;
            String iType = rulesType + ruleIndex;
            String iMute = muteCount + ruleIndex;
            String iMinute = minuteCount + ruleIndex;
            String iSms = smsText + ruleIndex;
            String iCallAfter = callAfterSMSKey + ruleIndex;

            boolean existingRuleSetToMatchAll = false;

            try {
                // Read before the new values are put, so it shows what the slot held before this
                // save. It is used to clear the match-any flag when an ordinary rule overwrites a
                // -1 rule.
                existingRuleSetToMatchAll = userSettings.getString(iNum, "").equals("-1");
            } catch (Exception ignored) {
            }

            userSettingsEditor.putString(iName, currentRule.getContactName());
            userSettingsEditor.putString(iNum, currentRule.getContactNumberDisplay());
            userSettingsEditor.putInt(iType, currentRule.getRuleType());
            userSettingsEditor.putInt(iMute, currentRule.getRuleMuteCount());
            userSettingsEditor.putInt(iMinute, currentRule.getRuleMinuteCount());
            userSettingsEditor.putString(iSms, currentRule.getRuleSMSText());
            userSettingsEditor.putBoolean(iCallAfter, currentRule.getRuleCallAfterSMS());

            if (currentRule.getContactNumberDisplay().equals("-1")) {
                userSettingsEditor.putBoolean(
                        context.getString(R.string.rules_any_number_option_saved_key), true);
            } else if (existingRuleSetToMatchAll) {
                userSettingsEditor.putBoolean(
                        context.getString(R.string.rules_any_number_option_saved_key), false);
            }

            userSettingsEditor.commit();

            // Moves a rule just made match-any to the last slot. After an append, ruleIndex is
            // already the new last slot, so compactRules only rewrites that same slot. Nested
            // saves pass false, so compaction never recurses.
            if (compactRulesFlag && currentRule.getContactNumberDisplay().equals("-1")
                    && ruleIndex != iRuleCount) {
                compactRules(context, ruleIndex);
            }

        } catch (Exception ex) {
            userSettingsEditor.clear();
            return false;
        }

        return true;

    }

    public static void markInitialized() {
        initialized = true;
    }

    /**
     * Shifts each later slot up by one and then lowers the count. Example with count 3, deleting
     * slot 2: slot 3 is copied into slot 2, the loop stops at 3 and the count becomes 2.
     */
    public static boolean deleteRule(Context context, int ruleIndex) {

        SharedPreferences userSettings;
        SharedPreferences.Editor userSettingsEditor;

        userSettings = context.getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);
        userSettingsEditor = userSettings.edit();

        try {

            int iCurrentRuleIndex;
            int ruleCount = userSettings.getInt(context.getString(R.string.num_of_rules_key), 0);

            boolean successful = true;

            ContactRule deleteRule = loadRule(context, ruleIndex);

            iCurrentRuleIndex = ruleIndex;
            while (iCurrentRuleIndex < ruleCount && successful) {
                // The pre-increment makes each pass copy slot i+1 into slot i. A null from
                // loadRule makes saveRule throw inside its own try and return false, which ends
                // the loop and the delete.
                successful = saveRule(context, iCurrentRuleIndex,
                        loadRule(context, ++iCurrentRuleIndex), false);
            }

            if (successful) {

                // Uses the rule loaded before shifting, because its slot now holds the next rule.
                if (deleteRule != null && deleteRule.getContactNumberDisplay().equals("-1")) {
                    userSettingsEditor.putBoolean(
                            context.getString(R.string.rules_any_number_option_saved_key), false);
                }

                userSettingsEditor.putInt(context.getString(R.string.num_of_rules_key), --ruleCount);
                userSettingsEditor.commit();

            } else {
                return false;
            }

        } catch (Exception ex) {
            userSettingsEditor.clear();
            return false;
        }

        return true;

    }

    public static void clearCache() {
        rules.clear();
    }

    /**
     * Moves the rule at ruleIndex to slot ruleCount and shifts the slots after it up by one.
     * Example with count 4 and slot 2 just set to -1: slots 3 and 4 move to 2 and 3, and the -1
     * rule goes to slot 4. The shifting saves may clear the match-any flag, and the final save of
     * the -1 rule sets it again.
     */
    private static boolean compactRules(Context context, int ruleIndex) {

        SharedPreferences userSettings;
        SharedPreferences.Editor userSettingsEditor;

        try {

            userSettings = context.getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE);
            userSettingsEditor = userSettings.edit();

            int iCurrentRuleIndex;
            int ruleCount = userSettings.getInt(context.getString(R.string.num_of_rules_key), 0);

            boolean successful = true;

            //move the rule at ruleIndex to the end, shifting the following rules up
            ContactRule movedRule = loadRule(context, ruleIndex);

            iCurrentRuleIndex = ruleIndex;
            while (iCurrentRuleIndex < ruleCount && successful) {
                successful = saveRule(context, iCurrentRuleIndex,
                        loadRule(context, ++iCurrentRuleIndex), false);
            }

            successful = saveRule(context, iCurrentRuleIndex, movedRule, false);

            if (successful) {
                userSettingsEditor.commit();
                return true;
            }

        } catch (Exception ex) {
            return false;
        }

        return false;

    }

    /**
     * Counts only the in-memory list, not the count stored in SharedPreferences.
     */
    public static int getRuleCount() {
        return rules.size();
    }

}
