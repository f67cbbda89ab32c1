/*
 * Lets the user choose which family member a map widget shows. The result starts as cancelled.
 * loadFamilyList asks the family service for the member ids, fills a list with each member's full
 * name, and keeps the ids in memberIds in the same order as the rows, so a row position maps back
 * to an id.
 */
package com.miritec.android;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.shared.utils.Logger;
import com.miritec.android.ui.BaseActivity;

public class LifeWidgetMapConfigure extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.createWithLayout(savedInstanceState, Layout.lifewidget_map_configure);
		// The result stays cancelled until something replaces it, so leaving this screen early
		// does not add a configured widget.
		setResult(RESULT_CANCELED);
	}
	
	String[] memberIds;
	
	@Override
	public void loadFamilyList() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(LifeWidgetMapConfigure.this, android.R.layout.simple_list_item_1);
		try {
			memberIds = familyService.getMemberIds();
			for (String id : memberIds) {
				FamilyMember member = familyService.getMember(id);
				adapter.add(member.getFullName());
			}
		
			ListView lst = (ListView) findViewById(Ids.list_family);
			lst.setAdapter(adapter);
		
			// If getMemberIds or getMember throws RemoteException, this line is never reached and
			// no adapter or click listener is attached.
			lst.setOnItemClickListener(new FamilyMemberClickListener(this));
		} catch (RemoteException e) {
			Logger.error("LifeWidgetMapConfigure", "Could not load family members", e);
		}
	}
}
