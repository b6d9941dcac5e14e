/*
 * Places a click can come from, each with a fixed numeric code; the codes jump from 6 to 10 for
 * AUTO.
 */
package io.tormera.sdk;

public enum ClickSource {
    ENDSCREEN(1),
    OVERLAY(2),
    FULLSCREEN_CTA_ENDSCREEN(3),
    FULLSCREEN_CTA_VIDEO(4),
    CTA_BANNER(5),
    FULLSCREEN_CTA_BANNER(6),
    AUTO(10),
    ;

    public final int code;

    ClickSource(int code) {
        this.code = code;
    }
}
