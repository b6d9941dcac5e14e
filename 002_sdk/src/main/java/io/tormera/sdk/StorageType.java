/*
 * Converts storage type codes 1 to 5 into their names, in two variants that differ only in how
 * they treat unknown codes.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public final class StorageType {
    @NotNull
    public static String toStorageTypeNameOrNull(int i) {
        switch (i) {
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
            // Any other code, including 0 and negatives, returns the four-character text "null"
            // rather than a null reference.
            default:
                return "null";
        }
    }

    @NotNull
    public static String toStorageTypeName(int i) {
        switch (i) {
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
                // Throwing null raises a NullPointerException, so codes outside 1 to 5 fail here
                // instead of producing a name.
                throw null;
        }
    }
}
