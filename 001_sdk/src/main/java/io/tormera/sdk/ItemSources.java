/*
 * Turns a numeric item-source code from 1 to 5 into its name, in two variants that differ only for
 * unknown codes.
 */
package io.tormera.sdk;

public final class ItemSources {

    public static String sourceName(int code) {
        switch (code) {
            case 1:
                return "STORE";
            case 2:
                return "LOCAL_FILE";
            case 3:
                return "UNSPECIFIED";
            case 4:
                return "OTHER";
            case 5:
                return "UNSUPPORTED";
            default:
                // Unknown codes, including 0 and negatives, throw NullPointerException through
                // throw null.
                throw null;
        }
    }

    public static String sourceNameOrDefault(int code) {
        switch (code) {
            case 1:
                return "STORE";
            case 2:
                return "LOCAL_FILE";
            case 3:
                return "UNSPECIFIED";
            case 4:
                return "OTHER";
            case 5:
                return "UNSUPPORTED";
            default:
                // Unknown codes return the four-letter text "null", not a null reference, so a
                // null check by the caller never catches them.
                return "null";
        }
    }
}
