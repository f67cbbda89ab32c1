/*
 * Lets the user pick emergency contacts from the device address book during onboarding. It texts
 * each picked contact a link carrying a random code and hands the contacts whose text went out to
 * ContactsSyncService for saving. onCreate indexes the active circle's members by email and
 * formatted phone, then starts LoadContactsTask; its result reaches contactsReceiver and becomes a
 * ContactPickerFragment, and each pick toggles an entry in selectedContacts. The add button starts
 * a round in sendContactSms: one SmsSentReceiver per contact feeds SmsResultHandler on the main
 * looper, and handleSmsResult counts one result per contact. The screen closes when invalidateData
 * sees the contacts-added action, or through showSendError when a ten-second timer fires first.
 */
package com.miritec.android.first_user_experience.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.google.i18n.phonenumbers.Phonenumber;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.emergency_contacts.ContactsSyncService;
import com.miritec.android.emergency_contacts.ui.ContactJsonBuilder;
import com.miritec.android.first_user_experience.Contact;
import com.miritec.android.first_user_experience.account.LoadContactsTask;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.base.ProgressFragment;
import com.miritec.android.shared.ui.ResultHolder;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.CountryCodeUtils;
import com.miritec.android.shared.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives picks from the picker through onContactSelected, as its ContactSelectionListener.
 */
