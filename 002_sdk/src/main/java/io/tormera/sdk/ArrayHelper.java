/*
 * Small int helpers. copyPrefix returns the first size values of 1 to 8; for example, 3 gives {1,
 * 2, 3}. decrementNonZero subtracts one, and throw null turns an input of zero into a
 * NullPointerException.
 */
package io.tormera.sdk;

public final class ArrayHelper {

    public static final int[] DEFAULT_VALUES = new int[]{1, 2, 3, 4, 5, 6, 7, 8};

    public static int[] copyPrefix(int size) {
        int[] arr = new int[size];
        System.arraycopy(DEFAULT_VALUES, 0, arr, 0, size);
        return arr;
    }

    public static int decrementNonZero(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }
}
