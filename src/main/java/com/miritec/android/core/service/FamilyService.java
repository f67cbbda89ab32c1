/*
 * Declares the read-only queries on the family service binder, plus one way to register for
 * updates.
 */
package com.miritec.android.core.service;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.data.premium.PremiumPricingInfo;

/**
 * What the oldest screens ask of the bound family service: the members of the active circle as
 * the app last fetched them. Calls may throw RemoteException, as calls into a bound service do.
 */
public interface FamilyService {

    /** The ids of the active circle's members. */
    String[] getMemberIds() throws RemoteException;

    /** The member of the active circle with this id; null when there is none. */
    FamilyMember getMember(String userId) throws RemoteException;

    /** The signed-in user as a member of the active circle; null without one. */
    FamilyMember getActiveMember() throws RemoteException;

    /**
     * The id of the signed-in user.
     */
    String getCurrentUserId() throws RemoteException;

    /** The signed-in user's profile and settings as last fetched; null before that. */
    User getActiveUser() throws RemoteException;

    /** The price of one on-demand locate, as shown to the user. */
    String getInstantUpdateCost() throws RemoteException;

    /** Whether the active circle has the live advisor, which comes with premium. */
    boolean isAdvisorActive() throws RemoteException;

    /** Premium's monthly and yearly price, as shown to the user. */
    PremiumPricingInfo getPricing() throws RemoteException;

    /** The listener is sent each time the family data is fetched again. */
    void registerListener(PendingIntent listener) throws RemoteException;
}
