/*
 * Builds, entirely in code, a screen for adding or editing one call-handling rule, then saves it
 * through RuleManager and returns a result code to the caller. onCreate checks the contacts
 * permission and reads the Mode and Position extras. It then builds the views, loads an existing
 * rule in edit mode, and wires the listeners. A contact pick arrives later in onActivityResult,
 * which normalizes each of the contact's phone numbers. The fields contactName, contactNumber,
 * muteCount and minuteCount hold the form state that the listeners, updateSaveButton and the Save
 * handler share. updateSaveButton recomputes the Save button's look and enabled state whenever a
 * choice changes.
 */
package lanberex.jmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Result codes this screen reports are as follows. RESULT_OK follows a successful save.
 * RESULT_CANCELED follows back, cancel, a missing permission, a load error or a failed save. 7777
 * follows an accepted exit confirmation.
 */
public class ManageException extends android.support.v7.app.c {

	/**
	 * Set to this activity in onCreate. normalizePhoneNumber and the exit and save listeners reach
	 * resources and services through it, so they must not run before onCreate.
	 */
	Context context;
	/**
	 * These radios are not placed in a RadioGroup. The click listeners therefore uncheck the
	 * sibling buttons themselves to keep one choice checked.
	 */
	private RadioButton contactRadio, anyNumberRadio, smsRadio;
	private CheckBox callAfterSmsCheck;
	private EditText smsText;
	private TintOnTouchView cancelButton, saveButton;
	/**
	 * These fields hold the current label texts of the two stepper radios. Each arrow click
	 * rebuilds the string and reattaches spans at fixed character offsets, and those offsets
	 * assume the exact wording used in onCreate.
	 */
	private SpannableString muteCountText, minuteCountText;
	private ClickableSpan muteUpSpan, muteDownSpan, minuteUpSpan, minuteDownSpan;
	/**
	 * Becomes true the first time smsText gains focus, so the cursor repositioning in the focus
	 * listener runs only once.
	 */
	private boolean smsTextTouched = false;

	/**
	 * contactNumber holds one or more normalized numbers joined by ", ". Empty means no usable
	 * contact is chosen, which updateSaveButton treats as incomplete. An edited any-number rule's
	 * "-1" is cleared to empty in onCreate.
	 */
	private String contactName = "", contactNumber = "";
	/**
	 * ruleId is 0 in add mode and the list position plus one in edit mode. The arrow spans keep
	 * muteCount within 1..9 and minuteCount within 1..999. ruleType only selects which action
	 * radio to check when editing.
	 */
	private int ruleId, ruleType, muteCount, minuteCount;
	/**
	 * 2000 means edit. 0 comes from a missing Mode extra and 1000 from an unreadable extras
	 * bundle, and both of those build the add form.
	 */
	private int mode;

	/**
	 * Normalize a phone number to international form, using the SIM country code.
	 * Returns an empty string if the number can't be parsed.
	 */
	private String normalizePhoneNumber(String oldPhoneNumber) {
		// Null or empty input returns "" before substring(0, 1) could throw.
		if (TextUtils.isEmpty(oldPhoneNumber)) return "";
		// The first character is captured before stripping because the stripping removes a leading
		// "+", and that "+" decides which format is returned.
		String firstCharacter = oldPhoneNumber.substring(0, 1);
		oldPhoneNumber = oldPhoneNumber.replaceAll("\\D+", "");//Remove all non numeric chars
		// An input with no digits becomes empty after stripping. isDigitsOnly still passes it, but
		// Long.parseLong then throws and the catch returns "". A digit string too large for a long
		// also throws and gives "".
		if (TextUtils.isDigitsOnly(oldPhoneNumber)) {
			try {
				// Parsing and printing back drops leading zeros, so "00123" becomes "123".
				String newPhoneNumber = Long.toString(Long.parseLong(oldPhoneNumber)); //Remove leading zeros
				//Add the country code
				//1. Get the SIM country
				TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// Any failure in this lookup, such as a missing telephony service, lands in the
				// catch and yields "".
				String userCountry = manager.getSimCountryIso().toUpperCase();
				//2.Find country code by country name from string array
				String[] countryCodes = context.getResources().getStringArray(R.array.CountryCodes);
				// Stays empty when no row matches, and the formatted result then begins with "+-",
				// for example "+-12345".
				String userCountryCode = "";
				// Each row is split at commas. Column 0 is taken as the code and column 1 is
				// compared with the SIM country, and the first match wins. A row without a comma
				// throws, which also ends in the catch returning "".
				for (String arrayCountryCodeRow : countryCodes) {
					String[] arraySplitItems = arrayCountryCodeRow.split(",");
					if (arraySplitItems[1].trim().equals(userCountry.trim())) {
						userCountryCode = arraySplitItems[0];
						break;
					}
				}
				//3.If number has an international prefix with the default country code, separate that code, else keep the number as it is.
				//  A number without international prefix gets the default country code.
				if (firstCharacter.equals("+")) {
					// Example with a matched code "33": "+33 12345" strips to "3312345", starts
					// with "33", and returns "+33-12345". "+44 12345" does not start with the code
					// and returns "+4412345". "(012) 345" has no plus and returns "+33-12345".
					if (newPhoneNumber.startsWith(userCountryCode)) {
						// replaceFirst takes a regex, which here contains only digits, so it
						// removes the leading code literally. An empty code matches at the start
						// and removes nothing.
						newPhoneNumber = newPhoneNumber.replaceFirst(userCountryCode, "");
						return "+" + userCountryCode + "-" + newPhoneNumber;
					} else return "+" + newPhoneNumber;
				} else return "+" + userCountryCode + "-" + newPhoneNumber;
			} catch (Exception e) {
				// Any exception in the try block, whether from parsing, the service lookup or
				// splitting array rows, maps to "". Callers read "" as an unusable number.
				return "";
			}
		} else return "";
	}

	/**
	 * Labels contactRadio with the name on one line and the numbers in parentheses on the next.
	 * The span starts at the "(" just after the newline and shrinks that part to 75 percent. A
	 * number list longer than 28 characters is cut to its first 27 plus "...", so a 40-character
	 * list displays as 30 characters.
	 */
	private void showContact(String contactName, String contactNumber) {
		String contactTotal = contactName + "\n(" + ((contactNumber.length() > 28) ? (contactNumber.substring(0, 27) + "...") : contactNumber) + ")";
		SpannableString contactTextSpan = new SpannableString(contactTotal);
		contactTextSpan.setSpan(new RelativeSizeSpan(0.75f), contactName.length() + 1, contactTextSpan.length(), 0);
		contactRadio.setText(contactTextSpan);
	}

