/*
 * Decides when to show a chaser overlay and builds it on top of the current activity's window.
 * Breath-monitor updates, the check made on attach and each activity resume all pass through the
 * same gate: app in the foreground, network connected, activity not paused, and the busy flag not
 * already held. When that gate passes and matching unclaimed rewards exist, they go to
 * OnlineOpportunityTask on the main dispatcher. showChaser inflates the view, wires its click,
 * close, swipe and loading handlers, and starts the auto-dismiss timer. hideAnimated slides the
 * view off, removes it and clears busy.
 */
package io.tormera.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.VisibleForTesting
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap

import io.tormera.sdk.internal.monitor.AppStateMonitor

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs
import kotlin.math.hypot

// Shows the chaser view over the current activity while the app is in the foreground and unclaimed rewards are pending.
internal class ChaserAdManager(
    private val breathMonitor: BreathMonitor,
    internal val rewardsManager: ItemCache,
    internal val configProvider: ConfigProvider,
    internal val imageLoader: ConfigProvider2,
    internal val inAppPurchaseManager: InAppPurchaseManager,
    internal val repository: AdRepository,
    internal val logger: Logger,
    internal val mainDispatcher: CoroutineDispatcher,
    internal val ioDispatcher: CoroutineDispatcher,
) :
    Application.ActivityLifecycleCallbacks {

    /**
     * Current host activity, set by attach and included in the debug log before each task runs.
     */
    internal var activity: Activity? = null
    /**
     * True between onActivityPaused and onActivityResumed; while set, no new show cycle starts.
     */
    private val paused = AtomicBoolean(false)
    /**
     * Read by the auto-dismiss timer, which skips onClose when this is true.
     */
    internal var closed: Boolean = false
    /**
     * Makes hideAnimated a no-op unless a chaser has been shown and not yet hidden, so a second
     * hide request is ignored.
     */
    private var visible = false
    internal var hideRunnable: Runnable? = null
    /**
     * Position of the last ACTION_DOWN, compared with ACTION_UP to measure a swipe.
     */
    private var touchDownX = 0f
    private var touchDownY = 0f

    // Gate that ensures only one chaser show/load cycle runs at a time.
    internal val busy = AtomicBoolean(false)
    internal val loading = AtomicBoolean(false)

    /**
     * Stores the activity, hooks its lifecycle, subscribes to state changes, starts the monitor
     * and then evaluates the current state at once, so a show does not have to wait for a state
     * change.
     */
    fun attach(activity: Activity) {
        this.activity = activity

        // Activity.registerActivityLifecycleCallbacks exists only from API 29, so below that the
        // paused flag is never updated by this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.registerActivityLifecycleCallbacks(this)
        }

        breathMonitor.subscribe { breathState ->
            CoroutineScope(ioDispatcher).launch {
                if (breathState.app.type == AppStateMonitor.State.StateType.FOREGROUND && breathState.network.isConnected) {
                    if (paused.get()) {
                        return@launch
                    }

                    // Checked after paused so that a paused activity never takes the gate;
                    // getAndSet lets only one concurrent caller through.
                    if (busy.getAndSet(true)) {
                        return@launch
                    }

                    val offers = loadEligibleOffers()

                    // Nothing to show, so the gate is released here, because no view will be
                    // hidden later to release it.
                    if (offers.isEmpty()) {
                        busy.set(false)
                        return@launch
                    }

                    withContext(mainDispatcher) {
                        logger.debug { "OnlineOpportunity: started activity: $activity" }
                        OnlineOpportunityTask(this@ChaserAdManager, offers).execute()
                    }
                } else {
                    // Leaving the foreground or losing the network only clears the visible flag;
                    // busy is left as it is.
                    withContext(mainDispatcher) {
                        markIdle()
                    }
                }
            }
        }
        breathMonitor.start()

        CoroutineScope(ioDispatcher).launch {
            showIfEligible(breathMonitor.currentState)
        }
    }

    /**
     * Loads the eligible offers: pulls all unclaimed rewards, takes the last
     * one whose advertising mode is 1 as the reference offer, then keeps only
     * the entries whose request key matches the reference offer's.
     */
    private suspend fun loadEligibleOffers(): List<Reward> {
        // Example: unclaimed A (status 1, key k1), B (status 0, key k1), C (status 0, key k2)
        // gives reference A and returns [A, B].
        val activeRewards = rewardsManager.snapshot().filter { !it.claimed }
        // If no unclaimed reward has purchaseStatus 1, nothing is eligible even when other rewards
        // exist.
        val reference = activeRewards.lastOrNull { it.advertising.purchaseStatus == 1 } ?: return emptyList()
        val context = reference.createRequestProvider().id
        return activeRewards.filter { it.createRequestProvider().id == context }
    }

    private fun markVisible() {
        visible = true
    }

    private fun markIdle() {
        visible = false
    }

    @SuppressLint("ClickableViewAccessibility")
    internal fun attachSwipeDismiss(view: View, onClose: () -> Unit) {
        // Returning true consumes every event, including null ones, so the view's own click
        // handling never sees these touches.
        view.setOnTouchListener { _, event ->
            if (event == null) return@setOnTouchListener true

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownX = event.x
                    touchDownY = event.y
                }

                MotionEvent.ACTION_UP -> {
                    // A touch that went down at exactly x 0 or y 0, or before any ACTION_DOWN,
                    // never counts as a swipe.
                    if (touchDownX > 0 && touchDownY > 0) {
                        val deltaX = abs(touchDownX - event.x)
                        val deltaY = abs(touchDownY - event.y)
                        // Straight-line distance in pixels. Example: down (200, 300), up (260,
                        // 380) gives 60 and 80, so 100, which is not above the limit and does not
                        // dismiss.
                        val total = hypot(deltaX, deltaY)
                        if (total > SWIPE_DISMISS_MIN_PX) {
                            onClose()
                        }
                    }
                }
            }

            true
        }
    }

    /**
     * Makes the view visible at once and calls onClose after the given seconds unless closed is
     * set by then; 5 seconds waits 5000 ms, and 0 calls it on the next dispatch.
     */
    private fun scheduleAutoDismiss(view: View, seconds: Int, onClose: () -> Unit) {
        markVisible()
        view.visibility = View.VISIBLE
        hideRunnable = Runnable { hideAnimated(view) }
        CoroutineScope(mainDispatcher).launch {
            delay(1000L * seconds)
            if (!closed) onClose()
        }
    }

    /**
     * Slides the view right by the full screen width over HIDE_ANIM_MS, then removes it in the end
     * action.
     */
    private fun hideAnimated(view: View) {
        if (!visible) return
        hideRunnable?.let { view.removeCallbacks(it) }
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels.toFloat()
        view.animate()
            .translationX(screenWidth)
            .setDuration(HIDE_ANIM_MS)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction { removeAfterHide(view) }
            .start()
    }

    /**
     * Clearing busy last is what lets the next show cycle start once this view has left the
     * hierarchy.
     */
    private fun removeAfterHide(view: View) {
        view.visibility = View.GONE
        markIdle()
        (view.parent as ViewGroup).removeView(view)
        busy.set(false)
    }

    /**
     * Same gate and load as the monitor subscriber, used from attach and onActivityResumed with
     * the monitor's current state.
     */
    internal suspend fun showIfEligible(breath: BreathState) {
        if (breath.app.type != AppStateMonitor.State.StateType.FOREGROUND || !breath.network.isConnected) {
            withContext(mainDispatcher) { markIdle() }
            return
        }
        if (paused.get()) {
            return
        }
        if (busy.getAndSet(true)) {
            return
        }
        val offers = loadEligibleOffers()
        if (offers.isEmpty()) {
            busy.set(false)
            return
        }
        withContext(mainDispatcher) {
            logger.debug { "OnlineOpportunity: started activity: $activity" }
            OnlineOpportunityTask(this@ChaserAdManager, offers).execute()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}

    /**
     * Clears paused before re-checking, because showIfEligible returns early while paused is set.
     */
    override fun onActivityResumed(activity: Activity) {
        paused.set(false)
        CoroutineScope(ioDispatcher).launch {
            showIfEligible(breathMonitor.currentState)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        paused.set(true)
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * Builds the chaser inside the activity's decor view, fills in text and icon, and hands its
     * visibility to scheduleAutoDismiss.
     */
    @VisibleForTesting
    internal fun showChaser(
        activity: Activity,
        product: String,
        pricing: String,
        ctaText: String,
        bitmap: ImageBitmap?,
        isLoadingFlow: StateFlow<Boolean>,
        autoDismissTimeSeconds: Int,
        onClick: () -> Unit,
        onClose: () -> Unit,
    ) {
        val rootLayout = activity.window.decorView.rootView as ViewGroup
        val layoutInflater = LayoutInflater.from(activity)
        // With attachToRoot true, inflate returns rootLayout itself, so the lookups below search
        // the whole window tree.
        val chaserView =
            layoutInflater.inflate(R.layout.tormera_chaser_view, rootLayout, true)

        chaserView.findViewById<TextView>(R.id.pg_chaser_product_name_tv)!!.text = product
        chaserView.findViewById<TextView>(R.id.pg_chaser_description_tv)!!.text = pricing

        val iconIv = chaserView.findViewById<ImageView>(R.id.pg_chaser_product_icon_iv)!!
        // With no bitmap given, the bundled reward drawable is used as the icon.
        iconIv.setImageBitmap(
            bitmap?.asAndroidBitmap()
                ?: ResourcesCompat.getDrawable(activity.resources, R.drawable.reward, null)!!
                    .toBitmap()
        )
        iconIv.clipToOutline = true

        val ctaTv = chaserView.findViewById<TextView>(R.id.pg_chaser_cta_tv)!!
        ctaTv.text = ctaText

        val progressPb =
            chaserView.findViewById<ProgressBar>(R.id.pg_chaser_cta_pb)!!

        val ctaFl = chaserView.findViewById<FrameLayout>(R.id.pg_chaser_cta_fl)!!
        // Example: "Buy" (3 characters) gets the short width and "Claim" (5) gets the long one.
        val widthRes = if (ctaText.length > 3)
            R.dimen.chaser_ad_view_long_button_width
        else
            R.dimen.chaser_ad_view_short_button_width
        ctaFl.layoutParams = LinearLayout.LayoutParams(
            ctaFl.resources.getDimensionPixelSize(widthRes),
            ctaFl.resources.getDimensionPixelSize(R.dimen.chaser_ad_view_button_height)
        )
        ctaFl.setOnClickListener { onClick.invoke() }
        chaserView.findViewById<ImageView>(R.id.pg_chaser_close_iv)!!
            .setOnClickListener { onClose.invoke() }

        // StateFlow replays its current value to each new collector; drop(1) skips that first
        // value, so the layout's initial CTA and spinner visibility stand until the value changes.
        val loadingJob = CoroutineScope(ioDispatcher).launch {
            isLoadingFlow
                .drop(1)
                .collect { loading ->
                    withContext(mainDispatcher) {
                        // Swap the CTA label for the progress indicator while loading.
                        ctaTv.visibility = if (loading) View.INVISIBLE else View.VISIBLE
                        progressPb.visibility = if (loading) View.VISIBLE else View.INVISIBLE
                    }
                }
        }

        val root = chaserView.findViewById<ViewGroup>(R.id.pg_chaser_root_view)!!
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            // Collecting a StateFlow never completes on its own, so the job is cancelled when the
            // view leaves the window.
            override fun onViewDetachedFromWindow(v: View) {
                loadingJob.cancel()
            }
        })
        // Starts hidden; scheduleAutoDismiss makes it visible once the swipe handler is in place.
        root.visibility = View.INVISIBLE
        attachSwipeDismiss(root, onClose)

        scheduleAutoDismiss(root, autoDismissTimeSeconds, onClose)
    }

    companion object {
        /**
         * Raw pixels, compared directly with MotionEvent coordinates, with no density scaling.
         */
        private const val SWIPE_DISMISS_MIN_PX = 100f
        private const val HIDE_ANIM_MS = 300L
    }
}
