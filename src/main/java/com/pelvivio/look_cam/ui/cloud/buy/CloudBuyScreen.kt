/*
 * Draws the cloud plan purchase page from a single CloudBuyUiState and passes every tap back
 * through the given callbacks, so it holds no state of its own. The page shows loading, error,
 * empty or content, in that order of priority. The content shows each section only when the
 * state's show flags allow it. While an order is being created, paid or checked, every choice and
 * the pay button are disabled. Once an order exists and nothing is running, a notice and a button
 * to check that order are shown.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudPayType

/**
 * The plan purchase page: record mode, alarm mode, cycle and plan as the view model offers them,
 * the pay channel, and the button that creates and pays the order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CloudBuyScreen(
    state: CloudBuyUiState,
    onBackClick: () -> Unit,
    onCheckOrderClick: () -> Unit,
    onRecordModeSelected: (CloudBuyRecordMode) -> Unit,
    onAlarmModeSelected: (CloudBuyAlarmMode) -> Unit,
    onCycleSelected: (Int) -> Unit,
    onServiceSelected: (String) -> Unit,
    onPayTypeClick: (CloudPayType) -> Unit,
    onPayClick: () -> Unit,
    onRetryClick: () -> Unit = {},
) {
    // The title comes from the state as UiText, so the view model decides the heading.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(state.title.text()) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Branches are checked in order: loading wins over error, and error wins over content.
            // Content is drawn only if the plan section or the picture section is shown.
            when {
                state.isLoading -> ComposableSingletonsCloudBuyScreenKt.lambda_289800045()
                state.isError -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // When the state carries no message, the generic refresh-failed text is shown.
                    Text(state.errorMessage?.text() ?: stringResource(R.string.global_refresh_failed))
                    // Retry calls onRetryClick, which defaults to a no-op when the caller passes
                    // nothing.
                    Button(onClick = onRetryClick) { Text(stringResource(R.string.global_retry)) }
                }
                !state.showServiceSection && !state.showPictureServiceSection ->
                    ComposableSingletonsCloudBuyScreenKt.lambda_1348734741()
                else -> CloudBuyContent(
                    state, onCheckOrderClick, onRecordModeSelected, onAlarmModeSelected, onCycleSelected,
                    onServiceSelected, onPayTypeClick, onPayClick,
                )
            }
        }
    }
}

/**
 * Lays out the sections of the purchase page from top to bottom. The same busy flag disables every
 * input in it.
 */
