/*
 * Looks up the activation conversation's texts in a chosen language. Each enum value carries a
 * string resource, and getConversationText reads it through a context whose configuration has that
 * language as its locale.
 */
package com.miritec.android.swrve;

import android.content.Context;
import android.content.res.Configuration;

import com.belroria.android.c.R;

import java.util.Locale;

/**
 * The texts of the activation campaign. Swrve's campaign resources would override them per
 * language; this build has no Swrve service, so the app's own texts are shown, in the language
 * asked for.
 */
public final class SwrveConfig {

    public enum ActivationConversationType {
        BlockedUntilInviteHeader(R.string.blocked_until_invite_header),
        BlockedUntilInviteBody(R.string.blocked_until_invite_body),
        BlockedUntilInviteButton(R.string.blocked_until_invite_button),
        BlockUntilActivationConversation(R.string.block_until_activation_conversation);

        /**
         * String resource id of the text.
         */
        final int text;

        ActivationConversationType(int text) {
            this.text = text;
        }
    }

    private SwrveConfig() {
    }

    /** The text for the language code (such as "en"); the default texts for one the app lacks. */
    public static String getConversationText(Context context, String language, ActivationConversationType type) {
        // A copy is changed, so the app's own configuration and language stay as they are.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        // Resource lookup falls back to the default texts when the app has none for that language;
        // a new context is made on every call.
        return context.createConfigurationContext(configuration).getString(type.text);
    }
}
