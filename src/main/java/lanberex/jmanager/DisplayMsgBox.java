/*
 * Shows a dialog-themed message box whose text comes from the "displayMessage" extra and whose
 * buttons depend on the "messageBoxType" extra: 0 or missing becomes 1 (a single OK), 2 gives Yes
 * and No, and 3 gives a wider left-aligned tip with a "do not show again" checkbox plus OK. OK and
 * Yes finish with RESULT_OK, No with RESULT_CANCELED; any other type adds an empty button row. The
 * checkbox writes AppState.hideTips and stores the same value in the shared preferences file named
 * by AppState.prefsName. Sizes come from AppState, which Initialize.restoreState refills first and
 * onSaveInstanceState saves.
 */
package lanberex.jmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DisplayMsgBox extends AppCompatActivity {
    /**
     * Holds this activity so the checkbox listener can look up the preference key string.
     */
    Context context;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Restores AppState first, because the widths and margins below depend on the saved screen
        // and unit sizes.
        Initialize.restoreState(this, savedInstanceState);

        context = this;

        // The theme must be set before super.onCreate, which is called later.
        setTheme(android.R.style.Theme_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTitle(Html.fromHtml("<font color=\"#000000\"></font>"));

        Drawable background = getResources()
                .getDrawable(R.drawable.shape_rounded_rect);
        getWindow().setBackgroundDrawable(background);

        LinearLayout menuLayout = new LinearLayout(this);
        menuLayout.setOrientation(LinearLayout.VERTICAL);
        menuLayout.setGravity(Gravity.CENTER);
        menuLayout.setBackgroundColor(getResources().getColor(
                R.color.transparent));

        TextView messageBox = new TextView(this);
        messageBox.setTextColor(getResources().getColor(R.color.black));
        messageBox.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Half the screen width, e.g. 540 px on a 1080 px screen, with one unitCellSize of margin
        // on each side.
        messageLayoutParams.width = AppState.screenWidth / 2;
        messageLayoutParams.leftMargin = AppState.unitCellSize;
        messageLayoutParams.rightMargin = AppState.unitCellSize;
        messageLayoutParams.gravity = Gravity.CENTER;
        // Any extra vertical space is split 3 parts to the message for each 1 part to the button
        // row (and to the checkbox in type 3).
        messageLayoutParams.weight = 3;

        int layoutType = 0;

        // With no extras, the message stays empty and layoutType stays 0, which is then treated as
        // a single OK box.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                // A missing "displayMessage" key gives null, which shows as empty text; the catch
                // puts fallback text up if reading the extra throws.
                messageBox.setText(extras.getString("displayMessage"));
            } catch (Exception e) {
                messageBox.setText("Some error has occurred.");
            }
            // An absent key defaults to 0.
            layoutType = extras.getInt("messageBoxType", 0);
        }

        messageBox.setLayoutParams(messageLayoutParams);
        menuLayout.addView(messageBox);

        final LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setBackgroundColor(getResources().getColor(
                R.color.transparent));
        // Default to a single OK button
        if (layoutType == 0)
            layoutType = 1;
        // Single OK button
        if (layoutType == 1) {
            TintOnTouchView okButton = new TintOnTouchView(this);
            okButton.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.shape_rect_offwhite));
            okButton.setTextColor(getResources().getColor(R.color.darkslategray));
            okButton.setClickable(true);
            okButton.setGravity(Gravity.CENTER);
            okButton.setTypeface(null, Typeface.BOLD);
            okButton.setText("OK");
            okButton.setMinHeight(AppState.unitCellSize);
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The caller reads RESULT_OK as the acknowledgement.
                    DisplayMsgBox.this.setResult(RESULT_OK);
                    DisplayMsgBox.this.finish();
                }

            });
            LinearLayout.LayoutParams okButtonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            okButtonParams.gravity = Gravity.CENTER;
            okButtonParams.weight = 1;
            okButton.setLayoutParams(okButtonParams);
            buttonLayout.addView(okButton);
        }
        // Yes / No buttons
        else if (layoutType == 2) {
            TintOnTouchView yesButton = new TintOnTouchView(this);
            yesButton.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.shape_rect_offwhite));
            yesButton.setTextColor(getResources().getColor(R.color.darkslategray));
            yesButton.setClickable(true);
            yesButton.setGravity(Gravity.CENTER);
            yesButton.setTypeface(null, Typeface.BOLD);
            yesButton.setText("Yes");
            yesButton.setMinHeight(AppState.unitCellSize);
            yesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Yes and No differ only in result code; the Back key finishes with the
                    // Activity default of RESULT_CANCELED, the same as No.
                    DisplayMsgBox.this.setResult(RESULT_OK);
                    DisplayMsgBox.this.finish();
                }
            });
            TintOnTouchView noButton = new TintOnTouchView(this);
            noButton.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.shape_rect_offwhite));
            noButton.setTextColor(getResources().getColor(R.color.darkslategray));
            noButton.setClickable(true);
            noButton.setGravity(Gravity.CENTER);
            noButton.setTypeface(null, Typeface.BOLD);
            noButton.setText("No");
            noButton.setMinHeight(AppState.unitCellSize);
            noButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    DisplayMsgBox.this.setResult(RESULT_CANCELED);
                    DisplayMsgBox.this.finish();
                }
            });
            LinearLayout.LayoutParams yesButtonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Both buttons have weight 1, so they split the row width equally.
            yesButtonParams.gravity = Gravity.LEFT;
            yesButtonParams.weight = 1;
            yesButton.setLayoutParams(yesButtonParams);
            buttonLayout.addView(yesButton);
            LinearLayout.LayoutParams noButtonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            noButtonParams.gravity = Gravity.RIGHT;
            noButtonParams.weight = 1;
            noButton.setLayoutParams(noButtonParams);
            buttonLayout.addView(noButton);
        } else if (layoutType == 3) {
            // Tip message with a "do not show again" option
            messageBox.setGravity(Gravity.LEFT);
            // The message widens to the screen minus two units, e.g. 1080 - 2 * 75 = 930 px, which
            // with its 75 px side margins fills the full width.
            messageLayoutParams.width = AppState.screenWidth - AppState.unitCellSize * 2;
            // Setting the params again makes the view lay out with the new width and gravity.
            messageBox.setLayoutParams(messageLayoutParams);
            CheckBox showAgainTextBox = new CheckBox(this);
            showAgainTextBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            showAgainTextBox.setTextColor(getResources().getColor(R.color.black));
            showAgainTextBox.setTransformationMethod(null);
            showAgainTextBox.setIncludeFontPadding(false);
            showAgainTextBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    showAgainTextBox.getTextSize() * AppState.smallScale);
            showAgainTextBox.setText("Do not show this message again.");
            showAgainTextBox.setChecked(false);
            showAgainTextBox.setEnabled(true);
            LinearLayout.LayoutParams showAgainTextBoxParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The checkbox is given the full screen width, with a unit of margin on the top, left
            // and right.
            showAgainTextBoxParams.width = AppState.screenWidth;
            showAgainTextBoxParams.topMargin = AppState.unitCellSize;
            showAgainTextBoxParams.leftMargin = AppState.unitCellSize;
            showAgainTextBoxParams.rightMargin = AppState.unitCellSize;
            showAgainTextBoxParams.weight = 1;
            showAgainTextBoxParams.gravity = Gravity.LEFT;
            // This assignment replaces the LEFT from the line above, so the layout gravity in
            // effect is CENTER_VERTICAL.
            showAgainTextBoxParams.gravity = Gravity.CENTER_VERTICAL;
            showAgainTextBox.setLayoutParams(showAgainTextBoxParams);
            // Added after the message and before the button row (added at the end), so it sits
            // between them.
            menuLayout.addView(showAgainTextBox);

            showAgainTextBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // The in-memory flag is set first, so it changes even if the save
                            // below fails; unchecking stores false again.
                            AppState.hideTips = isChecked;
                            try {
                                SharedPreferences prefs = getSharedPreferences(
                                        AppState.prefsName, MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                // Anything that reads this setting must use the same resource key
                                // and the AppState.prefsName file.
                                String preferenceKey = context
                                        .getString(R.string.hide_tips_key);
                                editor.putBoolean(preferenceKey, isChecked);
                                // commit writes synchronously on the UI thread; any exception from
                                // the save is caught and dropped.
                                editor.commit();
                            } catch (Exception e) {
                            }
                        }
                    });

            TintOnTouchView okBtn = new TintOnTouchView(this);
            okBtn.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.shape_rect_offwhite));
            okBtn.setTextColor(getResources().getColor(R.color.darkslategray));
            okBtn.setClickable(true);
            okBtn.setGravity(Gravity.CENTER);
            okBtn.setTypeface(null, Typeface.BOLD);
            okBtn.setText("OK");
            okBtn.setMinHeight(AppState.unitCellSize);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    DisplayMsgBox.this.setResult(RESULT_OK);
                    DisplayMsgBox.this.finish();
                }
            });
            LinearLayout.LayoutParams okBtnParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            okBtnParams.gravity = Gravity.CENTER;
            okBtnParams.weight = 1;
            okBtn.setLayoutParams(okBtnParams);
            buttonLayout.addView(okBtn);
        }

        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (AppState.unitCellSize * 1.5));
        buttonLayoutParams.topMargin = AppState.unitCellSize;
        buttonLayoutParams.weight = 1;
        buttonLayout.setLayoutParams(buttonLayoutParams);
        menuLayout.addView(buttonLayout);

        // super.onCreate runs after setTheme and requestWindowFeature and before setContentView,
        // which is the order those calls need.
        super.onCreate(savedInstanceState);

        setContentView(menuLayout);
    }

    /**
     * Saves the same four keys as AboutMe, so Initialize.restoreState can refill AppState when
     * this box is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("app_running", AppState.appRunning);
        savedInstanceState.putInt("screen_width", AppState.screenWidth);
        savedInstanceState.putInt("screen_height", AppState.screenHeight);
        savedInstanceState.putInt("unit_cell_size", AppState.unitCellSize);
    }
}
