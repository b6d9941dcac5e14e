/*
 * Shows a fixed-size banner ad with a product name, description, icon and a call-to-action area
 * whose look follows a press state. Content comes either from an AdViewContext through
 * updateContent or is copied from another banner; both paths send taps on the whole banner and on
 * the CTA container to a click listener with different click sources. show and hide flip an atomic
 * shown flag, so listener onStart and onStop run once per change, and destroy detaches the view
 * and drops its listeners. Once notch support is enabled, onLayout shifts the banner away from
 * display cutouts according to its layout gravity.
 */
package io.tormera.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is internal, so only this module creates banners; both listeners may be null and
 * can be replaced later through updateListener.
 */
@SuppressLint("ViewConstructor")
class TormeraAdView @JvmOverloads internal constructor(
    adViewActionListener: AdViewActionListener?,
    adViewListener: AdViewListener?,
    activity: Activity,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(activity, attrs, defStyleAttr) {

    private var actionListener: AdViewActionListener? = adViewActionListener
    private var listener: AdViewListener? = adViewListener

    private val logger = AnalyticsTracker(TormeraAdView::class.java.getSimpleClassName())

    private var activity: Activity? = activity
    private var notchSupport: CutoutPaddingHelper? = null
    private var lastOrientation: Int? = null
    private var positionChanged: Boolean = false

    private var productNameView: TextView
    private var descriptionView: TextView
    private var iconView: ImageView
    private var ctaProgressBar: ProgressBar
    private var ctaContainer: ViewGroup
    private var ctaTextView: TextView
    private var ctaIconView: ImageView
    /**
     * Lets repeated show or hide calls return early; getAndSet does the check and the change as
     * one atomic step.
     */
    private val shown = AtomicBoolean(false)

    /**
     * Passed as viewPosition to computeCutoutPadding; onLayout replaces it with the bounds from
     * the first layout pass.
     */
    internal var viewRect: Rect

    init {
        logger.logThis("created - ${hashCode()}")
        val inflater = LayoutInflater.from(context)
        // With attachToRoot true, inflate returns the root, so adView is this banner itself and
        // the lookups below search its inflated children.
        val adView = inflater.inflate(R.layout.tormera_ad_view, this, true)
        productNameView = adView.findViewById<TextView>(R.id.pg_banner_product_name_tv)!!
        descriptionView = adView.findViewById<TextView>(R.id.pg_banner_description_tv)!!
        iconView = adView.findViewById<ImageView>(R.id.pg_banner_product_icon_iv)!!
        ctaContainer = adView.findViewById<ViewGroup>(R.id.pg_banner_cta_fl)!!
        ctaTextView = adView.findViewById<TextView>(R.id.pg_banner_cta_tv)!!
        ctaIconView = adView.findViewById<ImageView>(R.id.pg_banner_cta_iv)!!
        ctaProgressBar = adView.findViewById<ProgressBar>(R.id.pg_banner_cta_pb)!!

        val rootDim = adView.context.resources.getDimensionPixelSize(R.dimen.banner_ad_width)
        val rootDimH = adView.context.resources.getDimensionPixelSize(R.dimen.banner_ad_height)

        // These are this banner's own layout params, sized from the banner dimension resources and
        // centered horizontally.
        adView.layoutParams = LayoutParams(rootDim, rootDimH).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // The banner starts hidden and becomes visible only through show.
        adView.visibility = View.GONE

        viewRect = Rect(
            adView.x.toInt(),
            adView.y.toInt(),
            adView.x.toInt() + rootDim,
            adView.y.toInt() + rootDimH
        )
    }

    internal fun updateListener(adViewActionListener: AdViewActionListener, listener: AdViewListener) {
        this.actionListener = adViewActionListener
        this.listener = listener
    }

    internal fun updateContent(adViewContext: AdViewContext) {
        productNameView.text = adViewContext.productName
        descriptionView.text = adViewContext.description(context)
        ctaTextView.text = adViewContext.ctaText(context)
        // Falls back to the bundled reward drawable, as a bitmap, when there is no product image,
        // no result yet, or a failed result.
        iconView.setImageBitmap(
            adViewContext.productImage?.result?.getOrNull()
                ?: ResourcesCompat.getDrawable(
                    context.resources,
                    R.drawable.reward,
                    null
                )!!.toBitmap()
        )
        iconView.clipToOutline = true

        updateButtonState(adViewContext.ctaButtonState)

        // The click lambdas read the activity field when the tap happens, so after hide or destroy
        // they pass null.
        setOnClickListener {
            adViewContext.clickListener.onAdViewClicked(
                activity, GestureType.TAP, ClickSource.FULLSCREEN_CTA_BANNER
            )
        }
        ctaContainer.setOnClickListener {
            adViewContext.clickListener.onAdViewClicked(
                activity, GestureType.TAP, ClickSource.CTA_BANNER
            )
        }
    }

    /**
     * Copies what the other banner currently displays rather than its AdViewContext; the progress
     * bar's visibility is not copied, so this banner keeps its own.
     */
    internal fun copyContentFromExistingView(existing: TormeraAdView, clickListener: AdViewClickListener) {
        productNameView.text = existing.productNameView.text
        descriptionView.text = existing.descriptionView.text
        ctaTextView.text = existing.ctaTextView.text

        iconView.setImageDrawable(existing.iconView.drawable)
        iconView.clipToOutline = true

        ctaTextView.visibility = existing.ctaTextView.visibility
        ctaIconView.visibility = existing.ctaIconView.visibility

        setOnClickListener {
            clickListener.onAdViewClicked(
                activity, GestureType.TAP, ClickSource.FULLSCREEN_CTA_BANNER
            )
        }
        ctaContainer.setOnClickListener {
            clickListener.onAdViewClicked(
                activity, GestureType.TAP, ClickSource.CTA_BANNER
            )
        }
    }

    fun enableAutomaticNotchSupport(activity: Activity) {
        logger.logThis()
        // Only the first call has any effect; later calls, even with a different activity, are
        // ignored.
        if (notchSupport != null) {
            return
        }
        notchSupport = CutoutPaddingHelper().apply {
            // Saves the window's current cutout mode in the activity intent before
            // enableCutoutMode runs; below API 30 the saved value is null.
            activity.intent.putExtra(
                "pAOKCM",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity.window?.attributes?.layoutInDisplayCutoutMode
                } else null
            )
            enableCutoutMode(activity = activity)
        }
    }

    /**
     * Makes the next onLayout recompute viewRect and the cutout offset even when the orientation
     * has not changed.
     */
    fun onPositionUpdated() {
        logger.logThis("onPositionUpdated - view positions = $viewRect")
        positionChanged = true
        requestLayout()
    }

    fun show(activity: Activity) {
        logger.logThis("show attempt - ${hashCode()}")
        this.activity = activity
        // If onStart returns false or there is no action listener, the flag stays true but the
        // banner stays hidden, and later show calls only update the activity until hide runs.
        if (shown.getAndSet(true)) {
            return
        }
        if (actionListener?.onStart() == true)
            visibility = View.VISIBLE
    }

    fun hide() {
        logger.logThis("hide attempt - ${hashCode()}")
        if (!shown.getAndSet(false)) {
            return
        }
        // hide clears the activity only if the banner was shown.
        activity = null
        actionListener?.onStop()
        visibility = View.GONE
    }

    fun destroy() {
        logger.logThis("destroy - ${hashCode()}")
        (parent as? ViewGroup)?.let {
            // A failed removal does not stop the rest of the cleanup.
            runCatching { it.removeView(this) }
        }
        visibility = View.GONE
        shown.set(false)
        setOnClickListener(null)
        ctaContainer.setOnClickListener(null)
        // onViewDestroyed is called before the listener is cleared, so it still receives this
        // banner.
        actionListener?.onViewDestroyed(this)
        actionListener = null
        activity = null
    }

    internal fun updateButtonState(state: PressState) {
        // Each call starts a coroutine on the main dispatcher, so the views are changed on the
        // main thread whichever thread called it.
        CoroutineScope(Dispatchers.Main).launch {
            when (state) {
                PressState.IDLE -> {
                    ctaTextView.visibility = View.VISIBLE
                    ctaIconView.visibility = View.GONE
                    ctaProgressBar.visibility = View.GONE
                }

                PressState.OFFLINE_PRESSED -> {
                    // INVISIBLE keeps the text's space in the layout, so the CTA container keeps
                    // its size while the icon or the spinner is showing.
                    ctaTextView.visibility = View.INVISIBLE
                    ctaIconView.visibility = View.VISIBLE
                    ctaProgressBar.visibility = View.GONE
                }

                PressState.ONLINE_PRESSED -> {
                    ctaTextView.visibility = View.INVISIBLE
                    ctaIconView.visibility = View.INVISIBLE
                    ctaProgressBar.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        logger.logThis()
        val currentOrientation = resources.configuration.orientation
        // This runs on the first layout (lastOrientation is still null), after onPositionUpdated,
        // and after an orientation change; other passes skip it.
        if (positionChanged || lastOrientation == null || currentOrientation != lastOrientation) {
            positionChanged = false
            lastOrientation = currentOrientation
            viewRect = Rect(left, top, right, bottom)
            notchSupport?.let { helper ->
                val padding = helper.computeCutoutPadding(
                    context = context,
                    defaultPadding = Rect(0, 0, 0, 0),
                    viewPosition = viewRect
                )
                logger.logThis("$viewRect, $padding")
                // This cast requires the parent to supply FrameLayout.LayoutParams.
                val lp = layoutParams as LayoutParams
                // true when the layout gravity contains all bits of the given gravity
                val hasGravity = { gravity: Int -> (lp.gravity and gravity) == gravity }
                // With horizontal centering, only a vertical shift is applied. For example,
                // gravity TOP or CENTER_HORIZONTAL with padding.top 24 gives y = viewRect.top +
                // 24.dpToPx().
                if ((lp.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                    val y = viewRect.top.toFloat()
                    when {
                        hasGravity(Gravity.TOP) ->
                            this.y = y + padding.top.dpToPx()

                        hasGravity(Gravity.BOTTOM) ->
                            this.y = y - padding.bottom.dpToPx()
                    }
                } else if (hasGravity(Gravity.CENTER_VERTICAL)) {
                    val x = viewRect.left.toFloat()
                    when {
                        hasGravity(Gravity.START) ->
                            this.x = x + padding.left.dpToPx()

                        hasGravity(Gravity.END) ->
                            this.x = x - padding.right.dpToPx()
                    }
                }
                // The next layout pass comes back here with positionChanged false and the same
                // orientation, so the shift is not applied twice.
                requestLayout()
            }
        }
    }
}
