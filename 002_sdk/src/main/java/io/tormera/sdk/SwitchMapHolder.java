package io.tormera.sdk;

/**
 * Maps {@link SwitchKind} ordinals to switch case labels.
 */
public final class SwitchMapHolder {
    public static final int[] $SwitchMap$io$tormera$sdk$SwitchKind;

    static {
        // Indexed by SwitchKind ordinal: ordinal 1 maps to case 1, ordinal 0 to case 2, and others
        // stay 0.
        int[] map = new int[SwitchKind.values().length];
        map[1] = 1;
        map[0] = 2;
        $SwitchMap$io$tormera$sdk$SwitchKind = map;
    }
}
