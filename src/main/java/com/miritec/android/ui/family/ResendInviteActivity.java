/*
 * Lets the user resend an invitation to a family member through email and phone fields, a
 * smartphone or no-smartphone choice, and an avatar. onCreate assigns resources and then calls
 * setupViews, which builds the title bar, fills the fields, wires the listeners and selects the
 * smartphone option by default. onStart then calls populateFromMember when the intent carries a
 * member; that call overwrites the fields, draws the avatar and picks the option from the member.
 * Child-screen results either close this screen with a result passed back, refill the fields, or
 * run the pick-then-crop chain for a new avatar.
 */
package com.miritec.android.ui.family;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.miritec.android.res.Colors;
import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ImageUtils;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.ui.InitialsDrawable;
import com.miritec.android.ui.MemberBadgeDrawable;
import com.miritec.android.ui.RoundedBitmapDrawable;
import com.miritec.android.ui.TitleBar;
import com.miritec.android.ui.TopBarMode;
import com.miritec.android.ui.emergency.ZoomCropActivity;

/**
 * Activity for resending an invitation to a family member.
 */
public class ResendInviteActivity extends BaseActivity2 {

	EditText emailEdit;
	EditText phoneEdit;

	/**
	 * Tracks which device option is highlighted; it starts true and is changed only by
	 * selectSmartphoneOption and selectNoSmartphoneOption.
	 */
	boolean smartphoneSelected = true;
	AutoCompleteTextView phoneSuggestions;
	AutoCompleteTextView emailSuggestions;
	private Button emailButton;
	private Button phoneButton;
	/**
	 * Entries offered in the email and phone context menus; each menu item's id is its index in
	 * these arrays.
	 */
	private String[] emailOptions;
	private String[] phoneOptions;
	ResendInviteHelper inviteHelper;

	// Contacts adapter
	private SimpleCursorAdapter contactsAdapter;

	// Send button on action bar
	private Button sendButton;

	private Button smartphoneButton;
	private Button noSmartphoneButton;
	private View noSmartphoneWarning;

	private AvatarLoader photoLoader;
	/**
	 * Bitmap returned by the crop screen under request 108; each successful crop replaces it.
	 */
	private Bitmap avatarBitmap;
	
	// Top action bar
	private TitleBar actionBar;
	private Resources resources;

	private AdapterView.OnItemClickListener itemClickListener = new ContactItemClickListener(this);

	
	////////////////////////////////////////////////////////////////////
	// Life cycle

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentLayout(savedInstanceState, Layout.resend_invite);

		setTitle(Strings.resend_invite_title);
		// Must be assigned before setupViews, which reads strings, drawables and colors through
		// it; the other order would throw a NullPointerException.
		resources = getResources();
		
		setupViews();
		
		inviteHelper = new ResendInviteHelper(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Create listener for avatar selection
		AvatarClickListener avatarClickListener = new AvatarClickListener(this);
		// The avatar click listener is attached again on every resume, replacing the previous one.
		findViewById(Ids.img_avatar).setOnClickListener(avatarClickListener);
	}

