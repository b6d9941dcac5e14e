package io.tormera.sdk;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SessionStore extends KeyValueStore {
    @Nullable
    ManifestConfig getSession();

    void startSession(@NotNull ManifestDTO manifest);

    void endSession(@NotNull ManifestDTO manifest);

    final class SessionFactory {
        /**
         * Expiry is the current time plus the manifest TTL, which defaults to 3600 seconds.
         */
        public static ManifestConfig create(ManifestDTO manifest, Boolean isNewMonetizer) {
            Integer ttlSeconds = manifest.getMeta().getTtl();
            // The product is computed in long: 3600 s gives 3,600,000 ms, and a TTL above 2,147,483
            // s does not wrap around.
            long ttlMillis = (ttlSeconds == null ? 3600 : ttlSeconds.intValue()) * 1000L;
            Date expirationTime = new Date(new Date().getTime() + ttlMillis);
            return new ManifestConfig(expirationTime, manifest, isNewMonetizer);
        }
    }
}
