/*
 * Gson-mapped pair of a timeout and a limit, compared and hashed by both values.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(
        parameters = 0
)
public final class TrackerConfig {
   @SerializedName("timeout")
   private final long timeout;
   @SerializedName("limit")
   private final int limit;

   public final long getTimeout() {
      return this.timeout;
   }

   public final int getLimit() {
      return this.limit;
   }

   @NotNull
   public String toString() {
      // The printed name is TrackerConfigDTO, not the class name.
      StringBuilder builder = (new StringBuilder()).append("TrackerConfigDTO(timeout=").append(this.timeout).append(", limit=").append(this.limit).append(')');
      return builder.toString();
   }

   public int hashCode() {
      // Example: timeout 1000 and limit 5 hash to 1000 * 31 + 5 = 31005.
      return (Long.hashCode(this.timeout) * 31 + Integer.hashCode(this.limit));
   }

   public boolean equals(@Nullable Object other) {
      if (this != other) {
         if (other instanceof TrackerConfig) {
            TrackerConfig otherConfig = (TrackerConfig)other;
            if (this.timeout != otherConfig.timeout) {
               return false;
            }

            if (this.limit != otherConfig.limit) {
               return false;
            }
         } else {
            return false;
         }
      }

      return true;
   }

   /**
    * Neither value is validated, so zero or negative values are stored as given.
    */
   public TrackerConfig(long timeout, int limit) {
      this.timeout = timeout;
      this.limit = limit;
   }
}
