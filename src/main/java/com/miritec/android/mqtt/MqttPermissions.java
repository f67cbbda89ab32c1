package com.miritec.android.mqtt;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.miritec.android.circles.CircleManager;
import com.miritec.android.core.SessionManager;
import com.miritec.android.core.models.gson.FamilyMember;
import com.miritec.android.core.network.Life360Platform;
import com.miritec.android.settings.data.SettingsPrefs;
import com.miritec.android.shared.providers.FeaturesContract;
import com.miritec.android.shared.utils.Logger;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * How far live locations over MQTT may be used, from the "mqtt" feature flag of the active circle:
 * 1 connect, 2 subscribe to the circle's topic, 3 take locations from it instead of polling.
 * Also builds the client and reads its messages.
 */
public final class MqttPermissions {
    static final int BROKER_PORT = 8883;

    private MqttPermissions() {
    }

    public static boolean isPermitted(Context context, int level) {
        return FeaturesContract.get(context, "mqtt", CircleManager.getInstance(context).getActiveCircleId()) >= level;
    }

    /** A client for the broker on the API's host, over TLS, signed in with the user's id and token. */
    public static MqttClient createClient(Context context, Bundle extras) {
        String host = Uri.parse(Life360Platform.getBaseUrl(context)).getHost();
        String userId = SessionManager.getInstance(context).getUserId();
        try {
            return new MqttClient("ssl://" + host + ":" + BROKER_PORT, "android-" + userId, userId,
                    SettingsPrefs.getAccessToken(context));
        } catch (MqttException e) {
            Logger.error("MqttPermissions", "could not create the MQTT client", e);
            throw new IllegalStateException(e);
        }
    }

    /** The topic of a circle: its id; the active circle's when circleId is null. */
    public static String resolveCircleId(Context context, String circleId) {
        return circleId != null ? circleId : CircleManager.getInstance(context).getActiveCircleId();
    }

    /** Only plain circle topics are read, no wildcards. */
    public static boolean isAllowedTopic(String topic) {
        return !TextUtils.isEmpty(topic) && !topic.contains("#") && !topic.contains("+");
    }

    /** A member's location message on a circle's topic; the topic names the circle. */
    public static FamilyMember parseMemberMessage(String message, String topic) {
        FamilyMember member = FamilyMember.fromJson(message);
        if (TextUtils.isEmpty(member.circleId)) {
            member.circleId = topic;
        }
        return member;
    }
}
