/*
 * Carries place-alert settings grouped by member: a list of MemberAlerts, each pairing a member id
 * with a list of AlertSettings, one per place. Both nested types are immutable after construction
 * and expose only getters and a toString for logging.
 */
package com.miritec.model_store.base.localstore;

import com.miritec.android.core.models.gson.Place;

import java.util.List;

/**
 * Place Alert Response relates to the alerts for place events
 */
public class PlaceAlertResponse {

    public List<MemberAlerts> getMembers() {
        return members;
    }

    /**
     * Has no setter or constructor here; it stays null unless something outside this class fills
     * it.
     */
    private List<MemberAlerts> members;

    public static class MemberAlerts {
        /**
         * This form leaves alerts null, so callers of getAlerts must handle null as well as an
         * empty list.
         */
        public MemberAlerts(String id) {
            memberId = id;
            alerts = null;
        }

        public MemberAlerts(String id, List<PlaceAlertResponse.AlertSettings> alertSettings) {
            memberId = id;
            alerts = alertSettings;
        }

        public String getMemberId() {
            return memberId;
        }

        public List<AlertSettings> getAlerts() {
            return alerts;
        }

        private final String memberId;
        private final List<AlertSettings> alerts;

        @Override
        public String toString() {
            return "MemberAlerts{" +
                    "memberId='" + memberId + '\'' +
                    ", alerts=" + alerts +
                    '}';
        }
    }

    /**
     * Settings for one place: its id, name and type, and whether arriving and leaving each raise
     * an alert; the two flags are independent.
     */
    public static class AlertSettings {

        public AlertSettings(String pId, String pName, Place.Type pType, boolean parrives, boolean pleaves) {
            placeId = pId;
            placeName = pName;
            placeType = pType;
            arrives = parrives;
            leaves = pleaves;
        }

        public String getPlaceId() {
            return placeId;
        }

        public String getPlaceName() {
            return placeName;
        }

        public Place.Type getPlaceType() {
            return placeType;
        }

        public boolean isArrives() {
            return arrives;
        }

        public boolean isLeaves() {
            return leaves;
        }

        private final String placeId;
        private final String placeName;
        private final Place.Type placeType;
        private final boolean arrives;
        private final boolean leaves;

        @Override
        public String toString() {
            return "AlertSettings{" +
                    "placeId='" + placeId + '\'' +
                    ", placeName='" + placeName + '\'' +
                    ", placeType=" + placeType +
                    ", arrives=" + arrives +
                    ", leaves=" + leaves +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "PlaceAlertResponse{" +
                "members=" + members +
                '}';
    }
}