public class OnboardingAddEmergencyContactsActivity extends NewBaseFragmentActivity
		implements ContactPickerFragment.ContactSelectionListener
{
	private static final String TAG = "OnboardingAddEmergencyContactsActivity";

	private ScrollView scrollView;
	private EditText searchField;
	private Button addContactsButton;
	private View skipButton;
	/**
	 * Circle members' names keyed by email, filled in onCreate; toggleContact refuses any contact
	 * sharing one of these emails.
	 */
	private HashMap<String, String> emailToName;
	/**
	 * Members' names keyed by phone as formatted by CountryCodeUtils.formatPhoneNumber; a
	 * contact's phone hits only when collectAddresses yields exactly the same string.
	 */
	private HashMap<String, String> phoneToName;

	/**
	 * Handed to LoadContactsTask; its receiver is set to contactsReceiver right after the task is
	 * started.
	 */
	private ResultHolder resultHolder;
	private String userId;
	private String circleId;
	private ProgressFragment progressFragment;
	private ContactPickerFragment contactPicker;
	/**
	 * Picked contacts keyed by address-book lookup key, with first and last name as value. The
	 * same map is passed to the picker with setSelectedContacts, and its size drives both the add
	 * button text and the end of a send round.
	 */
	private final HashMap<String, String> selectedContacts = new HashMap<String, String>();
	/**
	 * Per-contact state of a send round, keyed by lookup key; handleSmsResult builds the save
	 * request from every entry whose sent flag is set.
	 */
	private HashMap<String, PendingContactSms> pendingSmsByLookupKey = new HashMap<String, PendingContactSms>();
	/**
	 * Counts the per-contact results received in the current round; a contact without a phone
	 * number counts at once. It is compared with the number of selected contacts to know when all
	 * have reported.
	 */
	private int smsResultCount;
	/**
	 * Set by invalidateData when the contacts-added action arrives and cleared at the start of
	 * each send round; the timeout task reads it to decide whether to report a failure.
	 */
	private boolean contactsAdded;
	/**
	 * Created at the end of onCreate and bound to the main looper, so handleSmsResult and
	 * showSendError run on the main thread.
	 */
	private SmsResultHandler smsHandler;
	/**
	 * The contact list when it arrived while the screen was not resumed; shown at the next resume.
	 */
	private Bundle heldContacts;

	@Override
	public int getLayout()
	{
		return R.layout.onboarding_add_emergency_contacts;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SessionManager mgr = SessionManager.getInstance(this);
		String userId = mgr.getUserId();
		// Without a user id nothing can be saved, so the screen closes at once.
		if (TextUtils.isEmpty(userId)) {
			Logger.e(TAG, "user id not available!");
			finish();
			return;
		}
		this.userId = userId;

		CircleManager cmgr = CircleManager.getInstance(this);
		String circleId = cmgr.getActiveCircleId();
		// With no active circle id, onCreate stops here, before any listener, progress dialog or
		// contact load is set up.
		if (TextUtils.isEmpty(circleId)) {
			Logger.e(TAG, "circle id not available!");
			return;
		}
		else {
			this.circleId = circleId;
		}

		/* Build circle member info */

		emailToName = new HashMap<String, String>();
		phoneToName = new HashMap<String, String>();

		// Members with a null email or phone are left out of that map; a later member with the
		// same key overwrites the earlier name.
		List<FamilyMember> members = cmgr.getCircle(this.circleId).getFamilyMembers();
		Logger.i(TAG, "Family members found: " + members.size());
		for (FamilyMember m : members) {
			String name = m.getFullName();
			String email = m.getEmail();
			if (email != null) {
				emailToName.put(email, name);
			}
			Phonenumber.PhoneNumber phone = m.getPhoneNumber();
			if (phone != null) {
				String phoneStr = CountryCodeUtils.formatPhoneNumber(phone);
				phoneToName.put(phoneStr, name);
			}
		}

		/* ui */

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		skipButton = findViewById(R.id.button_skip);
		skipButton.setOnClickListener(skipClickListener);

		addContactsButton = (Button)findViewById(R.id.add_contacts_button);
		// Starts at zero; updateAddButtonText rewrites it after each toggle.
		addContactsButton.setText(getString(R.string.button_add_x, 0));
		addContactsButton.setOnClickListener(addClickListener);

		// Shown until the contact list arrives; contactsReceiver dismisses it.
		progressFragment = ProgressFragment.newInstance(false);
		progressFragment.show(getSupportFragmentManager(), null);

		scrollView = (ScrollView)findViewById(R.id.scrollview);
		searchField = (EditText)findViewById(R.id.search_field);
		searchField.setOnEditorActionListener(editorActionListener);
		searchField.setOnFocusChangeListener(searchFocusListener);
		searchField.addTextChangedListener(searchTextWatcher);

		/* Send request for all contacts */

		resultHolder = new ResultHolder();

		User user = mgr.getUser();
		// Loads the device contacts; the list comes back through resultHolder to contactsReceiver.
		LoadContactsTask presenter = new LoadContactsTask(this, user.getFirstName(), user.getLastName(),
				user.getEmail(), true, false, resultHolder);
		presenter.execute();

		resultHolder.setReceiver(contactsReceiver);

		smsHandler = new SmsResultHandler(Looper.getMainLooper(), this);
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		finish();

		// EXTRA_ANIM_TYPE 1 plays the vertical slide; any other value, or a missing extra, plays
		// the sideways slide.
		if (1 == getIntent().getIntExtra("EXTRA_ANIM_TYPE", 0)) {
			overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_from_bottom);
		}
		else {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// If contactsAdded is already true, the screen closes with RESULT_OK as soon as it
		// resumes.
		if (contactsAdded) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		// A contact list held while the screen was away is shown now that its fragments, the
		// progress dialog among them, are resumed too.
		if (heldContacts != null) {
			Bundle data = heldContacts;
			heldContacts = null;
			contactsReceiver.send(0, data);
		}
	}

	@Override
	protected void invalidateData(Intent intent)
	{
		String action = intent.getAction();
		String addedAction = ".CustomIntent.ACTION_EMERGENCY_CONTACTS_ADDED";
		// Matched by suffix, so any prefix before the action name is accepted; it is the same
		// string that getActionListenerList returns.
		if (action != null && action.endsWith(addedAction)) {
			contactsAdded = true;

			// dismiss() is called only while the dialog fragment is resumed.
			if (progressFragment != null && progressFragment.isResumed()) {
				progressFragment.dismiss();
			}
			Toast.makeText(this, R.string.emergency_contacts_message_contact_added, Toast.LENGTH_LONG).show();

			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected String[] getActionListenerList()
	{
		return new String[] { ".CustomIntent.ACTION_EMERGENCY_CONTACTS_ADDED" };
	}

	/* ui */

	private View.OnFocusChangeListener searchFocusListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Before the list arrives there is no picker, and focus changes are ignored.
			if (hasFocus && contactPicker != null) {
				contactPicker.onSearchFocused();
			}
		}
	};

	private TextWatcher searchTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Filters on every change with the field's full text, not only the changed characters.
			if (contactPicker != null) {
				contactPicker.filter(s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{}

		@Override
		public void afterTextChanged(Editable s)
		{}
	};

	private View.OnClickListener skipClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Skipping reports RESULT_OK, the same result the caller gets after a successful add.
			setResult(RESULT_OK);
			finish();
		}
	};

	private View.OnClickListener addClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// With nothing selected the button does nothing.
			if (selectedContacts.size() > 0) {
				Logger.i(TAG, "Adding contacts...");

				// The metric name is this extra with the count appended: a prefix "p_" with 3
				// contacts records "p_3". Without the extra nothing is recorded.
				String metric = getIntent().getStringExtra("EXTRA_METRIC_ADD_BUTTON_CLICK_CONTACTS_ADDED");
				if (metric != null) {
					Analytics.recordEvent(metric + selectedContacts.size());
				}

				sendContactSms();
			}
		}
	};

	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			boolean consumed = false;

			// Only the search key is consumed; other editor actions return false and keep their
			// default handling.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				BatteryUtils.hideKeyboard(OnboardingAddEmergencyContactsActivity.this, v.getWindowToken());
				consumed = true;
			}

			return consumed;
		}
	};

	private void updateAddButtonText()
	{
		int count = selectedContacts.size();
		// Uses the same string resource as onCreate, filled with the current selection count.
		addContactsButton.setText(getString(R.string.button_add_x, count));
	}

	/* */

	@Override
	public void onContactSelected(Contact contact)
	{
		Logger.i(TAG, "onContactSelect: " + contact.toString());
		// Toggle first, then refresh the picker and the button so both show the new state of the
		// map.
		toggleContact(contact);
		contactPicker.refreshSelection();
		updateAddButtonText();
	}

	private void toggleContact(Contact contact)
	{
		if (contact == null) {
			return;
		}

		String lookupKey = contact.getLookupKey();
		// A non-null remove() result means the contact was selected and is now deselected. Null
		// means it is being added and must pass the duplicate checks below.
		if (selectedContacts.remove(lookupKey) == null) {
			/*
			 * Check that all entered emails and phones for this contact do not match any of the existing members of the circle
			 */
			List<String> emails = new ArrayList<String>();
			List<String> phones = new ArrayList<String>();
			ContactJsonBuilder.collectAddresses(this, lookupKey, emails, phones);
			// Any email shared with a circle member blocks the contact, whatever the names.
			for (String email : emails) {
				String name = emailToName.get(email);
				if (name != null) {
					Logger.i(TAG, "Possible duplicate based on email " + email + " name: " + contact.getName());
					showAlertDialog(R.string.emergency_contacts_alert_text_cannot_add_circle_members);
					return;
				}
			}
			// A shared phone blocks only when the member's name also equals the contact's name; a
			// number matching member "A B" while the contact is "A C" is still added.
			for (String phone : phones) {
				String name = phoneToName.get(phone);
				if (name != null && name.equals(contact.getName())) {
					Logger.i(TAG, "Possible duplicate based on phone " + phone + " name: " + contact.getName());
					showAlertDialog(R.string.emergency_contacts_alert_text_cannot_add_circle_members);
					return;
				}
			}
			selectedContacts.put(lookupKey, contact.getFirstName() + " " + contact.getLastName());
		}
	}

	private void sendContactSms()
	{
		// The dialog covers the whole round; invalidateData or showSendError dismiss it.
		progressFragment.show(getSupportFragmentManager(), null);

		// Reset before any text goes out, so this round's results count from zero.
		smsResultCount = 0;
		contactsAdded = false;
		TimerTask timeoutTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// Runs once, 10000 ms after the round starts, and posts a timeout only if the
				// contacts-added action has not been seen and the screen is resumed.
				if (!contactsAdded) {
					Logger.i(TAG, "Too long to add contacts, bail out.");
					if (isRezumed()) {
						smsHandler.sendEmptyMessage(1);
					}
				}
			}
		};
		Timer timer = new Timer();
		timer.schedule(timeoutTask, 10000);

		Set<String> keySet = selectedContacts.keySet();
		// Every selected contact is texted, each with its own code.
		for (String lookupKey : keySet) {
			sendSmsToContact(lookupKey);
		}
	}

	private void sendSmsToContact(String lookupKey)
	{
		// Any entry from an earlier round is replaced, so its old code and sent flag are not
		// reused.
		pendingSmsByLookupKey.remove(lookupKey);
		PendingContactSms pending = new PendingContactSms();
		pendingSmsByLookupKey.put(lookupKey, pending);

		// The same eight-character code goes into the link and, if the text is sent, into the save
		// request.
		String code = ContactJsonBuilder.generateRandomString(8);
		String link = "shortlink.example/e?c=" + code;
		Uri linkUri = Uri.parse(link);
		pending.code = code;

		Resources res = getResources();
		String smsText = res.getString(R.string.emergency_contacts_add_copy_with_link, linkUri);
		Logger.i(TAG, "Generated message: " + smsText);

		List<String> phones = new ArrayList<String>();
		// Emails go into a throwaway list; only phones are used here.
		ContactJsonBuilder.collectAddresses(this, lookupKey, new ArrayList<String>(), phones);

		if (phones.size() == 0) {
			Logger.e(TAG, "No phone numbers found for contact with lookupKey: " + lookupKey);
			// No text can report for this contact: it counts as reported at once, unsent.
			smsResultCount++;
		}
		else {
			Logger.i(TAG, "Found phones: " + phones.size());

			// One receiver per contact, told how many numbers were texted. It reports failure only
			// after every number has failed. The contact's lookup key in the action keeps each
			// receiver to its own contact's results.
			String sentAction = "ACTION_EMERGENCY_CONTACT_ADD_SMS_SENT." + lookupKey;
			SmsSentReceiver receiver = new SmsSentReceiver(phones.size(), smsHandler, lookupKey);
			registerReceiver(receiver, new IntentFilter(sentAction));
			pending.receiver = receiver;

			Intent sendIntent = new Intent(sentAction);
			sendIntent.setPackage(getPackageName());
			SmsManager sm = SmsManager.getDefault();
			for (int i = 0; i < phones.size(); i++) {
				String phone = phones.get(i);
				// Request code i gives each number its own one-shot PendingIntent, so each number
				// reports once.
				PendingIntent sentPI = PendingIntent.getBroadcast(this, i, sendIntent, PendingIntent.FLAG_ONE_SHOT);

				Logger.i(TAG, "Sending to: " + phone);

				// divideMessage splits text too long for a single SMS; a text that fits in one
				// part is sent with sendTextMessage below.
				ArrayList<String> parts = sm.divideMessage(smsText);
				if (parts.size() > 1) {
					// keep the link whole: if it got split, send it as its own part
					String link2 = parts.get(parts.size() - 1);
					// A last part shorter than the link is treated as a split link. The link is 30
					// characters, so a last part of 12 characters triggers a new split of the text
					// with an empty link, plus the link as an extra part.
					if (link2.length() < link.length()) {
						Logger.i(TAG, "Link broken in last part: " + link2);
						parts = sm.divideMessage(res.getString(R.string.emergency_contacts_add_copy_with_link, ""));
						parts.add(linkUri.toString());
					}

					// Every part carries the same sentPI, so results for all parts go to that one
					// intent.
					ArrayList<PendingIntent> pendingList = new ArrayList<PendingIntent>();
					for (String part : parts) {
						pendingList.add(sentPI);
						Logger.i(TAG, "   " + part);
					}
					sm.sendMultipartTextMessage(phone, null, parts, pendingList, null);
				}
				else {
					sm.sendTextMessage(phone, null, smsText, sentPI, null);
				}
			}
		}
	}

	private void showAlertDialog(int msgId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msgId);
		// The button only closes the dialog; the contact stays unselected.
		builder.setPositiveButton(R.string.got_it_all_caps, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/* */

	private void handleSmsResult(String lookupKey, boolean success)
	{
		// Called from SmsResultHandler on the main thread, and only while the screen is resumed.
		Logger.i(TAG, "Sms Send result: " + success + " lookupId: " + lookupKey);

		// A contact whose every number failed shows a toast but still counts toward the round.
		if (!success) {
			Toast.makeText(this, R.string.emergency_contacts_message_send_error, Toast.LENGTH_LONG).show();
		}

		PendingContactSms pending = pendingSmsByLookupKey.get(lookupKey);
		if (pending != null) {
			pending.sent = success;
			// A non-null receiver marks this contact's first handled result; that receiver is
			// unregistered here.
			if (pending.receiver != null) {
				unregisterReceiver(pending.receiver);
				pending.receiver = null;
			}
			else {
				// A second result of this contact, queued before the first was handled: the
				// contact is counted once.
				return;
			}
		}
		else {
			// A result with no entry is still counted.
			Logger.e(TAG, "Unexpected error Extra data for contact is missing: " + lookupKey);
		}

		smsResultCount++;
		// With three selected contacts and one without phones, the count starts at 1; two handled
		// results bring it to 3 and trigger the save.
		if (smsResultCount == selectedContacts.size()) {
			Logger.i(TAG, "All results received, saving contacts...");

			List<String> lookupKeys = new ArrayList<String>();
			List<String> codes = new ArrayList<String>();
			Set<String> keySet = pendingSmsByLookupKey.keySet();
			// Only contacts whose text went out are saved, each with the code from its link; keys
			// and codes are added in the same order.
			for (String k : keySet) {
				PendingContactSms p = pendingSmsByLookupKey.get(k);
				if (p.sent) {
					lookupKeys.add(k);
					codes.add(p.code);
				}
			}
			String[] keys = lookupKeys.toArray(new String[lookupKeys.size()]);
			String[] cds = codes.toArray(new String[codes.size()]);

			ContactsSyncService.startSaveContacts(this, userId, circleId, keys, cds);
		}
	}

	private void showSendError()
	{
		// Reached only from the timeout message; it closes the screen with RESULT_OK.
		if (progressFragment != null && progressFragment.isResumed()) {
			progressFragment.dismiss();
		}
		Toast.makeText(this, R.string.emergency_contacts_message_send_error, Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
	}

	private static class SmsResultHandler extends Handler
	{
		/**
		 * A strong reference to the activity, used to check isRezumed and deliver results.
		 */
		private OnboardingAddEmergencyContactsActivity activity;

		public SmsResultHandler(Looper looper, OnboardingAddEmergencyContactsActivity activity)
		{
			super(looper);
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			// A result arriving while the screen is not resumed is dropped and never counted.
			case 0: // send completed
			{
				Bundle data = msg.getData();
				String lookupKey = data.getString("lookup_id");
				boolean success = data.getBoolean("success");
				if (activity.isRezumed()) {
					activity.handleSmsResult(lookupKey, success);
				}
			}
				break;

			case 1: // timed out
			{
				if (activity.isRezumed()) {
					activity.showSendError();
				}
			}
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	private static class SmsSentReceiver extends BroadcastReceiver
	{
		/**
		 * Failures across this contact's numbers, compared with expectedCount.
		 */
		private int failureCount;
		private Handler handler;
		private String lookupId;
		/**
		 * The number of phone numbers texted for this contact.
		 */
		private int expectedCount = 1;

		public SmsSentReceiver(int count, Handler handler, String lookupId)
		{
			this.expectedCount = count;
			this.handler = handler;
			this.lookupId = lookupId;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			int resultCode = getResultCode();
			Logger.i(TAG, "Received sms result broadcast--- resultCode: " + resultCode);

			// Each successful report posts a success message, so a contact with several numbers
			// can post more than one; handleSmsResult counts the contact once.
			if (resultCode == Activity.RESULT_OK) {
				Logger.i(TAG, "Sms successfully sent, save contact...");

				Message m = Message.obtain();
				m.what = 0;
				Bundle data = new Bundle();
				data.putString("lookup_id", lookupId);
				data.putBoolean("success", true);
				m.setData(data);
				handler.sendMessage(m);
			}
			else {
				Logger.e(TAG, "Message sent failed! resultCode: " + resultCode);
				failureCount++;
				// Failure is posted only when failures reach expectedCount. With two numbers, one
				// failure and one success in either order posts only the success, while two
				// failures post a single failure.
				if (failureCount == expectedCount) {
					Logger.i(TAG, "Failed to send to all phone numbers");
					Message m = Message.obtain();
					m.what = 0;
					Bundle data = new Bundle();
					data.putString("lookup_id", lookupId);
					data.putBoolean("success", false);
					m.setData(data);
					handler.sendMessage(m);
				}
			}
		}
	}

	/* */

	private static class PendingContactSms
	{
		/**
		 * The code placed in this contact's link, saved with the contact when the text went out.
		 */
		String code;
		/**
		 * Non-null until the contact's first result is handled, then unregistered and cleared.
		 */
		SmsSentReceiver receiver;
		/**
		 * Set from the handled result and read when the save request is built.
		 */
		boolean sent;
	}

	/* */

	/*
	 * Read list of all user contacts and show them
	 */
	private ResultReceiver contactsReceiver = new ResultReceiver(null)
	{
		@Override
		protected void onReceiveResult(int resultCode, Bundle data)
		{
			// A list that arrives while the screen is not resumed is kept in heldContacts, and
			// onPostResume sends it again through this receiver.
			if (!isRezumed()) {
				Logger.i(TAG, "Contacts received but Activity is not in resumed state, kept for resume.");
				heldContacts = data;
				return;
			}

			ArrayList<Contact> contacts = data.getParcelableArrayList("EXTRA_ALL_CONTACTS");
			Logger.i(TAG, "Contacts received: " + contacts.size());

			if (progressFragment != null && progressFragment.isResumed()) {
				progressFragment.dismiss();
			}
			// A picker is added only when hasFragment() reports false, so a second delivery does
			// not add another picker.
			if (!hasFragment()) {
				contactPicker = ContactPickerFragment.newInstance(contacts, true);
				contactPicker.attachScrollView(scrollView, 0, 0);
				contactPicker.setSelectionListener(OnboardingAddEmergencyContactsActivity.this);
				contactPicker.setSelectedContacts(selectedContacts);
				getSupportFragmentManager().beginTransaction().add(com.belroria.android.c.R.id.fragment, contactPicker).commit();
			}
		}
	};
}
