/*
 * Builds one Material Typography once, in a static initializer, before any caller can read it. It
 * holds a regular 14sp body1 style and bold 16sp h1 and h2 styles, each with the default font
 * family and a 24sp line height. Every other typography slot is passed as null.
 */
package io.tormera.sdk;

import androidx.compose.material.Typography;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.font.SystemFontFamily;
import androidx.compose.ui.unit.TextUnitKt;

import org.jetbrains.annotations.NotNull;

public final class ThemeTypography {
   @NotNull
   public static final Typography typography;

   static {
      SystemFontFamily bodyFamily = FontFamily.Companion.getDefault();
      FontWeight bodyWeight = FontWeight.Companion.getNormal();
      long bodySize = TextUnitKt.getSp(14);
      long bodyLineHeight = TextUnitKt.getSp(24);
      long bodyLetterSpacing = TextUnitKt.getSp(0.1);
      // body1 uses 14sp text on a 24sp line height with 0.1sp letter spacing; the remaining
      // arguments are left as zero or null.
      TextStyle body1Style = ComposeJava.newTextStyle(0L, bodySize, bodyWeight, null, null, bodyFamily, null, bodyLetterSpacing, null, null, null, 0L, null, null,
              null, null, bodyLineHeight, null, 196441, null);
      SystemFontFamily h1Family = FontFamily.Companion.getDefault();
      FontWeight h1Weight = FontWeight.Companion.getBold();
      long h1Size = TextUnitKt.getSp(16);
      long h1LineHeight = TextUnitKt.getSp(24);
      long h1LetterSpacing = TextUnitKt.getSp(0);
      // h1 and h2 are built with identical values but as separate TextStyle objects, so changing
      // one leaves the other untouched.
      TextStyle h1Style = ComposeJava.newTextStyle(0L, h1Size, h1Weight, null, null, h1Family, null, h1LetterSpacing, null, null, null, 0L, null,
              null, null, null, h1LineHeight, null, 196441, null);
      SystemFontFamily h2Family = FontFamily.Companion.getDefault();
      FontWeight h2Weight = FontWeight.Companion.getBold();
      long h2Size = TextUnitKt.getSp(16);
      long h2LineHeight = TextUnitKt.getSp(24);
      long h2LetterSpacing = TextUnitKt.getSp(0);
      TextStyle h2Style = ComposeJava.newTextStyle(0L, h2Size, h2Weight, null, null, h2Family, null, h2LetterSpacing, null, null, null, 0L, null,
              null, null, null, h2LineHeight, null, 196441, null);
      // Only the h1, h2 and body1 positions receive styles here.
      typography = ComposeJava.newTypography(null, h1Style, h2Style, null, null, null, null, null, null, body1Style, null, null, null, null,
              15865, null);
   }
}
