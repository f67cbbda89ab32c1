/*
 * Dialog telling the user a purchase could not be validated, offering a button to contact support
 * and one to dismiss.
 */
package com.miritec.android.premium;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belroria.android.c.R;
import com.miritec.android.shared.utils.CheckInLauncher;

public class PurchaseValidationFailedDialogFragment extends DialogFragment
{
   private boolean alreadyPurchasedError;
   
   /**
    * Must be called before the dialog is built, since onCreateDialog reads the flag once; it lives
    * only in this object and is not put in any saved state.
    */
   public void setAlreadyPurchasedError(boolean value)
   {
      this.alreadyPurchasedError = value;
   }
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      // True picks the already-purchased message, false the generic subscription-processing
      // message.
      builder.setMessage(alreadyPurchasedError ? R.string.error_already_purchased : R.string.issue_processing_subscription)
             .setPositiveButton(R.string.contact_support, new DialogInterface.OnClickListener()
               {
                  
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     CheckInLauncher.launch(getActivity());
                  }
            })
             .setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() 
              {
                  public void onClick(DialogInterface dialog, int id)
                  {
                      dismiss();
                  }
            });
      
      return builder.create();
   }
}
