/*
 * Each constant has a code: 1, 2 and 3 in declaration order.
 */
package io.tormera.sdk;

public enum SubscriptionType {
    INFINITE_RECURRING(1),
    FINITE_RECURRING(2),
    NON_RECURRING(3);

    public final int code;

    SubscriptionType(int code) {
        this.code = code;
    }
}
