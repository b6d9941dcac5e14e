/*
 * Three recurrence kinds, each carrying a cycle value from 1 to 3.
 */
package io.tormera.sdk;

public enum SubscriptionPeriod {
    INFINITE_RECURRING(1),
    FINITE_RECURRING(2),
    NON_RECURRING(3);

    public final int cycleValue;

    SubscriptionPeriod(int n) {
        this.cycleValue = n;
    }
}
