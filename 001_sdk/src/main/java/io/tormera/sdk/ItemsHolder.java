/*
 * Exposes a non-null list of item models.
 */
package io.tormera.sdk;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ItemsHolder {
    @NotNull
    List<ItemModel> getItems();
}
