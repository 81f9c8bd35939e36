package com.pelvivio.look_cam.ui.compose.interop

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.navigation.LookCamRoute
import kotlin.reflect.KClass

/** The activity that hosts every screen. */
@Composable
fun rememberMainActivity(): MainActivity {
    val activity = LocalActivity.current
    return remember(activity) { activity as MainActivity }
}

/** A view model shared by every screen of the activity. */
@Composable
inline fun <reified VM : ViewModel> rememberMainActivityViewModel(factory: ViewModelProvider.Factory): VM {
    val activity = rememberMainActivity()
    return remember(activity, factory) { ViewModelProvider(activity, factory)[VM::class.java] }
}

/**
 * A view model kept in [route]'s own store: it lives as long as the route's entry stays in its
 * tab's stack, across tab switches. [key] tells several view models of one entry apart.
 */
@Composable
inline fun <reified VM : ViewModel> rememberRouteViewModel(
    route: LookCamRoute,
    key: String,
    factory: ViewModelProvider.Factory,
): VM {
    val activity = rememberMainActivity()
    return remember(activity, route.entryToken, key) { routeViewModel(activity, route, key, factory, VM::class) }
}

@PublishedApi
internal fun <VM : ViewModel> routeViewModel(
    activity: MainActivity,
    route: LookCamRoute,
    key: String,
    factory: ViewModelProvider.Factory,
    type: KClass<VM>,
): VM {
    val store = activity.requireLookCamNavigator().state.routeViewModelStore(route)
    return ViewModelProvider.create(store, factory)[key, type]
}
