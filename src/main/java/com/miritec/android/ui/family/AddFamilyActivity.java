/*
 * Collects a family member's first name, last name, email and phone, plus an optional cropped
 * avatar and a smartphone or no-smartphone choice. Sending is left to listener classes that are
 * built against this activity. onCreate builds the screen through setupViews, which fills the
 * fields from the BaseActivity2 initial values, wires contact-name autocomplete and both send
 * controls, and starts in smartphone mode. onStart adds the member's email once per instance.
 * Results come back through onActivityResult: the phone chooser either closes this screen with its
 * result or refills email and phone, while the photo path goes pick, then crop, then shows a
 * rounded avatar.
 */
package com.miritec.android.ui.family;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.miritec.android.res.Colors;
import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.ui.RoundedBitmapDrawable;
import com.miritec.android.ui.TitleBar;
import com.miritec.android.ui.TopBarMode;
import com.miritec.android.ui.emergency.ZoomCropActivity;

public class AddFamilyActivity extends BaseActivity2 {
	
    /**
     * Package-visible form fields, assigned in setupViews; they stay null until onCreate has run
     * it.
     */
    EditText emailField, phoneField;
    AutoCompleteTextView firstNameField, lastNameField;
	private TitleBar titleBar;
	private Resources resources;
	private SimpleCursorAdapter contactsAdapter;
	/**
	 * Candidate numbers for the phone context menu; a menu item's id is its index in this array,
	 * and a null array adds no items.
	 */
	private String[] phoneNumbers;
	private String[] emailAddresses;
	private Button sendButton;
	
	/**
	 * True after selectSmartphone and false after selectNoSmartphone; it starts true, and
	 * setupViews resets it through selectSmartphone.
	 */
	boolean smartphoneSelected = true;
	private View noSmartphoneWarning;
	private Button smartphoneButton;
	private Button noSmartphoneButton;
	InviteHelper inviteHelper;
	/**
	 * Holds the bitmap from a 108 crop result; it stays null until a crop returns one.
	 */
	Bitmap avatarBitmap;
	/**
	 * Guards onStart so the member prefill runs once per instance, even across repeated stop and
	 * start cycles.
	 */
	private boolean prefilledFromMember;
	
	public static final CharSequence US_PHONE_LABEL = "U.S. phone number";
	public static final CharSequence NOT_SUPPORTED_MESSAGE = "do not support phone numbers in this country";
	public static final CharSequence US_CANADA_LABEL = "US and Canada";
	public static final CharSequence US_OR_CANADIAN_LABEL = "US or Canadian";

    @Override
    protected void onCreate(Bundle state) {
        // Runs before setupViews, whose findViewById lookups need this layout in place.
        super.setContent(state, Layout.add_family);       
    	setTitle(Strings.invite_family);
        // Must be set before setupViews, which reads strings, drawables and colors through it.
        resources = getResources();
        setupViews();
        // A non-empty back title skips setting the bar title here; setupViews has already titled
        // the TitleBar either way.
        String title = getIntent().getStringExtra("com.miritec.ui.BACK_TITLE");
        if(TextUtils.isEmpty(title)) {
            setBarTitle(resources.getString(Strings.invite_family));
        }
        inviteHelper = new InviteHelper(this);
    }
    
    @Override
    protected void onResume() {
    	// Each resume builds a new PhotoClickListener and replaces the earlier one on both the
    	// avatar and the add-photo text.
    	super.onResume();

        // start listening for avatar-related clicks
        final PhotoClickListener photoClickListener = new PhotoClickListener(this);
        // attach a listener to the image
        findViewById(Ids.img_avatar).setOnClickListener(photoClickListener);
        // attach a listener to the text
        findViewById(Ids.txt_add_photo).setOnClickListener(photoClickListener);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    	// This runs on every start, but the email prefill and the analytics event in
    	// prefillFromMember happen only the first time for this instance.
    	if(!prefilledFromMember && getInitialMember() != null) {
    		// Set before prefilling so that a later onStart skips this block.
    		prefilledFromMember = true;
    		prefillFromMember();
    	}
    }

    @Override
    public void prefillFromMember() {
        // Reads getMember, while onStart checked getInitialMember; with a null member only the
        // analytics event fires.
        FamilyMember member = getMember();
        if(member != null) {       	   		            	
            String email = member.getEmail();
            if(!TextUtils.isEmpty(email)) {
                // Looks the email view up again instead of using the emailField member; both refer
                // to the Ids.edit_email view.
                EditText emailField = (EditText) findViewById(Ids.edit_email);
                emailField.setText(email);
            }
        }
        Analytics.trackEvent("add-fm");
    }
    
