/*
 * Sets a ViewConfiguration on the node being built, turns on reuse, and returns a skippable
 * updater.
 */
package io.tormera.sdk;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SkippableUpdater;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.platform.ViewConfiguration;

/**
 * Applies the view configuration to a Compose UI node and enables composer reuse.
 */
public final class ComposeUpdaters {

    public static SkippableUpdater updateViewConfiguration(
        ComposeUiNode.Companion companion,
        Composer composer,
        ViewConfiguration configuration,
        Composer composerForSkipping,
        Composer composerForUpdater
    ) {
        // The configuration is applied through the first composer using the companion's
        // view-configuration setter.
        ComposeJava.updaterSet(composer, configuration, companion.getSetViewConfiguration());
        // Reuse is turned on for the separate composerForSkipping argument, which need not be the
        // same object as composer.
        composerForSkipping.enableReusing();
        // The returned updater wraps composerForUpdater, not the composer used for the set call
        // above.
        return ComposeJava.boxSkippableUpdater(
            composerForUpdater
        );
    }
}
