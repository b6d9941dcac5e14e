package io.tormera.sdk;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

public final class BoxMeasurePolicyHelper {

  /**
   * Remembers a top-start box measure policy, then opens a replaceable group with the given key.
   */
  public static MeasurePolicy boxMeasurePolicy(
      Alignment.Companion alignmentCompanion,
      boolean propagateMinConstraints, Composer composer, int changed, int groupKey) {
    MeasurePolicy modified =
        BoxKt.rememberBoxMeasurePolicy(alignmentCompanion.getTopStart(), propagateMinConstraints, composer, changed);
    // This group is left open, so the caller must close it with a matching endReplaceableGroup.
    composer.startReplaceableGroup(groupKey);
    return modified;
  }
}
