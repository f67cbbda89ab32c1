package com.miritec.android.premium;

import android.content.Context;

import com.miritec.android.appboy.AppboyTracker;
import com.miritec.android.core.models.gson.Features;
import com.miritec.android.shared.utils.Analytics;

public class PremiumUtils
{
    /**
     * Logs a trial start to Appboy and tracks an analytics event if the "premiumNoCommitment" feature
     * is enabled for the active circle
     * @param hookType - The hook that resulted in the premium upsell
     */
    public static void logNoCommitmentTrialStarted(Context context, String hookType) {
      // The Appboy trial event and the analytics event both fire only when premiumNoCommitment is
      // enabled for the active circle. Otherwise nothing is logged.
      if (Features.isEnabledForActiveCircle(context, "premiumNoCommitment"))
      {
         AppboyTracker.logTrialStarted(context, hookType);
         Analytics.track("premium-trial-nocommit-dp", "hook-type", hookType);
      }
   }
}
