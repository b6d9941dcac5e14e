/*
 * Each constant has a weight: 1, 5, 10 and 99 in declaration order.
 */
package io.tormera.sdk;

public enum Priority {
    HIGHEST(1),
    MEDIUM(5),
    LOWEST(10),
    IGNORE(99);

    public final int weight;

    private Priority(int weight) {
        this.weight = weight;
    }
}
