/*
 * Maps code 1 to iap and code 2 to install; any other code ends in a NullPointerException from
 * throw null.
 */
package io.tormera.sdk;

public final class PurchaseTypeNames {
    public static String toName(int i) {
        if (i == 1) {
            return "iap";
        }
        if (i == 2) {
            return "install";
        }
        throw null;
    }
}
