/*
 * Runs a content lambda with an updater and composer, then opens two replaceable groups for the
 * caller.
 */
package io.tormera.sdk;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SkippableUpdater;

import kotlin.jvm.functions.Function3;

public final class ComposeHelpers {

    public static void invokeContent(
        int changed,
        Function3<? super SkippableUpdater, ? super Composer, ? super Integer, ? extends Object> content,
        SkippableUpdater updater,
        Composer composer,
        int restartGroupId,
        int replaceableGroupId
    ) {
        content.invoke(updater, composer, changed);
        // Both groups are opened after content runs and neither is closed here; the caller must
        // end them, the replaceableGroupId group first.
        composer.startReplaceableGroup(restartGroupId);
        composer.startReplaceableGroup(replaceableGroupId);
    }
}
