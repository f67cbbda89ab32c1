/*
 * Upload response holding an avatar value and SMS invite entries. hasValidSmsData is true only
 * when the list is non-empty and its first entry has non-empty inviteUserId, phone and message.
 */
package com.miritec.android.core.models.gson;

import android.text.TextUtils;

import java.util.List;

public class AvatarUploadResponse {
	public String avatar;
	public List<SmsData> smsData;

	public static class SmsData {
		public String inviteUserId;
		public String phone;
		public String message;

	}

	public boolean hasValidSmsData() {
		if (smsData == null || smsData.size() <= 0){
			return false;
		}
		boolean valid = true;
		// Only index 0 is checked, so later entries are ignored.
		SmsData smsData = this.smsData.get(0);
		if (TextUtils.isEmpty(smsData.inviteUserId)
			|| TextUtils.isEmpty(smsData.phone)
			|| TextUtils.isEmpty(smsData.message)){
			valid = false;
		}
		return valid;
	}
}
