/*
 * Immutable base for AttributionData: two non-null strings and a sent flag, with equality and
 * hashing over all three.
 */
package com.miritec.android.appsflyer.model;

/**
 * Value-class base of AttributionData: the fields, accessors, equals and hashCode (what AutoValue
 * generates; AttributionData writes its own toString).
 */
abstract class $AutoValue_AttributionData extends AttributionData {
    private final String mediaSource;
    private final String campaign;
    private final boolean isSentToPlatform;

    $AutoValue_AttributionData(String mediaSource, String campaign, boolean isSentToPlatform) {
        // A null source or campaign throws at construction, which is why ConversionListener drops
        // such data before creating one.
        if (mediaSource == null) {
            throw new NullPointerException("Null mediaSource");
        }
        this.mediaSource = mediaSource;
        if (campaign == null) {
            throw new NullPointerException("Null campaign");
        }
        this.campaign = campaign;
        this.isSentToPlatform = isSentToPlatform;
    }

    @Override
    public String mediaSource() {
        return mediaSource;
    }

    @Override
    public String campaign() {
        return campaign;
    }

    @Override
    public boolean isSentToPlatform() {
        return isSentToPlatform;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AttributionData)) {
            return false;
        }
        AttributionData that = (AttributionData) o;
        // The sent flag is part of equality, so the same source and campaign compare unequal under
        // equals when one is sent and the other is not.
        return mediaSource.equals(that.mediaSource()) && campaign.equals(that.campaign())
                && isSentToPlatform == that.isSentToPlatform();
    }

    @Override
    public int hashCode() {
        int h = 1000003 ^ mediaSource.hashCode();
        h = h * 1000003 ^ campaign.hashCode();
        // 1231 and 1237 are the Boolean hash constants; the fields are mixed in the same order
        // that equals compares them.
        return h * 1000003 ^ (isSentToPlatform ? 1231 : 1237);
    }
}
