/*
 * Tests `CloudBuyViewModel` over a real `NetworkCloudRepository` talking to `VendorServer`, with
 * the PayPal checkout sheet's buyer outcome set per test. UI events and actions are collected on
 * `Main.immediate` into lists as they are emitted. `awaitUntil` runs the Robolectric main looper
 * until a condition on those lists or on the view model state holds. The tests check that an order
 * cannot be made without a chosen plan, that a cancelled payment leaves the order unpaid, and that
 * an approved one ends in `PurchaseSucceeded`.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.paypal.checkout.PayPalCheckout
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.cloud.MmkvCloudRegionPrefs
import com.pelvivio.look_cam.network.api.NetworkClientFactory
import com.pelvivio.look_cam.ppcs.media.cloud.CloudAudioExportResult
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioExporter
import com.pelvivio.look_cam.ppcs.media.cloud.CloudDownloadAudioMuxer
import com.pelvivio.look_cam.ppcs.media.cloud.CloudVideoRemuxer
import com.pelvivio.look_cam.repository.cloud.CloudPayType
import com.pelvivio.look_cam.repository.cloud.NetworkCloudRepository
import com.pelvivio.stubs.vendor.VendorServer
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Buying a plan: the view model's rules, with the pay sheets as the screen starts them. */
@RunWith(RobolectricTestRunner::class)
class CloudBuyViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val camera = "CHCC-654321-FGHIJ"
    /**
     * The default locale is saved here so `tearDown` can restore it after `setUp` switches to US.
     */
    private val locale = Locale.getDefault()
    /**
     * `SupervisorJob` keeps one collector's failure from cancelling the other; `Main.immediate`
     * runs collection on the main looper that `awaitUntil` drives.
     */
    private val collectors = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val events = mutableListOf<UiEvent>()
    private val actions = mutableListOf<CloudBuyAction>()
    private lateinit var repository: NetworkCloudRepository
    private lateinit var viewModel: CloudBuyViewModel

    @Before
    fun setUp() {
        // Set before the view model is built, because `createPayPalOrder` expects the default pay
        // type for US to be PayPal.
        Locale.setDefault(Locale.US)
        VendorServer.start()
        // Clears orders from earlier tests, which the empty service history check depends on.
        VendorServer.reset()
        val silent = object : Logger {
            override fun d(tag: String, message: String, throwable: Throwable?) = Unit
            override fun i(tag: String, message: String, throwable: Throwable?) = Unit
            override fun w(tag: String, message: String, throwable: Throwable?) = Unit
            override fun e(tag: String, message: String, throwable: Throwable?) = Unit
        }
        // One object serves all three media hooks the repository constructor needs, and answers
        // every call with a failure value.
        val unused = object : CloudVideoRemuxer, CloudDownloadAudioExporter, CloudDownloadAudioMuxer {
            override suspend fun remux(input: File, output: File) = false
            override suspend fun export(input: File, output: File) = CloudAudioExportResult.Failed("unused")
            override suspend fun mux(video: File, audio: File?, output: File) = false
        }
        repository = NetworkCloudRepository(
            app, silent, NetworkClientFactory.create("https://api.vendor.example/", false, silent),
            MmkvCloudRegionPrefs(app), unused, unused, unused,
        )
        // No load is called in the tests; they wait for `isLoading` to clear, so creating the view
        // model starts fetching the plans.
        viewModel = CloudBuyViewModel(camera, repository)
        collectors.launch { viewModel.uiEvent.collect { events += it } }
        collectors.launch { viewModel.action.collect { actions += it } }
    }

    @After
    fun tearDown() {
        // Puts the outcome back to Cancel, which the cancel test uses without setting it itself.
        PayPalCheckout.buyerOutcome = { PayPalCheckout.BuyerOutcome.Cancel }
        collectors.cancel()
        Locale.setDefault(locale)
        VendorServer.stop()
    }

    @Test
    fun anOrderWithoutAChosenPlanIsRefused() = runBlocking {
        // Tapped before the plans have come in.
        viewModel.createOrder()
        awaitUntil { events.isNotEmpty() }

        assertEquals(UiEvent.Toast(UiText.Resource(R.string.cloud_buy_need_select)), events.single())
        // An empty service history shows the refused order was never sent to the server.
        assertEquals(emptyList<Any>(), (repository.loadCloudServiceHistory(camera) as AppResult.Success).data)
    }

    @Test
    fun aCancelledPaymentLeavesTheOrderUnpaid() = runBlocking {
        val order = createPayPalOrder()
        payWithPayPal(app, order.orderId, order.amount, viewModel)
        awaitUntil { events.isNotEmpty() }
        // Removed so the next `awaitUntil` waits for a new event, not this one.
        assertEquals(UiEvent.Toast(UiText.Resource(R.string.cloud_did_cancel_order)), events.removeAt(0))

        viewModel.checkOrder()
        awaitUntil { events.isNotEmpty() }
        assertEquals(UiEvent.Toast(UiText.Resource(R.string.cloud_buy_unpaid)), events.single())
        // The view model keeps the unpaid order's id, so a later check can still refer to it.
        assertEquals(order.orderId, viewModel.uiState.value.orderId)
        assertFalse((repository.queryCloudOrder(camera, order.orderId) as AppResult.Success).data.isPaid)
    }

    @Test
    fun aPaidOrderEndsInSuccess() = runBlocking {
        PayPalCheckout.buyerOutcome = { PayPalCheckout.BuyerOutcome.Approve }
        val order = createPayPalOrder()
        payWithPayPal(app, order.orderId, order.amount, viewModel)
        // Two actions: the first is the `StartPayPal` from `createPayPalOrder`, the second the
        // purchase result.
        awaitUntil { actions.size == 2 }

        assertEquals(CloudBuyAction.PurchaseSucceeded(camera), actions.last())
        assertTrue((repository.queryCloudOrder(camera, order.orderId) as AppResult.Success).data.isPaid)
        assertEquals(1, (repository.getCloudIndex(camera) as AppResult.Success).data.serviceIsTimeout)
    }

    /** Waits for the plans, picks PayPal (the US default) and creates the order for the first plan. */
    private fun createPayPalOrder(): CloudBuyAction.StartPayPal {
        awaitUntil { !viewModel.uiState.value.isLoading }
        assertEquals(CloudPayType.PayPal, viewModel.uiState.value.payType)
        viewModel.createOrder()
        awaitUntil { actions.isNotEmpty() }
        val start = actions.single() as CloudBuyAction.StartPayPal
        // The first plan's price, as a string in the format the pay sheet receives.
        assertEquals("5.99", start.amount)
        return start
    }

    /** Runs the main looper, where the view model and the pay sheets answer, until condition holds. */
    private fun awaitUntil(condition: () -> Boolean) {
        // Gives up after 10 s, and the failure message lists the events and actions collected so
        // far.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; events=$events actions=$actions" }
            // `idle` runs the tasks already queued on the main looper; the sleep gives the network
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
