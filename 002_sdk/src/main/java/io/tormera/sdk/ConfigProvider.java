/*
 * Turns the cached AdConfig into HTTP client settings: an HTTP/1-only switch and four timeouts in
 * seconds. getConfig, currentConfig and getMeta all delegate to config(), so they return the same
 * object.
 */
package io.tormera.sdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the remote config (the manifest's meta) from its cache on every call, so a new manifest
 * takes effect at once. A missing config or field gives the default shown.
 */
public class ConfigProvider {
    /**
     * The external analytics events allowed when the config names none.
     */
    @NotNull
    public static final List<String> defaultEvents = Collections.unmodifiableList(Arrays.asList(
            "mediation_initialize_attempt",
            "mediation_initialize_succeeded",
            "mediation_initialize_failed",
            "mediation_load_attempt",
            "mediation_load_succeeded",
            "mediation_load_failed",
            "mediation_show_attempt",
            "mediation_show_succeeded",
            "mediation_show_failed",
            "mediation_ad_revenue",
            "mediation_hidden",
            "mediation_destroy_attempt",
            "mediation_hide_attempt",
            "mediation_clicked",
            "mediation_reward_received",
            "mediation_extra_param_set"
    ));

    /**
     * This is the provider's only state; every getter reaches it through config().
     */
    @NotNull
    private final DataAccess metaCache;

    public ConfigProvider(@NotNull DataAccess metaCache) {
        this.metaCache = metaCache;
    }

    @Nullable
    public AdConfig config() {
        return metaCache.get();
    }

    @Nullable
    public AdConfig getConfig() {
        return config();
    }

    @Nullable
    public AdConfig currentConfig() {
        return config();
    }

    @Nullable
    public AdConfig getMeta() {
        return config();
    }

    /**
     * Returns true only when the config exists and its HTTP/2-disabled flag is true. A null config
     * or a null flag gives false.
     */
    public boolean isHttp1Only() {
        AdConfig config = config();
        Boolean disabled = config == null ? null : config.getHttpClientHttp2Disabled();
        return disabled != null && disabled;
    }

    /**
     * The defaults are 10 seconds for connect, 30 for call, 10 for write and 10 for read. A
     * configured value is returned as-is, with no unit conversion.
     */
    public long getConnectTimeout() {
        return seconds(config() == null ? null : config().getHttpClientConnectTimeoutSeconds(), 10);
    }

    public long getCallTimeout() {
        return seconds(config() == null ? null : config().getHttpClientCallTimeoutSeconds(), 30);
    }

    public long getWriteTimeout() {
        return seconds(config() == null ? null : config().getHttpClientWriteTimeoutSeconds(), 10);
    }

    public long getReadTimeout() {
        return seconds(config() == null ? null : config().getHttpClientReadTimeoutSeconds(), 10);
    }

    /**
     * Unboxes the configured value or returns the default. For example, null with default 30 gives
     * 30, and 45 gives 45; 0 or a negative value passes through unchanged.
     */
    private static long seconds(@Nullable Integer value, int defaultSeconds) {
        return value == null ? defaultSeconds : value;
    }
}
