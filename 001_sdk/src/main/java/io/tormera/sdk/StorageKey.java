/*
 * Lists the stored entries; each pairs the string key it is stored under with the class of its
 * value. Stores are handed a StorageKey, not a raw string.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public enum StorageKey {

    MANIFEST_STORAGE_KEY(
        "ManifestStorage",
        ManifestConfig.class
    ),
    COOKIE_STORAGE_KEY(
        "CookieStorage",
        CookieStorageData.class
    ),
    ADJUST_STORAGE_KEY(
        "AdjStorage",
        AdjustStorageData.class
    ),
    APPSFLYER_STORAGE_KEY(
        "ApfStorage",
        AppsFlyerStorageData.class
    ),
    /**
     * The fullscreen and banner picker entries share AdPickerStorageData but have distinct keys,
     * so each holds its own value.
     */
    FULLSCREEN_AD_PICKER_STORAGE_KEY(
        "AdPickerStorage",
        AdPickerStorageData.class
    ),
    BANNER_AD_PICKER_STORAGE_KEY(
        "BannerAdPickerStorage",
        AdPickerStorageData.class
    ),
    USAGE_STAT_STORAGE_KEY(
        "UsageStatStorage",
        UsageStat.class
    ),
    GENERAL_STORAGE_KEY(
        "GeneralStorage",
        BannerState.class
    ),
    PURCHASE_STORAGE_KEY(
        "PurchaseStorage",
        PurchaseStorageData.class
    ),
    USER_CONTEXT_STORAGE_KEY(
        "UserContextStorage",
        UserAttributesData.class
    ),
    /**
     * The value class here is AppConfig, whatever the constant's name suggests; readers should go
     * by type.
     */
    OWNED_GAME_PRODUCTS_STORAGE_KEY(
        "OwnedGameProducts",
        AppConfig.class
    );

    /**
     * Each constant has its own key string, and no two keys in this enum are equal.
     */
    @NotNull
    public final String key;

    /**
     * Records the class expected for the value; KeyValueStore.get is generic, so this field is how
     * code can learn the type for a key.
     */
    @NotNull
    public final Class<?> type;

    StorageKey(@NotNull String key, @NotNull Class<?> type) {
        this.key = key;
        this.type = type;
    }
}
