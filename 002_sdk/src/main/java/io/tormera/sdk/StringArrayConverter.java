package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.room.TypeConverter;

import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class StringArrayConverter {

    /**
     * Converts a JSON string to an array of strings using Gson.
     *
     * @param str the JSON string to be converted
     * @return an array of strings parsed from the JSON string
     */
    @TypeConverter
    @Nullable
    public final String[] fromJson(@Nullable String str) {
        // Null stays null instead of reaching Gson, so a nullable column round-trips.
        return str == null ? null : (String[]) GsonProvider.GSON.fromJson(str, String[].class);
    }

    /**
     * Converts an array of strings to its JSON representation.
     *
     * @param strArr The array of strings to be converted to JSON.
     * @return The JSON representation of the input array.
     */
    @TypeConverter
    @Nullable
    public final String toJson(@Nullable String[] strArr) {
        // Example: {"a","b"} becomes ["a","b"]; null yields null rather than the text null.
        return strArr == null ? null : GsonProvider.GSON.toJson(strArr);
    }
}
