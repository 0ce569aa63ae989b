/*
 * Shows a dialog-style about screen, one unit below the top of the screen, built entirely in code
 * from sizes held in static AppState fields, which Initialize.restoreState refills first when the
 * activity is recreated. A vertical content column holds a title, a body text with a fixed
 * character range that opens a privacy page, a link that clears AppState.versionCode and starts
 * UpdateVersion, a name and email row with a logo, and an image button that pulses one second
 * after creation and closes with RESULT_CANCELED. A rounded background image sits behind the
 * column: its height is 0 at creation and is set to the column's measured height in
 * onWindowFocusChanged.
 */
package lanberex.jmanager;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutMe extends AppCompatActivity {
	/**
	 * Kept as a field so onWindowFocusChanged can resize it after layout.
	 */
	private ImageView backgroundImage;
	/**
	 * Its measured height sets the background height; before the first layout pass getHeight()
	 * returns 0.
	 */
	private LinearLayout contentLayout;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Restores the shared AppState values before any layout below reads them, so a recreated
		// activity sizes its views from the saved numbers instead of zeros.
		Initialize.restoreState(this, savedInstanceState);

		// The theme is set before super.onCreate so that it applies when the window is set up.
		setTheme(R.style.Theme_Dialog_NoPadding);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTitle(Html.fromHtml("<font color=\"#000000\"></font>"));
		// Display this dialog box from the top of the screen
		Window dialog = this.getWindow();
		WindowManager.LayoutParams lp = dialog.getAttributes();
		// A transparent window background lets only the rounded background image show behind the
		// content.
		dialog.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.transparent)));
		// With TOP gravity, lp.y counts down from the top edge, so the dialog starts one
		// unitCellSize below it.
		lp.gravity = Gravity.TOP | Gravity.LEFT;
		lp.y = AppState.unitCellSize;
		dialog.setAttributes(lp);

		contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Integer division truncates: a unitCellSize of 75 gives a 37 px margin.
		contentLayoutParams.topMargin = AppState.unitCellSize / 2;
		contentLayoutParams.gravity = Gravity.CENTER;

		TextView aboutText = new TextView(this);
		aboutText.setTextColor(getResources().getColor(R.color.black));
		// getTextSize() returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid a second
		// density scaling; 42 px times a largeScale of 1.5 gives 63 px.
		aboutText.setTextSize(TypedValue.COMPLEX_UNIT_PX, aboutText.getTextSize() * AppState.largeScale);
		aboutText.setText("About this app...");
		aboutText.setGravity(Gravity.CENTER_HORIZONTAL);
		aboutText.setLayoutParams(contentLayoutParams);
		contentLayout.addView(aboutText);

		// The same params object is reused for updateText and nameLayout, so changing it moves
		// both views.
		LinearLayout.LayoutParams aboutTextParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Multiplying before dividing keeps the integer result exact: a screenWidth of 1080 gives
		// 864.
		aboutTextParams.width = AppState.screenWidth * 4 / 5;
		aboutTextParams.topMargin = AppState.unitCellSize / 2;
		aboutTextParams.gravity = Gravity.CENTER;

		TextView infoText = new TextView(this);
		infoText.setTextColor(getResources().getColor(R.color.black));
		SpannableString infoTextFormat = new SpannableString(
				"Hey you !\n\nThank you for using Call Manager app. I hope it helped you. I love building new apps for personal use and fun. If you have any feedback or any suggestion, I would love to hear them at the email ID given below.\n\nIf you liked this app, please consider sharing it with your friends and relatives. You can also check out few other games and apps which I developed for Android. All are available in Google Playstore and are absolutely free :) You can also read our privacy policy here.\n");
		// The span covers the fixed character offsets 486 to 489 of the string above, so editing
		// that text shifts which characters are clickable; if the text were shorter than 490
		// characters, setSpan would throw.
		infoTextFormat.setSpan(new ClickableSpan() {

			// Opens the privacy policy page
			@Override
			public void onClick(View widget) {
				Uri uri = Uri.parse("http://policy.example/p/privacy-policy.html");
				// An implicit ACTION_VIEW intent lets whichever installed app handles web URLs
				// open the page.
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}, 486, 490, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		infoText.setText(infoTextFormat);
		infoText.setLinkTextColor(getResources().getColor(R.color.pureblue));
		infoText.setClickable(true);
		// Without LinkMovementMethod, the ClickableSpan would not receive taps.
		infoText.setMovementMethod(LinkMovementMethod.getInstance());
		// A transparent highlight hides the colour flash on the tapped link.
		infoText.setHighlightColor(getResources().getColor(R.color.transparent));
		LinearLayout.LayoutParams infoTextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		infoTextParams.width = AppState.screenWidth * 4 / 5;
		infoTextParams.topMargin = AppState.unitCellSize / 2;
		infoTextParams.gravity = Gravity.CENTER;
		infoTextParams.weight = 1;

		infoText.setLayoutParams(infoTextParams);
		contentLayout.addView(infoText);
		
		final TextView updateText = new TextView(this);
		updateText.setTextColor(getResources().getColor(R.color.blue));
		updateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, updateText.getTextSize() * AppState.largeScale);
		updateText.setText("Check for update");
		updateText.setGravity(Gravity.CENTER_VERTICAL);
		updateText.setIncludeFontPadding(false);
		// A null transformation shows the text exactly as set, with no case or other transform.
		updateText.setTransformationMethod(null);
		updateText.setEnabled(true);
		updateText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Resets the fetched version code before UpdateVersion starts, so that activity
				// reads 0 and runs a fresh check.
				AppState.versionCode = 0;
				
				// An explicit component intent starts UpdateVersion; the reset of versionCode
				// above has to happen before this call.
				Intent updateIntent = new Intent(getApplicationContext(), UpdateVersion.class);
				startActivity(updateIntent);
			}
		});
		updateText.setLayoutParams(aboutTextParams);
		contentLayout.addView(updateText);

		RelativeLayout nameLayout = new RelativeLayout(this);
		nameLayout.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		RelativeLayout.LayoutParams nameLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The text column aligns to the left edge and the logo (below) to the right edge of the
		// same RelativeLayout, so they sit on one row.
		nameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
				AppState.cellSizeX, AppState.cellSizeY);
		logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		LinearLayout nameTextLayout = new LinearLayout(this);
		nameTextLayout.setOrientation(LinearLayout.VERTICAL);
		nameTextLayout.setBackgroundColor(getResources().getColor(
				R.color.transparent));
		LinearLayout.LayoutParams subLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		subLayoutParams.weight = 1;
		subLayoutParams.gravity = Gravity.LEFT;
		TextView nameText = new TextView(this);
		nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameText.getTextSize() * AppState.smallScale);
		nameText.setTextColor(getResources().getColor(R.color.black));
		nameText.setText("Enjoy Call Manager !");
		nameText.setLayoutParams(subLayoutParams);
		nameTextLayout.addView(nameText);
		TextView emailText = new TextView(this);
		emailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, emailText.getTextSize() * AppState.smallScale);
		emailText.setTextColor(getResources().getColor(R.color.black));
		emailText.setText("email : developer@mail.example");
		emailText.setLayoutParams(subLayoutParams);
		nameTextLayout.addView(emailText);
		nameTextLayout.setLayoutParams(nameLayoutParams);
		nameLayout.addView(nameTextLayout);
		ImageView logo = new ImageView(this);
		logo.setImageResource(AppState.logoIcon);
		logo.setLayoutParams(logoParams);
		nameLayout.addView(logo);
		nameLayout.setLayoutParams(aboutTextParams);
		contentLayout.addView(nameLayout);

		ImageView button = new ImageView(this);
		button.setImageResource(AppState.thumbButtonIcon);
		button.setClickable(true);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// RESULT_CANCELED is the only result this screen returns.
				AboutMe.this.setResult(RESULT_CANCELED);
				AboutMe.this.finish();
			}
		});
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				AppState.unitCellSize * 2, AppState.unitCellSize * 2);
		buttonParams.topMargin = AppState.unitCellSize;
		buttonParams.bottomMargin = AppState.unitCellSize / 2;
		buttonParams.gravity = Gravity.CENTER;
		button.setLayoutParams(buttonParams);
		contentLayout.addView(button);

		// The scale runs from 1 to 1.5 on both axes, pivoting on the view's centre.
		final ScaleAnimation animationImg = new ScaleAnimation(1,
				1.5f /* toXScale */, // Change this number to decrease/increase
										// the change of size
				1, 1.5f /* toYScale */, Animation.RELATIVE_TO_SELF,
				0.5f /* pivotXValue */, Animation.RELATIVE_TO_SELF,
				0.5f /* pivotYValue */);
		animationImg.setDuration(150);
		// Two repeats in REVERSE mode give three 150 ms passes (grow 1 to 1.5, shrink back, grow
		// again), 450 ms in all; the view then returns to its normal size.
		animationImg.setRepeatCount(2);
		animationImg.setRepeatMode(Animation.REVERSE);
		animationImg.setInterpolator(new LinearInterpolator());
		button.setDrawingCacheEnabled(true);

		final Handler handler1 = new Handler();
		// The Handler belongs to the main thread's looper, so the pulse starts on the UI thread
		// one second after onCreate.
		handler1.postDelayed(new Runnable() {
			public void run() {
				button.startAnimation(animationImg);
			}
		}, 1000);

		RelativeLayout wholeLayout = new RelativeLayout(this);
		backgroundImage = new ImageView(this);
		RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				contentLayout.getHeight());
		backgroundLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		backgroundImage.setLayoutParams(backgroundLayoutParams);
		backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		backgroundImage
				.setBackgroundDrawable(getResources()
						.getDrawable(
								R.drawable.shape_rounded_rect_maroon_lightyellow));
		// The background is added before the content, so RelativeLayout draws it underneath.
		wholeLayout.addView(backgroundImage);

		RelativeLayout.LayoutParams dialogLayoutParams = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dialogLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		contentLayout.setLayoutParams(dialogLayoutParams);
		wholeLayout.addView(contentLayout);

		// super.onCreate comes after setTheme and requestWindowFeature; requestWindowFeature must
		// also come before setContentView, or Android throws.
		super.onCreate(savedInstanceState);

		setContentView(wholeLayout);

		// Called after setContentView so the window spans the full width and wraps its height
		// instead of using the dialog theme's sizing.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Copies the static AppState sizes into the bundle that the next onCreate passes to
	 * Initialize.restoreState.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Initialize.restoreState reads these keys back on the next onCreate, so the names and
		// types must match there.
		savedInstanceState.putBoolean("app_running", AppState.appRunning);
		savedInstanceState.putInt("screen_width", AppState.screenWidth);
		savedInstanceState.putInt("screen_height", AppState.screenHeight);
		savedInstanceState.putInt("unit_cell_size", AppState.unitCellSize);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Resize the background to the now measured content height
		RelativeLayout.LayoutParams backgroundLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				contentLayout.getHeight());
		backgroundLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		backgroundImage.setLayoutParams(backgroundLayoutParams);
	}

}
