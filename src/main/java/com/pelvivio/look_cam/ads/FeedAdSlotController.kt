/*
 * Drives one ADP feed ad for whichever container is currently bound. init creates the ADPFeedAd
 * and its listener. refreshForConsent requests a load once the SDK is ready and consent allows it.
 * The listener's onAdLoaded stores the returned view and attaches it to the bound container. A
 * no-fill failure schedules a forced reload on the main looper, with a doubling delay, but only
 * while the slot is resumed and bound. Every public entry point hides the slot and returns early
 * unless oemId equals OEM_LOOKCAM.
 */
package com.pelvivio.look_cam.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.adp.sdk.ADP
import com.adp.sdk.ADPFeedAd
import com.adp.sdk.ADPFeedAdView
import com.adp.sdk.dto.AdError
import com.pelvivio.look_cam.common.log.Logger
import java.util.Locale

/**
 * 共通のフィード広告制御ロジック。
 */
class FeedAdSlotController(
    private val activity: Activity,
    private val logger: Logger,
    private val consentManager: ConsentManager,
    private val oemId: Int,
    private val config: FeedAdSlotConfig,
) {
    /**
     * Only one container is held at a time; bind overwrites it, and the ad view follows the latest
     * one.
     */
    private var container: ViewGroup? = null
    private var onVisibilityChanged: ((Boolean) -> Unit)? = null
    private var feedAd: ADPFeedAd? = null
    private var currentFeedAdView: ADPFeedAdView? = null
    /**
     * Set when a load is requested and cleared when it fails or consent is lost; together with a
     * current view it blocks non-forced requests.
     */
    private var hasRequestedFeedAd = false
    /**
     * True only while loadAd is in flight; cleared by either listener outcome, by onDestroy and by
     * a forced reload.
     */
    private var isLoadingFeedAd = false
    /**
     * Set on each successful load so that render() runs once, on the first attach after that load.
     */
    private var pendingRender = false
    /**
     * Follows onResume/onPause; the no-fill retry is scheduled and run only while this is true.
     */
    private var isResumed = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private var noFillRetryRunnable: Runnable? = null
    /**
     * Index passed to computeNoFillRetryDelayMs; reset to 0 on a successful load and in onDestroy.
     */
    private var noFillRetryAttempt = 0
    private var hasLoggedEnvironment = false

    fun bind(
        container: ViewGroup,
        onVisibilityChanged: ((Boolean) -> Unit)? = null,
    ) {
        // 保持中の feedAdView を新しい container に再 attach できる
        this.container = container
        this.onVisibilityChanged = onVisibilityChanged
        // The container is stored before the enabled check so that hideContainer can hide it.
        // Binding never requests a load; it only reattaches a view that is already loaded, so
        // callers use ensureDisplayedOrLoad or onResume to start a load.
        if (!isEnabled()) {
            hideContainer()
            return
        }
        attachCurrentAdViewIfNeeded()
    }

    /**
     * @param container 指定されたバインドと一致するときのみ解除
     */
    fun unbind(container: ViewGroup? = null) {
        // A null argument always unbinds. A non-null one that is not the bound container is
        // ignored, so one screen cannot clear another's binding. removeAllViews detaches the ad
        // view but keeps it, so a later bind can reattach it.
        if (container != null && this.container != container) return
        cancelNoFillRetry()
        this.container?.removeAllViews()
        this.container = null
        this.onVisibilityChanged = null
    }

    fun init() {
        if (!isEnabled()) {
            hideContainer()
            return
        }
        // Calling init twice keeps the existing ADPFeedAd and listener.
        if (feedAd != null) return
        val adView = ADPFeedAd(
            activity,
            config.adUnitId,
            object : ADPFeedAd.AdViewListener {
                override fun onAdLoaded(feedAdView: ADPFeedAdView) {
                    logger.d(config.tag, "feed ad loaded")
                    logAdViewMetricsWhenReady(feedAdView, "loaded")
                    // A successful load ends the backoff, so the next no-fill starts again at the
                    // base delay.
                    cancelNoFillRetry()
                    noFillRetryAttempt = 0
                    // 古いビューがリークしないよう、前回ロード分を破棄してから差し替える。
                    clearCurrentAdView(destroy = true)
                    currentFeedAdView = feedAdView
                    hasRequestedFeedAd = true
                    isLoadingFeedAd = false
                    pendingRender = true
                    // UI にattach できるときだけ render() を呼ぶ。
                    attachCurrentAdViewIfNeeded()
                }

                override fun onAdFailed(error: AdError) {
                    logger.w(
                        config.tag,
                        "feed ad failed: code=${error.code} message=${error.message} consentReady=${consentManager.canRequestAds()} adpInitSuccess=${ADP.isInitSuccess()}",
                    )
                    // Clearing both flags lets the next non-forced request go ahead.
                    // isLoadingFeedAd must be false here, because scheduleNoFillRetry refuses to
                    // schedule while a load is in flight.
                    hasRequestedFeedAd = false
                    isLoadingFeedAd = false
                    hideContainer()
                    // Only the configured no-fill code schedules a retry; any other error cancels
                    // a pending one.
                    if (config.enableNoFillRetry && error.code == AD_ERROR_NO_FILL) {
                        scheduleNoFillRetry()
                    } else {
                        cancelNoFillRetry()
                    }
                }

                override fun onAdClicked(feedAdView: ADPFeedAdView) {
                    logger.d(config.tag, "feed ad clicked")
                }

                override fun onAdClose(feedAdView: ADPFeedAdView) {
                    logger.d(config.tag, "feed ad closed")
                    // 広告を閉じたら UI から切り離して枠を隠す。
                    // 次のロード/リフレッシュで新しい ADPFeedAdView を受け取れるようにクリアする。
                    clearCurrentAdView(destroy = true)
                    hideContainer()
                }

                override fun onAdOpen(feedAdView: ADPFeedAdView) {
                    logger.d(config.tag, "feed ad opened")
                    logAdViewMetricsWhenReady(feedAdView, "opened")
                }
            },
        )
        feedAd = adView
    }

    fun onResume(owner: ViewGroup? = null) {
        // Identity check: a resume aimed at a container other than the bound one is ignored, and
        // null resumes unconditionally.
        if (owner != null && container !== owner) return
        isResumed = true
        feedAd?.onResume()
        // 既存の adView があれば再 attach し、なければロードする。
        ensureDisplayedOrLoad()
    }

    fun onPause(owner: ViewGroup? = null) {
        if (owner != null && container !== owner) return
        // Cancelling here means a pending retry never fires while paused, and a no-fill during a
        // pause is not rescheduled.
        isResumed = false
        cancelNoFillRetry()
        feedAd?.onPause()
    }

    fun onDestroy() {
        // bind をクリアする前に retry 状態をリセットする。
        isResumed = false
        cancelNoFillRetry()
        noFillRetryAttempt = 0
        isLoadingFeedAd = false
        pendingRender = false
        // Cleared before the container is set to GONE, so no visibility callback fires during
        // teardown.
        onVisibilityChanged = null

        // ネイティブリソースのリークを避けるため、adView を破棄する。
        clearCurrentAdView(destroy = true)
        container?.removeAllViews()
        container?.visibility = View.GONE

        // After this, feedAd is null, so refreshForConsent returns early until init is called
        // again.
        feedAd?.release()
        feedAd = null
        container = null
    }

    /**
     * container が割り当てられている場合に、
     * 既存 adView を再利用するか、新規リクエストを開始する。
     */
    fun ensureDisplayedOrLoad() {
        if (!isEnabled()) {
            hideContainer()
            return
        }
        // 読み込み済みの adView を container に attach できた場合はリクエストしない。
        if (attachCurrentAdViewIfNeeded()) {
            logger.d(config.tag, "skip feed ad request because current ad view already attached")
            return
        }
        // When no container is bound or no view is loaded, this falls through to a non-forced
        // request, which its own guards may still skip.
        refreshForConsent(forceReload = false)
    }

    fun refreshForConsent(forceReload: Boolean) {
        if (!isEnabled()) {
            hideContainer()
            return
        }
        // Without init there is nothing to load, so the call does nothing.
        val adView = feedAd ?: return
        // Runs before the readiness check, so the environment is logged even when the request is
        // then skipped.
        logEnvironmentOnce()
        if (!AdsPlusInitializer.isReady()) {
            logger.d(config.tag, "skip feed ad request because AdsPlus init not ready. adpInitSuccess=${ADP.isInitSuccess()}")
            return
        }
        if (!consentManager.canRequestAds()) {
            // 同意が得られるまで広告ビューを破棄して枠を隠す。
            clearCurrentAdView(destroy = true)
            hasRequestedFeedAd = false
            isLoadingFeedAd = false
            hideContainer()
            logger.d(config.tag, "skip feed ad request until consent is available")
            return
        }
        // The consent check above also runs for a forced reload, so a forced reload never loads
        // without consent.
        if (!forceReload && hasRequestedFeedAd && currentFeedAdView != null) {
            logger.d(config.tag, "skip duplicate feed ad request")
            return
        }
        if (!forceReload && isLoadingFeedAd) {
            logger.d(config.tag, "skip duplicate feed ad request while previous load in-flight")
            return
        }
        if (forceReload) {
            // 再リクエストの前に現在の広告ビューを破棄して状態をリセットする。
            clearCurrentAdView(destroy = true)
            hasRequestedFeedAd = false
            isLoadingFeedAd = false
        }
        logger.d(config.tag, "request feed ad. forceReload=$forceReload consentReady=${consentManager.canRequestAds()} adpInitSuccess=${ADP.isInitSuccess()}")
        // A direct request replaces any scheduled retry, so two loads are not started.
        cancelNoFillRetry()
        hasRequestedFeedAd = true
        isLoadingFeedAd = true
        adView.loadAd()
    }

    private fun scheduleNoFillRetry() {
        // Each guard matches a condition the eventual refreshForConsent needs. If any guard fails,
        // no retry is scheduled and the slot stays hidden until another call requests a load.
        if (!isResumed) return
        if (container == null) return
        if (!isEnabled() || !AdsPlusInitializer.isReady() || !consentManager.canRequestAds()) return
        if (isLoadingFeedAd) return
        if (feedAd == null) return

        // The delay uses the count before it is incremented, so the first retry waits 5 s and the
        // logged attempt number starts at 1.
        val delayMs = computeNoFillRetryDelayMs(noFillRetryAttempt)
        noFillRetryAttempt += 1

        cancelNoFillRetry()
        noFillRetryRunnable = Runnable {
            noFillRetryRunnable = null
            // The conditions are checked again when the runnable fires, because a pause or unbind
            // may have happened during the delay. The runnable nulls its own reference first, so a
            // later cancelNoFillRetry does not try to remove a callback that has already run.
            if (!isResumed) return@Runnable
            if (container == null) return@Runnable
            refreshForConsent(forceReload = true)
        }
        logger.d(config.tag, "schedule feed ad retry (no fill). attempt=$noFillRetryAttempt delayMs=$delayMs")
        mainHandler.postDelayed(checkNotNull(noFillRetryRunnable), delayMs)
    }

    private fun computeNoFillRetryDelayMs(attempt: Int): Long {
        // 短い遅延から開始し、上限まで倍々にバックオフする。
        val capped = attempt.coerceAtMost(30)
        var delay = NO_FILL_RETRY_BASE_DELAY_MS
        repeat(capped) {
            if (delay >= NO_FILL_RETRY_MAX_DELAY_MS) return NO_FILL_RETRY_MAX_DELAY_MS
            delay = (delay * 2).coerceAtMost(NO_FILL_RETRY_MAX_DELAY_MS)
        }
        return delay
    }

    private fun cancelNoFillRetry() {
        val runnable = noFillRetryRunnable ?: return
        mainHandler.removeCallbacks(runnable)
        noFillRetryRunnable = null
    }

    private fun attachCurrentAdViewIfNeeded(): Boolean {
        // Returns true only when a container is bound and a loaded view was attached. With no
        // container it returns false without touching any view; with a container but no view it
        // hides the slot.
        val viewContainer = container ?: return false
        val adView = currentFeedAdView
        if (adView == null) {
            hideContainer()
            return false
        }

        // 前の UI ツリーにまだ接続されている場合は、再び接続する前に削除する。
        val parent = adView.parent as? ViewGroup
        if (parent != null && parent !== viewContainer) {
            parent.removeView(adView)
        }

        // 現在の container の子として接続されていなければ付け替える。
        if (adView.parent !== viewContainer || viewContainer.childCount == 0) {
            viewContainer.removeAllViews()
            viewContainer.addView(adView)
        }
        // Visibility and the callback are updated on every successful attach, even when the view
        // was already in place.
        viewContainer.visibility = View.VISIBLE
        onVisibilityChanged?.invoke(true)

        logAdViewMetricsWhenReady(adView, "attached")

        // ロード直後の初回 attach 時のみ render() を呼ぶ。
        if (pendingRender) {
            pendingRender = false
            adView.render()
            logAdViewMetricsWhenReady(adView, "rendered")
        }
        return true
    }

    private fun hideContainer() {
        // removeAllViews detaches the ad view without destroying it, so currentFeedAdView survives
        // a hide and a later attach can reuse it. With no container, only the callback runs.
        container?.removeAllViews()
        container?.visibility = View.GONE
        onVisibilityChanged?.invoke(false)
    }

    private fun clearCurrentAdView(destroy: Boolean) {
        // Passing destroy = false detaches and forgets the view without releasing it; every call
        // shown here passes true.
        val adView = currentFeedAdView ?: return
        // 常に UI ツリーから切り離す。
        (adView.parent as? ViewGroup)?.removeView(adView)
        // destroy 指定時はネイティブリソースを解放する。
        if (destroy) {
            adView.destroy()
        }
        currentFeedAdView = null
    }

    /**
     * Gates every public entry point.
     */
    private fun isEnabled(): Boolean = oemId == OEM_LOOKCAM

    private fun logEnvironmentOnce() {
        // Logs at most once per controller instance, and only when the config enables it.
        if (!config.logEnvironment || hasLoggedEnvironment) return
        hasLoggedEnvironment = true

        val packageName = activity.packageName
        val pangle = isClassPresent(PANGLE_ADAPTER_CLASS)
        val mintegral = isClassPresent(MINTEGRAL_ADAPTER_CLASS)
        logger.i(
            config.tag,
            "ads env: pkg=$packageName adUnitId=${config.adUnitId} adpVersion=4.2.6.1 adpInitSuccess=${ADP.isInitSuccess()} pangleAdapter=$pangle mintegralAdapter=$mintegral",
        )
    }

    private fun isClassPresent(className: String): Boolean {
        // Class.forName throws when the class is not on the classpath, and runCatching turns that
        // into false.
        return runCatching { Class.forName(className) }.isSuccess
    }

    /**
     * メトリクスを即時に記録し、サイズが未確定なら最初のレイアウト完了後にも記録する。
     */
    private fun logAdViewMetricsWhenReady(adView: ADPFeedAdView, stage: String) {
        logAdViewMetrics(adView, stage)
        // Each call that finds the view not yet laid out adds its own listener. That listener
        // removes itself after the first layout with positive width and height.
        if (adView.width > 0 && adView.height > 0) return

        adView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                if (v.width <= 0 || v.height <= 0) return
                v.removeOnLayoutChangeListener(this)
                logAdViewMetrics(adView, "$stage-laidOut")
            }
        })
    }

    private fun logAdViewMetrics(adView: ADPFeedAdView, stage: String) {
        val width = adView.width
        val height = adView.height
        val measuredWidth = adView.measuredWidth
        val measuredHeight = adView.measuredHeight
        // Missing layout params are reported as WRAP_CONTENT.
        val layoutWidth = adView.layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT
        val layoutHeight = adView.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        // Prefers the laid-out size, then the measured size. For example, 320x100 gives ratio
        // 3.2000; when neither size is positive, the text is unknown.
        val ratio = when {
            width > 0 && height > 0 -> width.toFloat() / height.toFloat()
            measuredWidth > 0 && measuredHeight > 0 -> measuredWidth.toFloat() / measuredHeight.toFloat()
            else -> null
        }
        val ratioText = ratio?.let { String.format(Locale.getDefault(), "%.4f", it) } ?: "unknown"
        val containerWidth = container?.width ?: 0
        val containerHeight = container?.height ?: 0
        logger.i(
            config.tag,
            "feed ad metrics stage=$stage view=${width}x$height measured=${measuredWidth}x$measuredHeight layout=${layoutWidth}x$layoutHeight ratio=$ratioText container=${containerWidth}x$containerHeight",
        )
    }

    private companion object {
        private const val OEM_LOOKCAM = 1
        /**
         * Compared as a string against AdError.code in onAdFailed.
         */
        private const val AD_ERROR_NO_FILL = "3"
        private const val NO_FILL_RETRY_BASE_DELAY_MS = 5_000L
        private const val NO_FILL_RETRY_MAX_DELAY_MS = 5 * 60_000L
        private const val PANGLE_ADAPTER_CLASS = "com.google.ads.mediation.pangle.PangleMediationAdapter"
        private const val MINTEGRAL_ADAPTER_CLASS = "com.google.ads.mediation.mintegral.MintegralMediationAdapter"
    }
}
