/*
 * Maps small integer codes to type and framework names.
 */
package io.tormera.sdk;

public final class AdTypeNames {
    /**
     * Codes 1 and 2 map to names; any other code throws NullPointerException.
     */
    public static String resourceTypeName(int i) {
        switch (i) {
            case 1:
                return "video";
            case 2:
                return "html";
            default:
                throw null;
        }
    }

    /**
     * Unknown codes return the string "null", not a null reference.
     */
    public static String apiFrameworkName(int i) {
        switch (i) {
            case 1:
                return "VAST";
            case 2:
                return "MRAID";
            default:
                return "null";
        }
    }
}
