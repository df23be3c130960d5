/*
 * Checks the store status and activation exchange, with SmartPosHost answering each pending
 * request through answerStore. A status query made before activation reports the error "not
 * activated". After activate, answerStore returns 1 and idling the looper delivers started and
 * then completed. A later status query reports the merchant data given to activate.
 */
package br.com.quaneren.posmp_api.store

import android.app.Application
import android.os.Looper
import br.com.quaneren.smartPOSService.SmartPosHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StoreUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = ArrayList<String>()

    private val status = object : StoreBroadcastReceiver.OnAppStatusReceivedListener {
        override fun onAppStatusUpdateComplete(merchantName: String?, merchantDocumentNumber: String?, serialNumber: String?, logicNumber: String?) {
            // The four fields are joined with spaces so a single string checks both their values
            // and their order.
            events.add("$merchantName $merchantDocumentNumber $serialNumber $logicNumber")
        }
        override fun onAppStatusUpdateError(error: String?) { events.add("erro $error") }
    }

    @Test
    fun activationIsAskedOnceAndTheStatusReportCarriesTheMerchant() {
        SmartPosHost.install(app)
        StoreUtils.sendInfo(app, StoreUtils.STATUS_ATV, status)
        SmartPosHost.answerStore(app)
        assertEquals(listOf("erro not activated"), events)

        events.clear()
        StoreUtils.activate(app, "11222333000181", "PRODUCAO", "12345678", "SN0001", "Bar do Zé", "Porto Alegre", false,
            object : ActivationStatusReceiver.OnActivationStatusReceivedListener {
                override fun onActivationInterruptedReceived(reason: String?) { events.add("interrompida $reason") }
                override fun onActivationStatusCompletedReceived() { events.add("concluida") }
                override fun onActivationStatusStartedReceived() { events.add("iniciada") }
            })
        // The activation replies reach the listener only after the looper idles.
        assertEquals(1, SmartPosHost.answerStore(app))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("iniciada", "concluida"), events)

        events.clear()
        StoreUtils.sendInfo(app, StoreUtils.STATUS_ATV, status)
        SmartPosHost.answerStore(app)
        // The order is name, document, serial and logic number; the serial is activate's fifth
        // argument and the logic number its fourth.
        assertEquals(listOf("Bar do Zé 11222333000181 SN0001 12345678"), events)
    }
}