    public void setupViews() {
    	// The TitleBar wraps the content view and is hidden with mode NONE, yet the button it adds
    	// is still kept as sendButton.
    	Window w = getWindow();
    	View decor = w.getDecorView();
    	View content = decor.findViewById(android.R.id.content);
		titleBar = new TitleBar(content);
		titleBar.setVisibility(View.GONE);
		titleBar.setMode(TopBarMode.NONE);
		titleBar.setTitle(resources.getString(Strings.invite_family));
		titleBar.build();
		sendButton = titleBar.addButton(resources.getString(Strings.send_caps));
        firstNameField = (AutoCompleteTextView) findViewById(Ids.edit_first_name);
        String firstName = getInitialFirstName();
        firstNameField.setText(firstName);
        lastNameField = (AutoCompleteTextView) findViewById(Ids.edit_last_name);
        lastNameField.setText(getInitialLastName());
        emailField = (EditText) findViewById(Ids.edit_email);
        emailField.setText(getInitialEmail());
        phoneField = (EditText) findViewById(Ids.edit_phone);
        // Queries all columns of every contact row; the cursor backs the adapter that shows
        // display_name in a one-line dropdown.
        Cursor cursor = this.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        contactsAdapter = new ContactsCursorAdapter(this, this, android.R.layout.simple_dropdown_item_1line, cursor, new String[]{"display_name"}, 
            new int[]{android.R.id.text1});
        firstNameField.setOnItemClickListener(contactItemClickListener);
        lastNameField.setOnItemClickListener(contactItemClickListener);
        // The formatting watcher is attached before setText so that the initial phone number is
        // formatted as well.
        phoneField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        phoneField.setText(getInitialPhone());
        // One SendInviteListener handles both the title bar send button and the
        // send_invitation_btn view.
        SendInviteListener inviteClickListener = new SendInviteListener(this);
        
        // bind to both send buttons
        sendButton.setOnClickListener(inviteClickListener);
        final View retryButton = findViewById(Ids.send_invitation_btn);
        retryButton.setOnClickListener(inviteClickListener);
        
        smartphoneButton = (Button)findViewById(Ids.smartphone_btn);
        smartphoneButton.setOnClickListener(new SmartphoneButtonListener(this));
        noSmartphoneButton = (Button)findViewById(Ids.no_smartphone_btn);
        noSmartphoneButton.setOnClickListener(new NoSmartphoneButtonListener(this));
        noSmartphoneWarning = findViewById(Ids.no_smartphone_warning);
        // Starts in smartphone mode, which also hides the no-smartphone warning.
        selectSmartphone();
    }

	/**
	 * Highlights the smartphone button with the purple smile and purple text, dims the other
	 * button to charcoal with the dark frown, hides the warning and records the choice.
	 */
	final void selectSmartphone() {
    	Drawable smile_purple = resources.getDrawable(Drawables.smile_purple);
    	smartphoneButton.setCompoundDrawablesWithIntrinsicBounds(smile_purple, null, null, null);
    	smartphoneButton.setTextColor(resources.getColor(Colors.purple));
    	
    	Drawable frown_dark = resources.getDrawable(Drawables.frown_dark);
    	noSmartphoneButton.setCompoundDrawablesWithIntrinsicBounds(frown_dark, null, null, null);
    	noSmartphoneButton.setTextColor(resources.getColor(Colors.charcoal));
    	
        noSmartphoneWarning.setVisibility(View.GONE);
        
    	smartphoneSelected = true;
    }

