/*
 * Starts account deletion. Continue deletes at once through DeleteAccountTask when the session's
 * login type matches the string checked below; any other login type, null included, gets a
 * password dialog. The dialog's OK runs CheckPasswordForDeletionTask, which checks the password in
 * the background against the current member's email, or the phone number when there is no email.
 * If the check passes, ConfirmDeleteAccountFragment opens; if the password is rejected, the dialog
 * reopens with its error shown; if an API error occurs, a toast shows it. This loop repeats until
 * the password is verified or the dialog is cancelled.
 */
package com.miritec.android.settings.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.shared.base.Life360Fragment;
import com.miritec.inapppurchase.DepreciatedProgressAsyncTask;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.ApiException;
import com.miritec.android.shared.utils.Logger;

public class DeleteAccountFragment extends Life360Fragment {
    /**
     * Request code that onActivityResult matches; only results for this code start a password
     * check.
     */
    private static final int REQUEST_CODE_PARTNER_AUTH = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        
        View root = inflater.inflate(R.layout.delete_account, null);
        Analytics.track("settings-account-delete");
        
        root.findViewById(R.id.da_continue_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Facebook logins are deleted without a password check
                String loginType = SessionManager.getInstance(mActivity).getLoginType();
                // Calling equals on the literal means a null login type falls to the password
                // branch instead of throwing.
                if ("facebook".equals(loginType)) {
                    new DeleteAccountTask(mActivity).execute();
                  // otherwise show a popup dialog to prompt for password.
				} else {
					showPasswordConfirmationForDeletionDialog(false);
				}
            }});
        
        return root;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().setTitle(
                getString(R.string.delete_account));
    }
    
    /**
     * Each call inflates a fresh layout and dialog; wrongPassword is true only when called from a
     * completed check that returned false, and it makes the error view visible.
     */
    private void showPasswordConfirmationForDeletionDialog(boolean wrongPassword){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.delete_account_password_confirmation_title));
        
        final View dialogLayout = mActivity.getLayoutInflater().inflate(R.layout.password_confirm, null);
        if(wrongPassword){
        	View errorWrongPassword = dialogLayout.findViewById(R.id.error_wrong_password);
        	errorWrongPassword.setVisibility(View.VISIBLE);
        }
        
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The field is read inside the click handler so it takes the text typed at the
            	// moment OK is pressed.
            	EditText passwordText = (EditText) dialogLayout.findViewById(R.id.password);
                String password = passwordText.getText().toString();
                
                 new CheckPasswordForDeletionTask().execute(password);
            }});
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
        // Tracked on every showing, repeats after a wrong password included.
        Analytics.track("settings-account-delete-pw");
    }
	
	@Override
	protected void invalidateData(Intent intent) { 
	   // We have no data in this fragment
	}
	
	@Override
	protected String[] getActionListenerList() {
	    return new String[]{};
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Logs the result and starts a new check for this request code, whatever the resultCode
        // is.
        if (requestCode == REQUEST_CODE_PARTNER_AUTH) {
            Logger.debug("DeleteAccountFragment", "resultCode " + resultCode + " intent " + intent);
            new CheckPasswordForDeletionTask().execute();
        }    
    }
    
    /**
     * The AsyncTask result carries only a failure, so the verification outcome goes in a separate
     * field that onComplete reads.
     */
    private class CheckPasswordForDeletionTask extends DepreciatedProgressAsyncTask<String , Void, Exception>
    {
        /**
         * Stays false unless verifyPassword returns true, so any other outcome without an
         * exception reopens the dialog.
         */
        boolean userAuthVerified = false;

    	public CheckPasswordForDeletionTask(){
        	super(DeleteAccountFragment.this.mActivity, DeleteAccountFragment.this.getString(R.string.delete_account_password_confirmation_progress_text));
        }
    	
        @Override
        protected Exception doInBackground(String... password) {
        	
            Exception exception = null;
            String email = CircleManager.getInstance(mActivity).getCurrentMember().getEmail();
            
        	// TextUtils.isEmpty covers both null and "", so either one switches to the E.164 phone
        	// number string.
        	if(TextUtils.isEmpty(email)) {
        		email = CircleManager.getInstance(mActivity).getCurrentMember().getE164PhoneNumberString();
        	}
            try
            {
            	String authPassword = password[0];
				userAuthVerified = SessionManager.verifyPassword(mActivity, email, authPassword);
            }
            catch (ApiException e)
            {
                // Only ApiException is caught; it is passed to onComplete, which runs on the UI
                // thread, to be shown.
                exception = e;
            }
            return exception;
        }

        @Override
        protected void onComplete(Exception exception)
        {
            if (exception != null)
            {
                String msg = exception.getMessage();
                // An exception with no message falls back to the generic server failure text.
                if( TextUtils.isEmpty(msg))
                    msg = getString(R.string.server_fail);
                
                Toast.makeText(DeleteAccountFragment.this.mActivity, msg, Toast.LENGTH_LONG).show();
            }else if(userAuthVerified){
	               // Opens the confirmation screen with no arguments once the password is
	               // verified.
	               DeleteAccountFragment.start(DeleteAccountFragment.this.mActivity, ConfirmDeleteAccountFragment.class, null);
           }else{
        	   showPasswordConfirmationForDeletionDialog(true);
           }
        }
    }
}
