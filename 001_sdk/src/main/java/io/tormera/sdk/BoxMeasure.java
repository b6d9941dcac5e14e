/*
 * Remembers a Box measure policy and leaves a replaceable group open for the caller.
 */
package io.tormera.sdk;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

public final class BoxMeasure {

    public static MeasurePolicy rememberBoxPolicy(
        Alignment.Companion alignment,
        boolean propagateMinConstraints,
        Composer composer,
        int changed,
        int restartGroupId
    ) {
        // The policy always uses the companion's top-start alignment, whatever Alignment.Companion
        // is passed in.
        MeasurePolicy boxPolicy = BoxKt.rememberBoxMeasurePolicy(
            alignment.getTopStart(),
            propagateMinConstraints,
            composer,
            changed
        );
        // The group opened here is not closed in this method, so the caller must end it to keep
        // the composer balanced.
        composer.startReplaceableGroup(restartGroupId);
        return boxPolicy;
    }
}