	/**
	 * Mirror of selectSmartphone: highlights the no-smartphone button in purple, dims the
	 * smartphone button, shows the warning and clears smartphoneSelected.
	 */
	final void selectNoSmartphone() {
    	Drawable frown_purple = resources.getDrawable(Drawables.frown_purple);
    	noSmartphoneButton.setCompoundDrawablesWithIntrinsicBounds(frown_purple, null, null, null);
    	noSmartphoneButton.setTextColor(resources.getColor(Colors.purple));
    	
    	Drawable smile_dark = resources.getDrawable(Drawables.smile_dark);
    	smartphoneButton.setCompoundDrawablesWithIntrinsicBounds(smile_dark, null, null, null);
    	smartphoneButton.setTextColor(resources.getColor(Colors.charcoal));

        noSmartphoneWarning.setVisibility(View.VISIBLE);

    	smartphoneSelected = false;

        noSmartphoneWarning = findViewById(Ids.no_smartphone_warning);
    }    
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 109) { 
			// returning from phone chooser
			if(resultCode == Activity.RESULT_OK) {
				// destroy this activity and propagate success
				setResult(Activity.RESULT_OK);
				finish();
			} else if(resultCode == 110){
				// propagate the chooser's result
				setResult(110);
				finish();
			} else {
				// Other result codes, such as RESULT_CANCELED, keep this screen open; an empty or
				// missing extra leaves that field's current text alone.
				if(data != null) {
					// read back what the chooser returned so far
					String email = data.getStringExtra("com.miritec.ui.EMAIL");
					if(!TextUtils.isEmpty(email)) {
						EditText emailField = (EditText) findViewById(Ids.edit_email);
						emailField.setText(email);
					}
					String phone = data.getStringExtra("com.miritec.ui.PHONE_NUMBER");
					if(!TextUtils.isEmpty(phone)) {
						EditText phoneField = (EditText) findViewById(Ids.edit_phone);
						phoneField.setText(phone);
					}
				}
			} 
		} else {
			// photo picked or cropped
			if (resultCode == Activity.RESULT_OK) {
			    // Only RESULT_OK reaches here. A picked image (107) is forwarded to
			    // ZoomCropActivity, and its crop comes back as 108 below.
			    if (requestCode == 107) {
	               final Intent startCropIntent = new Intent(getApplicationContext(), ZoomCropActivity.class);
	               startCropIntent.setData(data.getData());
	               startActivityForResult(startCropIntent, 108);
			    } else if(requestCode == 108) {
					// The cropped image arrives as a parcelable Bitmap extra named img_profile; a
					// null extra changes nothing on screen.
					avatarBitmap = data.getParcelableExtra("img_profile");
					if(avatarBitmap != null) {
						// Shows the crop as a RoundedBitmapDrawable and swaps the add-photo text
						// for the image.
						RoundedBitmapDrawable rbd = new RoundedBitmapDrawable(avatarBitmap, 13);
						ImageView avatar = (ImageView) findViewById(Ids.img_avatar);
						avatar.setImageDrawable(rbd);
						findViewById(Ids.txt_add_photo).setVisibility(View.GONE);
						avatar.setVisibility(View.VISIBLE);
					}
				}
			}
		}
    }
    
    /**
     * Trims both names and joins them with one space, or returns only the last name when the first
     * is empty. For example, " Ann " and "Lee" give "Ann Lee", "" and "Lee" give "Lee", and "Ann"
     * and "" give "Ann ".
     */
    final String getFullName() {
        final String firstName = firstNameField.getText().toString().trim();
        final String lastName = lastNameField.getText().toString().trim();
        final String fullName = (! TextUtils.isEmpty(firstName)) ? firstName + " " + lastName : lastName;
        return fullName;    	
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The view is compared by identity with emailButton and phoneButton. Group 0 or 1 marks
		// which list an item came from, and the item id is its array index.
		if(v == emailButton) {
			menu.setHeaderTitle("Select an email address");
			if(emailAddresses != null) {
				for(int i = 0; i < emailAddresses.length; i++) {
					menu.add(0, i, 0, emailAddresses[i]);
				}
			}
		}
		if(v == phoneButton) {
			menu.setHeaderTitle("Select a phone number");
			if(phoneNumbers != null) {
				for(int i = 0; i < phoneNumbers.length; i++) {
					menu.add(1, i, 0, phoneNumbers[i]);
				}
			}
		}
	}    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns true only for group 0 or 1, which reports the selection as handled; items in any
		// other group are reported as unhandled.
		boolean replacedEmailOrPhone = false;
		final int groupId = item.getGroupId();
		final int itemId = item.getItemId();
		if(groupId == 0) {
			// email contextual menu item
			final String email = emailAddresses[itemId];
			emailField.setText(email);
			replacedEmailOrPhone = true;
			
		} else if(groupId == 1) {
			// phone contextual menu item
			final String phoneNumber = phoneNumbers[itemId];
			phoneField.setText(phoneNumber);
			replacedEmailOrPhone = true;
		}
		return replacedEmailOrPhone;
	}	    
	
    /**
     * Created when the activity object is constructed, before onCreate; setupViews later attaches
     * it to both name fields.
     */
    private android.widget.AdapterView.OnItemClickListener contactItemClickListener = new ContactItemClickListener2(this);
    private Button emailButton;
    private Button phoneButton;

}
