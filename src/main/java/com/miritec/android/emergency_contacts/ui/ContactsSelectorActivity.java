/*
 * Lets the user pick a phone contact as an emergency contact, texts that contact a link with a
 * fresh random key, and saves the contact only after a text is reported sent. onCreate builds name
 * lookup maps for circle members and for contacts already added, then starts LoadContactsTask; its
 * result reaches the onContacts receiver, which attaches a ContactPickerFragment fed by the search
 * field. A pick runs onContactSelected, which rejects circle members and duplicates and then sends
 * SMS to each of the contact's phones, with SmsSentReceiver counting the send broadcasts.
 * Permission outcomes are parked in Boolean fields and acted on in onResume, and a broadcast whose
 * action ends with the contacts-added suffix closes the screen with RESULT_OK.
 */
package com.miritec.android.emergency_contacts.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.google.i18n.phonenumbers.Phonenumber;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.emergency_contacts.ContactsSyncService;
import com.miritec.android.first_user_experience.Contact;
import com.miritec.android.first_user_experience.account.LoadContactsTask;
import com.miritec.android.first_user_experience.ui.ContactPickerFragment;
import com.miritec.android.shared.base.NewBaseFragmentActivity;
import com.miritec.android.shared.base.ProgressFragment;
import com.miritec.android.shared.ui.ResultHolder;
import com.miritec.android.shared.utils.BatteryUtils;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DialogUtils;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.shared.utils.CountryCodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsSelectorActivity extends NewBaseFragmentActivity implements ContactPickerFragment.ContactSelectionListener {

    private static final String TAG = "ContactsSelectorActivity";
    private ResultHolder mResultHolder;
    private ContactPickerFragment mContactsFragment;
    private SmsSentReceiver mSmsResultReceiver;
    private ProgressFragment mProgressFragment;
    private ScrollView mScrollView;
    private EditText mSearchField;
    // Pairs of all email addresses & phone numbers & names of the current circle members
    // used for checking to avoid adding circle members as emergency contacts
    private HashMap<String, String> mCircleEmailToName;
    private HashMap<String, String> mCirclePhoneToName;
    // Pairs of all email addresses & phone numbers & names of the current emergency contacts
    // used for avoiding adding duplicates
    private HashMap<String, String> mExistingEmailToName;
    private HashMap<String, String> mExistingPhoneToName;
    /**
     * Lookup key of the contact whose texts are in flight; SmsSentReceiver reads it when a send
     * succeeds and passes it to ContactsSyncService.
     */
    private String mSelectedContactId;
    /**
     * mUrlKey is replaced by buildInviteLink on every send attempt and is saved next to the
     * contact id, so the saved contact matches the key in the link that was texted.
     */
    private String mCircleId, mUserId, mUrlKey;
    /**
     * Request code used for the READ_CONTACTS request; onRequestPermissionsResult matches results
     * on it.
     */
    private static final int REQUESTS_WRITE_EXTERNAL = 102;
    private static final int REQUESTS_SMS = 103;
    /**
     * Written in onRequestPermissionsResult and read in onResume, so reloading contacts or
     * replaying a pick happens only once the activity is resumed again.
     */
    private Boolean mPendingContactsPermissionResult, mPendingSmsPermissionResult; // null = no pending results
    /**
     * Contact picked while SEND_SMS was still being requested; addPendingContact passes it back
     * through onContactSelected after a grant.
     */
    private Contact mPendingContact;

    
	/**
	 * The caller passes the emergency contacts it already has so onCreate can reject duplicates;
	 * the slide-in animation here is reversed in onBackPressed.
	 */
	public static void start(Activity activity, 
            ArrayList<Contact> existingContactsList) {
        Intent intent = new Intent(activity, ContactsSelectorActivity.class);
        intent.putParcelableArrayListExtra("EXTRA_EXISTING_CONTACTS_LIST", 
                existingContactsList);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }        

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager session = SessionManager.getInstance(this);
        String userId = session.getUserId();
        // With no signed-in user the screen closes before any view or map is set up.
        if (TextUtils.isEmpty(userId)) {
            Logger.error(TAG, "user id not available!");
            finish();
            return;
        }
        mUserId = userId;

        CircleManager circleStore = CircleManager.getInstance(this);
        String circleId = circleStore.getActiveCircleId();
        if (TextUtils.isEmpty(circleId)) {
            Logger.error(TAG, "circle id not available!");
            // When no circle is active, setup stops here and the maps, views and contact loading
            // below are skipped.
            return;
        }
        mCircleId = circleId;

        // Fill in the email address to name map and phone to name map of the circle members
        // so we can tell which imported contacts are also members of the circle
        mCircleEmailToName = new HashMap<String, String>();
        mCirclePhoneToName = new HashMap<String, String>();
        // Phone keys are stored in CountryCodeUtils.formatNumber form. A lookup in onContactSelected
        // matches only a phone string in that same form.
        for (FamilyMember member : circleStore.getCircle(mCircleId).getFamilyMembers()) {
            String name = member.getFullName();
            String email = member.getEmail();
            // Members without an email are skipped; if two members share an address, the later
            // member's name replaces the earlier one.
            if (email != null) {
                mCircleEmailToName.put(email, name);
            }
            Phonenumber.PhoneNumber phone = member.getPhoneNumber();
            if (phone != null) {
                String phoneNumber = CountryCodeUtils.formatNumber(phone);
                mCirclePhoneToName.put(phoneNumber, name);
            }
        }

        // Fill in the email address to name map and phone to name map of the existing contacts
        // so we can tell which imported contacts are duplicates
        mExistingEmailToName = new HashMap<String, String>();
        mExistingPhoneToName = new HashMap<String, String>();
        Intent intent = getIntent();
        ArrayList<Contact> existingContactsList = 
                intent.getParcelableArrayListExtra("EXTRA_EXISTING_CONTACTS_LIST");
        // With no extra, both maps stay empty and no picked contact counts as already added.
        if (existingContactsList != null) {
            Logger.debug(TAG, "Existing contacts: " + existingContactsList.size());
            for (Contact contact : existingContactsList) {
                if (contact == null) {
                    Logger.debug(TAG, "null contact...");
                    continue;
                }
                String fullName = contact.getName();

                // Addresses and phones are stored exactly as Contact returns them, so later
                // lookups match only identical strings; a shared address keeps the last contact's
                // name.
                for (String email : contact.getEmails()) {
                    mExistingEmailToName.put(email, fullName);
                }

                for (String phone : contact.getPhones()) {
                    mExistingPhoneToName.put(phone, fullName);
                }
            }
        }

        // Tag for analytics 
        Analytics.trackEvent("emergency-contacts-help-alert-recommender-view");
        
        // Replace the default title with some emergency contact semantics
        getSupportActionBar().setTitle(R.string.emergency_contacts_recommender_title);
        
        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        mSearchField = (EditText) findViewById(R.id.search_field);
        // The search field drives the picker: focus and text changes are forwarded to
        // mContactsFragment, and the search key hides the keyboard.
        mSearchField.setOnEditorActionListener(editorActionListener);
        mSearchField.setOnFocusChangeListener(focusChangeListener);
        mSearchField.addTextChangedListener(searchTextWatcher);

        // The holder is handed to LoadContactsTask, and onContacts is attached to it below, so
        // loaded contacts arrive through onContacts.
        mResultHolder = new ResultHolder();

        // Read the phone's contacts
        User user = session.getUser();
        // A false return is treated as the permission already being held, so contacts load now;
        // otherwise loading waits for the result stored in onRequestPermissionsResult and handled
        // in onResume.
        if (!BatteryUtils.requestPermissionsIfNeeded(this, new String[] {Manifest.permission.READ_CONTACTS}, REQUESTS_WRITE_EXTERNAL)) {
            loadContacts(user);
        }

        mResultHolder.setReceiver(onContacts);
    }

    /**
     * Shows the progress fragment that onContacts dismisses when the list arrives, then starts the
     * task with the user's name and email; the two boolean flags are passed as they stand.
     */
    private void loadContacts(User user) {
        mProgressFragment = ProgressFragment.newInstance(false);
        mProgressFragment.show(getSupportFragmentManager(), null);
        new LoadContactsTask(
                this,
                user.getFirstName(),
                user.getLastName(),
                user.getEmail(),
                true,
                false,
                mResultHolder
        ).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A grant reloads contacts; a denial explains why the permission is needed.
        if (mPendingContactsPermissionResult != null) {
            if (mPendingContactsPermissionResult) {
                reloadContacts();
            } else {
                showContactsPermissionRationale();
            }
            // Cleared so the same result is not acted on again at the next resume.
            mPendingContactsPermissionResult = null;
        }
        if (mPendingSmsPermissionResult != null) {
            if (mPendingSmsPermissionResult) {
                addPendingContact();
            } else {
                showSmsPermissionRationale();
            }
            // Reset for the same reason, so a later resume neither resends nor repeats the
            // rationale.
            mPendingSmsPermissionResult = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results are only recorded here; acting on them is left to onResume.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUESTS_WRITE_EXTERNAL) {
            if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.READ_CONTACTS)) {
                // Stores true when the first result is PERMISSION_GRANTED and false for any other
                // value.
                mPendingContactsPermissionResult = (grantResults[0] != PackageManager.PERMISSION_GRANTED) ? false : true;
                return;
            }
        } else if (requestCode ==  REQUESTS_SMS) {
            if (permissions.length > 0 && permissions[0].equals(Manifest.permission.SEND_SMS)) {
                mPendingSmsPermissionResult = (grantResults[0] != PackageManager.PERMISSION_GRANTED) ? false : true;
            }
        }
    }

    /**
     * Reads the user again from the session because onCreate kept it only in a local variable.
     */
    private void reloadContacts() {
        User user = SessionManager.getInstance(this).getUser();
        loadContacts(user);
    }

    /**
     * While Android still allows a rationale, it is explained and the permission requested again
     * with the same code; otherwise, as after the user chose not to be asked again, a dialog from
     * DialogUtils is shown.
     */
    private void showContactsPermissionRationale() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            BatteryUtils.showPermissionRationale(this, Manifest.permission.READ_CONTACTS, REQUESTS_WRITE_EXTERNAL,
                    getString(R.string.contacts_permission), getString(R.string.contacts_permission_explanation_message));
        } else {
            DialogUtils.createContactsPermissionDialog(this).show();
        }
    }

    /**
     * Replays the pick that was stored while SEND_SMS was being requested.
     */
    private void addPendingContact() {
        onContactSelected(mPendingContact);
    }

    /**
     * Same two paths as the contacts rationale, but for SEND_SMS and its request code, so a new
     * grant comes back as an SMS result.
     */
    private void showSmsPermissionRationale() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.SEND_SMS)) {
            BatteryUtils.showPermissionRationale(this, Manifest.permission.SEND_SMS, REQUESTS_SMS,
                    getString(R.string.sms_permission), getString(R.string.sms_permission_explanation_message));
        } else {
            DialogUtils.createSmsPermissionDialog(this).show();
        }
    }

    @Override
    public int getLayout() {
        return R.layout.emergency_contacts_recommender;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * The picker fragment exists only after contacts have loaded, hence the null check; focus
     * before that is ignored.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && mContactsFragment != null) {
                mContactsFragment.onSearchFocused();
            }
        }
    };

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters on every keystroke using the whole current text, not just the changed span.
            if (mContactsFragment != null)
                mContactsFragment.filter(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the search action is consumed; any other action returns false so the default
            // editor handling still runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                BatteryUtils.hideKeyboard(ContactsSelectorActivity.this, v.getWindowToken());
                handled = true;
            }
            return handled;
        }
    };

    /**
     * With a null handler, onReceiveResult runs on whatever thread calls send on this receiver.
     */
    private ResultReceiver onContacts = new ResultReceiver(null) {
        @SuppressWarnings("unchecked")
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Results that arrive while the activity is not resumed are dropped and no fragment is
            // added.
            if (!isRezumed()) {
                Logger.debug(TAG, "Contacts received but Activity is not in resumed state.");
                return;
            }
            ArrayList<Contact> contacts = 
                    resultData.getParcelableArrayList("EXTRA_ALL_CONTACTS");
            Logger.debug(TAG, "Contacts received");
            if (mProgressFragment != null && mProgressFragment.isResumed()) 
                mProgressFragment.dismiss();
            // A picker is added only when hasFragment reports none, so loading contacts again
            // after a grant does not stack a second picker.
            if (!hasFragment()) {
                mContactsFragment = ContactPickerFragment.newInstance(contacts, false);
                mContactsFragment.attachScrollView(mScrollView, 0, 0);
                mContactsFragment.setSelectionListener(ContactsSelectorActivity.this);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment, mContactsFragment)
                        .commit();
            }
        }
    };

    @Override
    public void onContactSelected(Contact contact) {
        Logger.debug(TAG, "onContactSelect: " + contact.toString());
        // When the permission must first be requested, the contact is kept in mPendingContact and
        // this method runs again from onResume after a grant.
        if (!BatteryUtils.requestPermissionsIfNeeded(this, new String[]{Manifest.permission.SEND_SMS}, REQUESTS_SMS)) {
            String contactId;
            List<String> emails;
            List<String> phones;
            Analytics.trackEvent("emergency-contacts-help-alert-recommender-contact-click");
            contactId = contact.getLookupKey();

            // Collect the contact's email addresses and phone numbers
            emails = new ArrayList<String>();
            phones = new ArrayList<String>();
            // Fills both lists with every email address and phone number stored under the
            // contact's lookup key.
            ContactJsonBuilder.collectAddresses(this, contactId, emails, phones);

            // Log each email and phone, rejecting circle members and contacts already added
            Logger.debug(TAG,"Emails: ");
            for (String email : emails) {
                Logger.debug(TAG,"      " + email);
                // Any email address shared with a circle member is enough to reject the contact.
                String name = mCircleEmailToName.get(email);
                if (name != null) {
                    Logger.debug(TAG,"Possible duplicate based on email " + email + " name: " + contact.getName());
                    showErrorDialog(R.string.emergency_contacts_alert_text_cannot_add_circle_members);
                    return;
                }
            }
            Logger.debug(TAG,"Phones: ");
            for (String phone : phones) {
                Logger.debug(TAG,"      " + phone);
                String name = mCirclePhoneToName.get(phone);
                // A phone match also needs the same name: a phone held by circle member "A" does
                // not reject a contact named "B".
                if (name != null && name.equals(contact.getName())) {
                    Logger.debug(TAG,"Possible duplicate based on phone " + phone + " name: " + contact.getName());
                    showErrorDialog(R.string.emergency_contacts_alert_text_cannot_add_circle_members);
                    return;
                }
            }
            // Same pair of checks against contacts already added; these run only when no circle
            // member matched.
            for (String email : emails) {
                String name = mExistingEmailToName.get(email);
                if (name != null) {
                    Logger.debug(TAG,"Possible duplicate based on email " + email + " name: " + contact.getName());
                    showErrorDialog(R.string.emergency_contacts_alert_text_contact_already_added);
                    return;
                }
            }
            for (String phone : phones) {
                String name = mExistingPhoneToName.get(phone);
                if (name != null && name.equals(contact.getName())) {
                    Logger.debug(TAG,"Possible duplicate based on phone " + phone + " name: " + contact.getName());
                    showErrorDialog(R.string.emergency_contacts_alert_text_contact_already_added);
                    return;
                }
            }

            // Texts are the only delivery path, so a contact with emails but no phones is refused
            // with the send-error toast.
            if (phones.isEmpty()) {
                Toast.makeText(this, R.string.emergency_contacts_message_send_error, Toast.LENGTH_LONG).show();
                return;
            }

            // update ui
            mProgressFragment.show(getSupportFragmentManager(), null);

            // Send a text message with the link to all of the phones found for the contact
            String link = buildInviteLink();
            // Each selection builds a new link, so mUrlKey always holds the key of the latest
            // message.
            Uri linkUri = Uri.parse(link);
            String emergencyText = getResources().getString(R.string.emergency_contacts_add_copy_with_link, linkUri);
            Logger.debug(TAG, "Generated message: " + emergencyText);

            // Remember the contact so that it can be saved once a message is sent
            mSelectedContactId = contactId;

            // Set up our pending intent
            mSmsResultReceiver = new SmsSentReceiver(phones.size());
            registerReceiver(mSmsResultReceiver, new IntentFilter("ACTION_EMERGENCY_CONTACT_ADD_SMS_SENT"));
            Intent sentIntent = new Intent("ACTION_EMERGENCY_CONTACT_ADD_SMS_SENT");
            // Limiting the broadcast to this package keeps the sent result inside the app.
            sentIntent.setPackage(getPackageName());

            // Send texts
            SmsManager smsManager = SmsManager.getDefault();
            Analytics.trackEvent("emergency-contacts-text-send");
            for(int i = 0; i < phones.size(); i++) {
                String phoneNumber = phones.get(i);
                // The same intent and request code 0 give the same PendingIntent on every pass, so
                // sends are told apart only by the count kept in SmsSentReceiver.
                PendingIntent pi = PendingIntent.getBroadcast(this, 0, sentIntent, 0);
                Logger.debug(TAG, "Sending to: "+ phoneNumber);
                // divideMessage splits the text into SMS-sized parts; a single part means a plain
                // text is enough.
                ArrayList<String> parts = smsManager.divideMessage(emergencyText);
                // Verify that the link isn't cut in half across the parts; if it is, send it as its own part
                if (parts.size() > 1) {
                    String tail = parts.get(parts.size() - 1);
                    // The link is 21 characters (a 13-character prefix plus the 8-character key);
                    // if the last part is, say, 15 characters, the link may span two parts, so the
                    // text is rebuilt with an empty link and the link sent as its own final part.
                    if (tail.length() < link.length()) {
                        Logger.debug(TAG, "Link broken in last part: " + tail);
                        parts = smsManager.divideMessage(getResources().getString(R.string.emergency_contacts_add_copy_with_link, ""));
                        parts.add(linkUri.toString());
                    }
                    // One sent intent per part, the same PendingIntent each time, as
                    // sendMultipartTextMessage expects one entry for each part.
                    ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                    for (String part : parts) {
                        sentIntents.add(pi);
                        Logger.debug(TAG, "   " + part);
                    }
                    smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, null);
                } else {
                    // For the other straight forward cases just send as a single sms
                    smsManager.sendTextMessage(phoneNumber, null, emergencyText, pi, null);
                }
            }
        } else {
            // Save pending contact
            mPendingContact = contact;
        }
    }

    @Override
    protected void invalidateData(Intent intent) {
        // Intents without an action are ignored.
        String action = intent.getAction();
        if (action == null) 
            return;
        // Matched by suffix, so any action ending in this string finishes the screen.
        if (action.endsWith(".CustomIntent.ACTION_EMERGENCY_CONTACTS_ADDED")) {
            // Hide the progress if it is still showing, then show a toast and leave the activity
            if (mProgressFragment != null && mProgressFragment.isResumed()) 
                mProgressFragment.dismiss();
            Toast.makeText(ContactsSelectorActivity.this, R.string.emergency_contacts_message_contact_added, Toast.LENGTH_LONG).show();
            // Tells the launching activity that a contact was added before closing.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Lists the action suffix that invalidateData checks for.
     */
    @Override
    protected String[] getActionListenerList() {
        return new String[] {".CustomIntent.ACTION_EMERGENCY_CONTACTS_ADDED"};
    }

    /**
     * Counts SMS send broadcasts for one selection: the first success saves the contact, and
     * failures are counted against the number of phones texted.
     */
    private class SmsSentReceiver extends BroadcastReceiver {

        private int failureCount;
        /**
         * The default of 1 is always replaced by the constructor argument.
         */
        private int recipientCount = 1;

        public SmsSentReceiver(int recipientCount) {
            this.recipientCount = recipientCount;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            int resultCode = getResultCode();
            Logger.debug(TAG, "Received sms result broadcast--- resultCode: " + resultCode);

            // Unregisters on the first success, so later results for other phones are not seen and
            // the contact is saved once.
            if (resultCode == RESULT_OK) {
                unregisterReceiver(mSmsResultReceiver);
                Analytics.trackEvent("emergency-contacts-text-send-success");
                Logger.debug(TAG, "Sms successfully sent, save contact...");
                // The sms message has successfully been sent, save the contact
                if (!(TextUtils.isEmpty(mSelectedContactId) || TextUtils.isEmpty(mUrlKey))) {
                    String contactIds[] = {mSelectedContactId};
                    String urlKeys[] = {mUrlKey};
                    ContactsSyncService.startSaveContacts(ContactsSelectorActivity.this, mUserId, mCircleId, contactIds, urlKeys);
                } else {
                    Logger.error(TAG, "Selected contact id or the urlKey is null/empty! Unable to save contact. "+mSelectedContactId+" "+mUrlKey);
                }
            } else {
                Logger.error(TAG, "Message sent failed! resultCode: "+resultCode);
                failureCount++;
                // Gives up only when failures equal the recipient count: with 2 phones, one
                // failure waits and a second shows the error and hides the progress.
                if (failureCount == recipientCount) {
                    Logger.debug(TAG, "Failed to send to all phone numbers");
                    unregisterReceiver(mSmsResultReceiver);
                    Toast.makeText(ContactsSelectorActivity.this, R.string.emergency_contacts_message_send_error, Toast.LENGTH_LONG).show();
                    if (mProgressFragment != null && mProgressFragment.isResumed())
                        mProgressFragment.dismiss();
                }
            }
        }
    }

    /**
     * Generates an 8-character random key through ContactJsonBuilder, stores it in mUrlKey for the
     * later save, and returns the link text that goes into the message.
     */
    private String buildInviteLink() {
        // "c" is a random key identifying the contact's link
        mUrlKey = ContactJsonBuilder.generateRandomString(8);
        return "lf360.co/e?c=" + mUrlKey;
    }

    /**
     * The button's listener does nothing, so pressing it just closes the dialog and leaves the
     * picker open for another choice.
     */
    private void showErrorDialog(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.got_it_all_caps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
