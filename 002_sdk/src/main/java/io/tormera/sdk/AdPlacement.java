/*
 * Each placement carries a fixed int code: 1 to 6 in declaration order, then AUTO at 10.
 */
package io.tormera.sdk;

public enum AdPlacement {

    ENDSCREEN(1),
    OVERLAY(2),
    FULLSCREEN_CTA_ENDSCREEN(3),
    FULLSCREEN_CTA_VIDEO(4),
    CTA_BANNER(5),
    FULLSCREEN_CTA_BANNER(6),
    AUTO(10);

    public final int code;

    private AdPlacement(int code) {

        this.code = code;
    }
}
