/*
 * A KeyValueStore that also reads and replaces one PurchaseStorageData value.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface PurchaseStorageHolder extends KeyValueStore {
    @NotNull
    PurchaseStorageData getPurchase();

    void setPurchase(@NotNull PurchaseStorageData purchaseStorageData);
}
