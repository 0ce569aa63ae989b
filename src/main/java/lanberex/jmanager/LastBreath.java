/*
 * Builds a dialog-styled crash screen in code, with no layout file: a bold title, a message that
 * ends with the error text from the "errorMessage" extra, and a Close button that finishes the
 * activity. The uncaught exception handler in MyApplication starts it with the exception and its
 * first five stack frames. Every size comes from the display width in pixels. After the view is
 * set, the ring, notification, music and system streams are unmuted, so a crash does not leave
 * them silenced.
 */
package lanberex.jmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/***
 * Class to be used as last activity for app crash
 */
public class LastBreath extends android.support.v7.app.AppCompatActivity {

    /**
     * setTheme and requestWindowFeature run before super.onCreate and setContentView, because a
     * window feature must be requested before any content is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        // For transparent background
        setTheme(android.R.style.Theme_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title is an empty font element, so the dialog shows no title text.
        setTitle(Html.fromHtml("<font color=\"" + "#000000" + "\"></font>"));
        Drawable background = getResources().getDrawable(R.drawable.shape_rounded_rect);
        getWindow().setBackgroundDrawable(background);
        // Get width
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // All sizes below scale from this width; for example, at 1080 px the title is 972 px wide,
        // the message 810 px with a 72 px top margin and 27 px side margins, and the button is at
        // least 540 by 135 px.
        int width = metrics.widthPixels;
        // Setup a new layout without using xml
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(getResources().getColor(R.color.transparent));
        // Now add a text view having title
        TextView textView = new TextView(this);
        textView.setTextColor(getResources().getColor(R.color.black));
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(null, Typeface.BOLD);
        // getTextSize returns pixels, so the title becomes 1.5 times the default size in the same
        // unit.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (1.5 * textView.getTextSize()));
        textView.setText("Fatal Error");
        // Add it to layout
        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLP.width = 9 * width / 10;
        textLP.gravity = Gravity.CENTER;
        // Weights 2 and 7 split any spare vertical space between the title and the message; the
        // button has no weight and keeps its own height.
        textLP.weight = 2;
        textView.setLayoutParams(textLP);
        layout.addView(textView);
        // Add last error text
        TextView message = new TextView(this);
        message.setTextColor(getResources().getColor(R.color.black));
        message.setGravity(Gravity.CENTER);
        // Try to get stacktrace
        String error = "";
        Bundle extras = getIntent().getExtras();
        // Without any extras, error stays empty and the message ends after the blank lines.
        if (extras != null) {
            error = "No error details are available, sorry.";
            try{
                // Keeps the placeholder if the key is absent.
                error = extras.getString("errorMessage", error);
            }catch (Exception er){
            }
        }
        String fullMessage = "A fatal error has occurred and this app will now close. " +
                "Following details are available regarding the error. " +
                "You can kindly send this screen shot to developer@mail" +
                ".example for bug fixes & appropriate correction in future.\n\n" + error;
        message.setText(fullMessage);
        // Add state to layout
        LinearLayout.LayoutParams textLP2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLP2.width = 3 * width / 4;
        textLP2.topMargin = width/15;
        textLP2.leftMargin = textLP2.rightMargin = width/40;
        textLP2.gravity = Gravity.CENTER;
        textLP2.weight = 7;
        message.setLayoutParams(textLP2);
        layout.addView(message);
        // Add Action button
        final TintOnTouchView dismiss = new TintOnTouchView(this);
        dismiss.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rounded_rect_maroon_white));
        dismiss.setTextColor(getResources().getColor(R.color.black));
        dismiss.setTypeface(null, Typeface.BOLD);
        // This scales the title's already enlarged size, so the button text is about three times
        // the default.
        dismiss.setTextSize(TypedValue.COMPLEX_UNIT_PX, 2f * textView.getTextSize());
        dismiss.setText("Close");
        dismiss.setIncludeFontPadding(false); // To truly center the text
        dismiss.setGravity(Gravity.CENTER);
        dismiss.setMinimumWidth(width/2);
        dismiss.setMinimumHeight(width/8);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        // Now add it to layout
        LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLP.topMargin = width/15;
        btnLP.bottomMargin = width/15;
        btnLP.gravity = Gravity.CENTER;
        dismiss.setLayoutParams(btnLP);
        layout.addView(dismiss);
        // Call super after adding views
        super.onCreate(savedInstanceState);
        setContentView(layout);
        // Set volume
        AudioManager audioManager = (AudioManager) LastBreath.this.getSystemService(Context.AUDIO_SERVICE);
        // MyService mutes STREAM_RING while monitoring, and this unmutes it along with the other
        // streams. ADJUST_UNMUTE needs API 23, so older releases use setStreamMute instead.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            // Unmute
            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
        }
        else
        {
            audioManager.setStreamMute(AudioManager.STREAM_RING, false);
            audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
        }
    }
}
