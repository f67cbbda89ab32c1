package com.miritec.android.map.pillar.consecutiveactions;

import android.content.Context;
import android.content.SharedPreferences;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.Features;

import java.util.concurrent.TimeUnit;

/**
 * Static helper class to determine how the consecutive actions experience should be flowed.
 */
public class ConsecutiveActionUtils
{
    private static final String MOST_RECENT_ACTION_KEY = "ConsecutiveActionUtils.MOST_RECENT_ACTION";
    /** The value MOST_RECENT_ACTION_KEY uses before it's initialized */
    private static final long PRE_INITIALIZED_TIME_VALUE = -1;
    private static final long DEFAULT_TIME_DELAY = TimeUnit.HOURS.toMillis(1);

    /**
     * Types for each step of, and consecutive actions experience.
     * DO NOT EDIT EXISTING VALUES - they impact shared preferences
     */
    private enum ConsecutiveActionType
    {
        CHOOSE_INVITEE_AVATAR("ConsecutiveActionType.CHOOSE_INVITEE_AVATAR"),
        SEND_WELCOME_MESSAGE("ConsecutiveActionType.SEND_WELCOME_MESSAGE"),
        REQUEST_CHECKIN("ConsecutiveActionType.REQUEST_CHECKIN");

        private final String mSharedPreferencesKey;

        ConsecutiveActionType(String sharedPreferencesKey)
        {
            mSharedPreferencesKey = sharedPreferencesKey;
        }

        /** Increments the number of times this step has been completed by 1 */
        private void completeStep(Context context)
        {
            int numberOfTimesCompleted = getNumberOfTimesCompleted(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
            sharedPreferences.edit().putInt(mSharedPreferencesKey, numberOfTimesCompleted + 1).apply();
        }

        /** A step is completed if it's been completed once. We never go back, so we only care about it being completed at least once. */
        private boolean isStepCompleted(Context context)
        {
            return getNumberOfTimesCompleted(context) > 0;
        }

        private int getNumberOfTimesCompleted(Context context)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
            return sharedPreferences.getInt(mSharedPreferencesKey, 0);
        }

