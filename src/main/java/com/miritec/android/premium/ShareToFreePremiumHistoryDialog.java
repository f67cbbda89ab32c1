/*
 * Share-style dialog asking the user to share the app to get premium history, shown with the
 * history_share image. Its title, body and button text come from these overrides, which
 * BaseShareDialogFragment uses to build the view. startFromLaunch opens it through the main map
 * and start shows it on a given activity. Viewing it and pressing the action button each log their
 * own analytics event, and the button opens ShareRecommenderActivity before dismissing the dialog.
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
 * to get premium History.
 */
public class ShareToFreePremiumHistoryDialog extends BaseShareDialogFragment
{
   public static final String TAG = "ShareToFreePremiumHistoryDialog";
   
   /**
    * Dialog id returned to the base class; start uses a separate tag string when showing the
    * fragment.
    */
   private static final String ID = "share_to_free_premium_history_dialog_fragment";
   
   public static void startFromLaunch(Context context)
   {
      MainMapActivity.startWithDialog(context, ShareToFreePremiumHistoryDialog.class);
   }

   public static void start(FragmentActivity activity)
   {
      DialogFragment dialog = new ShareToFreePremiumHistoryDialog();
      dialog.show(activity.getSupportFragmentManager(), "share_to_free_premium_history_dialog");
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
      
      // Logged once per fragment creation with the history-specific event name.
      Analytics.track("share_app-free_premium-history-view");
   }
   
   @Override
   public int getIllustrationImageResource()
   {
      return R.drawable.history_share;
   }
   
   @Override
   public String getTitleText()
   {
      return getActivity().getString(R.string.share_life360_to_get_premium_history_dialog_text_title);
   }
   
   @Override
   public String getBodyText()
   {
      // The body string is formatted with 5 as its argument.
      return getActivity().getString(R.string.share_life360_to_get_premium_history_dialog_text_body, 5);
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
      Analytics.track("share_app-free_premium-history-button_click");
      
      // Same action as the generic share dialog: open the share recommender from the hosting
      // activity, then close.
      ShareRecommenderActivity.start(getActivity());
      dismiss();
   }
}
