/*
 * Shows a dialog-styled screen, built entirely in code, that either checks whether a newer app
 * release exists or reports at once that this release has expired. onCreate restores the shared
 * AppState sizes, builds the looping progress animation, and then builds one of two layouts chosen
 * by AppState.versionCode. Only the checking layout starts VersionCheckTask, which calls
 * VersionChecker.fetchVersionCode off the main thread, polls AppState.loading, and leaves its
 * outcome in hasError and errorText. onPostExecute then replaces the progress icon with an error,
 * expired or up-to-date message. Every button ends with RESULT_CANCELED, and back presses are
 * ignored.
 */
package lanberex.jmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Dialog-styled activity that checks for a newer version. While the fetched version code is 18 (this
 * version) or below it runs a background check. Above that it shows the expired message straight away.
 */
public class UpdateVersion extends android.support.v7.app.c {
	/**
	 * Held statically and assigned in onCreate just before VersionCheckTask runs; refreshListTask
	 * reads it only after an error.
	 */
	private static ConnectivityManager connectivityManager;
	Context context;
	TextView messageView;
	TextView cancelButton;
	TextView updateButton;
	ImageView progressIcon;
	LinearLayout rootLayout;
    RelativeLayout buttonRow;
    /**
     * Written by VersionCheckTask on its background thread and read by onPostExecute on the main
     * thread; AsyncTask makes the writes in doInBackground visible to onPostExecute.
     */
    boolean hasError = false;
	/**
	 * The text shown in red when hasError is set; it is replaced by the no-internet string when no
	 * network is active.
	 */
	String errorText = "";
	/**
	 * Both message texts are built in onCreate from the app name resource, once the activity has
	 * its resources.
	 */
	String upToDateText;
	String expiredText;
	/* Size of the progress animation, in unit cells. */
	int imageWidthUnits = 8, imageHeightUnits = 1;
	
