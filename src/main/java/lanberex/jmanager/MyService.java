package lanberex.jmanager;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.Calendar;

/***
 * Class to perform silent service
 */
public class MyService extends Service {
    /**
     * Set in onStartCommand; onDestroy assumes it has been set.
     */
    private TelephonyManager telephonyManager;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // The service can start without any activity, so the settings must be loaded before the
        // notification state is built.
        if(!AppState.appRunning) {
            // Load preferences if app state was not set up yet
            Initialize.loadPreferences(this);
        }
        // Need to keep service on
        Notification notificationObject = Initialize.createNotification(this, "", AppState.appEnabled);
        // Set to foreground with the generated notification
        startForeground(9876, notificationObject);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If rules are not initialised
        if(!RuleManager.isInitialized()) {
            // Initialize it, with the per-rule counters the rule types 3 to 5 use
            new RuleAdapter(this);
            AppState.initCounters();
        }
        telephonyManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Listening again on each start is expected to replace the same listener, not add a second
        // one.
        telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);
        // Restart it when killed
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(),MyService.class);
        restartServiceIntent.setPackage(getPackageName());
        restartServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets the restart fire only once per pending intent.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Restarts the service 3 seconds after the task is swiped away; ELAPSED_REALTIME does not
        // wake the device.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 3000,
                restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy(){
        // Stop listening
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    /**
     * Procedure to restore volume if it was earlier muted
     */
    private void restoreVolume(){
        // Restore volume if it was muted!
        if(AppState.ringerMuted){
            // Restore volume
            if(AppState.audioManager==null){
                // The AudioManager is created lazily and shared through AppState.
                AppState.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            }
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
                // Unmute
                AppState.audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
            }
            else
            {
                AppState.audioManager.setStreamMute(AudioManager.STREAM_RING, false);
            }
            // Set variable
            AppState.ringerMuted = false;
        }
    }

    /**
     * Method to decide fate of call from call number
     * @param number        Packed caller number as long
     * @param ruleNumber    Index of used rule
     * @return              False if all task are performed and call can be accepted
     */
    final boolean shouldBlockCall(long number, int ruleNumber){
        // True if the call stays muted
        // False if the call is allowed
        boolean keepMuted = true;
        // Get rule
        ContactRule rule = RuleManager.getRule(ruleNumber);
        // Index of the call record, same as rule index for contacts with a unique value
        int recordIndex = ruleNumber;
        // So that we can form index for contact that has no unique value
        if(rule.getContactNumberDisplay().equals("-1")){
            recordIndex = -1;
            // Linear search instead of matrix for convenience and ease
            for(int i = RuleManager.getRuleCount(); i < AppState.ruleCounters.size(); i++){
                if(AppState.ruleCounters.get(i)[0] == number){
                    // Rule is already in array
                    recordIndex = i;
                    break;
                }
            }
            if(recordIndex < 0){
                // Add at last
                AppState.ruleCounters.add(new long[]{number, 0, 0});
                recordIndex = AppState.ruleCounters.size()-1;
            }
        }
        // Now handle type of rule
        switch (rule.getRuleType()){
            case 1:
                // Allow the call
                break;
            case 2:
                // Keep the call muted
                return keepMuted;
            // Mutes the first N attempts, e.g. with a count of 2, calls 1 and 2 stay muted and
            // call 3 rings. The counter is never reset here.
            case 3:
                // Increase the call attempt count
                AppState.ruleCounters.get(recordIndex)[1]++;
                // Crossed rule fixed count
                if(AppState.ruleCounters.get(recordIndex)[1] <= rule.getRuleMuteCount()){
                    // Keep this call muted
                    return keepMuted;
                }
                break;
            case 5:
                // Get current time in milli seconds
                long current_time = System.currentTimeMillis();
                // Check if any sms was send to this contact with given rule
                if(AppState.ruleCounters.get(recordIndex)[2] == 0){
                    // Send sms here to contact
                    try{
                        String numberStr = Long.toString(number);
                        // Send SMS from the rule!
                        String messageText = rule.getRuleSMSText();
                        // Contact number in proper format
                        String toNumber = numberStr;
                        // A "+" is added because the number had its non-digits stripped, which
                        // also removed any leading plus.
                        if(!toNumber.startsWith("+")){
                            toNumber = "+"+toNumber;
                        }
                        // Send SMS
                        SmsManager smsManager = SmsManager.getDefault();
                        // Sending this message can crash if invalid string
                        smsManager.sendTextMessage(toNumber, null, messageText, null, null);
                    }catch (Exception error){
                        // Do nothing
                    }
                    // Save current time and keep this call muted
                    AppState.ruleCounters.get(recordIndex)[2] = current_time;
                    return keepMuted;
                }else{
                    // Now check if call after sms feature is enabled
                    if(rule.getRuleCallAfterSMS()){
                        long lastTime = AppState.ruleCounters.get(recordIndex)[2];
                        long timeElapsed = (current_time - lastTime);
                        // Keep the call muted within 1 minute after the sms
                        if(timeElapsed <= (60 * 1000)){
                            return keepMuted;
                        }
                    }else{
                        // Call after sms is disabled, volume is not restored
                        return false;
                    }
                }
                break;
            case 4:
                // Get current time in milli seconds
                current_time = System.currentTimeMillis();
                // Check if call is 1st call
                if(AppState.ruleCounters.get(recordIndex)[2] == 0){
                    // Save current time and keep this call muted
                    AppState.ruleCounters.get(recordIndex)[2] = current_time;
                    return keepMuted;
                }else {
                    // Calculate time elapsed from last call
                    long lastTime = AppState.ruleCounters.get(recordIndex)[2];
                    long timeElapsed = (current_time - lastTime);
                    // If last call is within rule time then allow this call
                    if (timeElapsed < (rule.getRuleMinuteCount() * 1000 * 60)) {
                        restoreVolume();
                        // Next call counts as 1st call again
                        AppState.ruleCounters.get(recordIndex)[2] = 0;
                        return false;
                    }
                    // As time is elapsed - save current time
                    AppState.ruleCounters.get(recordIndex)[2] = current_time;
                    return keepMuted;
                }
            default:
                // Unknown rule types return false without restoring the volume.
                return false;
        }
        restoreVolume();
        return false;
    }

    // Listener for incoming call state changes
    private final PhoneStateListener phoneListener=new PhoneStateListener(){
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            long number;
            switch(state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if(incomingNumber!=null){
                        try{
                            // Strips every non-digit, e.g. "+1 (555) 010" becomes 1555010. An
                            // empty result throws and the call is ignored.
                            number = Long.parseLong(incomingNumber.replaceAll("\\D+",""));
                            // The main method. Muting is handled here
                            boolean keepMuted = false;
                            // If muting is off, keepMuted stays false and no notification is
                            // posted.
                            if(AppState.appEnabled && AppState.muteCalls) {
                                // If exception list is used, contacts without a valid rule stay muted,
                                // else the rule decides
                                if(!AppState.useExceptionList) {
                                    // Mute all calls as user does not want exception
                                    keepMuted = true;
                                }else{
                                    int ruleNumber = RuleManager.findRuleIndex(number);
                                    if (ruleNumber >= 0){
                                        keepMuted = shouldBlockCall(number, ruleNumber);
                                    }else{
                                        // Mute the call as contact is not in exception list
                                        keepMuted = true;
                                    }
                                }
                            }
                            /***
                             * @return True:
                             * 1. Incoming call is enabled in app
                             * 2. Contact is not in exception list
                             * 3. One of the rules are true
                             * False:
                             * 1. User does not wants to mute incoming calls in app
                             * 2. Rule is for no call
                             * 3. Method shouldBlockCall() returned false which means all actions are done
                             */
                            if(keepMuted){
                                // Show notification here
                                Calendar calendar = Calendar.getInstance();
                                // The mute time is formatted for the notification text, e.g. 14:05
                                // shows as "2:05 PM".
                                String time = Initialize.formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                                Notification notification = Initialize.createNotification(MyService.this, time, true);
                                NotificationManager notificationManager = (NotificationManager) MyService.this.getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.notify(9876, notification);
                            }
                        }catch (Exception a){
                        }
                    }
                    break;
                // The ringer is re-muted whenever the phone goes idle, so it is already silent
                // before the next call rings; the rule decisions only unmute it.
                case TelephonyManager.CALL_STATE_IDLE:
                    try{
                        // ringerMuted prevents repeated mute calls on every idle change.
                        if(AppState.appEnabled && AppState.muteCalls && !AppState.ringerMuted){
                            if(AppState.audioManager==null){
                                AppState.audioManager = (AudioManager)MyService.this.getSystemService(Context.AUDIO_SERVICE);
                            }
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                AppState.audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                            }else{
                                AppState.audioManager.setStreamMute(AudioManager.STREAM_RING, true);
                            }
                            AppState.ringerMuted = true;
                        }
                    }catch (Exception e){
                        // Do nothing
                    }
                    break;
            }
        }
    };
}
