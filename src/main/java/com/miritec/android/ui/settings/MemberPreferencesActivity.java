/*
 * Displays one family member's profile and sets up the actions that can be taken on that member.
 * onCreate fills the views from the member returned by getFamilyMember and records memberId. When
 * the service connects, onServiceConnected uses that id to confirm the member still exists and
 * only then wires the action buttons, so button setup depends on populateMemberInfo having run
 * first. Edits go out through openEditMember and come back in onActivityResult, which either
 * redraws the screen from the returned member or closes it. The static startInstantUpdate picks a
 * location-request screen from the member's phone type and state.
 */
package com.miritec.android.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritec.android.core.Drawables;
import com.miritec.android.core.Ids;
import com.miritec.android.core.Layout;
import com.miritec.android.core.Strings;
import com.miritec.android.core.service.FamilyService;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.FamilyMemberMedicalDescription;
import com.miritec.android.map.models.MapLocation;
import com.miritec.android.shared.utils.ImageUtils;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.ui.InitialsDrawable;
import com.miritec.android.ui.MemberBadgeDrawable;
import com.miritec.android.ui.RoundedBitmapDrawable;
import com.miritec.android.ui.addmember.other.LocateUserAlert;
import com.miritec.android.ui.family.AvatarLoader;
import com.miritec.android.ui.family.ResendInviteActivity;
import com.miritec.android.ui.instantupdate.OnDemandLocationSoon;
import com.miritec.android.ui.instantupdate.TryOnDemandLocation;


/**
 * Shows a family member's details and the actions available for that member.
 */
public class MemberPreferencesActivity extends BaseActivity2 {

	/**
	 * Set by populateMemberInfo from the displayed member. onServiceConnected looks the member up
	 * by this id, so it stays null if no member was available when the views were filled.
	 */
	String memberId;
	/**
	 * Listens for the premium-upgrade broadcast action; it is registered in onCreate and
	 * unregistered in onDestroy.
	 */
	private UpgradeReceiver upgradeReceiver;

