/*
 * Runs the create-account screen. onCreate pre-fills the email, name, phone and photo fields from
 * intent extras, uses the device's own line number when no phone extra is given, and wires
 * listeners that receive this activity. collectRecommendations searches the device contacts for
 * likely family members through a fixed series of provider queries and appends each match to two
 * lists owned by the caller, calling isEmailAvailable for every candidate. onActivityResult passes
 * an image pick (request 107) to a crop screen (request 108), whose bitmap becomes the rounded
 * avatar, and finishes with RESULT_OK when any other child screen succeeds.
 */
package com.miritec.android.ui.reg;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.res.Anim;
import com.miritec.android.res.Drawables;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BaseActivity;
import com.miritec.android.ui.RoundedBitmapDrawable;
import com.miritec.android.ui.emergency.ZoomCropActivity;

import java.util.List;

public class CreateAccountActivity extends BaseActivity
{
	/**
	 * Created in onCreate with this activity, so it stays null until onCreate has run.
	 */
	AccountHelper contactRecommender;

	/**
	 * Holds the bitmap returned by the crop screen under request 108; it stays null until a crop
	 * result arrives.
	 */
	Bitmap avatarBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.createWithLayout(savedInstanceState, Layout.reg_create_account);

		setTitle(Strings.reg_create);
		findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);
		findViewById(Ids.up_button).setVisibility(View.GONE);
		findViewById(Ids.comm_bar).setVisibility(View.GONE);
		findViewById(Ids.logo).setVisibility(View.GONE);
		final TextView ab = (TextView) findViewById(Ids.top_bar_title);
		ab.setVisibility(View.VISIBLE);
		ab.setText(Strings.reg_create);
		EditText editEmail = (EditText) findViewById(Ids.edit_email);
		// If the extra is absent, the field receives null, which TextView shows as empty text.
		editEmail.setText(getIntent().getCharSequenceExtra("com.miritec.ui.EMAIL_OR_ID"));
		ImageView avatar = (ImageView) findViewById(Ids.img_avatar);
		// Default placeholder; the PHOTO extra below replaces it on this same view id when
		// present.
		avatar.setImageResource(Drawables.member_photo);
		findViewById(Ids.btn_back).setOnClickListener(new BackClickListener(this));

		final CheckBox chkShowPassword = (CheckBox) findViewById(Ids.chk_show_password);

		chkShowPassword.setOnCheckedChangeListener(new ShowPasswordCheckListener(this));

		// Set names
		if (getIntent().hasExtra("com.miritec.ui.FIRST_NAME"))
		{
			((EditText) findViewById(Ids.edit_first_name)).setText(getIntent().getStringExtra("com.miritec.ui.FIRST_NAME"));
		}
		if (getIntent().hasExtra("com.miritec.ui.LAST_NAME"))
		{
			((EditText) findViewById(Ids.edit_last_name)).setText(getIntent().getStringExtra("com.miritec.ui.LAST_NAME"));
		}

		// Default to this device's number
		EditText ednPhoneNumber = (EditText) findViewById(Ids.edit_phone);
		// Attached before any setText, so a number filled in from the extra or from the device is
		// formatted as it is inserted.
		ednPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		if (getIntent().hasExtra("com.miritec.ui.PHONE"))
		{
			ednPhoneNumber.setText(getIntent().getStringExtra("com.miritec.ui.PHONE"));
		}
		else
		{
			TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			// getLine1Number may return null or an empty string; TextUtils.isEmpty covers both
			// cases, and the field is then left untouched.
			if (!TextUtils.isEmpty(tMgr.getLine1Number()))
			{
				ednPhoneNumber.setText(tMgr.getLine1Number());
			}
		}

		// Use the image from the intent if exists
		if (getIntent().hasExtra("com.miritec.ui.PHOTO"))
		{
			ImageView imgAvatar = (ImageView) findViewById(Ids.img_avatar);
			imgAvatar.setImageBitmap((Bitmap) getIntent().getParcelableExtra("com.miritec.ui.PHOTO"));
		}

		contactRecommender = new AccountHelper(this);

		avatar.setOnClickListener(new AvatarClickListener(this));

		EditText edtPassword = (EditText) findViewById(Ids.edit_password);
		edtPassword.setOnEditorActionListener(new AccountEditorActionListener(this));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Bound again on every resume, so a new listener replaces the one from the previous
		// resume.
		findViewById(Ids.btn_continue).setOnClickListener(new AccountContinueListener(this));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.logEvent("create-account");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(Anim.slide_in_left, Anim.slide_out_right);
	}

	/**
	 * Appends suggestions to names and ids, which stay index-aligned: each accepted contact adds
	 * its lookup key to ids and its display text to names at the same step. Sources run in a fixed
	 * order (family groups, relation titles, surname, frequent contacts, starred), and a key
	 * already in ids is never added again, so earlier sources win. Only the last two sources stop
	 * at 10 names; the first three add every match. Every query except the first group query
	 * catches and logs its own failure; a failure in that group query is not caught here.
	 */
	final void collectRecommendations(final String ownUsername, final String lastName, final String emailEnding, List names, List ids)
	{
		// Attempt to load a list of recommended connections to make it easier to join an existing family
		// Recommendations are based on a specific set of heuristics
		ContentResolver cr = getContentResolver();

		String and = " AND ";

		// Grab family groups anyone who resides in one of these groups is likely a family member
		Cursor groups = cr.query(ContactsContract.Groups.CONTENT_URI, new String[]
		{ ContactsContract.Groups._ID, ContactsContract.Groups.SOURCE_ID, ContactsContract.Groups.TITLE },
				ContactsContract.Groups.TITLE + " like ? " + and + ContactsContract.Groups.DELETED + " = 0", new String[]
				{ "%" + getResources().getString(Strings.family) + "%" }, null);

		// Group titles are matched with LIKE %family%, using the localised Strings.family text, so
		// any title containing that word matches; SQLite LIKE ignores case for ASCII letters.
		if (groups.moveToFirst())
		{
			do
			{
				// The group's _ID (column 0) becomes the GROUP_ROW_ID argument, so one membership
				// query runs per matching group.
				String[] groupQuery = new String[]
				{ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, groups.getString(0) };

				try
				{
					Cursor membersOfGroups = cr.query(ContactsContract.Data.CONTENT_URI, new String[]
					{ ContactsContract.Data.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.CommonDataKinds.Email.DATA }, ContactsContract.Data.MIMETYPE
							+ " = ? " + and + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?", groupQuery, null);
					if (membersOfGroups.moveToFirst())
					{
						do
						{
							String displayName = membersOfGroups.getString(0);
							String foundId = membersOfGroups.getString(1);

							// Column 1 is the lookup key, which is the duplicate check across all
							// sources; a candidate is kept only if its name is non-empty and
							// isEmailAvailable returns true.
							if (!ids.contains(foundId) && !TextUtils.isEmpty(displayName) && isEmailAvailable(foundId, emailEnding))
							{
								ids.add(foundId);
								names.add(displayName);
							}
						}
						while (membersOfGroups.moveToNext());
					}
					membersOfGroups.close();
				}
				catch (Exception e)
				{
					// A failed member query is logged, and the loop moves on to the next group.
					Logger.error("CreateAccountActivity", "Could not run contacts query", e);
				}
			}
			while (groups.moveToNext());
		}
		groups.close();

		// Also compare relation titles, usually contacts we share a family with
		Uri titlesUri = ContactsContract.Contacts.CONTENT_URI;
		String[] titlesProjection = new String[]
		{ ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME };

		// Patterns without % must match the whole name, so 'Mom' matches 'mom' but not 'Mom Lee',
		// while 'Uncle%' matches any name that starts with Uncle. Every result must also have a
		// phone number and be in a visible group.
		String titlesWhere = "(" + ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Mom' OR " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Dad' OR "
				+ ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Uncle%' OR " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Aunt%' OR " + ContactsContract.Contacts.DISPLAY_NAME
				+ " LIKE 'Sis' OR " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Bro' OR " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Grandpa%' OR "
				+ ContactsContract.Contacts.DISPLAY_NAME + " LIKE 'Grandma%') AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0 AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP
				+ " > 0";

		try
		{
			Cursor titlesCursor = cr.query(titlesUri, titlesProjection, titlesWhere, null, null);

			if (titlesCursor.moveToFirst())
			{
				do
				{
					String displayName = titlesCursor.getString(1);
					String foundId = titlesCursor.getString(0);

					if (!ids.contains(foundId) && !TextUtils.isEmpty(displayName) && isEmailAvailable(foundId, emailEnding))
					{
						ids.add(foundId);
						names.add(displayName);
					}

				}
				while (titlesCursor.moveToNext());
			}
			titlesCursor.close();
		}
		catch (Exception e)
		{
			Logger.error("CreateAccountActivity", "Could not run contacts query", e);
		}

		// Size of ids after the first two sources, including any entries the list held on entry;
		// it is logged as the titles figure.
		int titlesCount = ids.size();

		// Search for last name
		Uri lastNameUri = null;
		String lastNameWhere = null;
		int surnameCount = 0;
		// The surname source runs only when a last name is supplied; otherwise surnameCount stays
		// 0.
		if (!TextUtils.isEmpty(lastName))
		{
			lastNameUri = ContactsContract.Data.CONTENT_URI;
			final String mimeType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
			// lastName is bound as the LIKE pattern exactly as given, so with no wildcards 'Lee'
			// matches a family name of 'lee' but not 'Leeds'.
			lastNameWhere = ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? " + and + ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + " like ? " + and
					+ ContactsContract.CommonDataKinds.StructuredName.IN_VISIBLE_GROUP + " > 0";
			// Email.DATA is the generic data1 column; on structured-name rows that column holds
			// the display name, which column 1 is read as below.
			String[] lastNameProjection = new String[]
			{ ContactsContract.Data.LOOKUP_KEY, ContactsContract.CommonDataKinds.Email.DATA };
			try
			{

				Cursor membersOfGroups = cr.query(lastNameUri, lastNameProjection, lastNameWhere, new String[]
				{ mimeType, lastName }, null);
				if (membersOfGroups.moveToFirst())
				{
					do
					{
						String displayName = membersOfGroups.getString(1);
						String foundId = membersOfGroups.getString(0);

						// Also drops anyone whose name contains ownUsername, ignoring case:
						// ownUsername 'ann' excludes 'Joanna Lee'. An empty ownUsername turns this
						// check off.
						if (!ids.contains(foundId) && !TextUtils.isEmpty(displayName)
								&& (TextUtils.isEmpty(ownUsername) || !displayName.toLowerCase().contains(ownUsername.toLowerCase())) && isEmailAvailable(foundId, emailEnding))
						{
							ids.add(foundId);
							names.add(displayName);
						}

					}
					while (membersOfGroups.moveToNext());
				}
				membersOfGroups.close();
			}
			catch (Exception e)
			{
				Logger.error("CreateAccountActivity", "Could not run contacts query", e);
			}
			// Number added by the surname query alone: with 3 ids after the titles and 5 now,
			// surnameCount is 2.
			surnameCount = ids.size() - titlesCount;
		}

		// Check frequently contacted people, most contacted first, up to 10 suggestions
		Uri optionalUri = ContactsContract.Contacts.CONTENT_URI;
		String[] optionalProjection = new String[]
		{ ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME };
		// Frequent contacts need more than 3 contacts, a visible group and a phone number; the
		// most-contacted sort first and fill the remaining slots.
		String optionalWhere = ContactsContract.Contacts.TIMES_CONTACTED + " > 3" + and + ContactsContract.Contacts.IN_VISIBLE_GROUP + " > 0" + and + ContactsContract.Contacts.HAS_PHONE_NUMBER
				+ " > 0";
		String sortOrder = ContactsContract.Contacts.TIMES_CONTACTED + " DESC";

		try
		{
			Cursor recentsCursor = cr.query(optionalUri, optionalProjection, optionalWhere, null, sortOrder);
			// The cap is tested before the first row and after each row. If names already holds 10
			// or more, nothing is added; otherwise adding stops exactly at 10.
			if (recentsCursor.moveToFirst() && names.size() < 10)
			{
				do
				{
					String foundId = recentsCursor.getString(0);

					if (!ids.contains(foundId))
					{
						String displayName = recentsCursor.getString(1);

						if (!TextUtils.isEmpty(displayName) && isEmailAvailable(foundId, emailEnding))
						{
							ids.add(foundId);
							names.add(displayName);
						}
					}

				}
				while (recentsCursor.moveToNext() && names.size() < 10);
			}
			recentsCursor.close();
		}
		catch (Exception e)
		{
			Logger.error("CreateAccountActivity", "Could not run contacts query", e);
		}

		// Check for favorites / starred contacts as well
		Uri starredUri = ContactsContract.Contacts.CONTENT_URI;
		String[] starredProjection = new String[]
		{ ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME };
		// Starred contacts need a phone number but, unlike the other Contacts queries, not a
		// visible group.
		String starredWhere = ContactsContract.Contacts.STARRED + " > 0" + and + ContactsContract.Contacts.HAS_PHONE_NUMBER + " > 0";

		try
		{
			Cursor starredCursor = cr.query(starredUri, starredProjection, starredWhere, null, null);
			if (starredCursor.moveToFirst() && names.size() < 10)
			{
				do
				{
					String foundId = starredCursor.getString(0);

					if (!ids.contains(foundId))
					{
						String displayName = starredCursor.getString(1);

						if (!TextUtils.isEmpty(displayName) && isEmailAvailable(foundId, emailEnding))
						{
							ids.add(foundId);
							names.add(displayName);
						}
					}
				}
				while (starredCursor.moveToNext() && names.size() < 10);
			}
			starredCursor.close();
		}
		catch (Exception e)
		{
			Logger.error("CreateAccountActivity", "Could not run contacts query.", e);
		}

		// Only the title and surname counts are logged; frequent and starred additions are not
		// reported on their own.
		Analytics.logEvent("create-account-recommender", "titles", Integer.valueOf(titlesCount), "surname", Integer.valueOf(surnameCount));
	}

	private boolean isEmailAvailable(final String foundId, final String emailEnding)
	{
		boolean check = true;
		if (!TextUtils.isEmpty(emailEnding))
		{
			ContentResolver cr = getContentResolver();
			Cursor emailCursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]
			{ ContactsContract.CommonDataKinds.Email.DATA }, ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Contacts.LOOKUP_KEY + " = ? AND "
					+ ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?", new String[]
			{ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, foundId, emailEnding }, null);
			try
			{
				check = emailCursor.getCount() == 0;
			}
			finally
			{
				// The finally block closes the cursor even if getCount throws.
				emailCursor.close();
			}
		}
		return check;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK, such as a cancelled pick, leave the screen unchanged.
		if (resultCode == Activity.RESULT_OK)
		{
			// The URI returned for request 107 is handed to ZoomCropActivity under request 108, so
			// the cropped result comes back to this method.
			if (requestCode == 107)
			{
				Intent intent = new Intent(getApplicationContext(), ZoomCropActivity.class);
				intent.setData(data.getData());
				startActivityForResult(intent, 108);

				View avatar = findViewById(Ids.img_avatar);

				avatar.setOnClickListener(new AvatarClickListener(this));
			}
			else if (requestCode == 108)
			{
				// The crop screen's bitmap comes under the img_profile key. A missing extra keeps
				// the current avatar image but still sets avatarBitmap to null.
				avatarBitmap = (Bitmap) data.getParcelableExtra("img_profile");
				if (avatarBitmap != null)
				{
					RoundedBitmapDrawable dr = new RoundedBitmapDrawable(avatarBitmap, 13.0F);
					ImageView avatar = (ImageView) findViewById(Ids.img_avatar);
					avatar.setImageDrawable(dr);
				}
			}
			else
			{
				// Any other request code that succeeds ends this screen with RESULT_OK, passing
				// success back to the activity that started it.
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}
}
