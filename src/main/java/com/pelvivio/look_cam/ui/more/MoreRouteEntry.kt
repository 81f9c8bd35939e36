/*
 * Hosts the More tab as a composable route entry: it resolves a MoreViewModel from a view model
 * store scoped to this route, collects its UI state and one-off events, and passes them with
 * navigation callbacks to MoreScreen. The promo ad binder lives in remembered state keyed by the
 * entry token, is created on the first bind and is cleared when the legacy view lifecycle
 * disposes. When consent gathering finishes, and again on the first ads-initialization event, the
 * current binder, if any, is asked to refresh for consent.
 */
package com.pelvivio.look_cam.ui.more

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ads.AboutPromoAdBinder
import com.pelvivio.look_cam.ads.AdsPlusInitializer
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AboutRoute
import com.pelvivio.look_cam.navigation.LanguageRoute
import com.pelvivio.look_cam.navigation.LogCompassRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.MoreHomeRoute
import com.pelvivio.look_cam.navigation.PrivacyRoute
import com.pelvivio.look_cam.navigation.WebViewRoute
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.more.language.LanguageOptions
import kotlinx.coroutines.flow.take

@Composable
fun MoreRouteEntry(
    route: MoreHomeRoute,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    val activity: MainActivity = rememberMainActivity()
    val ctx = LocalContext.current
    // Recomputed only when the activity or the entry token changes; the store comes from the
    // navigator state for this particular route.
    val viewModelStoreOwner = remember(activity, route.entryToken) {
        activity.requireLookCamNavigator()
            .state
            .routeViewModelStore(route)
    }
    val entryToken = route.entryToken
    // Created on every composition; the view model below is re-resolved when it changes.
    val factory = MoreViewModel.Factory(
        deviceRepository = ServiceLocator.deviceRepository,
        mediaOperatePrefs = ServiceLocator.mediaOperatePrefs,
        selectionStore = ServiceLocator.sharedDeviceSelectionStore,
        pushCoordinator = ServiceLocator.pushCoordinatorOrNull,
    )
    val model = remember(viewModelStoreOwner, entryToken, factory) {
        val provider = ViewModelProvider.create(
            store = viewModelStoreOwner,
            factory = factory,
        )
        // A null or blank token uses the default class key, so such entries in the same store
        // share one instance; a non-blank token gives each entry its own keyed instance.
        if (entryToken.isNullOrBlank()) {
            provider[MoreViewModel::class]
        } else {
            provider[entryToken, MoreViewModel::class]
        }
    }
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // Keyed by the entry token so a new entry starts with no binder; null means nothing has been
    // bound yet or dispose has dropped it.
    val morePromoAdBinder = remember(entryToken) { mutableStateOf<AboutPromoAdBinder?>(null) }

    // One-off events from the view model are forwarded to the caller's handler, collected with
    // lifecycle awareness.
    model.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)
    LegacyViewLifecycleEffect(
        onEvent = { event: Lifecycle.Event ->
            if (event == Lifecycle.Event.ON_START) {
                // Runs on every ON_START of the legacy view lifecycle, so the cloud target is
                // re-read each time the screen starts again.
                model.refreshCloudTarget()
            }
        },
        onDispose = {
            morePromoAdBinder.value = null
        },
    )
    // Restarts when the entry token changes; both refreshes below are skipped if no binder has
    // been bound yet.
    LaunchedEffect(entryToken) {
        // A failed consent request is only logged; the binder refresh after it still runs.
        ServiceLocator.consentManager.gatherConsent(activity) { err ->
            if (err != null) {
                ServiceLocator.logger.w("Consent", "gatherConsent failed: ${err.message}", err)
            }
            morePromoAdBinder.value?.refreshForConsent(false)
        }
        // take(1) stops collecting after the first initialization event, so at most one event
        // triggers a refresh here.
        AdsPlusInitializer.initEvents.take(1).collect {
            morePromoAdBinder.value?.refreshForConsent(false)
        }
    }

    // Review, feedback, diagnostics, cloud promo and version long-press go to the view model, the
    // other rows navigate directly; tutorial and FAQ both open a WebViewRoute that keeps the
    // current top-level tab.
    MoreScreen(
        state = uiState,
        onAboutClick = {
            navigator.navigate(AboutRoute)
        },
        onLanguageClick = {
            navigator.navigate(LanguageRoute)
        },
        onVersionRowLongClick = model::onVersionRowLongPress,
        onTutorialClick = {
            navigator.navigate(
                WebViewRoute(
                    topLevelTab = route.topLevelTab,
                    titleResId = R.string.global_more_guide,
                    urlResId = R.string.camera_guide_url,
                ),
            )
        },
        onFaqClick = {
            navigator.navigate(
                WebViewRoute(
                    topLevelTab = route.topLevelTab,
                    titleResId = R.string.global_more_faq,
                    urlResId = R.string.faq_url,
                ),
            )
        },
        onPrivacyClick = {
            navigator.navigate(PrivacyRoute)
        },
        onReviewClick = model::onReviewClick,
        onFeedbackClick = model::onFeedbackClick,
        onAppLogsClick = {
            navigator.navigate(LogCompassRoute)
        },
        onPushDiagnosticsClick = model::onPushDiagnosticsClick,
        onCloudPromoClick = model::onCloudPromoClick,
        onPromoAdBind = { container ->
            val binder = morePromoAdBinder.value ?: activity.morePromoAdBinder().also {
                // The first bind asks the activity for a binder and stores it; later binds reuse
                // that one until dispose clears it.
                morePromoAdBinder.value = it
            }
            binder.bind(container, onVisibilityChanged = model::onAdVisibilityChanged)
        },
        onPromoAdResume = { it: ViewGroup -> morePromoAdBinder.value?.onResume(it) },
        onPromoAdPause = { it: ViewGroup -> morePromoAdBinder.value?.onPause(it) },
        onPromoAdDispose = { it: ViewGroup -> morePromoAdBinder.value?.unbind(it) },
        languageLabel = LanguageOptions.currentDisplayName(ctx),
    )
}
