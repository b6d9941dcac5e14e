package io.tormera.sdk;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SkippableUpdater;

import kotlin.jvm.functions.Function3;

public final class ComposeGroupHelper {

  /**
   * Invokes the content with the updater, then opens two nested replaceable groups.
   */
  public static void invokeContent(
      int changed,
      Function3 content,
      SkippableUpdater updater, Composer composer,
      int outerGroupKey, int innerGroupKey) {
    // Content runs first, then two groups are opened. The caller must close both, inner group
    // first.
    content.invoke(updater, composer, changed);
    composer.startReplaceableGroup(outerGroupKey);
    composer.startReplaceableGroup(innerGroupKey);
  }
}
