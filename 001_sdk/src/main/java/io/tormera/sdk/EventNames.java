package io.tormera.sdk;

public final class EventNames {

    /**
     * Maps codes 1 to 7 to event names; any other code throws NullPointerException.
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
                throw null;
        }
    }
}
