/*
 * Builds one static Material Typography with three custom text styles, body1, button and body2,
 * all on the default font family with a 24sp value in the same argument slot. Every other
 * Typography slot is passed as null.
 */
package io.tormera.sdk;

import androidx.compose.material.Typography;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

import org.jetbrains.annotations.NotNull;

/**
 * Provides custom Typography settings.
 */
public final class AppTypography {
    /**
     * Built once when the class is first loaded, then shared by every reader.
     */
    @NotNull
    public static final Typography typography;

    static {
        FontFamily defaultFontFamily = FontFamily.Companion.getDefault();
        FontWeight normalWeight = FontWeight.Companion.getNormal();
        // body2 is 14sp with normal weight and passes 0.1sp in the slot where body1 and button
        // pass 0sp; the 0L, null and int arguments are passed through to ComposeJava.newTextStyle
        // unchanged.
        TextStyle body2 = ComposeJava.newTextStyle(
            0L,
            TextUnitKt.getSp(14),
            normalWeight,
            null,
            null,
            defaultFontFamily,
            null,
            TextUnitKt.getSp(0.1),
            null,
            null,
            null,
            0L,
            null,
            null,
            null,
            null,
            TextUnitKt.getSp(24),
            null,
            196441,
            null
        );

        // A fresh default family and weight are fetched for each style, although they resolve to
        // the same companion values.
        FontFamily defaultFontFamily2 = FontFamily.Companion.getDefault();
        FontWeight boldWeight = FontWeight.Companion.getBold();
        // body1 and button get identical arguments, 16sp bold, so they render alike; they are
        // separate objects, so editing one call does not change the other.
        TextStyle body1 = ComposeJava.newTextStyle(
            0L,
            TextUnitKt.getSp(16),
            boldWeight,
            null,
            null,
            defaultFontFamily2,
            null,
            TextUnitKt.getSp(0),
            null,
            null,
            null,
            0L,
            null,
            null,
            null,
            null,
            TextUnitKt.getSp(24),
            null,
            196441,
            null
        );

        FontFamily defaultFontFamily3 = FontFamily.Companion.getDefault();
        FontWeight bodyBoldWeight = FontWeight.Companion.getBold();
        TextStyle button = ComposeJava.newTextStyle(
            0L,
            TextUnitKt.getSp(16),
            bodyBoldWeight,
            null,
            null,
            defaultFontFamily3,
            null,
            TextUnitKt.getSp(0),
            null,
            null,
            null,
            0L,
            null,
            null,
            null,
            null,
            TextUnitKt.getSp(24),
            null,
            196441,
            null
        );

        // body1 goes in the second argument, button in the third and body2 in the tenth; which
        // Typography role each position fills depends on ComposeJava.newTypography.
        typography = ComposeJava.newTypography(
            null,
            body1,
            button,
            null,
            null,
            null,
            null,
            null,
            null,
            body2,
            null,
            null,
            null,
            null,
            15865,
            null
        );
    }
}
