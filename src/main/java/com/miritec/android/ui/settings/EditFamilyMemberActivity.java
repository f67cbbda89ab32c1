/*
 * Fills the edit-member form from the member that loadMember returns: the avatar from
 * AvatarLoader, the first and last names, an email whose label depends on hasSmartPhone, a
 * formatted phone number and a disabled admin box. Changing the avatar takes two activity results:
 * a picked image (request 107) is forwarded to ZoomCropActivity, and the crop result (request 108)
 * becomes newAvatar and is shown rounded. Save, delete, label and avatar clicks go to listener
 * objects that receive this activity. refreshDeleteControls enables the admin box and shows the
 * delete icon only when isAdminUser is true.
 */
package com.miritec.android.ui.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.Ids;
import com.miritec.android.core.Layout;
import com.miritec.android.core.Strings;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.ui.RoundedBitmapDrawable;
import com.miritec.android.ui.emergency.ZoomCropActivity;
import com.miritec.android.ui.family.AvatarLoader;

public class EditFamilyMemberActivity extends BaseActivity2
{
	/**
	 * Holds the cropped bitmap from request 108; it stays null until a crop returns a bitmap.
	 */
	Bitmap newAvatar;
	MemberListener memberListener;
	ProfileListener profileListener;

	private AvatarLoader avatarLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		initLayout(savedInstanceState, Layout.member_edit);

		TextView title = (TextView) this.findViewById(Ids.top_bar_title);
		title.setVisibility(View.VISIBLE);
		title.setText(Strings.edit_family_member);
		this.findViewById(Ids.logo).setVisibility(View.GONE);
		this.findViewById(Ids.comm_bar).setVisibility(View.GONE);
		this.findViewById(Ids.up_button).setVisibility(View.GONE);
		this.findViewById(Ids.top_bar_checkable_layout).setVisibility(View.GONE);
		
		FamilyMember member = this.loadMember();

		avatarLoader = new AvatarLoader();
		ImageView avatar = (ImageView) this.findViewById(Ids.img_avatar);

		// When getBitmap returns null, the image set in the layout stays in place.
		Bitmap image = avatarLoader.getBitmap(this, member.id);
		if (image != null)
			avatar.setImageBitmap(image);
		avatar.setOnClickListener(new AvatarClickListener(this));
		
		this.findViewById(Ids.txt_change_label).setOnClickListener(new ChangeLabelListener(this));
		
		EditText editFirst = (EditText) this.findViewById(Ids.edit_name_first);
		editFirst.setText(getMemberFirstName());
		// Puts the cursor after the last character of the first name; getMemberFirstName is called
		// twice here and must give the same text both times.
		editFirst.setSelection(getMemberFirstName().length());
		EditText editLast = (EditText) this.findViewById(Ids.edit_name_last);
		editLast.setText(this.getMemberLastName());
		TextView txtEmail = (TextView) this.findViewById(Ids.txt_email_label);
		if (member.hasSmartPhone()) {
			txtEmail.setText("Login Email");
		}
		else {
			txtEmail.setText("Contact Email");			
		}

		EditText editEmail = (EditText) this.findViewById(Ids.edit_email);
		if (!TextUtils.isEmpty(member.getEmail()))
			editEmail.setText(member.getEmail());

		EditText editPhone = (EditText) this.findViewById(Ids.edit_phone);
		if (!TextUtils.isEmpty(member.getPhoneNumberString()))
			editPhone.setText(PhoneNumberUtils.formatNumber(member.getPhoneNumberString()));
		editPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
				
		CheckBox chkAdmin = (CheckBox) this.findViewById(Ids.chk_admin);
		// Disabled until refreshDeleteControls finds an admin user.
		chkAdmin.setEnabled(false);
		chkAdmin.setChecked(member.isAdmin());
		
		memberListener = new MemberListener(this);

		this.findViewById(Ids.btn_save).setOnClickListener(new SaveListener(this));

		this.findViewById(Ids.img_delete_this_family_member).setOnClickListener(new DeleteMemberListener(this));		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// an image is loaded, show the ZoomCrop dialog in order to resize and
		// crop the image
		if (resultCode == RESULT_OK) {
			// Request 107 returns the picked image's URI, which is handed to the cropper; its
			// result comes back under request 108.
			if (requestCode == 107) {
				Intent i = new Intent(getApplicationContext(), ZoomCropActivity.class);
				i.setData(data.getData());
				startActivityForResult(i, 108);
			}
			else if (requestCode == 108) {
				// retrieve the bitmap from the extras
				newAvatar = data.<Bitmap> getParcelableExtra("img_profile");
				if (newAvatar != null) {
					RoundedBitmapDrawable rdb = new RoundedBitmapDrawable(newAvatar, 13.0F);
					ImageView avatar = (ImageView) this.findViewById(Ids.img_avatar);
					avatar.setImageDrawable(rdb);
				}
			}
		}
	}

	@Override
	public void refreshDeleteControls()
	{
		CheckBox chkAdmin = (CheckBox) this.findViewById(Ids.chk_admin);
		View deleteView = this.findViewById(Ids.img_delete_this_family_member);
		
		if (this.isAdminUser()) {
			chkAdmin.setEnabled(true);
			deleteView.setVisibility(View.VISIBLE);
		} else {
			chkAdmin.setEnabled(false);
			// INVISIBLE rather than GONE keeps the icon's space in the layout, so the form does
			// not shift when admin status changes.
			deleteView.setVisibility(View.INVISIBLE);
		}
	}
}
