package lanberex.jmanager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/***
 * Class to setup out application Attributes
 */
public class MyApplication extends Application {

    /**
     * The application context outlives activities, so the crash handler can start an activity from
     * it.
     */
    public Context context;
    Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
        // Default exception handler
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Setup handler for uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
            @Override
            public void uncaughtException(Thread t, Throwable e){
                // This is a good place to show error message to user
                Intent intent = new Intent(context, LastBreath.class);
                // NEW_TASK is required to start an activity from a non-activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Keep only the first five stack trace elements
                String last_error = "";
                last_error += e.toString()+"\n";
                StackTraceElement[] elements = e.getStackTrace();
                int length = elements.length;
                if(length > 5){
                    // Caps the report at five frames, e.g. a 40-frame trace keeps only its top 5.
                    length = 5;
                }
                for(int i = 0; i < length; i++){
                    // Frames are joined with no separator between them.
                    last_error += elements[i];
                }
                intent.putExtra("errorMessage", last_error);
                context.startActivity(intent);
                // Now cleanly close this application
                defaultHandler.uncaughtException(t, e);
            }
        });
    }
}
