/*
 * Gson-mapped value holding a server timestamp and three monotonic clock readings, all longs with
 * fixed JSON keys. Equality, hashing and the text form cover all four fields, and copy$default
 * builds a new instance mixing passed values with the source's. No method shown changes an
 * instance after construction, although the last two fields are not final.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(
        parameters = 0
)
public final class TimeSync {
   /**
    * The JSON keys differ from the Java names; renaming a field is harmless, but changing a key
    * string stops JSON written with the old key from mapping.
    */
   @SerializedName("server_timestamp")
   private final long serverTimestamp;
   @SerializedName("monotonic_timestamp_at_reset")
   private final long monotonicTimestampAtReset;
   @SerializedName("monotonic_timestamp_at_last_event")
   private long monotonicTimestampAtLastEvent;
   @SerializedName("monotonic_addition")
   private long monotonicAddition;

   public final long getServerTimestamp() {
      return this.serverTimestamp;
   }

   public final long getMonotonicTimestampAtReset() {
      return this.monotonicTimestampAtReset;
   }

   public final long getMonotonicTimestampAtLastEvent() {
      return this.monotonicTimestampAtLastEvent;
   }

   public final long getMonotonicAddition() {
      return this.monotonicAddition;
   }

   @NotNull
   public String toString() {
      // The last label prints monotonicAdditionBetweenReboots rather than the field or JSON name,
      // so log searches must use that text.
      StringBuilder builder = (new StringBuilder()).append("TimeSync(serverTimestamp=").append(this.serverTimestamp).append(", monotonicTimestampAtReset=").append(this.monotonicTimestampAtReset).append(", monotonicTimestampAtLastEvent=").append(this.monotonicTimestampAtLastEvent).append(", monotonicAdditionBetweenReboots=").append(this.monotonicAddition).append(')');
      return builder.toString();
   }

   public int hashCode() {
      // Folds the four field hashes with multiplier 31 in declaration order; Long.hashCode(v) is
      // (int)(v ^ (v >>> 32)), so for 5 it is 5.
      return (((Long.hashCode(this.serverTimestamp) * 31 + Long.hashCode(this.monotonicTimestampAtReset)) * 31 + Long.hashCode(this.monotonicTimestampAtLastEvent)) * 31 + Long.hashCode(this.monotonicAddition));
   }

   public boolean equals(@Nullable Object other) {
      // The same reference returns true at once; null or any other type fails the instanceof check
      // and returns false.
      if (this != other) {
         if (other instanceof TimeSync) {
            TimeSync otherSync = (TimeSync)other;
            if (this.serverTimestamp != otherSync.serverTimestamp) {
               return false;
            }

            if (this.monotonicTimestampAtReset != otherSync.monotonicTimestampAtReset) {
               return false;
            }

            if (this.monotonicTimestampAtLastEvent != otherSync.monotonicTimestampAtLastEvent) {
               return false;
            }

            if (this.monotonicAddition != otherSync.monotonicAddition) {
               return false;
            }
         } else {
            return false;
         }
      }

      return true;
   }

   /**
    * No checks are made, so any long, including negatives, is stored as given.
    */
   public TimeSync(long serverTimestamp, long monotonicTimestampAtReset, long monotonicTimestampAtLastEvent, long monotonicAddition) {
      this.serverTimestamp = serverTimestamp;
      this.monotonicTimestampAtReset = monotonicTimestampAtReset;
      this.monotonicTimestampAtLastEvent = monotonicTimestampAtLastEvent;
      this.monotonicAddition = monotonicAddition;
   }

   /**
    * Copies the source, taking from it every value whose bit is set in the mask.
    */
   public static TimeSync copy$default(TimeSync source, long serverTimestamp, long monotonicTimestampAtReset, long monotonicTimestampAtLastEvent, long monotonicAddition, int mask) {
      // Example: mask 5 sets bits 1 and 4, so serverTimestamp and monotonicTimestampAtLastEvent
      // come from source while the passed reset and addition values are kept.
      if ((mask & 1) != 0) {
         serverTimestamp = source.serverTimestamp;
      }

      if ((mask & 2) != 0) {
         monotonicTimestampAtReset = source.monotonicTimestampAtReset;
      }

      if ((mask & 4) != 0) {
         monotonicTimestampAtLastEvent = source.monotonicTimestampAtLastEvent;
      }

      if ((mask & 8) != 0) {
         monotonicAddition = source.monotonicAddition;
      }

      return new TimeSync(serverTimestamp, monotonicTimestampAtReset, monotonicTimestampAtLastEvent, monotonicAddition);
   }
}
