@file:JvmName("ComposeJava")
@file:Suppress("DEPRECATION_ERROR")

package io.tormera.sdk

import androidx.compose.material.Typography
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextGeometricTransform
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.TextUnit

/*
 * Adapters for the decompiled Compose Java files (AppTypography, ThemeTypography, NoRippleTheme,
 * TransparentRippleTheme, ComposeUpdaters, ComposeUpdaterHelper): Java cannot call Compose's
 * default-argument constructors or its mangled members, so these take the same arguments in a form
 * javac accepts.
 */

/**
 * TextStyle's 18-argument constructor with Kotlin's default mask: a set bit keeps that argument's
 * default (bit 0 color ... bit 17 textIndent), as the synthetic constructor does.
 */
@JvmName("newTextStyle")
fun newTextStyle(
    color: Color, fontSize: TextUnit, fontWeight: FontWeight?, fontStyle: FontStyle?,
    fontSynthesis: FontSynthesis?, fontFamily: FontFamily?, fontFeatureSettings: String?,
    letterSpacing: TextUnit, baselineShift: BaselineShift?, textGeometricTransform: TextGeometricTransform?,
    localeList: LocaleList?, background: Color, textDecoration: TextDecoration?, shadow: Shadow?,
    textAlign: TextAlign?, textDirection: TextDirection?, lineHeight: TextUnit, textIndent: TextIndent?,
    mask: Int, @Suppress("UNUSED_PARAMETER") marker: Any?,
): TextStyle {
    fun <T> arg(bit: Int, value: T, default: T) = if (mask and (1 shl bit) != 0) default else value
    return TextStyle(
        color = arg(0, color, Color.Unspecified),
        fontSize = arg(1, fontSize, TextUnit.Unspecified),
        fontWeight = arg(2, fontWeight, null),
        fontStyle = arg(3, fontStyle, null),
        fontSynthesis = arg(4, fontSynthesis, null),
        fontFamily = arg(5, fontFamily, null),
        fontFeatureSettings = arg(6, fontFeatureSettings, null),
        letterSpacing = arg(7, letterSpacing, TextUnit.Unspecified),
        baselineShift = arg(8, baselineShift, null),
        textGeometricTransform = arg(9, textGeometricTransform, null),
        localeList = arg(10, localeList, null),
        background = arg(11, background, Color.Unspecified),
        textDecoration = arg(12, textDecoration, null),
        shadow = arg(13, shadow, null),
        textAlign = arg(14, textAlign, null) ?: TextAlign.Unspecified,
        textDirection = arg(15, textDirection, null) ?: TextDirection.Unspecified,
        lineHeight = arg(16, lineHeight, TextUnit.Unspecified),
        textIndent = arg(17, textIndent, null),
    )
}

/**
 * Typography's constructor with Kotlin's default mask: a set bit keeps the Material default
 * (bit 0 defaultFontFamily, bits 1-13 h1 ... overline).
 */
fun newTypography(
    defaultFontFamily: FontFamily?, h1: TextStyle?, h2: TextStyle?, h3: TextStyle?, h4: TextStyle?,
    h5: TextStyle?, h6: TextStyle?, subtitle1: TextStyle?, subtitle2: TextStyle?, body1: TextStyle?,
    body2: TextStyle?, button: TextStyle?, caption: TextStyle?, overline: TextStyle?,
    mask: Int, @Suppress("UNUSED_PARAMETER") marker: Any?,
): Typography {
    val family = if (mask and 1 != 0) FontFamily.Default else defaultFontFamily!!
    val defaults = Typography(defaultFontFamily = family)
    fun arg(bit: Int, value: TextStyle?, default: TextStyle) = if (mask and (1 shl bit) != 0) default else value!!
    return Typography(
        defaultFontFamily = family,
        h1 = arg(1, h1, defaults.h1), h2 = arg(2, h2, defaults.h2), h3 = arg(3, h3, defaults.h3),
        h4 = arg(4, h4, defaults.h4), h5 = arg(5, h5, defaults.h5), h6 = arg(6, h6, defaults.h6),
        subtitle1 = arg(7, subtitle1, defaults.subtitle1), subtitle2 = arg(8, subtitle2, defaults.subtitle2),
        body1 = arg(9, body1, defaults.body1), body2 = arg(10, body2, defaults.body2),
        button = arg(11, button, defaults.button), caption = arg(12, caption, defaults.caption),
        overline = arg(13, overline, defaults.overline),
    )
}

/**
 * A RippleTheme that Java can extend: Java overrides defaultColor under a name it can write
 * (returning the packed color) and rippleAlpha as compiled, with the composer passed in.
 */
abstract class JavaRippleTheme : RippleTheme {
    abstract fun defaultColor_WaAFU9c(composer: Composer?, changed: Int): Long

    @Composable
    override fun defaultColor(): Color = Color(defaultColor_WaAFU9c(currentComposer, 0).toULong())

    companion object {
        /** Color.Unspecified as a packed value. */
        @JvmField
        val UNSPECIFIED: Long = Color.Unspecified.value.toLong()
    }
}

/** Updater.set(value, block) on the node (a ComposeUiNode) that [composer] updates. */
fun <T, V> updaterSet(composer: Composer, value: V, block: Function2<T, V, Unit>) =
    Updater<T>(composer).set(value) { block(this, it) }

/** [composer] boxed as a SkippableUpdater. */
@Suppress("UNCHECKED_CAST", "FINAL_UPPER_BOUND")
fun <U : SkippableUpdater<*>> boxSkippableUpdater(composer: Composer): U = SkippableUpdater<Any>(composer) as U