	public boolean refreshNeeded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, Layout.member_view);

		populateMemberInfo();

		this.upgradeReceiver = new UpgradeReceiver(this); 
		IntentFilter intentFilter = new IntentFilter("com.miritec.ui.UPGRADED_TO_PREMIUM"); 
		this.registerReceiver(this.upgradeReceiver, intentFilter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 204 is the result code that closes this screen outright. Any other result, including a
		// cancel, redraws the displayed member.
		if (resultCode == 204) {
			finish();
		} else {
			// The returned member replaces the extra in this activity's own intent before
			// populateMemberInfo runs again, so the intent matches the edited member.
			if (data != null && data.hasExtra("com.miritec.ui.FAMILY_MEMBER")) {
				getIntent().putExtra("com.miritec.ui.FAMILY_MEMBER", (Parcelable) data.getParcelableExtra("com.miritec.ui.FAMILY_MEMBER"));
			}
			populateMemberInfo();
		}
	}

	@Override
	public void onServiceConnected() {
		super.onServiceConnected();

        // The member is fetched again from the service to confirm it still exists. A missing
        // member or a failed remote call closes the screen before any action button is wired.
        try {
            FamilyService family = getFamilyService();
            FamilyMember user = family.getMember(memberId);
            if (user == null) {
                finish();
                
                return;
            }
        } catch (RemoteException e) {
            Logger.error("MemberPreferencesActivity", "Could not get member", e);
            finish();
            return;
        }

        // Reached only when the lookup found the member.
        setupActionButtons();
    }
	/**
	 * Recreated on every populateMemberInfo pass and used only to load the avatar bitmap for the
	 * member id.
	 */
	private AvatarLoader avatarLoader;

	/**
	 * Called from onCreate and again after every activity result, so each section sets visibility
	 * both ways rather than relying on layout defaults. With a null member the top bar is still
	 * set up, but every member view keeps its previous content.
	 */
	private void populateMemberInfo() {
		final TextView titleTextView = (TextView)findViewById(Ids.top_bar_title);
		titleTextView.setVisibility(View.VISIBLE);
		titleTextView.setText("Family Member Info");
		findViewById(Ids.logo).setVisibility(View.GONE);
		findViewById(Ids.comm_bar).setVisibility(View.GONE);
		findViewById(Ids.up_button).setVisibility(View.GONE);
		findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);

		FamilyMember member = getFamilyMember();
		if (member != null) {
			memberId = member.id;

			// The connection-lost banner appears only when the last update falls outside the
			// freshness window checked below.
			LinearLayout llCommunication = (LinearLayout) findViewById(Ids.connection_status_relative_layout);
			// one day in milliseconds
			if (member.isFresh(member.getLastUpdateTime(), 86400000L)) {
				llCommunication.setVisibility(View.GONE);
			}
			else {
				llCommunication.setVisibility(View.VISIBLE);
			}

			((TextView) findViewById(Ids.txt_name)).setText(member.getFullName());
			((TextView) findViewById(Ids.connection_status_line1)).setText(String.format(getString(Strings.member_view_connection_has_been_lost_line1), member.firstName));
			((TextView) findViewById(Ids.connection_status_line2)).setText(getString(Strings.member_view_connection_has_been_lost_line2));
			findViewById(Ids.fixButton).setOnClickListener(new FixButtonListener(this)); 

			// The limited-functionality banner shows only for the NOT_CONNECTED state, but its
			// button listener is attached in every case.
			LinearLayout llLimitedFunctionality = (LinearLayout) findViewById(Ids.limited_functionality_relative_layout);
			if (member.getState() == FamilyMember.State.NOT_CONNECTED) {
				llLimitedFunctionality.setVisibility(View.VISIBLE);
			}
			else {
				llLimitedFunctionality.setVisibility(View.GONE);
			}
			findViewById(Ids.limitedFunctionalityButton).setOnClickListener(new LimitedFunctionalityListener(this)); 
			((TextView)findViewById(Ids.limited_functionality_line1)).setText(String.format(getString(Strings.member_view_limited_functionality_device_line1), member.firstName));


			avatarLoader = new AvatarLoader();
			ImageView imgAvatar = (ImageView) findViewById(Ids.img_avatar);
			imgAvatar.setBackgroundColor(Color.TRANSPARENT);
			// Sizes the avatar to 50 density-independent pixels, so at density 2.0 it is 100 by
			// 100 pixels. The margins set next are raw pixels and do not scale.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(50*imgAvatar.getResources().getDisplayMetrics().density), (int)(50*imgAvatar.getResources().getDisplayMetrics().density));
			params.setMargins(4, 2, 4, 4);
			imgAvatar.setLayoutParams(params);
			imgAvatar.setTag(member.id);
			Drawable memberPhotoDrawable = null;
			// These bounds are applied only to the rounded photo drawable. The fallback layer gets
			// no explicit bounds here.
			Rect bounds = new Rect(0, 0, 50, 50);
			Bitmap avatar = avatarLoader.loadAvatar(this, member.id);
			if(avatar != null) {
				// A loaded bitmap becomes a rounded drawable with radius 8. Without one, the
				// fallback draws the first-name initials over the default member photo.
				memberPhotoDrawable = new RoundedBitmapDrawable(avatar, 8);
				memberPhotoDrawable.setBounds(bounds);
			}
			if(memberPhotoDrawable == null) {
				Drawable photoDrawable = imgAvatar.getResources().getDrawable(Drawables.member_photo);

				String memberFirstName = member.firstName;
				TextPaint textPaint = new TextPaint();
				textPaint.setColor(0xff000000);
				// Text size scales with density, so 10 at density 1.5 gives 15 pixels.
				textPaint.setTextSize(10*imgAvatar.getResources().getDisplayMetrics().density);
				textPaint.setTypeface(Typeface.SANS_SERIF);
				textPaint.setAntiAlias(true);
				textPaint.setSubpixelText(true);
				Drawable initialsDrawable = new InitialsDrawable(memberFirstName, textPaint);
				memberPhotoDrawable = new LayerDrawable(new Drawable[] {photoDrawable, initialsDrawable});
			}
			// The member badge is layered on top of whichever avatar drawable was chosen. When a
			// bitmap exists, it is also set as the image content, which draws over this
			// background.
			imgAvatar.setBackgroundDrawable(new LayerDrawable(new Drawable[] {memberPhotoDrawable, new MemberBadgeDrawable(this, member)}));
			if(avatar != null) {
				imgAvatar.setImageBitmap(ImageUtils.createAvatarBitmap(avatar, true));
			}

			if (member.isAdmin) {
				findViewById(Ids.txt_admin).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(Ids.txt_admin).setVisibility(View.GONE);
			}

			TextView tvPhone = (TextView) findViewById(Ids.txt_phone);
			// An empty phone number shows an add prompt with a click listener. Otherwise the
			// value is formatted as a phone number. The else branch does not clear the listener,
			// so one attached on an earlier pass stays.
			if (TextUtils.isEmpty(member.getPhoneNumberString())) {
				tvPhone.setText("+ Mobile Number");
				tvPhone.setTextColor(Color.BLUE);
				tvPhone.setOnClickListener(new PhoneClickListener(this)); 
			}
			else {
				tvPhone.setTextColor(Color.BLUE);
				tvPhone.setText(PhoneNumberUtils.formatNumber(member.getPhoneNumberString()));
			}

			TextView tvEmail = (TextView) findViewById(Ids.txt_email);
			// Same pattern as the phone row, keyed on the email. A listener attached while it
			// was empty is not removed later.
			if (TextUtils.isEmpty(member.getEmail())) {
				tvEmail.setText("+ Email");
				tvEmail.setTextColor(Color.BLUE);
				tvEmail.setOnClickListener(new EmailClickListener(this)); 
			}
			else {
				tvEmail.setTextColor(Color.BLUE);
				tvEmail.setText(member.getEmail());
			}

			// The last-update time is shown only when the member has a location.
			TextView tvWhen = (TextView) findViewById(Ids.txt_when);
			if(member.location != null) {
				tvWhen.setText(ImageUtils.formatTimeAgo(member.getLastUpdateTime()));
				tvWhen.setVisibility(View.VISIBLE);
			}
			else {
				tvWhen.setVisibility(View.GONE);
			}

			TextView tvLocation = (TextView) findViewById(Ids.txt_location);
			// An empty place name shows Unknown for both location and distance, even when a
			// location fix exists.
			if (TextUtils.isEmpty(member.getPlaceName())) {
				tvLocation.setText("Unknown");
				((TextView) findViewById(Ids.txt_distance)).setText("Unknown");
			}
			else {
				tvLocation.setText(member.getPlaceName() + "\n" + member.getAddress(", "));
				if (member.getLocation() != null) {
					// Multiplying by 3.28 turns an accuracy of 10 into Math.round(32.8) = 33
					// before it is formatted.
					int distance = Math.round(3.28f * member.getLocation().getAccuracy());//convert to feet
					((TextView) findViewById(Ids.txt_distance)).setText("Within " + ImageUtils.formatDistance(distance));
				}
				else {
					((TextView) findViewById(Ids.txt_distance)).setText("Unknown");	
				}
			}
			// The placeholder shows only when all four emergency sections are empty.
			if((member.getAllergyCount() == 0) && 
					(member.getMedicalConditionCount() == 0) &&
					(member.getMedicationCount() == 0) &&
					member.getInstructions().isEmpty()) {
				TextView textView = (TextView) findViewById(Ids.txt_does_not_have_emergency_profile_yet);
				textView.setVisibility(View.VISIBLE);
				findViewById(Ids.does_not_have_emergency_profile_divider).setVisibility(View.VISIBLE);
				textView.setText(member.getFirstName() + " does not have an emergency profile yet.");
			}
			else {
				findViewById(Ids.txt_does_not_have_emergency_profile_yet).setVisibility(View.GONE);
				findViewById(Ids.does_not_have_emergency_profile_divider).setVisibility(View.GONE);
			}
			// Each label is followed by a newline, and trim drops the last one, so labels Peanuts
			// and Latex become two lines with no trailing break. The conditions and medications
			// sections below build their text the same way.
			if(member.getAllergyCount() > 0) {
				findViewById(Ids.txt_allergies_label).setVisibility(View.VISIBLE);
				TextView textView = (TextView) findViewById(Ids.txt_allergies);
				textView.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
				for(FamilyMemberMedicalDescription allergy : member.medical.allergies) {
					sb.append(allergy.label).append('\n');
				}
				textView.setText(sb.toString().trim());
			}
			else {
				findViewById(Ids.txt_allergies_label).setVisibility(View.GONE);
				findViewById(Ids.txt_allergies).setVisibility(View.GONE);
			}
			if(member.getMedicalConditionCount() > 0) {
				findViewById(Ids.txt_conditions_label).setVisibility(View.VISIBLE);
				TextView textView = (TextView) findViewById(Ids.txt_conditions);
				textView.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
				for(FamilyMemberMedicalDescription condition : member.medical.medicalConditions) {
					sb.append(condition.label).append('\n');
				}
				textView.setText(sb.toString().trim());
			}
			else {
				findViewById(Ids.txt_conditions_label).setVisibility(View.GONE);
				findViewById(Ids.txt_conditions).setVisibility(View.GONE);
			}
			if(member.getMedicationCount() > 0) {
				findViewById(Ids.txt_medications_label).setVisibility(View.VISIBLE);
				TextView textView = (TextView) findViewById(Ids.txt_medications);
				textView.setVisibility(View.VISIBLE);
				StringBuilder sb = new StringBuilder();
				for(FamilyMemberMedicalDescription medication : member.medical.medications) {
					sb.append(medication.label).append('\n');
				}
				textView.setText(sb.toString().trim());
			}
			else {
				findViewById(Ids.txt_medications_label).setVisibility(View.GONE);
				findViewById(Ids.txt_medications).setVisibility(View.GONE);
			}

			// Instructions are joined with newlines between items, so there is no trailing break
			// to trim.
			if(!member.getInstructions().isEmpty()) {
				findViewById(Ids.txt_emergencyInstructions_label).setVisibility(View.VISIBLE);
				TextView textView = (TextView) findViewById(Ids.txt_emergencyInstructions);
				textView.setVisibility(View.VISIBLE);
				textView.setText(TextUtils.join("\n", member.getInstructions()));
			}
			else {
				findViewById(Ids.txt_emergencyInstructions_label).setVisibility(View.GONE);
				findViewById(Ids.txt_emergencyInstructions).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Expects getFamilyMember to return a member here, since member.features is read without a
	 * null check. Each button's enabled state is set separately from its listener. A disabled
	 * button receives no clicks, so a listener only fires once its button is enabled.
	 */
	private void setupActionButtons() {
		FamilyMember member = getFamilyMember();

		findViewById(Ids.btnUpdate).setOnClickListener(new UpdateClickListener(this, member)); 
		Button btnUpdate = (Button) findViewById(Ids.btnUpdate);
		// Update stays enabled if either location sharing or a state other than active holds. It is
		// disabled only when both are false.
		if(!member.features.shareLocation && member.getState() == FamilyMember.State.ACTIVE)
			disableButton(btnUpdate); 
		else
			enableButton(btnUpdate);

		// The on-demand request button depends on location sharing alone.
		Button btnRequestOnDemand = (Button) findViewById(Ids.btnRequest);
		if (member.features.shareLocation) 
			enableButton(btnRequestOnDemand);
		else
			disableButton(btnRequestOnDemand);

		// Directions and history both need a known location.
		Button btnDirections = (Button) findViewById(Ids.btnDirections);
		if (member.location != null)
			enableButton(btnDirections);
		else
			disableButton(btnDirections);

		MapLocation location = member.location;
		// The listener keeps the location read at this moment, which is null when the button was
		// disabled above. Later changes to the member need another call to this method.
		findViewById(Ids.btnDirections).setOnClickListener(new DirectionsClickListener(this, location)); 

		findViewById(Ids.editIconImageView).setOnClickListener(new EditIconClickListener(this)); 
		findViewById(Ids.editTextView).setOnClickListener(new EditTextClickListener(this)); 
		findViewById(Ids.editRelativeLayout).setOnClickListener(new EditRelativeClickListener(this)); 
		findViewById(Ids.btnRequest).setOnClickListener(new RequestClickListener(this)); 

		Button btnHistory = (Button) findViewById(Ids.btnHistory);
		if (member.location != null) 
			enableButton(btnHistory);
		else
			disableButton(btnHistory);

		findViewById(Ids.btnHistory).setOnClickListener(new HistoryClickListener(this, member));
	}

	/**
	 * Alpha 50 out of 255 leaves the background and text at about 20 percent opacity, so disabled
	 * buttons look faded. enableButton restores full 255.
	 */
	private void disableButton(Button button) {
		button.setEnabled(false);
		button.getBackground().setAlpha(50);
		button.setTextColor(button.getTextColors().withAlpha(50));
	}

	private void enableButton(Button button) {
		button.setEnabled(true);
		button.getBackground().setAlpha(255);
		button.setTextColor(button.getTextColors().withAlpha(255));
	}

	/**
	 * Opens the edit screen with request code 1. The result comes back to onActivityResult, which
	 * does not check the request code.
	 */
	final void openEditMember() {
		Intent i = createIntent(EditFamilyMemberActivity.class);
		if((getIntent().hasExtra("com.miritec.ui.ORIGINATING_VIEW")) && 
				(getIntent().getIntExtra("com.miritec.ui.ORIGINATING_VIEW", 0) == 120)) {
			getIntent().putExtras(getIntent().getExtras());
		}
		startActivityForResult(i, 1);
		Analytics.trackEvent("member-settings-edit");
	}


	/**
	 * With a null service or an unknown member, nothing opens. Stale or invited members get the
	 * resend-invite screen, an active smartphone user gets TryOnDemandLocation, and an active
	 * feature-phone user gets OnDemandLocationSoon. Every other case falls through to
	 * LocateUserAlert, for example an active member with neither phone type, or a NOT_CONNECTED
	 * member. A failed remote call is logged and opens nothing.
	 */
	public static void startInstantUpdate(Context context, FamilyService family, String userId) {
		if(family == null)
			return;
		try {
			FamilyMember member = family.getMember(userId);
			if(member == null) {
				return;
			}
			// An active member with a feature phone opens the on-demand-soon screen. Any other phone in
			// this branch falls through to the locate alert at the end.
			if(!member.hasSmartPhone() && (member.getState() == FamilyMember.State.ACTIVE)){
				if(member.hasFeaturePhone()){
					Intent on_demand_intent = new Intent(context, OnDemandLocationSoon.class);
					on_demand_intent.putExtra("com.miritec.ui.FIRST_NAME", member.getFirstName());
					on_demand_intent.putExtra("com.miritec.ui.INSTANT_UPDATE_COST", family.getInstantUpdateCost());
					on_demand_intent.putExtra("com.miritec.ui.USER_ID", member.getId());
					context.startActivity(on_demand_intent);
					return;
				}
			}
			else {
				// Stale and invited members lead to the resend-invite screen. An active member can only
				// reach here with a smartphone.
				if(member.getState() == FamilyMember.State.STALE ||
						member.getState() == FamilyMember.State.INVITED) {
					Intent i = new Intent();
					i.setClass(context, ResendInviteActivity.class);
					i.putExtra("com.miritec.ui.FIRST_NAME", member.getFirstName());
					i.putExtra("com.miritec.ui.USER_ID", member.getId());
					context.startActivity(i);
					return;
				}
				if (member.getState() == FamilyMember.State.ACTIVE) {
					Intent onDemand = new Intent(context, TryOnDemandLocation.class);
					onDemand.putExtra("com.miritec.ui.FIRST_NAME", member.getFirstName());
					onDemand.putExtra("com.miritec.ui.INSTANT_UPDATE_COST", family.getInstantUpdateCost());
					onDemand.putExtra("com.miritec.ui.USER_ID", userId);
					context.startActivity(onDemand);
					return;
				}
			}
			Intent alert = new Intent(context, LocateUserAlert.class);
			alert.putExtra("com.miritec.ui.FIRST_NAME", member.getFirstName());
			alert.putExtra("com.miritec.ui.USER_ID", member.getId());
			context.startActivity(alert);
		} catch (RemoteException ex) {
			Logger.error("MemberPreferencesActivity", "Could not retrieve instant update info", ex);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if((getIntent().hasExtra("com.miritec.ui.ORIGINATING_VIEW")) && 
				(getIntent().getIntExtra("com.miritec.ui.ORIGINATING_VIEW", 0) == 120)) {
			getIntent().putExtras(getIntent().getExtras());
		}
	}
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
		// That case is ignored so teardown still reaches super.onDestroy.
		if (this.upgradeReceiver != null) try { this.unregisterReceiver(this.upgradeReceiver); } catch (IllegalArgumentException e) {}
		super.onDestroy();
		Logger.debug("MemberPreferencesActivity", "DESTROYED");
	}
}
