/*
 * Tells the user that a family member has not connected and offers to resend the invitation
 * through a dialog prefilled with the member's email and phone. launch puts the member into the
 * intent as an extra. Every onStart builds and shows a fresh dialog and logs an analytics event.
 * The positive button hands the inflated form to ResendInviteClickListener, and every dismissal
 * goes to NotTrackedDismissListener. The member name, email and phone come from inherited helpers.
 */
package com.miritec.android.ui.alerts;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.miritec.android.res.Ids;
import com.miritec.android.res.Layout;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.ui.BaseActivity2;
import com.miritec.android.shared.utils.Analytics;

public class FamilyMemberNotTrackedAlert extends BaseActivity2 {

    FamilyOptionsInviteHelper inviteHelper = new FamilyOptionsInviteHelper(this);
    
    public static void launch(Context c, FamilyMember fm){
        
        Intent i = new Intent(c, FamilyMemberNotTrackedAlert.class);
        i.putExtra("com.miritec.ui.FAMILY_MEMBER", fm);
        c.startActivity(i);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        this.showResendDialog();
        
        Analytics.trackEvent("fm-not-tracked");
    }

    
    final void showResendDialog(){
        Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle(getMemberName() + " has not connected to Circlewatch");
        
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(Layout.familymember_nottracked_alert, null);
        
        fillForm(view);
        
        builder.setView(view);

        // The listener receives the inflated view so it can read whatever the user edited in the
        // email and phone fields.
        builder.setPositiveButton("Resend invite", new ResendInviteClickListener(this, view));

        // A null listener means Cancel only dismisses the dialog, which still triggers the dismiss
        // listener set below.
        builder.setNegativeButton("Cancel", null);
        
        AlertDialog ad = builder.show();
        ad.setOnDismissListener(new NotTrackedDismissListener(this));
        
        // Each shown dialog replaces the helper built at construction with a fresh one.
        inviteHelper = new FamilyOptionsInviteHelper(this);
    }
    
    
    private void fillForm(View v){
        
        EditText edit = (EditText)v.findViewById(Ids.edit_email);
        edit.setText(getMemberEmail());
        
        EditText editPhone = (EditText)v.findViewById(Ids.edit_phone);
        // The formatting watcher is attached before setText, so the stored number is formatted as
        // it is filled in.
        editPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());  
        editPhone.setText(getMemberPhone());
                    
    }
    

}
