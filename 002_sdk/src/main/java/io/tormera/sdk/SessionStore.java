package io.tormera.sdk;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SessionStore extends KeyValueStore {
    @Nullable
    ManifestState getSession();

    void startSession(@NotNull Manifest manifest);

    void endSession(@NotNull Manifest manifest);

    final class SessionFactory {
        /**
         * Expiry is the current time plus the manifest TTL, which defaults to 3600 seconds.
         */
        public static ManifestState create(Manifest manifest, Boolean isNewMonetizer) {
            Integer ttlSeconds = manifest.getMeta().getTtlSeconds();
            // The product is computed in int: 3600 s gives 3,600,000 ms, and a TTL above 2,147,483
            // s wraps around.
            int ttlMillis = (ttlSeconds == null ? 3600 : ttlSeconds.intValue()) * 1000;
            Date expirationTime = new Date(new Date().getTime() + ttlMillis);
            return new ManifestState(expirationTime, manifest, isNewMonetizer);
        }
    }
}
