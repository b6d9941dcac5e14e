/*
 * Key-value store that also saves, removes and returns the latest ManifestConfig; SessionFactory
 * wraps a ManifestDTO with an absolute expiry date and a persistent flag.
 */
package io.tormera.sdk;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExpiringStore extends KeyValueStore {

    void save(@NotNull ManifestDTO manifest);

    void remove(@NotNull ManifestDTO manifest);

    @Nullable
    ManifestConfig getLatest();


    /**
     * Turns the relative TTL into a fixed Date at creation time, so later reads compare against
     * that moment.
     */
    final class SessionFactory {
        public static ManifestConfig create(ManifestDTO dto, Boolean persistent) {
            // TTL is in seconds; one hour when the manifest gives none
            Integer ttl = dto.getMeta().getTtl();
            // e.g. ttl 60 gives now plus 60000 ms, and a null ttl gives now plus 3600000 ms.
            var expiredAt = new Date(new Date().getTime() + 1000L * (ttl == null ? 3600 : ttl));
            var session = new ManifestConfig(expiredAt, dto, persistent);
            return session;
        }
    }
}