	/**
	 * Populate UI fields if a member is available
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Fields are populated only when the launching intent carries a member; otherwise they
		// keep the values setupViews gave them.
		if (getIntentMember() != null) {
			populateFromMember();
		}
	}

	@Override
	public void populateFromMember() {
		// Populate the UI fields if we have a member
		FamilyMember member = this.getMember();
		// Each field is overwritten only when the member has a non-empty value, so an empty email
		// or phone keeps what setupViews put there.
		if (member != null) {
			String email = member.getEmail();
			if (!TextUtils.isEmpty(email)) {
				EditText emailEditText = (EditText) findViewById(Ids.edit_email);
				emailEditText.setText(email);
			}

			String phoneNumber = member.getPhoneNumberString();
			if (!TextUtils.isEmpty(phoneNumber)) {
				EditText phoneEditText = (EditText) findViewById(Ids.edit_phone);
				phoneEditText.setText(phoneNumber);
			}
			
			photoLoader = new AvatarLoader();
			
			// Setup drawable size
			ImageView avatarView = (ImageView) findViewById(Ids.img_avatar);
			avatarView.setBackgroundColor(Color.TRANSPARENT);
			
			// Converts 50dp to pixels for the view size, so density 2.0 gives 100 x 100 px; the
			// margins below are raw pixels and are not scaled.
			float densityScale = avatarView.getResources().getDisplayMetrics().density;
			int dw = (int) (50 * densityScale);
			int dh = (int) (50 * densityScale);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dw, dh);
			lp.setMargins(4, 2, 4, 4);
			avatarView.setLayoutParams(lp);
			avatarView.setTag(member.id);
			
			Drawable avatarDrawable = null;
			
			// Bounds for the rounded photo are a fixed 50 x 50 and are not scaled by density.
			Rect bounds = new Rect(0, 0, 50, 50);					

			// Photo with rounded corners
			int corronRadius = 8;
			Bitmap avatar = photoLoader.loadAvatar(this, member.id);
			if (avatar != null) {
				avatarDrawable = new RoundedBitmapDrawable(avatar, corronRadius);	
				avatarDrawable.setBounds(bounds);	
			}
			
			// Without a photo, show the initials over the default background
			if (avatarDrawable == null) {
				Drawable photoBackground = avatarView.getResources().getDrawable(Drawables.member_photo);
				
				String initials = member.firstName;
				TextPaint initialsMask = new TextPaint();
				initialsMask.setColor(Color.BLACK);
				
				// dip to pixels 
				float scale = avatarView.getResources().getDisplayMetrics().density;
				// Sets a 10dp text size in pixels, so density 2.0 gives 20 px.
				initialsMask.setTextSize(10 * scale);

				initialsMask.setTypeface(Typeface.SANS_SERIF);
				initialsMask.setAntiAlias(true);
				initialsMask.setSubpixelText(true);
				
				InitialsDrawable initialsDrawable = new InitialsDrawable(initials, initialsMask);
				
				// Initials on top
				avatarDrawable = new LayerDrawable(new Drawable[] { photoBackground, initialsDrawable });
			}

			// Add member badge drawable
			MemberBadgeDrawable badge = new MemberBadgeDrawable(this, member);
			
			// The badge is the top layer, drawn over either the photo or the initials.
			LayerDrawable ld = new LayerDrawable(new Drawable[] { avatarDrawable, badge });
			
			avatarView.setBackgroundDrawable(ld);

			// With a photo, a circular copy is also set as the image, which draws in front of the
			// layered background.
			if (avatar != null) {
				Bitmap bm = ImageUtils.toCircle(avatar, true);
				avatarView.setImageBitmap(bm);
			}
			
			// Members with a phone but no smartphone start on the no-smartphone option, and everyone else on the
			// smartphone option.
			if (member.hasFeaturePhone()) {
				selectNoSmartphoneOption();
			} else {
				selectSmartphoneOption();
			}
		}
		// Runs whether or not getMember returned a member.
		Analytics.track("reinvite");
	}

	////////////////////////////////////////////////////////////////////
	// UI Components
	public void setupViews() {
		View view = getWindow().getDecorView().findViewById(android.R.id.content);

		// Top action bar
		actionBar = new TitleBar(view);
		actionBar.setTopPadding(8);
		actionBar.setMode(TopBarMode.NONE);
		actionBar.setTitle(resources.getString(Strings.resend_invite_title));
		actionBar.show();
		sendButton = actionBar.addButton(resources.getString(Strings.resend_caps));

		// Copy text below input boxes
		String inviteReason = getContactInfo();
		TextView sendCopy = (TextView) findViewById(Ids.resend_copy);
		sendCopy.setText(String.format(getString(Strings.resend_copy), inviteReason));

		// Setup input fields
		emailEdit = (EditText) findViewById(Ids.edit_email);
		emailEdit.setText(getEmailAddress());

		phoneEdit = (EditText) findViewById(Ids.edit_phone);

		// Queries every contact with all columns, no filter and no sort order; the adapter shows
		// only DISPLAY_NAME in text1.
		Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		contactsAdapter = new ContactsCursorAdapter2(this, this, android.R.layout.simple_dropdown_item_1line, cursor, new String[] { ContactsContract.Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 }); 

		// Auto-format the phone number as it is entered
		phoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		// The formatting watcher is added before setText, so the initial number is formatted too.
		phoneEdit.setText(getPhoneNumber());
		
		// One listener serves both the title-bar send button and btn_add, so both start the same
		// resend action.
		ResendClickListener resendClickListener = new ResendClickListener(this);		
		sendButton.setOnClickListener(resendClickListener); 
		findViewById(Ids.btn_add).setOnClickListener(resendClickListener); 

		smartphoneButton = (Button) findViewById(Ids.smartphone_btn);
		smartphoneButton.setOnClickListener(new SmartphoneClickListener(this));

		noSmartphoneButton = (Button) findViewById(Ids.no_smartphone_btn);
		noSmartphoneButton.setOnClickListener(new NoSmartphoneClickListener(this));

		// Must be found before the default selection below, because both select methods change its
		// visibility.
		noSmartphoneWarning = findViewById(Ids.no_smartphone_warning);
		
		// Default option
		selectSmartphoneOption();				
	}
	
	/**
	 * Highlights the smartphone button in purple, dims the other in charcoal, hides the warning
	 * and sets smartphoneSelected to true. It needs the two buttons and the warning view that
	 * setupViews assigns.
	 */
	final void selectSmartphoneOption() {
		Drawable img;
		
		// Highlight the smartphone option
		img = resources.getDrawable(Drawables.smile_purple);
		smartphoneButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		smartphoneButton.setTextColor(resources.getColor(Colors.purple));
		
		// Dim the other option
		img = resources.getDrawable(Drawables.frown_dark);
		noSmartphoneButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		noSmartphoneButton.setTextColor(resources.getColor(Colors.charcoal));	
		
		noSmartphoneWarning.setVisibility(View.GONE);	
		smartphoneSelected = true;
	}
	
