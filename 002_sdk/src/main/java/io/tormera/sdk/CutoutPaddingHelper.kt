/*
 * Keeps a fullscreen view's content out of display cutouts in two stages. enableCutoutMode runs
 * only on API 30+ and only when the intent's adSizeType extra is 3 or 1. It lets the window draw
 * edge to edge into the cutout area and installs an insets listener that copies the cutout
 * bounding rectangles into the shared boundingRects list. computeCutoutPadding reads that list
 * later, so it returns only the default padding until insets have been delivered at least once.
 * For each cutout that overlaps the view, it picks a screen region and pads the side nearest the
 * cutout, then converts the result back to dp.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.absoluteValue

/**
 * Computes padding that keeps a view clear of the display cutouts.
 */
class CutoutPaddingHelper {

    // region ─────────────────── состояние ─────────────────────────────────
    var boundingRects: List<Rect> = emptyList()
    // endregion

    // region ───────────────── публичный API ────────────────────────────────
    /**
     * Проверяем Api 30+ и включаем выпуск UI под вырезы
     */
    fun enableCutoutMode(activity: Activity) {
        // Below API 30 nothing is set up, so boundingRects stays empty and computeCutoutPadding
        // returns only the clamped defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Reads the int extra under the key shown, or -1 when it is absent; only the values 3 and
        // 1 go on to the edge-to-edge setup.
        val adSizeType = activity.intent.getIntExtra("pAOKCM", -1)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            listOf(3, 1).contains(adSizeType)
        ) {
            activity.window.let {
                // Lets the decor view lay out behind the system bars, so content can reach the
                // cutout area.
                WindowCompat.setDecorFitsSystemWindows(it, false)

                // Each insets dispatch to the decor view replaces boundingRects through
                // onApplyWindowInsets.
                ViewCompat.setOnApplyWindowInsetsListener(it.decorView) { v, i ->
                    onApplyWindowInsets(v, i)
                }
                activity.findWindow()?.attributes?.let {
                    // ALWAYS lets the window extend into cutouts on every edge, in both
                    // orientations.
                    it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                }
            }

            // Asks for a fresh insets pass, so the listener just installed runs and fills
            // boundingRects.
            ViewCompat.requestApplyInsets(activity.window.decorView)
        }
    }

    /**
     * Вычисляет отступы (left / top / right / bottom) в *dp*
     * так, чтобы контент не попал под вырез.
     *
     * @param context        любой контекст
     * @param defaultPadding базовый padding (в dp).
     * @param viewPosition   положение view на экране.
     */
    fun computeCutoutPadding(
        context: Context,
        defaultPadding: Rect,
        viewPosition: Rect,
    ): Rect {

        // Pixel padding shared by every cutout in the loop; a later cutout on the same side
        // overwrites the earlier value instead of adding to it.
        val padding: Rect = Rect()

        // Copy of viewPosition that is moved after each matching cutout, so later overlap tests
        // see the view shifted by the padding found so far.
        var currentPosition: Rect = Rect(viewPosition)

        // Screen size, compared directly with the cutout rects and used both for the thirds and
        // for the final clamp.
        val (sw, sh) = DeviceInfo.getScreenSize(context)

        // Iterates the rects from the last insets callback; an empty list leaves padding at zero,
        // so the result equals the defaults, clamped.
        boundingRects.forEachIndexed { _, rootRect ->

            // a corner of the view lies inside the cutout
            val isOverCutoutOverlapWithRoot = { cutout: Rect, view: Rect ->
                view.left.isBetween(cutout.left, cutout.right) && view.top.isBetween(cutout.top, cutout.bottom) ||
                    view.left.isBetween(cutout.left, cutout.right) && view.bottom.isBetween(cutout.top, cutout.bottom) ||
                    view.right.isBetween(cutout.left, cutout.right) && view.top.isBetween(cutout.top, cutout.bottom) ||
                    view.right.isBetween(cutout.left, cutout.right) && view.bottom.isBetween(cutout.top, cutout.bottom)
            }
            // a corner of the cutout lies inside the view
            val isOverCutoutOverRoot = { cutout: Rect, view: Rect ->
                cutout.left.isBetween(view.left, view.right) && cutout.top.isBetween(view.top, view.bottom) ||
                    cutout.left.isBetween(view.left, view.right) && cutout.bottom.isBetween(view.top, view.bottom) ||
                    cutout.right.isBetween(view.left, view.right) && cutout.top.isBetween(view.top, view.bottom) ||
                    cutout.right.isBetween(view.left, view.right) && cutout.bottom.isBetween(view.top, view.bottom)
            }
            // isBetween is strict, so a view edge lying exactly on a cutout edge does not count as
            // overlapping.
            if (isOverCutoutOverRoot(rootRect, currentPosition) || isOverCutoutOverlapWithRoot(rootRect, currentPosition)) {
                // 1 — first third of the screen, 2 — middle, 3 — last third
                val (hPos, vPos) = Pair(
                    first = when {
                        // A cutout counts as being in a side third only if both of its edges lie
                        // strictly inside it; one that crosses a third boundary counts as middle.
                        // Example: width 1080 gives thresholds 360 and 720, so a cutout from 500
                        // to 580 is horizontal 2.
                        rootRect.left < sw / 3 && rootRect.right < sw / 3 -> 1
                        rootRect.left > sw * 2 / 3 && rootRect.right > sw * 2 / 3 -> 3
                        else -> 2
                    },
                    second = when {
                        // Same rule vertically: with height 2400 the thresholds are 800 and 1600,
                        // so a cutout from 0 to 80 is vertical 1, which together with the
                        // horizontal example makes it TOP_CENTER.
                        rootRect.top < sh / 3 && rootRect.bottom < sh / 3 -> 1
                        rootRect.top > sh * 2 / 3 && rootRect.bottom > sh * 2 / 3 -> 3
                        else -> 2
                    },
                )

                // All nine (horizontal, vertical) pairs exist in CutoutPosition, so this always
                // finds an entry.
                val cutoutPosition = CutoutPosition.values().firstOrNull {
                    it.horizontal == hPos && it.vertical == vPos
                }

                // Switches on declaration order, not on the enum names, so reordering
                // CutoutPosition changes which side gets padded.
                when (cutoutPosition?.ordinal) {
                    0 ->
                        padding
                            .also { p ->
                                val delta = (rootRect.right - currentPosition.left).absoluteValue
                                // absoluteValue keeps the delta positive on whichever side of the
                                // edge the view lies. Example: cutout right 120 and view left 0
                                // give 120 px, plus the default left inset converted to px.
                                p.left = delta + defaultPadding.left.dpToPx()
                            }

                    1 ->
                        padding
                            .also { p ->
                                val delta = (rootRect.bottom - currentPosition.top).absoluteValue
                                // TOP_CENTER moves the top down past the cutout's bottom edge: in
                                // the running example, cutout bottom 80 and view top 0 give 80 px
                                // plus the default top inset in px.
                                p.top = delta + defaultPadding.top.dpToPx()
                            }

                    2 ->
                        padding
                            .also { p ->
                                val delta = (rootRect.left - currentPosition.right).absoluteValue
                                // TOP_RIGHT measures from the view's right edge to the cutout's
                                // left edge.
                                p.right = delta + defaultPadding.right.dpToPx()
                            }

                    3 ->
                        padding
                            .also { p ->
                                val delta = (rootRect.right - currentPosition.left).absoluteValue
                                // CENTER_LEFT pads the left side the same way as TOP_LEFT.
                                p.left = delta + defaultPadding.left.dpToPx()
                            }

                    4 ->
                        padding
                            .also { p ->
                                val delta = (rootRect.left - currentPosition.right).absoluteValue
                                // CENTER_RIGHT pads the right side the same way as TOP_RIGHT.
                                p.right = delta + defaultPadding.right.dpToPx()
                            }

                    5 ->
                        padding
                            .also { p ->
                                val delta = (rootRect.right - currentPosition.left).absoluteValue
                                // BOTTOM_LEFT also pads the left side.
                                p.left = delta + defaultPadding.left.dpToPx()
                            }

                    6 ->
                        padding
                            .also { p ->
                                val delta = (rootRect.top - currentPosition.bottom).absoluteValue
                                // BOTTOM_CENTER lifts the bottom edge above the cutout's top edge.
                                p.bottom = delta + defaultPadding.bottom.dpToPx()
                            }

                    7 ->
                        padding
                            .also { p ->
                                val delta = (rootRect.left - currentPosition.right).absoluteValue
                                // BOTTOM_RIGHT pads the right side.
                                p.right = delta + defaultPadding.right.dpToPx()
                            }

                    else -> {}
                }

                // The rect is rebuilt from the original viewPosition plus all padding found so
                // far, not from the previous shifted rect, so the shifts do not compound.
                currentPosition.let { it.left = viewPosition.left + padding.left }
                currentPosition.let { it.right = viewPosition.right + padding.right }
                currentPosition.let { it.top = viewPosition.top + padding.top }
                currentPosition.let { it.bottom = viewPosition.bottom + padding.bottom }
            }
        }

        // Nonzero pixel padding is converted back to dp, while a side still at zero falls back to
        // its default, which is already in dp. Each side is then clamped to the range from 0 to
        // the screen size in dp.
        return Rect(
            (if (padding.left != 0) padding.left.pxToDp() else defaultPadding.left).coerceIn(0, sw.pxToDp()),
            (if (padding.top != 0) padding.top.pxToDp() else defaultPadding.top).coerceIn(0, sh.pxToDp()),
            (if (padding.right != 0) padding.right.pxToDp() else defaultPadding.right).coerceIn(0, sw.pxToDp()),
            (if (padding.bottom != 0) padding.bottom.pxToDp() else defaultPadding.bottom).coerceIn(0, sh.pxToDp()),
        )
    }
    // endregion

    // region ───────────────── системные колбэки ───────────────────────────
    private fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Keeps the previous list when the insets report no cutout.
        insets.displayCutout?.boundingRects?.let { boundingRects = it }
        return insets
    }
    // endregion

    companion object WindowFinder {

        /**
         * Walks the ContextWrapper chain. The Activity case must come first, because an Activity
         * is itself a ContextWrapper. Returns null once it reaches a context that is neither.
         */
        fun Context.findWindow(): Window? {
            var currentContext = this
            while (true) {
                when (currentContext) {
                    is Activity -> return currentContext.window
                    is ContextWrapper -> currentContext = currentContext.baseContext
                    else -> return null
                }
            }
        }
    }

    /* -------------------------------------------------------------------- */
    private fun Int.isBetween(lower: Int, upper: Int) = this > lower && this < upper
}

/**
 * Where a cutout sits on the screen, in thirds: horizontal 1 left .. 3 right, vertical 1 top ..
 * 3 bottom. computeCutoutPadding pads by declaration order (0 left, 1 top, 2 right, 3 left,
 * 4 right, 5 left, 6 bottom, 7 right), away from the cutout; CENTER (8) adds no padding.
 */
private enum class CutoutPosition(val horizontal: Int, val vertical: Int) {
    TOP_LEFT(1, 1),
    TOP_CENTER(2, 1),
    TOP_RIGHT(3, 1),
    CENTER_LEFT(1, 2),
    CENTER_RIGHT(3, 2),
    BOTTOM_LEFT(1, 3),
    BOTTOM_CENTER(2, 3),
    BOTTOM_RIGHT(3, 3),
    CENTER(2, 2),
}

/** The fullscreen UI manager that keeps controls clear of display cutouts, as the screens name it. */
typealias FullscreenUiManager = CutoutPaddingHelper
/**
 * These are further names for the same class, not subclasses, so any of them constructs a
 * CutoutPaddingHelper.
 */
typealias AdFullscreenUIManager = CutoutPaddingHelper
typealias FullScreenHelper = CutoutPaddingHelper
typealias BackPressHandler = CutoutPaddingHelper
