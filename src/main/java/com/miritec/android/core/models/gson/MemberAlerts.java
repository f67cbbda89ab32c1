/*
 * Gson shape for per-member low-battery alerts: a list of member ids, each paired with an on/off
 * flag.
 */
package com.miritec.android.core.models.gson;

import java.util.List;

/**
 * Which members of a circle the user gets low-battery alerts for.
 */
public class MemberAlerts {
    public List<AlertSettings> alerts;

    public static class AlertSettings {
        public String memberId;
        public boolean lowBattery;
    }
}
