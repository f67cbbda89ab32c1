/*
 * Decides which onboarding action pillar, if any, may show, and records progress in the
 * "life360Prefs" shared preferences. Each action type keeps a completion counter under its own
 * key, and one shared timestamp records when an action was last completed. A step shows only when
 * it is the first uncompleted type in the feature-driven order, more than an hour has passed since
 * the last completion, and the user's circle data fits that step. Pillar views call the shouldShow
 * methods to decide visibility and the complete methods when the user acts.
 */
package com.miritec.android.ui.map.pillar.consecutiveactions;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.miritec.android.data.CircleDataManager;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.models.gson.FamilyMember;
import com.miritec.android.models.gson.Features;
import com.miritec.android.ui.avatars.AvatarManager;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class ConsecutiveActionUtils
{
    /**
     * Preference key for the time, in epoch milliseconds, of the last completed action.
     */
    private static final String MOST_RECENT_ACTION_KEY = "ConsecutiveActionUtils.MOST_RECENT_ACTION";
    /**
     * Sentinel meaning nothing has been completed since install or the last reset; it opens the
     * time gate at once.
     */
    private static final long PRE_INITIALIZED_TIME_VALUE = -1;

    /**
     * Minimum wait of 3,600,000 ms between completing one action and showing the next.
     */
    private static final long DEFAULT_TIME_DELAY = TimeUnit.HOURS.toMillis(1);

    /**
     * Holds static helpers only; the constructor throws, so even a reflective call cannot create
     * an instance.
     */
    private ConsecutiveActionUtils()
    {
        throw new AssertionError();
    }

    private static void completeConsecutiveAction(@NonNull Context context,
                                                 @NonNull ConsecutiveActionType consecutiveActionType)
    {
        // The counter is bumped before the timestamp is written. Both writes use apply(), so they
        // reach disk asynchronously but later reads in this process see them at once.
        consecutiveActionType.completeStep(context);

        long time = System.currentTimeMillis();
        SharedPreferences sharedPreferences = context.getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(MOST_RECENT_ACTION_KEY, time).apply();
    }

    public static void completeInviteeAvatarStep(@NonNull Context context)
    {
        completeConsecutiveAction(context, ConsecutiveActionType.CHOOSE_INVITEE_AVATAR);
    }

    public static void completeWelcomeMessageStep(@NonNull Context context)
    {
        completeConsecutiveAction(context, ConsecutiveActionType.SEND_WELCOME_MESSAGE);
    }

    /**
     * Returns the first type in the order whose counter is still zero, or null when every listed
     * type is done or the list is empty.
     */
    @Nullable
    private static ConsecutiveActionType getNextConsecutiveAction(@NonNull Context context)
    {
        ConsecutiveActionType[] consecutiveActionTypeArray = getOrderedConsecutiveActions(context);

        for (ConsecutiveActionType type : consecutiveActionTypeArray)
        {
            if (!type.isStepCompleted(context))
            {
                return type;
            }
        }
        return null;
    }

    @NonNull
    private static ConsecutiveActionType[] getOrderedConsecutiveActions(@NonNull Context context)
    {
        // Only a "consecutive_action" feature value of 2 gives a step, CHOOSE_INVITEE_AVATAR; any
        // other value gives an empty order, so no action is next.
        return Features.getInstance(context).get("consecutive_action") == 2
                ? new ConsecutiveActionType[]{ConsecutiveActionType.CHOOSE_INVITEE_AVATAR}
                : new ConsecutiveActionType[]{};
    }

    /**
     * Passes when nothing has been completed yet, or when strictly more than DEFAULT_TIME_DELAY
     * has passed since the last completion.
     */
    private static boolean isTimeToShowAction(@NonNull Context context)
    {
        long currentTime = System.currentTimeMillis();

        SharedPreferences sharedPreferences = context.getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
        long mostRecentActionTime = sharedPreferences.getLong(MOST_RECENT_ACTION_KEY, PRE_INITIALIZED_TIME_VALUE);
        long nextTimeToShowAction = mostRecentActionTime + DEFAULT_TIME_DELAY;
        // For example, a last completion at 1,000,000 ms gives 4,600,000: at exactly 4,600,000 the
        // gate stays closed, and at 4,600,001 it opens. The -1 sentinel is tested directly, so its
        // sum never matters.
        return mostRecentActionTime == PRE_INITIALIZED_TIME_VALUE || currentTime > nextTimeToShowAction;
    }

    /**
     * Zeroes only the counters of types in the current order, so other types keep their counts. It
     * then restores the sentinel so the time gate opens at once.
     */
    public static void resetConsecutiveActions(@NonNull Context context)
    {
        ConsecutiveActionType[] consecutiveActionTypeArray = getOrderedConsecutiveActions(context);

        for (ConsecutiveActionType type : consecutiveActionTypeArray)
        {
            type.resetStep(context);
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(MOST_RECENT_ACTION_KEY, PRE_INITIALIZED_TIME_VALUE).apply();
    }

    /**
     * True only if there is a next action, it is the type asked about, and the time gate is open;
     * the time check is skipped when either earlier test fails.
     */
    private static boolean shouldDisplayConsecutiveAction(@NonNull Context context,
                                                          @NonNull ConsecutiveActionType consecutiveActionType)
    {
        ConsecutiveActionType nextConsecutiveAction = getNextConsecutiveAction(context);
        boolean shouldDisplayConsecutiveAction =
                !(nextConsecutiveAction == null ||
                        consecutiveActionType != nextConsecutiveAction ||
                        !isTimeToShowAction(context));
        return shouldDisplayConsecutiveAction;
    }

    /**
     * Shows the avatar prompt only for a single circle with more than one member, where every
     * member is invited or is the current user and at least one invitee has no avatar.
     */
    public static boolean shouldShowInviteeAvatarStep(@NonNull Context context)
    {
        boolean shouldShow = false;
        if (!shouldDisplayConsecutiveAction(context, ConsecutiveActionType.CHOOSE_INVITEE_AVATAR))
        {
            shouldShow = false;
        }
        else
        {
            Circles circles = CircleDataManager.getInstance(context).getCircles();
            // Circle data that is not loaded yet, or empty, hides the prompt without recording
            // anything.
            if (circles == null || circles.size() == 0)
            {
                shouldShow = false;
            }
            else
            {
                // we only support showing this option if you have ONE circle
                if (circles.size() > 1)
                {
                    shouldShow = false;
                }
                else
                {
                    Circle circle = circles.get(0);

                    // A member list of zero or one entries hides the prompt, again without
                    // recording state.
                    if (circle == null || circle.getFamilyMembers() == null || circle.getFamilyMembers().size() <= 1)
                    {
                        shouldShow = false;
                    }
                    else
                    {
                        boolean hasInviteeWithoutAvatar = false;

                        Iterator<FamilyMember> familyMemberIterator = circle.getFamilyMembers().iterator();
                        while (familyMemberIterator.hasNext())
                        {
                            FamilyMember familyMember = familyMemberIterator.next();

                            // Any non-invited member other than the current user ends the check
                            // with false. The step is not skipped here, so it can be offered again
                            // later.
                            if (familyMember.getState() != FamilyMember.State.INVITED)
                            {
                                if (!familyMember.isCurrentUser(context))
                                {
                                    // if it's some other member who is not an invitee, we won't show this banner
                                    return false;
                                }

                                continue;
                            }

                            // An invitee has a photo if either its own avatar field is set or
                            // AvatarManager reports one.
                            boolean hasAvatar = familyMember.avatar != null ||
                                    AvatarManager.getInstance(context).hasAvatar(familyMember);
                            if (!hasAvatar)
                            {
                                hasInviteeWithoutAvatar = true;
                                // One invitee without a photo is enough, and members after it are
                                // not examined.
                                break;
                            }
                        }

                        if (hasInviteeWithoutAvatar)
                        {
                            shouldShow = true;
                        }
                        else
                        {
                            // When every invitee already has a photo, e.g. [current user, invitee
                            // with avatar], the step is marked completed so it stops being next.
                            // The timestamp is left unchanged.
                            skipConsecutiveAction(context, ConsecutiveActionType.CHOOSE_INVITEE_AVATAR);
                            shouldShow = false;
                        }
                    }
                }
            }
        }

        return shouldShow;
    }

    /**
     * Uses the same circle gates as the avatar prompt, but returns true whenever every member is
     * an invitee or the current user, with no avatar check and no skip.
     */
    public static boolean shouldShowWelcomeMessageStep(@NonNull Context context)
    {
        boolean shouldShow = false;
        if (!shouldDisplayConsecutiveAction(context, ConsecutiveActionType.SEND_WELCOME_MESSAGE))
        {
            shouldShow = false;
        }
        else
        {
            Circles circles = CircleDataManager.getInstance(context).getCircles();
            if (circles == null || circles.size() == 0)
            {
                shouldShow = false;
            }
            else
            {
                // we only support showing this option if you have ONE circle
                if (circles.size() > 1)
                {
                    shouldShow = false;
                }
                else
                {
                    Circle circle = circles.get(0);

                    if (circle == null || circle.getFamilyMembers() == null || circle.getFamilyMembers().size() <= 1)
                    {
                        shouldShow = false;
                    }
                    else
                    {
                        Iterator<FamilyMember> familyMemberIterator = circle.getFamilyMembers().iterator();
                        while (familyMemberIterator.hasNext())
                        {
                            FamilyMember familyMember = familyMemberIterator.next();

                            boolean isInvitee = familyMember.getState() == FamilyMember.State.INVITED;
                            if (isInvitee)
                            {
                                continue;
                            }

                            if (!familyMember.isCurrentUser(context))
                            {
                                // if there are other members who are not invitees, don't show
                                return false;
                            }
                        }

                        // Reached only when the loop found no other non-invited member, e.g. for
                        // [current user, invitee].
                        shouldShow = true;
                    }
                }
            }
        }

        return shouldShow;
    }

    /**
     * Unlike completeConsecutiveAction, this bumps only the counter and leaves the last-action
     * time unchanged, so an automatic skip does not delay the next action.
     */
    private static void skipConsecutiveAction(@NonNull Context context,
                                              @NonNull ConsecutiveActionType consecutiveActionType)
    {
        consecutiveActionType.completeStep(context);
    }

    /**
     * Each constant stores its completion count as an int under its own preference key;
     * REQUEST_CHECKIN is not in the order that getOrderedConsecutiveActions returns.
     */
    private enum ConsecutiveActionType
    {
        CHOOSE_INVITEE_AVATAR("ConsecutiveActionType.CHOOSE_INVITEE_AVATAR"),
        SEND_WELCOME_MESSAGE("ConsecutiveActionType.SEND_WELCOME_MESSAGE"),
        REQUEST_CHECKIN("ConsecutiveActionType.REQUEST_CHECKIN");

        private final String mSharedPreferencesKey;

        ConsecutiveActionType(@NonNull String sharedPreferencesKey)
        {
            mSharedPreferencesKey = sharedPreferencesKey;
        }

        private void completeStep(@NonNull Context context)
        {
            int numCompleted = getNumberOfTimesCompleted(context);

            SharedPreferences sharedPreferences = context.getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
            // A stored count of 0 becomes 1, and each later completion adds one.
            sharedPreferences.edit().putInt(mSharedPreferencesKey, ++numCompleted).apply();
        }

        private int getNumberOfTimesCompleted(@NonNull Context context)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
            return sharedPreferences.getInt(mSharedPreferencesKey, 0);
        }

        private boolean isStepCompleted(@NonNull Context context)
        {
            int numCompletedTimes = getNumberOfTimesCompleted(context);
            // Any positive count means done, so completing a step several times has the same
            // effect as completing it once.
            boolean isStepCompleted = numCompletedTimes > 0;
            return isStepCompleted;
        }

        /**
         * Writes 0 rather than removing the key; isStepCompleted treats the two the same.
         */
        private void resetStep(@NonNull Context context)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
            sharedPreferences.edit().putInt(mSharedPreferencesKey, 0).apply();
        }
    }
}
