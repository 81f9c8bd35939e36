/*
 * Shows a device's cloud service order history as a list of cards, with a spinner while loading
 * and an error text with a retry button on failure. The result and a retry counter are remembered
 * per route.entryToken, so a new entry to the route starts again from a fresh load. A
 * LaunchedEffect keyed by device and counter does the fetch through
 * ServiceLocator.cloudRepository. The first fetch uses the load call, and each retry uses the
 * refresh call. CloudOrderCard draws one order: paid orders show their service period, unpaid ones
 * a warning line instead.
 */
package com.pelvivio.look_cam.ui.cloud.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudHistoryRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.repository.cloud.CloudServiceOrder

/** The device's cloud plan orders, newest first, as the server lists them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudHistoryRouteEntry(
    route: CloudHistoryRoute,
    state: LookCamNavigationState,
    onBack: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    // Needed to turn an error's UiText into a string.
    val context = LocalContext.current
    // Null means a fetch is in progress.
    var result by remember(route.entryToken) { mutableStateOf<AppResult<List<CloudServiceOrder>>?>(null) }
    // Zero only for the first fetch; each retry raises it by one and restarts the effect.
    var attempt by remember(route.entryToken) { mutableIntStateOf(0) }
    // Re-runs whenever the device or the retry count changes; a restart cancels the fetch still
    // running.
    LaunchedEffect(route.deviceId, attempt) {
        // Reset first so the spinner shows again during a retry.
        result = null
        // Example: on entry attempt is 0 and loadCloudServiceHistory runs; after one tap on retry
        // it is 1, so refreshCloudServiceHistory runs.
        result = if (attempt == 0) {
            ServiceLocator.cloudRepository.loadCloudServiceHistory(route.deviceId)
        } else {
            ServiceLocator.cloudRepository.refreshCloudServiceHistory(route.deviceId)
        }
    }
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.cloud_history_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Copied to a local value so the branches can smart-cast it.
            when (val current = result) {
                null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is AppResult.Error -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(current.message.asString(context))
                    // Raising the counter re-keys the LaunchedEffect, which starts a new fetch.
                    TextButton(onClick = { attempt++ }) { Text(stringResource(R.string.global_retry)) }
                }
                is AppResult.Success -> if (current.data.isEmpty()) {
                    // A successful but empty answer gets its own message instead of an empty list.
                    Text(stringResource(R.string.cloud_history_empty), Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize().padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Rows are keyed by orderId, which must be unique within the list, since
                        // LazyColumn rejects duplicate keys.
                        items(current.data, key = { it.orderId }) { order -> CloudOrderCard(order) }
                    }
                }
            }
        }
    }
}

/**
 * Draws one order as a card: the service name, then order id and price, then creation time, then
 * either the service period or the unpaid notice.
 */
@Composable
private fun CloudOrderCard(order: CloudServiceOrder) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(order.serviceName, style = MaterialTheme.typography.titleSmall)
            // The order id and price are passed to the format string as given, with no formatting
            // here.
            Text(stringResource(R.string.cloud_history_order_format, order.orderId, order.price))
            Text(stringResource(R.string.cloud_history_time_format, order.createTime))
            // The begin and end times are shown only for paid orders; an unpaid order shows the
            // unpaid text in the error color instead.
            if (order.isPaid) {
                Text(stringResource(R.string.cloud_history_period_format, order.beginTime, order.endTime))
            } else {
                Text(stringResource(R.string.cloud_buy_unpaid), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
