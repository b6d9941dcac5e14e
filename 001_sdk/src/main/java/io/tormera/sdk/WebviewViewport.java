/*
 * Gson-mapped width and height with value-based equality, hashing and text form. The class
 * declares no constructor and no accessors, so both fields start at 0 unless set from JSON.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@StabilityInferred(parameters = 0)
public final class WebviewViewport {

    @SerializedName(value = "width")
    private int width;

    @SerializedName(value = "height")
    private int height;

    @Override
    @NotNull
    public String toString() {
        // The text form is labelled WebviewEventViewport, not the class name.
        StringBuilder sb = StringBuilders.newStringBuilder("WebviewEventViewport(width=");
        sb.append(width);
        sb.append(", height=");
        sb.append(height);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // e.g. width 1080 and height 1920 give 1080*31 + 1920 = 35400.
        int result = Integer.hashCode(this.width);
        result *= 31;
        result += Integer.hashCode(this.height);
        return result;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so a null argument returns false.
        if (!(other instanceof WebviewViewport)) {
            return false;
        }
        WebviewViewport rhs = (WebviewViewport) other;
        // Width and height are compared one after the other; a mismatch in either gives false.
        if (this.width != rhs.width) {
            return false;
        }
        if (this.height != rhs.height) {
            return false;
        }
        return true;
    }
}
