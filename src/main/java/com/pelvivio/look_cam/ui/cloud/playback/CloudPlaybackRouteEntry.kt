/*
 * Shows one device's recorded segments for a chosen day and opens a segment in the cloud video
 * player. The day, the load result and an attempt counter are composition state. A
 * `LaunchedEffect` keyed on device, day and attempt loads the list through the cloud repository.
 * The date picker and the retry button change those keys, and so start a new load. Tapping a
 * segment fetches signed URLs for its start time. An empty or failed answer becomes a toast;
 * otherwise an `OpenCloudVideoPlayer` event is sent carrying the URLs and their durations in the
 * same order.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import android.app.DatePickerDialog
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
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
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
import com.pelvivio.look_cam.navigation.CloudPlaybackRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.repository.cloud.CloudRulerSegment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Timeline playback of one day: the day's recorded spans (the ruler); a span plays from its start
 * through the signed URLs of that recording and the rest of the day, one after another.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudPlaybackRouteEntry(
    route: CloudPlaybackRoute,
    state: LookCamNavigationState,
    onBack: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    // The context is used to show the date picker, to resolve error and string texts, and to build
    // toast messages.
    val context = LocalContext.current
    // Playback lookups run in this composition-bound scope, so they are cancelled if the entry
    // leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // Defaults to today as yyyy-MM-dd. `Locale.US` keeps the digits ASCII whatever the device
    // locale. Keying on `entryToken` resets the day for a new entry, while saving keeps it across
    // recreation.
    var day by rememberSaveable(route.entryToken) {
        mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
    }
    // A null result means loading. It is only remembered, not saved, so a recreated screen loads
    // the list again.
    var result by remember(route.entryToken) { mutableStateOf<AppResult<List<CloudRulerSegment>>?>(null) }
    // Zero means a plain load for the current day; each retry increments it to force a refresh.
    var attempt by remember(route.entryToken) { mutableIntStateOf(0) }
    // Changing any key cancels the running load and starts a new one for the new values.
    LaunchedEffect(route.deviceId, day, attempt) {
        // Cleared first so the spinner shows during every reload, not the previous day's list or
        // error.
        result = null
        // Trace: on first open attempt is 0, so `loadCloudRuler` runs. A retry makes it 1, so
        // `refreshCloudRuler` runs. Picking a date sets it back to 0, so the new day uses
        // `loadCloudRuler` again.
        result = if (attempt == 0) {
            ServiceLocator.cloudRepository.loadCloudRuler(route.deviceId, day)
        } else {
            ServiceLocator.cloudRepository.refreshCloudRuler(route.deviceId, day)
        }
    }

    // Playback starts at the segment's `beginTime`. The repository returns the recording pieces
    // from that point on.
    fun play(segment: CloudRulerSegment) {
        scope.launch {
            when (val signed = ServiceLocator.cloudRepository.loadCloudPlaybackSignedUrls(route.deviceId, segment.beginTime)) {
                is AppResult.Success -> if (signed.data.isEmpty()) {
                    ServiceLocator.toaster.show(context.getString(R.string.cloud_playback_error_no_source))
                } else {
                    // URLs and durations are mapped from the same list, so index i of one pairs
                    // with index i of the other. The title is the segment's begin time, and the
                    // display name is left blank.
                    onUiEvent(
                        UiEvent.OpenCloudVideoPlayer(
                            tabOwner = route.topLevelTab.toUiEventOwner(),
                            deviceId = route.deviceId,
                            deviceDisplayName = "",
                            titleText = segment.beginTime,
                            urlList = signed.data.map { it.url },
                            playlistItemDurationsMs = signed.data.map { it.durationMs },
                        ),
                    )
                }
                is AppResult.Error -> ServiceLocator.toaster.show(signed.message.asString(context))
            }
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(day) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
                actions = {
                    IconButton(
                        onClick = {
                            val calendar = Calendar.getInstance()
                            DatePickerDialog(
                                context,
                                { _, year, month, dayOfMonth ->
                                    day = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth)
                                    // The picker's month is zero-based, hence the +1 above. The
                                    // dialog opens on today, not on the shown day. Resetting
                                    // attempt makes the new day use the plain load.
                                    attempt = 0
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH),
                            ).show()
                        },
                    ) { Icon(Icons.Filled.DateRange, contentDescription = stringResource(R.string.cloud_files_date_action)) }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Copied into a local so the smart casts below hold on one snapshot of the state.
            when (val current = result) {
                null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                is AppResult.Error -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(current.message.asString(context))
                    // Incrementing attempt re-runs the effect with refresh instead of load.
                    TextButton(onClick = { attempt++ }) { Text(stringResource(R.string.global_retry)) }
                }
                is AppResult.Success -> if (current.data.isEmpty()) {
                    // A loaded but empty day shows the empty message rather than an empty list.
                    Text(stringResource(R.string.state_cloud_files_empty_message), Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(
                        Modifier.fillMaxSize().padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Lazy list keys must be unique. Rows are keyed by begin time, which keeps
                        // each row's identity across reloads.
                        items(current.data, key = { it.beginTime }) { segment ->
                            Card(onClick = { play(segment) }, modifier = Modifier.fillMaxWidth()) {
                                // Only the part of the end time after its first space is shown, so
                                // an end of the form "date time" shows just the time. If there is
                                // no space, the whole string is kept.
                                Text(
                                    stringResource(R.string.cloud_playback_segment_format, segment.beginTime, segment.endTime.substringAfter(' ')),
                                    Modifier.padding(16.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps the route's top-level tab to the event owner one to one. The `when` has no `else`, so each
 * new tab needs a case here.
 */
private fun LookCamTopLevelTab.toUiEventOwner(): UiEvent.TopLevelTabOwner = when (this) {
    LookCamTopLevelTab.Device -> UiEvent.TopLevelTabOwner.DEVICE
    LookCamTopLevelTab.Photos -> UiEvent.TopLevelTabOwner.PHOTOS
    LookCamTopLevelTab.Videos -> UiEvent.TopLevelTabOwner.VIDEOS
    LookCamTopLevelTab.Message -> UiEvent.TopLevelTabOwner.MESSAGE
    LookCamTopLevelTab.More -> UiEvent.TopLevelTabOwner.MORE
}
