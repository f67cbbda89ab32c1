/*
 * Share-style dialog asking the user to share the app to earn premium, with its image, title, body
 * and button text supplied to BaseShareDialogFragment by these overrides. startFromLaunch opens it
 * through the main map and start shows it on a given activity. Viewing it and pressing the action
 * button each log an analytics event, and the button opens ShareRecommenderActivity and then
 * closes the dialog.
 */
package com.miritec.android.premium;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.belroria.android.c.R;
import com.miritec.android.first_user_experience.ShareRecommenderActivity;
import com.miritec.android.shared.base.BaseShareDialogFragment;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.Logger;

/**
 * A dialog that explains that user needs to share Life360 app
 * to get premium.
 */
public class ShareToFreePremiumDialog extends BaseShareDialogFragment
{
   public static final String TAG = "ShareToFreePremiumDialog";
   
   /**
    * Dialog id given to the base class through getDialogId; the tag used by start is a different
    * string.
    */
   private static final String ID = "share_to_free_premium_dialog_fragment";
   
   public static void startFromLaunch(Context context)
   {
      MainMapActivity.startWithDialog(context, ShareToFreePremiumDialog.class);
   }

   public static void start(FragmentActivity activity)
   {
      DialogFragment dialog = new ShareToFreePremiumDialog();
      dialog.show(activity.getSupportFragmentManager(), "share_to_free_premium_dialog");
   }
   
   @Override
   public String getDialogId()
   {
      return ID;
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      // Tracked on every creation of the fragment, not on each time it becomes visible.
      Analytics.track("share_app-free_premium-generic_dialog-view");
   }
   
   @Override
   public int getIllustrationImageResource()
   {
      return R.drawable.share_image;
   }
   
   @Override
   public String getTitleText()
   {
      return getActivity().getString(R.string.share_life360_to_get_premium_text_title);
   }
   
   @Override
   public String getBodyText()
   {
      // The body string takes 5 as its format argument.
      return getActivity().getString(R.string.share_life360_to_get_premium_text_body, 5);
   }
   
   @Override
   public String getButtonText()
   {
      return getActivity().getString(R.string.drawer_item_share);
   }

   @Override
   public void onActionButtonClick()
   {
      Logger.debug(TAG, "Action button clicked: ");
      Analytics.track("share_app-free_premium-generic_dialog-button_click");
      
      // The recommender is started from the hosting activity first, then the dialog closes.
      ShareRecommenderActivity.start(getActivity());
      dismiss();
   }
}