@Composable
private fun CloudBuyContent(
    state: CloudBuyUiState,
    onCheckOrderClick: () -> Unit,
    onRecordModeSelected: (CloudBuyRecordMode) -> Unit,
    onAlarmModeSelected: (CloudBuyAlarmMode) -> Unit,
    onCycleSelected: (Int) -> Unit,
    onServiceSelected: (String) -> Unit,
    onPayTypeClick: (CloudPayType) -> Unit,
    onPayClick: () -> Unit,
) {
    // Nothing may change while an order is created, paid or checked.
    val busy = state.isCreatingOrder || state.isExternalPaying || state.isCheckingOrder
    // The column scrolls, because all sections together can be taller than the screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A blank expiry text hides the line entirely instead of leaving an empty gap.
        val expire = state.expireDateText.text()
        if (expire.isNotBlank()) Text(expire, style = MaterialTheme.typography.bodyMedium)
        // Alarm recording is always offered in this section, while all-day recording depends on
        // showAllDayRecordOption.
        if (state.showRecordModeSection) {
            Section(stringResource(R.string.cloud_buy_record_mode)) {
                if (state.showAllDayRecordOption) {
                    Choice(stringResource(R.string.cloud_buy_record_all_day), state.recordMode == CloudBuyRecordMode.AllDay, !busy) {
                        onRecordModeSelected(CloudBuyRecordMode.AllDay)
                    }
                }
                Choice(stringResource(R.string.cloud_buy_record_alarm), state.recordMode == CloudBuyRecordMode.Alarm, !busy) {
                    onRecordModeSelected(CloudBuyRecordMode.Alarm)
                }
            }
        }
        // Alarm recording is always offered here; picture push appears only when
        // showAlarmPicturePushOption is set.
        if (state.showAlarmModeSection) {
            Section(stringResource(R.string.cloud_buy_alarm_mode)) {
                Choice(stringResource(R.string.cloud_buy_alarm_record), state.alarmMode == CloudBuyAlarmMode.AlarmRecord, !busy) {
                    onAlarmModeSelected(CloudBuyAlarmMode.AlarmRecord)
                }
                if (state.showAlarmPicturePushOption) {
                    Choice(stringResource(R.string.cloud_buy_picture_push), state.alarmMode == CloudBuyAlarmMode.PicturePush, !busy) {
                        onAlarmModeSelected(CloudBuyAlarmMode.PicturePush)
                    }
                }
            }
        }
        // Cycle chips send the number of days, not an index, so the view model matches cycles by
        // their day count.
        if (state.showCycleSection) {
            Section(stringResource(R.string.cloud_buy_cycle)) {
                state.cycleOptions.forEach { cycle ->
                    Choice(stringResource(R.string.cloud_buy_cycle_days_format, cycle.days), cycle.isSelected, !busy) {
                        onCycleSelected(cycle.days)
                    }
                }
            }
        }
        // Plans are selected by id through onServiceSelected. isSelected comes from the state, so
        // the view model decides which single plan is marked.
        if (state.showServiceSection) {
            Text(stringResource(R.string.cloud_buy_service), style = MaterialTheme.typography.titleSmall)
            state.serviceOptions.forEach { service ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = service.isSelected, onClick = { onServiceSelected(service.id) }, enabled = !busy)
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.cloud_buy_months_format, service.months))
                        // Only the part before the first space of expireText is shown, and a blank
                        // value shows no end-date line.
                        if (service.expireText.isNotBlank()) {
                            Text(
                                stringResource(R.string.cloud_buy_expire_header_format, shortDate(service.expireText)),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // The unit and price are joined with no space: a unit of "$" and a price of
                    // "9.99" gives "$9.99".
                    Text(state.priceUnit + service.price)
                }
            }
        }
        // Copied to a local val so the null check below can smart-cast it.
        val picture = state.pictureOption
        // The picture section needs both its flag and a non-null option; either one missing hides
        // it.
        if (state.showPictureServiceSection && picture != null) {
            Text(stringResource(R.string.cloud_buy_picture_push), style = MaterialTheme.typography.titleSmall)
            // Once the device has the service, a purchased notice replaces the price.
            Text(
                if (picture.purchased) stringResource(R.string.cloud_did_buy_push_picture) else state.priceUnit + picture.price,
            )
        }
        // Each pay channel is shown only when its flag is set. The radio that is on is the one
        // equal to state.payType.
        Text(stringResource(R.string.cloud_buy_pay_type), style = MaterialTheme.typography.titleSmall)
        if (state.showAliPay) PayTypeRow(stringResource(R.string.cloud_buy_pay_alipay), CloudPayType.AliPay, state, busy, onPayTypeClick)
        if (state.showWeixin) PayTypeRow(stringResource(R.string.cloud_buy_pay_weixin), CloudPayType.Weixin, state, busy, onPayTypeClick)
        if (state.showPayPal) PayTypeRow(stringResource(R.string.cloud_buy_pay_paypal), CloudPayType.PayPal, state, busy, onPayTypeClick)
        // The button needs both the view model's createButtonEnabled and no running order step.
        Button(
            onClick = onPayClick,
            enabled = state.createButtonEnabled && !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While busy, a progress indicator is drawn to the left of the label inside the same
            // button.
            if (busy) CircularProgressIndicator(Modifier.padding(end = 8.dp)) else Unit
            Text(state.confirmText.text())
        }
        // An order that was created but not seen paid stays unpaid until the server says otherwise.
        if (state.orderId.isNotBlank() && !busy) {
            Text(
                stringResource(R.string.cloud_buy_order_unpaid_format, state.orderId),
                color = MaterialTheme.colorScheme.error,
            )
            // Checking the order asks the view model to check the order whose id is shown above.
            OutlinedButton(
                onClick = onCheckOrderClick,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsCloudBuyScreenKt.lambda_1856351685,
            )
        }
    }
}

/**
 * The title goes into the caller's column, and the chips wrap onto new lines with 8dp gaps when
 * they do not fit one row.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Text(title, style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
}

/**
 * A filter chip whose selected and enabled values come from the caller; it keeps no state of its
 * own.
 */
@Composable
private fun Choice(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, enabled = enabled, label = { Text(label) })
}

/**
 * One radio row per pay channel, which is on only when state.payType equals this payType.
 */
@Composable
private fun PayTypeRow(
    label: String,
    payType: CloudPayType,
    state: CloudBuyUiState,
    busy: Boolean,
    onPayTypeClick: (CloudPayType) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = state.payType == payType, onClick = { onPayTypeClick(payType) }, enabled = !busy)
        Text(label)
    }
}

/** Shown when the server offers no plan for this device. */
@Composable
fun CloudBuyEmpty() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.cloud_buy_empty))
    }
}

/**
 * A progress indicator centred on the whole available area.
 */
@Composable
fun CloudBuyLoading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * Dynamic text is used as it is. Resource text is resolved with its args spread as format
 * arguments, which is why this must run in a composable.
 */
@Composable
private fun UiText.text(): String = when (this) {
    is UiText.Dynamic -> value
    is UiText.Resource -> stringResource(resId, *args.toTypedArray())
}
