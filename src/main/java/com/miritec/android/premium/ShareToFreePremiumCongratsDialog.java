/*
 * Share-style dialog congratulating the user on free premium, built by BaseShareDialogFragment
 * from the image, sizes, colour and texts these overrides return. startFromLaunch opens it through
 * the main map, and start shows it on a given activity. Opening it and pressing its action button
 * each send an analytics event; the button then sends the user to the premium screen or to the
 * upsell, depending on whether the active circle is already premium, and closes the dialog.
 */
package com.miritec.android.premium;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.belroria.android.c.R;
import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.premium.ui.PremiumFragment;
import com.miritec.android.premium.ui.PremiumUpsellFragment;
import com.miritec.android.shared.base.BaseShareDialogFragment;
import com.miritec.android.shared.base.MainFragmentActivity;
import com.miritec.android.shared.ui.MainMapActivity;
import com.miritec.android.shared.utils.Analytics;
import com.miritec.android.shared.utils.DensityUtils;
import com.miritec.android.shared.utils.Logger;

/**
 * A dialog that shares about Life360 app and congratulates user for receiving
 * free premium.
 */
public class ShareToFreePremiumCongratsDialog extends BaseShareDialogFragment
{
   public static final String TAG = "ShareFreePremiumCongratsDialog";
   
   /**
    * The id the base class gets from getDialogId; it differs from the fragment tag that start
    * passes to show.
    */
   private static final String ID = "share_to_free_premium_congrats_dialog_fragment";
   
   public static void startFromLaunch(Context context)
   {
      MainMapActivity.startWithDialog(context, ShareToFreePremiumCongratsDialog.class);
   }

   public static void start(FragmentActivity activity)
   {
      DialogFragment dialog = new ShareToFreePremiumCongratsDialog();
      dialog.show(activity.getSupportFragmentManager(), "share_to_free_premium_congrats_dialog");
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
      
      Analytics.track("share_app-free_premium-congrats-view");
   }

   @Override
   public int getIllustrationImageBackgroundColor()
   {
      // These getters call getActivity(), so they only work while the fragment is attached.
      return getActivity().getResources().getColor(R.color.grape_primary);
   }

   @Override
   public int getIllustrationImageResource()
   {
      return R.drawable.premium_icon;
   }

   @Override
   public int getIllustrationImageMinWidth()
   {
      // Minimum width and height, 292 and 192, are both passed through DensityUtils.dpToPx with
      // the current activity.
      return DensityUtils.dpToPx(getActivity(), 292);
   }

   @Override
   public int getIllustrationImageMinHeight()
   {
      return DensityUtils.dpToPx(getActivity(), 192);
   }
   
   @Override
   public String getTitleText()
   {
      return getActivity().getString(R.string.share_life360_to_get_premium_contrats_text_title);
   }
   
   @Override
   public String getBodyText()
   {
      return getActivity().getString(R.string.share_life360_to_get_premium_congrats_text_body);
   }
   
   @Override
   public String getButtonText()
   {
      return getActivity().getString(R.string.share_life360_to_get_premium_congrats_text_button);
   }

   @Override
   public void onActionButtonClick()
   {
      Logger.debug(TAG, "Action button clicked: ");
      Analytics.track("share_app-free_premium-congrats-button_click");
      
      Circle circle = CircleManager.getInstance(getActivity()).getActiveCircle();
      // Without an active circle the user gets an error toast and the dialog closes without
      // navigating anywhere.
      if (circle == null)
      {
         Toast.makeText(getActivity(), R.string.error_loading_alert, Toast.LENGTH_LONG).show();
         dismiss();
         return;
      }
      
      // If user already premium goto Premium panel instead of upsell
      if (circle.isPremium())
      {
         MainFragmentActivity.start(getActivity(), PremiumFragment.class, null);
      }
      else
      {
         // The upsell is started with true; dismiss follows either branch, so the dialog closes
         // whichever screen opens.
         PremiumUpsellFragment.start(getActivity(), true);
      }
      dismiss();
   }
}