        private void resetStep(Context context)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
            sharedPreferences.edit().putInt(mSharedPreferencesKey, 0).apply();
        }
    }

    /**
     * Returns true if we are in the CHOOSE_INVITEE_AVATAR step and an invited member has no avatar.
     * If no invited member is missing an avatar, the step is skipped.
     */
    public static boolean shouldShowInviteeAvatarStep(Context context)
    {
        if (!shouldDisplayConsecutiveAction(context, ConsecutiveActionType.CHOOSE_INVITEE_AVATAR))
        {
            return false;
        }

        Circles circles = CircleManager.getInstance(context).getCircles();

        // If you're in no circle, then don't show.
        if (circles == null || circles.size() == 0)
        {
            return false;
        }
        // If you're in more than one circle, then don't show.
        if (circles.size() > 1)
        {
            return false;
        }
        else
        {
            Circle circle = circles.get(0);
            if (circle == null || circle.getFamilyMembers() == null || circle.getFamilyMembers().size() <= 1)
            {
                return false;
            }
            else
            {
                boolean inviteeHasNoPhoto = false;
                for (FamilyMember familyMember : circle.getFamilyMembers())
                {
                    if (familyMember.getState() == FamilyMember.State.INVITED)
                    {
                        if (familyMember.avatar == null)
                        {
                            inviteeHasNoPhoto = true;
                            break;
                        }
                    }
                    else if (!familyMember.isCurrentUser(context))
                    {
                        // Another member has already joined, so don't show.
                        return false;
                    }
                }
                if (!inviteeHasNoPhoto)
                {
                    skipConsecutiveAction(context, ConsecutiveActionType.CHOOSE_INVITEE_AVATAR);
                    return false;
                }
                else
                {
                    return true;
                }
            }
        }
    }

    /**
     * Marks the CHOOSE_INVITEE_AVATAR step as completed.
     */
    public static void completeInviteeAvatarStep(Context context)
    {
        completeConsecutiveAction(context, ConsecutiveActionType.CHOOSE_INVITEE_AVATAR);
    }

    /**
     * Returns true if we are in the SEND_WELCOME_MESSAGE step and every other member is still invited.
     */
    public static boolean shouldShowWelcomeMessageStep(Context context)
    {
        if (!shouldDisplayConsecutiveAction(context, ConsecutiveActionType.SEND_WELCOME_MESSAGE))
        {
            return false;
        }

        Circles circles = CircleManager.getInstance(context).getCircles();

        // If you're in no circle, then don't show.
        if (circles == null || circles.size() == 0)
        {
            return false;
        }
        // If you're in more than one circle, then don't show.
        if (circles.size() > 1)
        {
            return false;
        }
        else
        {
            Circle circle = circles.get(0);
            // If there are no other members beside yourself, then don't show.
            if (circle == null || circle.getFamilyMembers() == null || circle.getFamilyMembers().size() <= 1)
            {
                return false;
            }
            else
            {
                // If any other member has already joined, then don't show.
                for (FamilyMember familyMember : circle.getFamilyMembers())
                {
                    if (familyMember.getState() != FamilyMember.State.INVITED && !familyMember.isCurrentUser(context))
                    {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    public static void completeWelcomeMessageStep(Context context)
    {
        completeConsecutiveAction(context, ConsecutiveActionType.SEND_WELCOME_MESSAGE);
    }

    /**
     * Note: This gets the type as well as checks the time delay - so at least one hour should have taken place
     * since another step was completed
     */
    private static boolean shouldDisplayConsecutiveAction(Context context, ConsecutiveActionType consecutiveActionType)
    {
        ConsecutiveActionType actionType = getNextConsecutiveAction(context);
        return actionType != null && consecutiveActionType == actionType && isTimeToShowAction(context);
    }

    /** This method should be called when a consecutive action step is completed. */
    private static void completeConsecutiveAction(Context context, ConsecutiveActionType nextConsecutiveActionType)
    {
        nextConsecutiveActionType.completeStep(context);
        long now = System.currentTimeMillis();
        SharedPreferences sharedPreferences = context.getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(MOST_RECENT_ACTION_KEY, now).apply();
    }

    /**
     * This method should be called when a consecutive action is not used, so that the next consecutive action
     * can be displayed without all the time delay restrictions.
     */
    private static void skipConsecutiveAction(Context context, ConsecutiveActionType consecutiveActionType)
    {
        consecutiveActionType.completeStep(context);
    }

    /**
     * Resets status of consecutive actions so they can be displayed again.
     */
    public static void resetConsecutiveActions(Context context)
    {
        ConsecutiveActionType[] actionTypes = getOrderedConsecutiveActions(context);
        for (ConsecutiveActionType actionType : actionTypes)
        {
            actionType.resetStep(context);
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().putLong(MOST_RECENT_ACTION_KEY, PRE_INITIALIZED_TIME_VALUE).apply();
    }

    private ConsecutiveActionUtils()
    {
        throw new AssertionError();
    }

    /** Currently, returns step array in a hardcoded manner determined by Features */
    private static ConsecutiveActionType[] getOrderedConsecutiveActions(Context context)
    {
        return Features.get(context, "consecutive_action") == 2
                ? new ConsecutiveActionType[]{
                ConsecutiveActionType.CHOOSE_INVITEE_AVATAR}
                : new ConsecutiveActionType[]{
        };
    }

    /**
     * For whatever the current ActionType is (the first step that is not complete)
     */
    private static ConsecutiveActionType getNextConsecutiveAction(Context context)
    {
        ConsecutiveActionType[] actionTypes = getOrderedConsecutiveActions(context);
        ConsecutiveActionType actionType = null;
        for (ConsecutiveActionType consecutiveActionType : actionTypes)
        {
            if (!consecutiveActionType.isStepCompleted(context))
            {
                actionType = consecutiveActionType;
                break;
            }
        }
        return actionType;
    }

    private static boolean isTimeToShowAction(Context context)
    {
        long currentTime = System.currentTimeMillis();
        SharedPreferences sharedPreferences = context.getSharedPreferences("life360Prefs", Context.MODE_PRIVATE);
        long mostRecentActionTime = sharedPreferences.getLong(MOST_RECENT_ACTION_KEY, PRE_INITIALIZED_TIME_VALUE);
        long desiredTimeDelay = DEFAULT_TIME_DELAY + mostRecentActionTime;
        return mostRecentActionTime == PRE_INITIALIZED_TIME_VALUE || currentTime > desiredTimeDelay;
    }

}
