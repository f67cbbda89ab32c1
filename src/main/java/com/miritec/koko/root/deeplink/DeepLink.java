/*
 * Each constant carries its link string, set once in the constructor and read back through
 * getLink.
 */
package com.miritec.koko.root.deeplink;

/**
 * The app's links to its own screens, which notifications open.
 */
public enum DeepLink {
    WEEKLY_DRIVE_REPORT("belroria://weeklydrivereport");

    private final String link;

    DeepLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }
}
