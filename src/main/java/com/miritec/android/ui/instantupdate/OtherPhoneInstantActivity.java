/*
 * On refresh, pops up a light-themed list dialog about the person named in the FIRST_NAME intent
 * extra. The dialog offers two rows handled by OtherPhoneOptionClickListener, a Cancel button, and
 * a dismiss listener. Each listener is given this activity.
 */
package com.miritec.android.ui.instantupdate;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.res.Strings;
import com.miritec.android.ui.BaseActivity2;

public class OtherPhoneInstantActivity extends BaseActivity2 {
	@Override
	public void refresh() {
		// Wrapping the activity in Theme_Light styles both the dialog and its list rows as light,
		// whatever theme the activity itself uses.
		ContextThemeWrapper lightTheme = new ContextThemeWrapper(this, android.R.style.Theme_Light);
		View header = getLayoutInflater().inflate(Layout.dialog_header, null);
		String message = String.format(getString(Strings.person_being_tracked), this.getIntent().getStringExtra("com.miritec.ui.FIRST_NAME"));
		((TextView) header.findViewById(Ids.txt_message)).setText(message);		
		AlertDialog.Builder builder = new AlertDialog.Builder(lightTheme);
		builder.setCustomTitle(header);
		builder.setInverseBackgroundForced(true);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(lightTheme, android.R.layout.simple_list_item_1);
		// The order of these two adds fixes the position each row reports to the option listener:
		// 0 for the first row, 1 for the second.
		adapter.add("Try to Locate Now");
		adapter.add("Go to Profile");
		
		builder.setAdapter(adapter, new OtherPhoneOptionClickListener(this));
		builder.setNeutralButton("Cancel", new OtherPhoneCancelClickListener(this));
		
		AlertDialog dialog = builder.show();
		// The dismiss listener is attached to the shown dialog, because the builder here sets
		// none.
		dialog.setOnDismissListener(new OtherPhoneDismissListener(this));
	}
}