	/**
	 * Mirror of selectSmartphoneOption: highlights the no-smartphone button, dims the smartphone
	 * one, shows the warning and sets smartphoneSelected to false.
	 */
	final void selectNoSmartphoneOption() {
		Drawable img;

		// Highlight the no-smartphone option
		img = resources.getDrawable(Drawables.frown_purple);
		noSmartphoneButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		noSmartphoneButton.setTextColor(resources.getColor(Colors.purple));
		
		// Dim the other option
		img = resources.getDrawable(Drawables.smile_dark);
		smartphoneButton.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		smartphoneButton.setTextColor(resources.getColor(Colors.charcoal));
		
		noSmartphoneWarning.setVisibility(View.VISIBLE);
		smartphoneSelected = false;		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 109, RESULT_OK or 110 is passed back and closes this screen; any other
		// result that has data only refills the fields from the EMAIL and PHONE_NUMBER extras,
		// skipping empty ones.
		if (requestCode == 109) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			} else if (resultCode == 110) {
				setResult(110);
				finish();
			} else if (data != null) {
				// Fill the fields from the returned data
				String email = data.getStringExtra("com.miritec.ui.EMAIL");
				if (!TextUtils.isEmpty(email)) {
					EditText emailEditText = (EditText) findViewById(Ids.edit_email);
					emailEditText.setText(email);
				}
				String phone = data.getStringExtra("com.miritec.ui.PHONE_NUMBER");
				if (!TextUtils.isEmpty(phone)) {
					EditText phoneEditText = (EditText) findViewById(Ids.edit_phone);
					phoneEditText.setText(phone);
				}
			}

		} else if (resultCode == RESULT_OK) {
			Intent intent;
			// Request 107 starts the crop screen with the picked image URI under request 108,
			// whose result arrives in the branch below.
			if (requestCode == 107) {
				 
				// Crop the picked image
				intent = new Intent(getApplicationContext(), ZoomCropActivity.class);
				intent.setData(data.getData());
				startActivityForResult(intent, 108);

			} else if (requestCode == 108) {
				// Set new image data
				avatarBitmap = (Bitmap) data.getParcelableExtra("img_profile");
				if (avatarBitmap != null) {
					// Rounded corner drawable
					RoundedBitmapDrawable d = new RoundedBitmapDrawable(avatarBitmap, 13.0F);
					ImageView avatarView = (ImageView) findViewById(Ids.img_avatar);
					avatarView.setImageDrawable(d);
					avatarView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Email entries use group 0 and phone entries group 1, with the array index as item id,
		// which is how onContextItemSelected maps a choice back; a null array gives a menu with
		// only a header.
		if (v == emailButton) {
			menu.setHeaderTitle("Select an email address");
			if (emailOptions != null) {
				for (int i = 0; i < emailOptions.length; i++) {
					menu.add(0, i, 0, emailOptions[i]);
				}
			}
		}
		if (v == phoneButton) {
			menu.setHeaderTitle("Select a phone number");
			if (phoneOptions != null) {
				for (int i = 0; i < phoneOptions.length; i++) {
					menu.add(1, i, 0, phoneOptions[i]);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnVal = true;
		int groupId = item.getGroupId();
		int id = item.getItemId();
		// The group picks the array and the item id indexes it, so group 1, id 2 puts
		// phoneOptions[2] into the phone field; other groups return false so normal menu handling
		// continues.
		if (groupId == 0) {
			String address = emailOptions[id];
			emailEdit.setText(address);
		} else if (groupId == 1) {
			String number = phoneOptions[id];
			phoneEdit.setText(number);
		} else {
			returnVal = false;
		}
		return returnVal;
	}
}