	/**
	 * Only shared AppState values are saved, because every view in this screen is rebuilt from
	 * scratch in onCreate.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Initialize.restoreState must read these back under the same keys.
		outState.putBoolean("app_running", AppState.appRunning);
		outState.putInt("screen_width", AppState.screenWidth);
		outState.putInt("screen_height", AppState.screenHeight);
		// Every margin and size in this dialog is scaled from the unit cell size.
		outState.putInt("unit_cell_size", AppState.unitCellSize);
	}
	
    /**
     * Builds the dialog in a fixed order: restored sizes, the shared animation, the window style,
     * one of two layouts chosen by AppState.versionCode, and finally the shared button row.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// Runs before super.onCreate so that AppState values such as unitCellSize are restored before
    	// any of the sizing below uses them.
    	Initialize.restoreState(this, savedInstanceState);
    	
    	context = this;
    	upToDateText = "This version of " + context.getString(R.string.app_name) + " is up-to-date. No further update is available at present.";
    	expiredText = "This version of " + context.getString(R.string.app_name) + " has expired. Please check for the updates & download" +
					  " the latest version today.";
    	
    	/* Build the looping progress animation from the connection frames. */
    	int imageWidth = AppState.unitCellSize * imageWidthUnits;
    	// With unitCellSize at 40, the frames are 320 by 40 pixels, which matches progressIconParams
    	// below.
    	int imageHeight = AppState.unitCellSize * imageHeightUnits;
    	// One Options object with no settings changed is reused for all eighteen decodes, so
    	// resizing is left to Initialize.scaleBitmap.
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	try {
    		// A new AnimationDrawable replaces any earlier one in the shared AppState.animation.
    		// Each of the 18 frames lasts 50 milliseconds, so one loop takes 900 milliseconds.
    		AppState.animation = new AnimationDrawable();
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_1, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_2, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_3, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_4, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_5, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_6, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_7, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_8, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_9, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_10, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_11, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_12, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_13, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_14, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_15, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_16, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_17, options), imageWidth, imageHeight)), 50);
    		AppState.animation.addFrame(new BitmapDrawable(context.getResources(), Initialize.scaleBitmap(
    				BitmapFactory.decodeResource(context.getResources(), R.mipmap.connection_frame_18, options), imageWidth, imageHeight)), 50);
    		// The animation loops until it is stopped instead of halting on the last frame.
    		AppState.animation.setOneShot(false);
    	}
    	catch (Exception e) {
    		// If any frame fails to decode or scale, animationFailed is set. The icon then shows no
    		// animation and it is never started.
    		AppState.animationFailed = true;
    	}
    	
    	// The theme and window features are set before setContentView, because
    	// requestWindowFeature must come before any content is added.
    	setTheme(android.R.style.Theme_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable d = getResources().getDrawable(R.drawable.shape_transparent_background);
        getWindow().setBackgroundDrawable(d);
        setTitle("");
    	
    	// rootLayout stacks the message, the progress icon when there is one, and the button row,
    	// which is added after the branch for both layouts.
    	rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rounded_rect_maroon_white));
        
        // The checking layout starts with only Close visible and centred, and Update invisible.
        // Both branches create messageView, buttonRow, cancelButton and updateButton, which the
        // code after the branch and onPostExecute rely on.
        if (AppState.versionCode <= 18) {
        	messageView = new TextView(this);
	        messageView.setBackgroundColor(getResources().getColor(R.color.transparent));
	        messageView.setTextColor(getResources().getColor(R.color.darkslategray));
	        messageView.setTypeface(null, Typeface.BOLD);
			messageView.setText("Checking for updates...");
			messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        	
	        /* Layout parameters for the message view. */
			LinearLayout.LayoutParams messageViewParams = new LinearLayout.LayoutParams(AppState.screenWidth * 2 / 3, 
					LayoutParams.WRAP_CONTENT);
			messageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
			messageViewParams.leftMargin = AppState.unitCellSize;
			messageViewParams.rightMargin = AppState.unitCellSize;
			messageViewParams.topMargin = AppState.unitCellSize;
			messageView.setLayoutParams(messageViewParams);
			rootLayout.addView(messageView);
			
	        progressIcon = new ImageView(this);
			// The icon keeps its frame size but gets no drawable when frame loading failed,
			// leaving an empty gap until onPostExecute removes it.
			if (!AppState.animationFailed) progressIcon.setBackgroundDrawable(AppState.animation);
			progressIcon.setClickable(false);
			
			/* Layout parameters for the progress animation. */
			LinearLayout.LayoutParams progressIconParams = new LinearLayout.LayoutParams(imageWidthUnits * AppState.unitCellSize, 
					imageHeightUnits * AppState.unitCellSize);
			progressIconParams.gravity = Gravity.CENTER_HORIZONTAL;
			progressIconParams.topMargin = AppState.unitCellSize / 2;
			progressIcon.setLayoutParams(progressIconParams);
			rootLayout.addView(progressIcon);
			// The animation is started only when every frame loaded, and only after the icon is in
			// the layout.
			if (!AppState.animationFailed) AppState.animation.start();
			
			buttonRow = new RelativeLayout(this);
	        buttonRow.setBackgroundColor(getResources().getColor(R.color.transparent));
			
			cancelButton = new TextView(this);
			cancelButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rounded_rect_darkslategray_no_border));
			cancelButton.setTextColor(getResources().getColor(R.color.offwhite));
			cancelButton.setTypeface(null, Typeface.BOLD);
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * AppState.largeScale);
			cancelButton.setText("Close");
			cancelButton.setGravity(Gravity.CENTER);
			// With unitCellSize at 40, the button is at least 60 pixels high and 120 pixels wide.
			cancelButton.setMinimumHeight((int) (AppState.unitCellSize * 1.5));
			cancelButton.setMinimumWidth(3 * AppState.unitCellSize);
			
			/* Layout parameters for the buttons. */
			RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			// Close is centred while it is the only visible button; onPostExecute moves it to the
			// left edge if Update is revealed.
			cancelButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			cancelButton.setLayoutParams(cancelButtonParams);
			buttonRow.addView(cancelButton);
			
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			
			updateButton = new TextView(this);
			updateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rounded_rect_darkslategray_no_border));
			updateButton.setTextColor(getResources().getColor(R.color.offwhite));
			updateButton.setTypeface(null, Typeface.BOLD);
			updateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, updateButton.getTextSize() * AppState.largeScale);
			updateButton.setText("Update");
			updateButton.setGravity(Gravity.CENTER);
			updateButton.setMinimumHeight((int) (AppState.unitCellSize * 1.5));
			updateButton.setMinimumWidth(3 * AppState.unitCellSize);
			// Update is made INVISIBLE rather than GONE, so it keeps its space at the right of
			// buttonRow and the row does not change size when it is shown.
			updateButton.setVisibility(View.INVISIBLE);
			
			/* Layout parameters for the buttons. */
			RelativeLayout.LayoutParams updateButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			updateButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			updateButtonParams.rightMargin = AppState.unitCellSize;
			updateButton.setLayoutParams(updateButtonParams);
			buttonRow.addView(updateButton);
			
			updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/* Open the application on Play Store and / or close this dialog. */
					try {
						// The market scheme is tried first and needs an app that handles it. If
						// starting it throws, the web listing is tried, and if that also throws,
						// the dialog still closes.
						Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=lanberex.jmanager"));
						playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(playStoreIntent);
					}
					catch (Exception e) {
						try {
							Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
									"http://play.google.com/store/apps/details?id=lanberex.jmanager"));
							playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(playStoreIntent);
						}
						catch (Exception e1) {}
					}
					// This line is reached whether or not either intent started, so the result is
					// RESULT_CANCELED even after the listing opens.
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			
			// Stored in a static so the background task can check connectivity after an error, even
			// when this screen has been closed by then.
			connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
			// Executes the check in the background; onPostExecute later updates the views of the
			// activity instance that started it.
			new VersionCheckTask().execute();
        }
        else {
        	// In the expired layout the message is large from the start and both buttons are
        	// visible. No animation is shown and no task is started.
        	messageView = new TextView(this);
	        messageView.setBackgroundColor(getResources().getColor(R.color.transparent));
	        messageView.setTextColor(getResources().getColor(R.color.darkslategray));
	        messageView.setTypeface(null, Typeface.BOLD);
	        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageView.getTextSize() * AppState.largeScale);
			messageView.setText(expiredText);
			messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        	
	        /* Layout parameters for the message view. */
			LinearLayout.LayoutParams messageViewParams = new LinearLayout.LayoutParams(AppState.screenWidth * 2 / 3, 
					LayoutParams.WRAP_CONTENT);
			messageViewParams.gravity = Gravity.CENTER_HORIZONTAL;
			messageViewParams.leftMargin = AppState.unitCellSize;
			messageViewParams.rightMargin = AppState.unitCellSize;
			messageViewParams.topMargin = AppState.unitCellSize;
			messageView.setLayoutParams(messageViewParams);
			rootLayout.addView(messageView);
			
			buttonRow = new RelativeLayout(this);
	        buttonRow.setBackgroundColor(getResources().getColor(R.color.transparent));
			
			cancelButton = new TextView(this);
			cancelButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rounded_rect_darkslategray_no_border));
			cancelButton.setTextColor(getResources().getColor(R.color.offwhite));
			cancelButton.setTypeface(null, Typeface.BOLD);
			cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * AppState.largeScale);
			cancelButton.setText("Cancel");
			cancelButton.setGravity(Gravity.CENTER);
			cancelButton.setMinimumHeight((int) (AppState.unitCellSize * 1.5));
			cancelButton.setMinimumWidth(3 * AppState.unitCellSize);
			
			/* Layout parameters for the buttons. */
			RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			// Cancel sits at the left edge, the same place onPostExecute gives Close when a check
			// finds the release expired.
			cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			cancelButtonParams.leftMargin = AppState.unitCellSize;
			cancelButton.setLayoutParams(cancelButtonParams);
			buttonRow.addView(cancelButton);
			
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			
			updateButton = new TextView(this);
			updateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rounded_rect_darkslategray_no_border));
			updateButton.setTextColor(getResources().getColor(R.color.offwhite));
			updateButton.setTypeface(null, Typeface.BOLD);
			updateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, updateButton.getTextSize() * AppState.largeScale);
			updateButton.setText("Update");
			updateButton.setGravity(Gravity.CENTER);
			updateButton.setMinimumHeight((int) (AppState.unitCellSize * 1.5));
			updateButton.setMinimumWidth(3 * AppState.unitCellSize);
			
			/* Layout parameters for the buttons. */
			RelativeLayout.LayoutParams updateButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			updateButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			updateButtonParams.rightMargin = AppState.unitCellSize;
			updateButton.setLayoutParams(updateButtonParams);
			buttonRow.addView(updateButton);
			
			// This button opens the store in the same way as the checking layout's Update button
			// and closes the dialog in the same way.
			updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/* Open the application on Play Store and / or close this dialog. */
					try {
						Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=lanberex.jmanager"));
						playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(playStoreIntent);
					}
					catch (Exception e) {
						try {
							Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
									"http://play.google.com/store/apps/details?id=lanberex.jmanager"));
							playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(playStoreIntent);
						}
						catch (Exception e1) {}
					}
					setResult(RESULT_CANCELED);
					finish();
				}
			});
        }
		
		/* Layout parameters for the button row. */
		LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// With unitCellSize at 40, the row has 60 pixels of space above it and 40 below it.
		buttonRowParams.topMargin = (int) (AppState.unitCellSize * 1.5);
		buttonRowParams.bottomMargin = AppState.unitCellSize;
		buttonRowParams.gravity = Gravity.CENTER;
		buttonRow.setLayoutParams(buttonRowParams);
		rootLayout.addView(buttonRow);
    	
    	/* Call the super class method and show the layout. */
        super.onCreate(savedInstanceState);
    	// Content is set only once rootLayout is complete, so the dialog appears with every child
    	// already in place.
    	setContentView(rootLayout);
	}
	
    /**
     * Nulls the shared animation so that a later UpdateVersion builds a fresh one in onCreate;
     * VersionCheckTask never uses it.
     */
    @Override
	public void onDestroy() {
		super.onDestroy();
		
		/* Indicate the activity has stopped. */
		AppState.animation = null;
        // cancelled tells a loading process still running that this screen is gone.
        AppState.cancelled = true;
	}
    
    /**
     * Back presses do nothing, so the dialog closes only through its buttons, and each of them
     * sets RESULT_CANCELED and finishes.
     */
    @Override
	public void onBackPressed() {
		
		/* Ignore the back button. */
		return;
	}

    /**
     * An inner, non-static class: it reads and writes the activity's hasError, errorText and
     * views, so it keeps the activity referenced until it completes.
     */
    final class VersionCheckTask extends AsyncTask<Void, Void, Void> {
		private VersionCheckTask() {}

		/**
		 * Sets loading and clears cancelled before the fetch, then decides between success,
		 * timeout and failure. It returns null, and results travel only through hasError,
		 * errorText and AppState.
		 */
		private Void refreshListTask() {
			try {
				AppState.loading = true;
				AppState.cancelled = false;
				// A positive code counts as a reply. Zero, a negative value or an exception is
				// treated as a network failure.
				long versionCheckCode = VersionChecker.fetchVersionCode();
	 			if (versionCheckCode > 0) {
			        // The lock on this task is needed only so that wait can be called. wait(500)
			        // returns after half a second unless notified, so the loop polls
			        // AppState.loading.
			        synchronized(this) {
			        	int counter = 0;
		        		// The loop polls at most 20 times. For example, if loading is cleared
		        		// after 3 waits, the loop ends with counter at 3 after about 1.5 seconds.
		        		while (AppState.loading == true && counter < 20) {
		        			this.wait(500);
		        			counter ++;
		        		}
			        	if (counter == 20) { // Wait for maximum 10 seconds.
			        		/* Signal the loading process that max allowable wait time is up. */
			        		hasError = true;
			        		errorText = "Unable to get the version code due to some network error. Please try again later.\n\n" +
			        					"Error Details: Timeout happened while doing an Async task on the network.";
			        		AppState.loading = false;
			                AppState.cancelled = true;
			        	}
			        	else {
			        		// Loading finished in time, but AppState.hasError may still report a
			        		// failure, with AppState.lastError as its text. Otherwise hasError
			        		// stays false and onPostExecute judges the fetched code.
			        		if (AppState.hasError == true) {
			    				hasError = true;
			    				errorText = "Unable to get the version code due to some network error. Please try again later.\n\n" + 
			    							"Error Details: " + AppState.lastError;
			    			}
			        	}
			        }
				}
				else {
					// For a nonpositive code, loading is cleared here because no wait follows, and
					// any shared error details are added on the same line as the short message.
					AppState.loading = false;
					hasError = true;
					errorText = "Unable to get the version code due to some network error. Please try again later.";
					if (AppState.hasError == true) {
						errorText = errorText + " Error Details: " + AppState.lastError;
					}
				}
			}
			catch(Exception e) {
				// Any exception, including InterruptedException from wait, ends loading and uses
				// its toString as the error details.
				AppState.loading = false;
				hasError = true;
				errorText = "Unable to get the version code due to some network error. Please try again later.\n\n" + 
							"Error Details: " + e.toString();
			}
			
			// For any error, an absent or inactive network replaces the detailed message with the
			// no-internet string resource.
			if (hasError) {
				boolean connected = false;
				// connectivityManager is set in the checking branch, the only one that starts this
				// task.
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				connected = (networkInfo != null && networkInfo.isConnectedOrConnecting());
				
				if (!connected) {
					errorText = getString(R.string.no_internet_error_msg);
				}
			}
			
			return null;
		}
		
		@Override
		protected Void doInBackground(Void... arguments) {
			return this.refreshListTask();
		}
		
		/**
		 * Runs on the main thread after refreshListTask. Any exception here is caught and ignored,
		 * which leaves the dialog as it was.
		 */
		@Override
		protected void onPostExecute(Void outcome) {
			try {
				/* Hide and remove the progress icon. */
				progressIcon.setVisibility(View.INVISIBLE);
				// Removing the icon frees its space, so the message sits directly above the button
				// row.
				rootLayout.removeView(progressIcon);
				
				if (hasError) {
					messageView.setText(errorText);
					messageView.setTextColor(getResources().getColor(R.color.red));
				}
				else {
					// A fetched version code above 18, this version, means this version has expired.
					if (18 < AppState.versionCode) {
						messageView.setText(expiredText);
						// The checking message started at the default size, so scaling it once
						// here matches the size used by the expired layout.
						messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageView.getTextSize() * AppState.largeScale);
						cancelButton.setText("Cancel");
						
						/* Adjust layout parameters of the cancel button. */
						RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
								LayoutParams.WRAP_CONTENT);
						// Close becomes Cancel at the left edge, the same place the expired layout
						// uses, which leaves the right side to Update.
						cancelButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						cancelButtonParams.leftMargin = AppState.unitCellSize;
						cancelButton.setLayoutParams(cancelButtonParams);
						
						updateButton.setVisibility(View.VISIBLE);
					}
					else {
						// Only Close stays visible in this case; Update remains invisible, and
						// Close stays centred.
						messageView.setText(upToDateText);
						messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageView.getTextSize() * AppState.largeScale);
					}
				}
			}
			catch (Exception e) {}
		}
	}
}
