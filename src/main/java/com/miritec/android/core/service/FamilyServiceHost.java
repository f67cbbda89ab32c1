/*
 * Serves the family service binder to bound screens and runs the GET_FAMILY start command. Every
 * query reads the active circle or session as currently stored. Both binding and GET_FAMILY start
 * a background refresh, which re-fetches the circles, stores them, then sends the member list to
 * the registered PendingIntents and to any one-off reply target.
 */
package com.miritec.android.core.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.Circle;
import com.miritec.android.core.models.gson.Circles;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.models.gson.User;
import com.miritec.android.data.premium.PremiumPricingInfo;
import com.miritec.android.premium.PremiumInAppBillingManager;
import com.miritec.android.shared.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The family service that the oldest screens bind (ServiceActionProvider.getAction) and that the
 * map widget starts with GET_FAMILY: it answers from the app's circle store (CircleManager), and
 * fetches the circles again from the API when a screen binds or the widget asks.
 */
public class FamilyServiceHost extends Service {
    private static final String TAG = "FamilyServiceHost";

    /**
     * Written from binder threads and read from refresh threads, so every access synchronizes on
     * the list itself.
     */
    private final List<PendingIntent> listeners = new ArrayList<PendingIntent>();

    private final FamilyServiceStub binder = new FamilyServiceStub() {
        @Override
        public String[] getMemberIds() {
            // An empty list when no circle is active, so the result is then an empty array, never
            // null.
            List<FamilyMember> members = getMembers();
            String[] ids = new String[members.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = members.get(i).getId();
            }
            return ids;
        }

        @Override
        public FamilyMember getMember(String userId) {
            Circle circle = CircleManager.getInstance(FamilyServiceHost.this).getActiveCircle();
            return circle == null ? null : circle.getFamilyMember(userId);
        }

        @Override
        public FamilyMember getActiveMember() {
            return CircleManager.getInstance(FamilyServiceHost.this).getActiveMember();
        }

        @Override
        public String getCurrentUserId() {
            return SessionManager.getInstance(FamilyServiceHost.this).getUserId();
        }

        @Override
        public User getActiveUser() {
            return SessionManager.getInstance(FamilyServiceHost.this).getUser();
        }

        @Override
        public String getInstantUpdateCost() {
            // Locale.US keeps a decimal point, and the dollar sign is literal: 4.99 becomes
            // "$4.99" and 5 becomes "$5.00". It uses the same default monthly price as getPricing.
            return String.format(Locale.US, "$%.2f",
                    PremiumInAppBillingManager.getDefaultMonthlyPrice(null, FamilyServiceHost.this));
        }

        @Override
        public boolean isAdvisorActive() {
            Circle circle = CircleManager.getInstance(FamilyServiceHost.this).getActiveCircle();
            // Follows only the active circle's premium flag; with no active circle the answer is
            // false.
            return circle != null && circle.isPremium();
        }

        @Override
        public PremiumPricingInfo getPricing() {
            PremiumPricingInfo pricing = new PremiumPricingInfo();
            pricing.setMonthlyPrice((float) PremiumInAppBillingManager.getDefaultMonthlyPrice(null, FamilyServiceHost.this));
            pricing.setYearlyPrice((float) PremiumInAppBillingManager.getDefaultYearlyPrice(null, FamilyServiceHost.this));
            return pricing;
        }

        @Override
        public void registerListener(PendingIntent listener) {
            // Duplicates are not filtered, so registering the same PendingIntent twice means it is
            // sent twice per refresh.
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind starts a refresh with no reply target, and the binder is returned at once,
        // before the fetch ends.
        refresh(null);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the GET_FAMILY action built from this package's name refreshes; any other or
        // missing action does nothing.
        if (intent != null && (getPackageName() + ".service.GET_FAMILY").equals(intent.getAction())) {
            refresh((PendingIntent) intent.getParcelableExtra("com.miritec.service.LISTENER_INTENT"));
        }
        return START_NOT_STICKY;
    }

    List<FamilyMember> getMembers() {
        Circle circle = CircleManager.getInstance(this).getActiveCircle();
        // A fresh empty list instead of null keeps getMemberIds and the reply intent free of null
        // checks.
        return circle == null ? new ArrayList<FamilyMember>() : circle.getFamilyMembers();
    }

    /**
     * Fetches the circles on a worker thread, stores it, then sends the family list to the
     * given listener and to the registered ones.
     */
    private void refresh(final PendingIntent reply) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchCircles();
                // Copied under the lock so the sends happen without holding it, and a slow send
                // cannot block registerListener.
                List<PendingIntent> targets = new ArrayList<PendingIntent>();
                synchronized (listeners) {
                    targets.addAll(listeners);
                }
                if (reply != null) {
                    targets.add(reply);
                }
                // The member list is captured once after the fetch, and every target receives the
                // same intent.
                Intent family = new Intent().putParcelableArrayListExtra("com.miritec.service.FAMILY",
                        new ArrayList<FamilyMember>(getMembers()));
                for (PendingIntent target : targets) {
                    try {
                        target.send(FamilyServiceHost.this, 0, family);
                    } catch (PendingIntent.CanceledException e) {
                        synchronized (listeners) {
                            listeners.remove(target);
                        }
                    }
                }
            }
        }, TAG).start();
    }

    private void fetchCircles() {
        // Signed out means no fetch, but the refresh still sends the members already stored.
        if (!SessionManager.getInstance(this).isLoggedIn()) {
            return;
        }
        try {
            // On any failure the stored circles stay as they were, and listeners then receive that
            // unchanged list.
            CircleManager.getInstance(this).setCircles(Circles.getAllFromApi(this));
        } catch (Exception e) {
            Logger.warn(TAG, "could not fetch the circles: " + e);
        }
    }
}
