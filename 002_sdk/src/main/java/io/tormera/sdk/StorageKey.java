/*
 * Pairs each stored entry's string key with the class of its data. All key strings differ, but a
 * class can repeat: both ad picker keys use AdPickerUsage, so only the key tells those two entries
 * apart. Key strings need not match constant names, as AdjStorage for ADJUST_STORAGE_KEY shows.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public enum StorageKey {
    MANIFEST_STORAGE_KEY("ManifestStorage",  ManifestConfig.class),
    COOKIE_STORAGE_KEY("CookieStorage",  CookieId.class),
    ADJUST_STORAGE_KEY("AdjStorage",  AdjustId.class),
    APPSFLYER_STORAGE_KEY("ApfStorage",  AppsFlyerId.class),
    FULLSCREEN_AD_PICKER_STORAGE_KEY("AdPickerStorage",  AdPickerUsage.class),
    BANNER_AD_PICKER_STORAGE_KEY("BannerAdPickerStorage",  AdPickerUsage.class),
    USAGE_STAT_STORAGE_KEY("UsageStatStorage",  UsageStat.class),
    BANNER_STORAGE_KEY("BannerStorage",  BannerClickUsage.class),
    GENERAL_STORAGE_KEY("GeneralStorage",  GeneralStorageData.class),
    PURCHASE_STORAGE_KEY("PurchaseStorage",  PurchaseStorageData.class),
    USER_CONTEXT_STORAGE_KEY("UserContextStorage",  UserContext.class),
    OWNED_GAME_PRODUCTS_STORAGE_KEY("OwnedGameProducts",  AppConfig.class);

    @NotNull
    public final String key;
    @NotNull
    public final Class<?> storageClass;

    private StorageKey(String key, Class<?> storageClass) {
        this.key = key;
        this.storageClass = storageClass;
    }
}
