/*
 * Priority levels, each carrying a number: 1, 5, 10 or 99.
 */
package io.tormera.sdk;

public enum EventPriority {
    HIGHEST(1),
    MEDIUM(5),
    LOWEST(10),
    IGNORE(99);

    public final int value;

    EventPriority(int value) {
        this.value = value;
    }
}