	/**
	 * Any-number rules need only a non-blank SMS text, and only when the SMS action is checked.
	 * Contact rules also need a non-empty contactNumber. Text made only of spaces counts as blank.
	 * If neither target radio is checked, the button is left as it was.
	 */
	private void updateSaveButton() {
		if (anyNumberRadio.isChecked()) {
			if (smsRadio.isChecked()) { //Any number, SMS
				if (smsText.getText().toString().trim().isEmpty()) {
					saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_offwhite));
					saveButton.setTextColor(getResources().getColor(R.color.gray));
					saveButton.setEnabled(false);
				} else {
					saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_deepyellow));
					saveButton.setTextColor(getResources().getColor(R.color.offwhite));
					saveButton.setEnabled(true);
				}
			} else { //Any number, not-SMS
				saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_deepyellow));
				saveButton.setTextColor(getResources().getColor(R.color.offwhite));
				saveButton.setEnabled(true);
			}
		} else {
			if (contactRadio.isChecked()) {
				// An empty contactNumber means no contact with a usable number has been picked, so
				// Save is disabled whatever action is chosen.
				if (contactNumber.isEmpty()) {
					saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_offwhite));
					saveButton.setTextColor(getResources().getColor(R.color.gray));
					saveButton.setEnabled(false);
				} else {
					if (smsRadio.isChecked()) { //A contact has been selected, but SMS option chosen
						if (smsText.getText().toString().trim().isEmpty()) {
							saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_offwhite));
							saveButton.setTextColor(getResources().getColor(R.color.gray));
							saveButton.setEnabled(false);
						} else {
							saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_deepyellow));
							saveButton.setTextColor(getResources().getColor(R.color.offwhite));
							saveButton.setEnabled(true);
						}
					} else { //A contact has been selected, no SMS options
						saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_deepyellow));
						saveButton.setTextColor(getResources().getColor(R.color.offwhite));
						saveButton.setEnabled(true);
					}
				}
			}
		}
	}

	/**
	 * Handles two request codes started from this screen: 3000 from the contact picker and 4000
	 * from the exit confirmation box. Other codes pass through the switch untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 3000:
				if (resultCode == RESULT_OK) {
					// Get the URI and query the content provider for the phone number
					if (data != null) {
						Uri contactUri = data.getData();
						if (contactUri != null) {
							// The last path segment of the picked contact's URI serves as the
							// CONTACT_ID for looking up that contact's phone rows.
							String contactID = contactUri.getLastPathSegment();
							//Obtain contact name
							String tmpContactName = "";
							Cursor cursor = null;
							try {
								// Only the display name column is requested. If the cursor has no
								// rows, the name stays "".
								cursor = getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);

								if (cursor != null && cursor.moveToFirst()) {

									int nameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

									tmpContactName = cursor.getString(nameColumn);
								}
							} finally {
								// The cursor is closed in finally, so it is released even when
								// reading throws.
								if (cursor != null) {
									cursor.close();
								}
							}
							//Obtain contact phone number
							contactNumber = "";
							// contactNumber is cleared before the phone query. Picking a contact
							// with no usable number therefore also drops any earlier selection.
							Cursor phoneCursor = null;
							try {
								// Queries every phone row whose CONTACT_ID equals the picked ID,
								// returning all columns.
								phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactID}, null);

								if (phoneCursor != null && phoneCursor.moveToFirst()) {

									int phoneColumn = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

									// Each row's number is normalized, and rows where normalizing
									// gave "" are skipped. Usable numbers are joined with ", ", so
									// two rows give "+33-111, +33-222".
									do {
										//normalize number
										String newContactNumber = normalizePhoneNumber(phoneCursor.getString(phoneColumn));
										if (!newContactNumber.isEmpty()) {
											if (!contactNumber.isEmpty())
												newContactNumber = contactNumber + ", " + newContactNumber;
											contactNumber = newContactNumber;
										}
									} while (phoneCursor.moveToNext());
								}
							} finally {
								if (phoneCursor != null) {
									phoneCursor.close();
								}
								// This runs in finally, so the outcome is applied even if the
								// phone query throws, though the exception still propagates
								// afterwards. A contact counts as valid only if at least one
								// number normalized successfully. In that case the name is kept
								// and the contact target is selected.
								if (!contactNumber.isEmpty()) {
									// Contact is Valid
									contactName = tmpContactName;
									// Update the text
									showContact(contactName, contactNumber);
									contactRadio.setChecked(true);
									anyNumberRadio.setChecked(false);
								} else {
									// Contact is not valid
									String msg = getString(R.string.no_valid_phone_number_msg);
									// Shows the no-valid-number message in DisplayMsgBox with type
									// 1 and does not wait for a result. The previous contactName
									// is left as it was.
									Intent intent = new Intent(getApplicationContext(), DisplayMsgBox.class);
									intent.putExtra("displayMessage", msg);
									intent.putExtra("messageBoxType", 1);
									startActivity(intent);
								}
								// Called on both outcomes, so an invalid pick disables Save while
								// the contact target is selected.
								updateSaveButton();
							}
						}
					}

				}
				break;
			case 4000:
				if (resultCode == RESULT_OK) {
					// The exit box returned OK, so this screen finishes with 7777. That code is
					// distinct from RESULT_OK and RESULT_CANCELED, so the caller can tell the
					// cases apart.
					setResult(7777);
					finish();
				}
				break;
		}
	}

	/**
	 * Back leaves without saving and reports RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Builds the form in a fixed order. First it restores shared state, sets up the action bar,
	 * checks the permission and reads the extras. Next it creates the views and listeners, loads
	 * the rule in edit mode and sets titles and initial checks. Last it builds the stepper spans,
	 * which depend on the loaded counts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Called before anything below reads AppState. It receives the bundle that
		// onSaveInstanceState fills.
		Initialize.restoreState(this, savedInstanceState);

		// Must be set before any listener or normalizePhoneNumber uses it.
		context = this;
		//Start of platform-Action Bar
		final ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.my_action_bar, null);

		// The custom action bar layout is installed only when this call returns a non-null object.
		android.support.v7.app.a actionBarSupport = e().a();
		if (actionBarSupport != null) {
			//Set up the custom action bar view
			actionBarSupport.a();
			actionBarSupport.a(false);
			actionBarSupport.b();
			actionBarSupport.c();

			actionBarSupport.a(actionBarLayout);

			// The inflated layout's parent is cast to Toolbar. This relies on the preceding call
			// having attached the layout. The toolbar's own padding is then set to zero around the
			// custom view.
			Toolbar parent =  (Toolbar) actionBarLayout.getParent();
			parent.e();
			parent.setPadding(0, 0, 0, 0);

			actionBarSupport.a(new BitmapDrawable(AppState.actionBarBackground));
		}

		// These views are found in the action bar layout installed above, because setContentView
		// has not run yet.
		ImageView backButton = findViewById(R.id.action_bar_go_back);
		ImageView abtDevBtn = findViewById(R.id.action_bar_title);
		ImageView exitButton = findViewById(R.id.action_bar_exit);
		//Change height & position of imagebutton
		RelativeLayout.LayoutParams paramsButton = new RelativeLayout.LayoutParams(AppState.unitCellSize + (AppState.unitCellSize / 3), AppState.unitCellSize);
		// The back button is unitCellSize plus a third of it wide, using integer division, and
		// unitCellSize tall. For a cell of 90 that gives 120 by 90.
		paramsButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramsButton.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton.setLayoutParams(paramsButton);
		//Change image of ImageButton
		backButton.setImageResource(AppState.goBackIcon);
		backButton.setPadding(0, 0, 0, 0);
		//Defines button's click actions
		backButton.setClickable(true);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back arrow behaves exactly like the hardware back key.
				onBackPressed();
			}
		});
		//Change height & position for title
		paramsButton = new RelativeLayout.LayoutParams(4 * (AppState.unitCellSize + (AppState.unitCellSize / 3)), AppState.unitCellSize + (AppState.unitCellSize / 3));
		// The title image is four back-button widths wide and one back-button width tall. For a
		// cell of 90 that gives 480 by 120.
		paramsButton.addRule(RelativeLayout.CENTER_IN_PARENT);
		abtDevBtn.setLayoutParams(paramsButton);
		//Change image of ImageButton
		abtDevBtn.setImageResource(AppState.titleIcon);
		abtDevBtn.setPadding(0, 0, 0, 0);
		//Defines button's click actions
		abtDevBtn.setClickable(true);
		abtDevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the title image opens AboutMe without waiting for a result.
				Intent intent = new Intent(getApplicationContext(), AboutMe.class);
				startActivity(intent);
			}
		});
		//Change height & position of imagebutton
		paramsButton = new RelativeLayout.LayoutParams(AppState.unitCellSize + (AppState.unitCellSize / 2), AppState.unitCellSize);
		// The exit button is one and a half cells wide, so 135 by 90 for a cell of 90. It has a
		// quarter cell, 22 pixels, of side padding.
		paramsButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsButton.addRule(RelativeLayout.CENTER_VERTICAL);
		exitButton.setLayoutParams(paramsButton);
		//Change image of ImageButton
		exitButton.setImageResource(AppState.exitButtonIcon);
		exitButton.setPadding(AppState.unitCellSize / 4, 0, AppState.unitCellSize / 4, 0);
		//Defines button's click actions
		exitButton.setClickable(true);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String msg = context.getString(R.string.app_close_warning_msg);
				Intent intent = new Intent(getApplicationContext(), DisplayMsgBox.class);
				intent.putExtra("displayMessage", msg);
				intent.putExtra("messageBoxType", 2);
				// Started for result with code 4000, so onActivityResult can finish with 7777 when
				// the box returns OK.
				startActivityForResult(intent, 4000);
			}
		});

		//Check READ_CONTACTS permission
		boolean hasPermission = true;
		// Runtime permission checks apply only from Android M; on earlier versions the permission
		// counts as granted. Without it, the screen finishes at once with RESULT_CANCELED and
		// builds no views.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_DENIED) {
			hasPermission = false;
		}
		if (!hasPermission) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			Bundle extras = this.getIntent().getExtras();
			// getExtras returns null when the intent carries no extras. The resulting exception
			// sets mode to 1000, which the code treats as add mode. A missing Mode key gives 0,
			// which is also add mode.
			try {
				//Mode = Add or Edit
				mode = extras.getInt("Mode", 0);
			} catch (Exception e) {
				mode = 1000;
			}
			//Root layout
			RelativeLayout rootLayout = new RelativeLayout(this);
			rootLayout.setBackgroundColor(getResources().getColor(R.color.lightgreen));
			/*---------- Title region -----------*/
			ScrollView titleScroll = new ScrollView(this);
			titleScroll.setBackgroundColor(getResources().getColor(R.color.transparent));
			titleScroll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			titleScroll.setFillViewport(true);
			//Title Layout : Vertical
			LinearLayout titleLayout = new LinearLayout(this);
			titleLayout.setOrientation(LinearLayout.VERTICAL);
			titleLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			titleLayout.setFocusable(false);
			titleLayout.setFocusableInTouchMode(true);
			titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			//Title Text : Add/Edit title
			TextView headerTitle = new TextView(this);
			headerTitle.setTextColor(getResources().getColor(R.color.darkslategray));
			headerTitle.setTypeface(null, Typeface.BOLD);
			// Text size is scaled from the platform default by AppState.mediumScale and set in
			// pixels, so the product is used as is.
			headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTitle.getTextSize() * AppState.mediumScale);
			headerTitle.setGravity(Gravity.LEFT);
			LinearLayout.LayoutParams headerTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			headerTitleParams.gravity = Gravity.LEFT;
			headerTitleParams.leftMargin = AppState.unitCellSize;
			headerTitleParams.rightMargin = AppState.unitCellSize;
			headerTitleParams.topMargin = AppState.unitCellSize;
			headerTitle.setLayoutParams(headerTitleParams);
			titleLayout.addView(headerTitle);
			//Title Layout Contact Selection Container
			LinearLayout contactSelectLayout = new LinearLayout(this);
			contactSelectLayout.setOrientation(LinearLayout.HORIZONTAL);
			contactSelectLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			//Title Layout Contact Selection container RadioButton : Select contact
			contactRadio = new RadioButton(this);
			contactRadio.setTextColor(getResources().getColor(R.color.darkslategray));
			contactRadio.setGravity(Gravity.TOP | Gravity.LEFT);
			contactRadio.setEnabled(true);
			contactRadio.setChecked(true);
			contactRadio.setPadding(0, AppState.unitCellSize / 8, 0, 0);
			LinearLayout.LayoutParams radioButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			radioButtonParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			contactRadio.setLayoutParams(radioButtonParams);
			contactSelectLayout.addView(contactRadio);
			//Title Layout Contact Selection container ImageView for browsing contacts
			ImageView pickAnExceptionNumber = new ImageView(this);
			pickAnExceptionNumber.setEnabled(true);
			pickAnExceptionNumber.setImageResource(R.mipmap.button_contacts);
			LinearLayout.LayoutParams pickAnExceptionParams = new LinearLayout.LayoutParams((int) (AppState.unitCellSize * 1.5), (int) (AppState.unitCellSize * 1.5));
			pickAnExceptionParams.gravity = Gravity.TOP | Gravity.LEFT;
			pickAnExceptionParams.leftMargin = AppState.unitCellSize / 2;
			pickAnExceptionNumber.setLayoutParams(pickAnExceptionParams);
			contactSelectLayout.addView(pickAnExceptionNumber);
			// Opens the system contact picker. The result comes back through onActivityResult with
			// code 3000.
			pickAnExceptionNumber.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, 3000);
				}
			});
			//set layout params of Title Layout Contact Selection container
			LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			containerParams.gravity = Gravity.CENTER_HORIZONTAL;
			containerParams.topMargin = AppState.unitCellSize / 4;
			containerParams.leftMargin = AppState.unitCellSize;
			containerParams.rightMargin = AppState.unitCellSize;
			contactSelectLayout.setLayoutParams(containerParams);
			//Contact Selection Area
			titleLayout.addView(contactSelectLayout);
			//Title Layout RadioButton : Any number except current choices
			anyNumberRadio = new RadioButton(this);
			anyNumberRadio.setTextColor(getResources().getColor(R.color.darkslategray));
			anyNumberRadio.setGravity(Gravity.TOP | Gravity.LEFT);
			anyNumberRadio.setEnabled(true);
			anyNumberRadio.setChecked(false);
			anyNumberRadio.setPadding(0, AppState.unitCellSize / 8, 0, 0);
			anyNumberRadio.setText("Any number not in Exception List");
			LinearLayout.LayoutParams anyNumberRadioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			anyNumberRadioParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			anyNumberRadioParams.leftMargin = AppState.unitCellSize;
			anyNumberRadioParams.topMargin = AppState.unitCellSize / 3;
			anyNumberRadioParams.weight = 1f;
			anyNumberRadio.setLayoutParams(anyNumberRadioParams);
			titleLayout.addView(anyNumberRadio);
			//Set Listeners onClick
			contactRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					contactRadio.setChecked(true);
					anyNumberRadio.setChecked(false);
					updateSaveButton();
				}
			});
			anyNumberRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					contactRadio.setChecked(false);
					anyNumberRadio.setChecked(true);
					updateSaveButton();
				}
			});
			//Title Text : Select an action to be taken
			TextView headerTitle2 = new TextView(this);
			headerTitle2.setTextColor(getResources().getColor(R.color.darkslategray));
			headerTitle2.setTypeface(null, Typeface.BOLD);
			headerTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTitle2.getTextSize() * AppState.mediumScale);
			headerTitle2.setText("Select an action to be taken : ");
			headerTitle2.setGravity(Gravity.LEFT);
			LinearLayout.LayoutParams headerTitle2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			headerTitle2Params.gravity = Gravity.LEFT;
			headerTitle2Params.leftMargin = AppState.unitCellSize;
			headerTitle2Params.rightMargin = AppState.unitCellSize;
			headerTitle2Params.topMargin = AppState.unitCellSize;
			headerTitle2.setLayoutParams(headerTitle2Params);
			titleLayout.addView(headerTitle2);
			//Title Layout RadioButton : Ring all calls
			final RadioButton ringAllRadio = new RadioButton(this);
			ringAllRadio.setTextColor(getResources().getColor(R.color.darkslategray));
			ringAllRadio.setGravity(Gravity.TOP | Gravity.LEFT);
			ringAllRadio.setEnabled(true);
			ringAllRadio.setChecked(true);
			ringAllRadio.setPadding(0, AppState.unitCellSize / 8, 0, 0);
			ringAllRadio.setText("Ring all calls from this contact.");
			LinearLayout.LayoutParams ringAllRadioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ringAllRadioParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			ringAllRadioParams.leftMargin = AppState.unitCellSize;
			ringAllRadioParams.rightMargin = AppState.unitCellSize / 2;
			ringAllRadioParams.topMargin = AppState.unitCellSize / 6;
			ringAllRadioParams.weight = 1f;
			ringAllRadio.setLayoutParams(ringAllRadioParams);
			titleLayout.addView(ringAllRadio);
			//Title Layout RadioButton : Mute all calls
			final RadioButton muteAllRadio = new RadioButton(this);
			muteAllRadio.setTextColor(getResources().getColor(R.color.darkslategray));
			muteAllRadio.setGravity(Gravity.TOP | Gravity.LEFT);
			muteAllRadio.setEnabled(true);
			muteAllRadio.setChecked(false);
			muteAllRadio.setPadding(0, AppState.unitCellSize / 8, 0, 0);
			muteAllRadio.setText("Mute all calls from this contact.");
			LinearLayout.LayoutParams muteAllRadioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			muteAllRadioParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			muteAllRadioParams.leftMargin = AppState.unitCellSize;
			muteAllRadioParams.rightMargin = AppState.unitCellSize / 2;
			muteAllRadioParams.topMargin = AppState.unitCellSize / 3;
			muteAllRadioParams.weight = 1f;
			muteAllRadio.setLayoutParams(muteAllRadioParams);
			titleLayout.addView(muteAllRadio);
			//Title Layout RadioButton : Mute for first n calls
			final RadioButton muteCallRadio = new RadioButton(this);
			muteCallRadio.setTextColor(getResources().getColor(R.color.darkslategray));
			muteCallRadio.setGravity(Gravity.TOP | Gravity.LEFT);
			muteCallRadio.setEnabled(true);
			muteCallRadio.setChecked(false);
			muteCallRadio.setPadding(0, AppState.unitCellSize / 8, 0, 0);
			LinearLayout.LayoutParams muteCallRadioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			muteCallRadioParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			muteCallRadioParams.leftMargin = AppState.unitCellSize;
			muteCallRadioParams.rightMargin = AppState.unitCellSize / 2;
			muteCallRadioParams.topMargin = AppState.unitCellSize / 3;
			muteCallRadioParams.weight = 1f;
			muteCallRadio.setLayoutParams(muteCallRadioParams);
			titleLayout.addView(muteCallRadio);
			//Title Layout RadioButton : Mute first call, ring on a repeated call within n minutes
			final RadioButton muteMinuteRadio = new RadioButton(this);
			muteMinuteRadio.setTextColor(getResources().getColor(R.color.darkslategray));
			muteMinuteRadio.setGravity(Gravity.TOP | Gravity.LEFT);
			muteMinuteRadio.setEnabled(true);
			muteMinuteRadio.setChecked(false);
			muteMinuteRadio.setPadding(0, AppState.unitCellSize / 8, 0, 0);
			LinearLayout.LayoutParams muteMinuteRadioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			muteMinuteRadioParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			muteMinuteRadioParams.leftMargin = AppState.unitCellSize;
			muteMinuteRadioParams.rightMargin = AppState.unitCellSize / 2;
			muteMinuteRadioParams.topMargin = AppState.unitCellSize / 2;
			muteMinuteRadioParams.weight = 1f;
			muteMinuteRadio.setLayoutParams(muteMinuteRadioParams);
			titleLayout.addView(muteMinuteRadio);
			//Title Layout RadioButton : SMS
			smsRadio = new RadioButton(this);
			smsRadio.setTextColor(getResources().getColor(R.color.darkslategray));
			smsRadio.setGravity(Gravity.TOP | Gravity.LEFT);
			// Created disabled, and nothing in this class enables it. The SMS action is checked
			// only when an edited rule of type 5 checks it.
			smsRadio.setEnabled(false);
			smsRadio.setChecked(false);
			smsRadio.setPadding(0, AppState.unitCellSize / 8, 0, 0);
			smsRadio.setText("Mute the call, send one SMS instead. **");
			LinearLayout.LayoutParams smsRadioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			smsRadioParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			smsRadioParams.leftMargin = AppState.unitCellSize;
			smsRadioParams.rightMargin = AppState.unitCellSize / 2;
			smsRadioParams.topMargin = AppState.unitCellSize / 2;
			smsRadioParams.weight = 1f;
			smsRadio.setLayoutParams(smsRadioParams);
			titleLayout.addView(smsRadio);
			//Title Layout EditText : SMS text, for cases which sms is sent instead of call
			smsText = new EditText(this);
			smsText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_edittext_disabled));
			smsText.setTextColor(getResources().getColor(R.color.black));
			smsText.setHintTextColor(getResources().getColor(R.color.gray));
			smsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smsText.getTextSize() * AppState.largeScale);
			smsText.setSingleLine(false);
			smsText.setPadding(AppState.unitCellSize / 10, AppState.unitCellSize / 10, AppState.unitCellSize / 10, 0);
			smsText.setVerticalScrollBarEnabled(true);
			smsText.setHint("Type a text for SMS. Max length is 160.\n(e.g. I am sleeping right now. I will call you back later.)");
			smsText.setGravity(Gravity.LEFT);
			smsText.setEnabled(false);
			smsText.setFocusable(false);
			smsText.setFocusableInTouchMode(true);
			// The length filter caps typed input at 160 characters. The Save handler trims the
			// text and caps it again before building the rule.
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(160);
			smsText.setFilters(FilterArray);
			// On the first focus, the text is cleared and appended back, which leaves the cursor
			// after the last character. smsTextTouched limits this to once.
			smsText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus && !smsTextTouched) { // User entered this workspace for the first time
						String oldValue = smsText.getText().toString();
						smsText.setText("");
						smsText.append(oldValue);
						smsTextTouched = true;
					}
				}
			});
			LinearLayout.LayoutParams smsTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppState.unitCellSize * 2);
			smsTextParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			smsTextParams.leftMargin = AppState.unitCellSize * 2;
			smsTextParams.rightMargin = AppState.unitCellSize;
			smsTextParams.weight = 1f;
			smsText.setLayoutParams(smsTextParams);
			titleLayout.addView(smsText);
			//Title Layout check : Call after sms
			callAfterSmsCheck = new CheckBox(this);
			callAfterSmsCheck.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			callAfterSmsCheck.setTextColor(getResources().getColor(R.color.gray));
			// A null transformation shows the label exactly as written, without any all-caps
			// style.
			callAfterSmsCheck.setTransformationMethod(null);
			callAfterSmsCheck.setIncludeFontPadding(false);
			callAfterSmsCheck.setText("Ring if any call after sending this SMS.");
			callAfterSmsCheck.setEnabled(false);
			callAfterSmsCheck.setChecked(false);
			LinearLayout.LayoutParams callAfterSmsCheckParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			callAfterSmsCheckParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			callAfterSmsCheckParams.leftMargin = (int) (AppState.unitCellSize * 1.8);
			callAfterSmsCheckParams.rightMargin = AppState.unitCellSize;
			callAfterSmsCheckParams.weight = 1f;
			callAfterSmsCheck.setLayoutParams(callAfterSmsCheckParams);
			titleLayout.addView(callAfterSmsCheck);
			//Title Layout Text : SMS Sending is not permitted from this app.
			TextView smsPermissionText = new TextView(this);
			smsPermissionText.setTextColor(getResources().getColor(R.color.darkslategray));
			smsPermissionText.setText("** According to a recent change in Google's privacy policy, this app does not have a permission to send SMS. Hence this option is disabled in the current version on your phone. If you absolutely need this feature, please contact the developer.");
			smsPermissionText.setGravity(Gravity.LEFT);
			LinearLayout.LayoutParams smsPermissionTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			smsPermissionTextParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			smsPermissionTextParams.leftMargin = (int) (AppState.unitCellSize * 1.5);
			smsPermissionTextParams.rightMargin = AppState.unitCellSize;
			smsPermissionTextParams.topMargin = AppState.unitCellSize / 4;
			smsPermissionText.setLayoutParams(smsPermissionTextParams);
			titleLayout.addView(smsPermissionText);
			//Title Layout TextView : Empty space
			TextView emptyTextView = new TextView(this);
			emptyTextView.setTextColor(getResources().getColor(R.color.lightgreen));
			emptyTextView.setGravity(Gravity.CENTER);
			emptyTextView.setText("~!~");
			emptyTextView.setEnabled(false);
			LinearLayout.LayoutParams emptyTextViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (AppState.unitCellSize * 2.5));
			emptyTextViewParams.gravity = Gravity.CENTER;
			smsTextParams.weight = 1f;
			emptyTextView.setLayoutParams(emptyTextViewParams);
			titleLayout.addView(emptyTextView);
			//Set event listeners
			ringAllRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ringAllRadio.setChecked(true);
					muteAllRadio.setChecked(false);
					muteCallRadio.setChecked(false);
					muteMinuteRadio.setChecked(false);
					smsRadio.setChecked(false);
					smsText.setEnabled(false);
					smsText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_edittext_disabled));
					callAfterSmsCheck.setEnabled(false);
					callAfterSmsCheck.setTextColor(getResources().getColor(R.color.gray));
					updateSaveButton();
				}
			});
			muteAllRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ringAllRadio.setChecked(false);
					muteAllRadio.setChecked(true);
					muteCallRadio.setChecked(false);
					muteMinuteRadio.setChecked(false);
					smsRadio.setChecked(false);
					smsText.setEnabled(false);
					smsText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_edittext_disabled));
					callAfterSmsCheck.setEnabled(false);
					callAfterSmsCheck.setTextColor(getResources().getColor(R.color.gray));
					updateSaveButton();
				}
			});
			muteCallRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ringAllRadio.setChecked(false);
					muteAllRadio.setChecked(false);
					muteCallRadio.setChecked(true);
					muteMinuteRadio.setChecked(false);
					smsRadio.setChecked(false);
					smsText.setEnabled(false);
					smsText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_edittext_disabled));
					callAfterSmsCheck.setEnabled(false);
					callAfterSmsCheck.setTextColor(getResources().getColor(R.color.gray));
					updateSaveButton();
				}
			});
			muteMinuteRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ringAllRadio.setChecked(false);
					muteAllRadio.setChecked(false);
					muteCallRadio.setChecked(false);
					muteMinuteRadio.setChecked(true);
					smsRadio.setChecked(false);
					smsText.setEnabled(false);
					smsText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_edittext_disabled));
					callAfterSmsCheck.setEnabled(false);
					callAfterSmsCheck.setTextColor(getResources().getColor(R.color.gray));
					updateSaveButton();
				}
			});
			// Selecting SMS enables the text field and the checkbox. Save is disabled directly
			// when the text is blank; otherwise updateSaveButton decides, since it also checks the
			// target.
			smsRadio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ringAllRadio.setChecked(false);
					muteAllRadio.setChecked(false);
					muteCallRadio.setChecked(false);
					muteMinuteRadio.setChecked(false);
					//Enable SMS text and Call After SMS checkbox
					smsRadio.setChecked(true);
					smsText.setEnabled(true);
					smsText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_edittext_background));
					callAfterSmsCheck.setEnabled(true);
					callAfterSmsCheck.setTextColor(getResources().getColor(R.color.darkslategray));
					if (smsText.getText().toString().trim().isEmpty()) {
						saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_offwhite));
						saveButton.setTextColor(getResources().getColor(R.color.gray));
						saveButton.setEnabled(false);
					} else updateSaveButton();
				}
			});
			smsText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Save depends on the text only while the SMS action is checked. With any
					// other action, typing leaves Save alone.
					if (smsRadio.isChecked()) {
						if (smsText.getText().toString().trim().isEmpty()) {
							saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_offwhite));
							saveButton.setTextColor(getResources().getColor(R.color.gray));
							saveButton.setEnabled(false);
						} else {
							updateSaveButton();
						}
					}
				}
			});

			/*------------ Button region -----------*/
			//Button Layout : Horizontal
			LinearLayout buttonLayout = new LinearLayout(this);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonLayout.setGravity(Gravity.CENTER);
			buttonLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
			//Button Layout Cancel Button
			cancelButton = new TintOnTouchView(this);
			cancelButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_offwhite));
			cancelButton.setTextColor(getResources().getColor(R.color.darkslategray));
			cancelButton.setClickable(true);
			cancelButton.setGravity(Gravity.CENTER);
			cancelButton.setText("Cancel this");
			LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			cancelButtonParams.gravity = Gravity.LEFT;
			cancelButtonParams.weight = 1;
			cancelButton.setLayoutParams(cancelButtonParams);
			buttonLayout.addView(cancelButton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			//Button Layout Save Button
			saveButton = new TintOnTouchView(this);
			// Save starts disabled and grey. The mode setup or updateSaveButton turns it on.
			saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_offwhite));
			saveButton.setTextColor(getResources().getColor(R.color.gray));
			saveButton.setEnabled(false);
			saveButton.setGravity(Gravity.CENTER);
			saveButton.setText("Save");
			LinearLayout.LayoutParams saveButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			saveButtonParams.gravity = Gravity.RIGHT;
			saveButtonParams.weight = 1;
			saveButton.setLayoutParams(saveButtonParams);
			buttonLayout.addView(saveButton);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled first, so a second tap before finish cannot save the rule twice.
					saveButton.setEnabled(false);
					String callData, callNumber, callSMSData;
					int callType = 0, callMuteCount = 0, callMuteMinutes = 0;
					boolean callAfterSms = false;
					callData = contactName;
					callNumber = contactNumber;
					// The any-number target is saved with name "Any other number" and number "-1".
					// Edit mode checks for that same marker to restore this choice.
					if (anyNumberRadio.isChecked()) {
						callData = "Any other number";
						callNumber = "-1";
					}
					callSMSData = "";
					// The checked radio sets the action code: 1 ring all, 2 mute all, 3 mute the
					// first muteCount calls, 4 mute unless a call repeats within minuteCount
					// minutes, 5 send an SMS. Count fields are saved only for their own action and
					// stay 0 otherwise. SMS text is saved for every action, but callAfterSms only
					// for 5. With no action checked, callType stays 0.
					if (ringAllRadio.isChecked()) {
						callType = 1;
						callSMSData = smsText.getText().toString().trim();
					} else if (muteAllRadio.isChecked()) {
						callType = 2;
						callSMSData = smsText.getText().toString().trim();
					} else if (muteCallRadio.isChecked()) {
						callType = 3;
						callMuteCount = muteCount;
						callSMSData = smsText.getText().toString().trim();
					} else if (muteMinuteRadio.isChecked()) {
						callType = 4;
						callMuteMinutes = minuteCount;
						callSMSData = smsText.getText().toString().trim();
					} else if (smsRadio.isChecked()) {
						callType = 5;
						callSMSData = smsText.getText().toString().trim();
						callAfterSms = callAfterSmsCheck.isChecked();
					}
					//validate SMS text length
					if (callSMSData.length() > 160) callSMSData = callSMSData.substring(0, 160);

					// The trimmed text has already been cut to 160 characters, so a 170-character
					// text keeps its first 160. ruleId is 0 for a new rule and the position plus
					// one for an edited one.
					ContactRule callRule = new ContactRule(callData, callNumber, callType, callMuteCount, callMuteMinutes, callSMSData, callAfterSms);
					boolean saveSucceeded = RuleManager.saveRule(context, ruleId, callRule, true);

					// A failed save opens an error box and reports RESULT_CANCELED. Either way the
					// screen finishes.
					if (!saveSucceeded) {
						String msg = getString(R.string.read_write_error_msg);
						Intent intent = new Intent(getApplicationContext(), DisplayMsgBox.class);
						intent.putExtra("displayMessage", msg);
						intent.putExtra("messageBoxType", 1);
						startActivity(intent);
						setResult(RESULT_CANCELED);
					} else setResult(RESULT_OK);
					finish();
				}
			});
			//Button Layout Params
			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppState.unitCellSize * 2);
			// The two-cell button bar sits at the bottom of the root layout, over the scroll view.
			buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			buttonLayout.setLayoutParams(buttonLayoutParams);
			/*
			 Initialize the view with settings from intent: Add/Edit, Any other number
			  */
			try {
				// Edit mode loads the rule at the zero-based Position extra, which defaults to 0,
				// and stores ruleId as that position plus one. Any exception, such as a bad
				// position, shows a generic error and finishes with RESULT_CANCELED. finish does
				// not return, so the rest of onCreate still runs.
				if (mode == 2000) { //Edit mode
					int tmpRuleID = extras.getInt("Position", 0);
					ruleId = tmpRuleID + 1;
					contactName = RuleManager.getRule(tmpRuleID).getContactName();
					contactNumber = RuleManager.getRule(tmpRuleID).getContactNumberDisplay();
					ruleType = RuleManager.getRule(tmpRuleID).getRuleType();
					muteCount = RuleManager.getRule(tmpRuleID).getRuleMuteCount();
					minuteCount = RuleManager.getRule(tmpRuleID).getRuleMinuteCount();
					smsText.setText(RuleManager.getRule(tmpRuleID).getRuleSMSText());
					callAfterSmsCheck.setChecked(RuleManager.getRule(tmpRuleID).getRuleCallAfterSMS());
				}
			} catch (Exception ex) {
				String msg = getString(R.string.unknown_error_msg);
				Intent intent = new Intent(getApplicationContext(), DisplayMsgBox.class);
				intent.putExtra("displayMessage", msg);
				intent.putExtra("messageBoxType", 1);
				startActivity(intent);
				setResult(RESULT_CANCELED);
				finish();
			}
			/*
			Initialization complete
			 */
			if (mode == 2000) { //Edit mode
				//Title
				headerTitle.setText("Manage exception for : ");
				// A stored number of "-1" marks the any-number rule. contactNumber is cleared so
				// that switching to the contact target requires a real pick before Save is
				// enabled.
				if (contactNumber.equals("-1")) {//any other number filter
					contactNumber = "";
					contactRadio.setText("Choose a contact to add: ");
					contactRadio.setChecked(false);
					anyNumberRadio.setChecked(true);
				} else {//a contact filter
					showContact(contactName, contactNumber);
					contactRadio.setChecked(true);
					anyNumberRadio.setChecked(false);
				}
				// A loaded rule is already complete, so Save starts enabled without calling
				// updateSaveButton.
				saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_deepyellow));
				saveButton.setTextColor(getResources().getColor(R.color.offwhite));
				saveButton.setEnabled(true);
				// Counts of zero are raised to 1 so both steppers start at their minimum. The Save
				// handler stores zero for actions that don't use a count.
				if (muteCount == 0) muteCount = 1;
				if (minuteCount == 0) minuteCount = 1;
				// Checks the radio that matches the stored type. The SMS controls are enabled only
				// for type 5, and unknown types fall back to ring all.
				switch (ruleType) {
					case 1:
						ringAllRadio.setChecked(true);
						muteAllRadio.setChecked(false);
						muteCallRadio.setChecked(false);
						muteMinuteRadio.setChecked(false);
						smsRadio.setChecked(false);
						smsText.setEnabled(false);
						smsText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_edittext_disabled));
						callAfterSmsCheck.setEnabled(false);
						callAfterSmsCheck.setTextColor(getResources().getColor(R.color.gray));
						break;
					case 2:
						ringAllRadio.setChecked(false);
						muteAllRadio.setChecked(true);
						muteCallRadio.setChecked(false);
						muteMinuteRadio.setChecked(false);
						smsRadio.setChecked(false);
						smsText.setEnabled(false);
						smsText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_edittext_disabled));
						callAfterSmsCheck.setEnabled(false);
						callAfterSmsCheck.setTextColor(getResources().getColor(R.color.gray));
						break;
					case 3:
						ringAllRadio.setChecked(false);
						muteAllRadio.setChecked(false);
						muteCallRadio.setChecked(true);
						muteMinuteRadio.setChecked(false);
						smsRadio.setChecked(false);
						smsText.setEnabled(false);
						smsText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_edittext_disabled));
						callAfterSmsCheck.setEnabled(false);
						callAfterSmsCheck.setTextColor(getResources().getColor(R.color.gray));
						break;
					case 4:
						ringAllRadio.setChecked(false);
						muteAllRadio.setChecked(false);
						muteCallRadio.setChecked(false);
						muteMinuteRadio.setChecked(true);
						smsRadio.setChecked(false);
						smsText.setEnabled(false);
						smsText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_edittext_disabled));
						callAfterSmsCheck.setEnabled(false);
						callAfterSmsCheck.setTextColor(getResources().getColor(R.color.gray));
						break;
					case 5:
						ringAllRadio.setChecked(false);
						muteAllRadio.setChecked(false);
						muteCallRadio.setChecked(false);
						muteMinuteRadio.setChecked(false);
						smsRadio.setChecked(true);
						smsText.setEnabled(true);
						smsText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_edittext_background));
						callAfterSmsCheck.setEnabled(true);
						callAfterSmsCheck.setTextColor(getResources().getColor(R.color.darkslategray));
						break;
					default: //Other rules with different types
						ringAllRadio.setChecked(true);
						muteAllRadio.setChecked(false);
						muteCallRadio.setChecked(false);
						muteMinuteRadio.setChecked(false);
						smsRadio.setChecked(false);
						smsText.setEnabled(false);
						smsText.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_edittext_disabled));
						callAfterSmsCheck.setEnabled(false);
						callAfterSmsCheck.setTextColor(getResources().getColor(R.color.gray));
						break;
				}
			} else { //Add mode
				// In add mode there is no contact yet, Save stays disabled until a valid pick, and
				// both counters start at 1.
				headerTitle.setText("Add exception for : ");
				contactRadio.setText("Choose a contact to add: ");
				saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_offwhite));
				saveButton.setTextColor(getResources().getColor(R.color.gray));
				saveButton.setEnabled(false);
				muteCount = 1;
				minuteCount = 1;
			}
			//Disable the any-number option if an any-number rule has already been saved
			if (!anyNumberRadio.isChecked() && getSharedPreferences(AppState.prefsName, Context.MODE_PRIVATE).getBoolean(context.getString(R.string.rules_any_number_option_saved_key), false)) {
				anyNumberRadio.setEnabled(false);
				anyNumberRadio.setTextColor(getResources().getColor(R.color.gray));
			}
			//Setup spanned text, initialize spans
			muteCountText = new SpannableString("Mute first ◀ " + muteCount + " call(s) ▶ from this contact, then ring if any subsequent call.");
			// Each arrow click changes the count within its limit and builds a fresh
			// SpannableString. Both arrow spans must be reattached because the old text is
			// replaced. A click at the limit does nothing.
			muteDownSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (muteCount > 1) {
						muteCount--;
						muteCountText = new SpannableString("Mute first ◀ " + muteCount + " call(s) ▶ from this contact, then ring if any subsequent call.");
						muteCountText.setSpan(muteDownSpan, 10, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						muteCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.offwhite)), 13, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						muteCountText.setSpan(muteUpSpan, 22, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						muteCallRadio.setText(muteCountText);
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					// Arrow spans draw in deep yellow with no underline, replacing the default
					// link style.
					ds.setColor(getResources().getColor(R.color.deepyellow));
					ds.setUnderlineText(false);
				}
			};
			muteCountText.setSpan(muteDownSpan, 10, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			muteCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.offwhite)), 13, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			muteUpSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					if (muteCount < 9) {
						muteCount++;
						muteCountText = new SpannableString("Mute first ◀ " + muteCount + " call(s) ▶ from this contact, then ring if any subsequent call.");
						muteCountText.setSpan(muteDownSpan, 10, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						muteCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.offwhite)), 13, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						muteCountText.setSpan(muteUpSpan, 22, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						muteCallRadio.setText(muteCountText);
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(getResources().getColor(R.color.deepyellow));
					ds.setUnderlineText(false);
				}
			};
			// The up span is attached only after it exists. This happens before setText, so both
			// arrows are clickable from the start.
			muteCountText.setSpan(muteUpSpan, 22, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			muteCallRadio.setText(muteCountText);
			// LinkMovementMethod routes taps on the label text to the ClickableSpans. Without it
			// the arrows would not respond.
			muteCallRadio.setMovementMethod(LinkMovementMethod.getInstance());
			// Offsets in the minute string: the prefix through "within " is 58 characters, so the
			// left arrow span is 57 to 60 and the number starts at 60. The number plus "
			// minute(s)" ends at 71 for one digit, 72 for two and 73 for three, followed by a
			// three-character right arrow span. For example, 15 gives 60 to 72 and 72 to 75.
			minuteCountText = new SpannableString("Mute first call, but ring if a repeated call comes within ◀ " + minuteCount + " minute(s) ▶ ");
			minuteDownSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// The lower bound is 1. The span ranges are chosen again by digit count,
					// because going from 10 to 9 shortens the string by one character.
					if (minuteCount > 1) {
						minuteCount--;
						minuteCountText = new SpannableString("Mute first call, but ring if a repeated call comes within ◀ " + minuteCount + " minute(s) ▶ ");
						minuteCountText.setSpan(minuteDownSpan, 57, 60, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						if (minuteCount < 10) {
							minuteCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.offwhite)), 60, 71, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							minuteCountText.setSpan(minuteUpSpan, 71, 74, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (minuteCount < 100) {
							minuteCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.offwhite)), 60, 72, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							minuteCountText.setSpan(minuteUpSpan, 72, 75, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							minuteCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.offwhite)), 60, 73, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							minuteCountText.setSpan(minuteUpSpan, 73, 76, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						muteMinuteRadio.setText(minuteCountText);
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(getResources().getColor(R.color.deepyellow));
					ds.setUnderlineText(false);
				}
			};
			minuteCountText.setSpan(minuteDownSpan, 57, 60, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The initial coloring depends on the loaded minuteCount's number of digits.
			if (minuteCount < 10)
				minuteCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.offwhite)), 60, 71, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			else if (minuteCount < 100)
				minuteCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.offwhite)), 60, 72, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			else
				minuteCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.offwhite)), 60, 73, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			minuteUpSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// The upper bound of 999 keeps the number at three digits or fewer, the widest
					// case the offsets cover.
					if (minuteCount < 999) {
						minuteCount++;
						minuteCountText = new SpannableString("Mute first call, but ring if a repeated call comes within ◀ " + minuteCount + " minute(s) ▶ ");
						minuteCountText.setSpan(minuteDownSpan, 57, 60, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						if (minuteCount < 10) {
							minuteCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.offwhite)), 60, 71, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							minuteCountText.setSpan(minuteUpSpan, 71, 74, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (minuteCount < 100) {
							minuteCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.offwhite)), 60, 72, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							minuteCountText.setSpan(minuteUpSpan, 72, 75, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							minuteCountText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.offwhite)), 60, 73, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							minuteCountText.setSpan(minuteUpSpan, 73, 76, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						muteMinuteRadio.setText(minuteCountText);
					}
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setColor(getResources().getColor(R.color.deepyellow));
					ds.setUnderlineText(false);
				}
			};
			// The up span is attached only now because minuteUpSpan did not exist when the color
			// span was set.
			if (minuteCount < 10)
				minuteCountText.setSpan(minuteUpSpan, 71, 74, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			else if (minuteCount < 100)
				minuteCountText.setSpan(minuteUpSpan, 72, 75, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			else
				minuteCountText.setSpan(minuteUpSpan, 73, 76, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			muteMinuteRadio.setText(minuteCountText);
			muteMinuteRadio.setMovementMethod(LinkMovementMethod.getInstance());
			/*---------- Add all layouts to Root Layout ------*/
			//Add title area to root Layout
			rootLayout.addView(titleScroll);
			titleScroll.addView(titleLayout);
			//Add button area to root layout
			rootLayout.addView(buttonLayout);
			//Add all to root layout to activity
			setContentView(rootLayout);
		}
	}

	/**
	 * Writes shared AppState values into the bundle that a recreated instance passes to
	 * Initialize.restoreState in onCreate. This class's form fields, such as the chosen contact
	 * and the counts, are not written here.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        //Save all state variables
        savedInstanceState.putBoolean("app_running", AppState.appRunning);
        savedInstanceState.putInt("screen_width", AppState.screenWidth);
        savedInstanceState.putInt("screen_height", AppState.screenHeight);
        savedInstanceState.putInt("unit_cell_size", AppState.unitCellSize);
    }
}
