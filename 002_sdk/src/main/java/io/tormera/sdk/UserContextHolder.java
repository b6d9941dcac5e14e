/*
 * A KeyValueStore that also reads and replaces one UserContext value.
 */
package io.tormera.sdk;

import org.jetbrains.annotations.NotNull;

public interface UserContextHolder extends KeyValueStore {
    @NotNull
    UserContext getUserContext();

    void setUserContext(@NotNull UserContext userContext);
}
