/*
 * Maps the overlay's controls to the strings the page posts; eventName(int) gives the same strings
 * from a numeric code without using the constants.
 */
package io.tormera.sdk;

/**
 * The html overlay's messages, in code order 1 to 7; eventName is the name the page posts.
 */
public enum EventNames {
    LOADER("ready"),
    SKIP_BUTTON("skip"),
    CLOSE_BUTTON("close"),
    ACTION_BUTTON("cta"),
    OFFLINE_DIALOG("offline_settings"),
    ENDSCREEN_CLOSE_BUTTON("offline_close"),
    MUTE_BUTTON("mute");

    public final String eventName;

    EventNames(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Codes equal declaration position plus one, e.g. 4 gives cta, matching ACTION_BUTTON; the
     * strings are written twice, so a change to one must be made in the other too.
     */
    public static String eventName(int code) {
        switch (code) {
            case 1:
                return "ready";
            case 2:
                return "skip";
            case 3:
                return "close";
            case 4:
                return "cta";
            case 5:
                return "offline_settings";
            case 6:
                return "offline_close";
            case 7:
                return "mute";
            default:
                // Any code outside 1 to 7, including 0, throws NullPointerException, because throw
                // null raises it.
                throw null;
        }
    }
}
