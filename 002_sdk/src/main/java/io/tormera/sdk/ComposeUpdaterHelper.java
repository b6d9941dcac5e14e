package io.tormera.sdk;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.SkippableUpdater;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.platform.ViewConfiguration;

public final class ComposeUpdaterHelper {

  /**
   * Applies the view configuration to the node, enables reuse and wraps the composer in an updater.
   */
  public static SkippableUpdater updateNode(
      ComposeUiNode.Companion nodeCompanion,
      Composer nodeComposer,
      ViewConfiguration viewConfiguration,
      Composer reusingComposer, Composer updaterComposer) {
    // The view configuration is written to the node before reusing is enabled. The updater then
    // wraps a separate composer argument, which the caller may pass as the same object.
    ComposeJava.updaterSet(nodeComposer, viewConfiguration, nodeCompanion.getSetViewConfiguration());
    reusingComposer.enableReusing();
    return ComposeJava.boxSkippableUpdater(updaterComposer);
  }
}
