/*
 * Holds Robolectric examples that install PagBankHost and create a PlugPag before each test, then
 * call PlugPag in working order. The first covers activation followed by state queries and
 * deactivation. The next runs a sale with installments, reprints and SMS. Another runs an
 * asynchronous payment whose print action the app answers, and the last runs a pre-authorization
 * from creation to capture. Most steps are asserted; the print-action example only prints what the
 * service did.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import br.com.obnelia.pagseguro.host.PagBankHost
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagPaymentListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The caller of PlugPag's jobs the app does not call: the host's part (PagBankHost.install) and each
 * purpose once, on the terminal's payment service.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlugPagExample {

    private val application: Application = RuntimeEnvironment.getApplication()
    private lateinit var host: PagBankHost.Installed
    private lateinit var plugPag: PlugPag

    @Before
    fun hostPart() {
        host = PagBankHost.install(application)
        plugPag = PlugPag(application)
    }

    @Test
    fun terminalAnswersItsState() {
        // Activation comes first: PlugPagTest shows isAuthenticated false and updateRemoteConfig
        // returning POS_NOT_READY before it.
        plugPag.initializeAndActivatePinpad(PlugPagActivationData("403938"))
        assertTrue(plugPag.isAuthenticated())
        assertEquals(PlugPag.RET_OK, plugPag.initPagBankActivation().result)
        assertEquals(PlugPag.RET_OK, plugPag.updateRemoteConfig())
        assertFalse(plugPag.isServiceBusy())
        assertEquals("411111", plugPag.getCardData().bin)
        // Capabilities are added to host.paymentService, so hasCapability and
        // hasSoftwareCapability answer from what the service holds.
        host.paymentService.capabilities.add(1)
        host.paymentService.softwareCapabilities.add(PlugPag.PLUGPAG_PRE_PRINTING to PlugPagCommand.OPERATION_NO_EXTRA_PARAMS.value())
        assertTrue(plugPag.hasCapability(1))
        assertTrue(plugPag.hasSoftwareCapability(PlugPag.PLUGPAG_PRE_PRINTING))
        assertTrue(plugPag.setStyleData(PlugPagStyleData(headTextColor = 0xFFFFFF)))
        // invalidateAuthentication clears activation, so the pinpad is activated again, and
        // deactivate then gets the same code that activated it.
        plugPag.invalidateAuthentication()
        plugPag.initializeAndActivatePinpad(PlugPagActivationData("403938"))
        assertEquals(PlugPag.RET_OK, plugPag.deactivate(PlugPagActivationData("403938")).result)
    }

    @Test
    fun saleReceiptsAndInstallments() {
        // Amounts are strings of cents. Entry 1 is 3 installments, and 12000 / 3 = 4000 cents,
        // shown as R$ 40,00.
        assertEquals("3 x R$ 40,00", plugPag.calculateInstallments("12000")[1])
        // With the buyer installment type, entry 1 carries the same 4000 as a number.
        assertEquals(4000, plugPag.calculateInstallments("12000", PlugPag.INSTALLMENT_TYPE_PARC_COMPRADOR)[1].amount)
        val paid = plugPag.doPayment(PlugPagPaymentData(PlugPag.TYPE_CREDITO, 12000, PlugPag.INSTALLMENT_TYPE_A_VISTA, 1, "42", false))
        // The payment just made becomes the last approved transaction.
        assertEquals(paid.transactionCode, plugPag.getLastApprovedTransaction().transactionCode)
        assertEquals(PlugPag.RET_OK, plugPag.reprintCustomerReceipt().result)
        assertEquals(PlugPag.RET_OK, plugPag.reprintStablishmentReceipt().result)
        // An approved payment has a transaction code and id, so the !! operators hold here.
        assertTrue(plugPag.sendReceiptSMS(PlugPagReceiptSMSData("11999990000", paid.transactionCode!!, paid.transactionId!!)))
    }

    @Test
    fun printActionChosenByTheApp() {
        // The service calls this listener when it needs a print action. The listener answers with
        // doPrintAction, passing back the same action and phone number, so the service's own
        // choice stands.
        plugPag.setPrintActionListener { action, phoneNumber ->
            println("o serviço pede a ação de impressão $action")
            plugPag.doPrintAction(action, phoneNumber)
        }
        // Listener results arrive through the main looper, so the loop runs its queued messages
        // and sleeps briefly until onSuccess sets paid.
        var paid = false
        plugPag.doAsyncPayment(PlugPagPaymentData(PlugPag.TYPE_DEBITO, 2500, PlugPag.INSTALLMENT_TYPE_A_VISTA, 1, "43", true),
            object : PlugPagPaymentListener {
                override fun onSuccess(result: PlugPagTransactionResult) { paid = true }
                override fun onError(result: PlugPagTransactionResult) { println("recusado: ${result.message}") }
                override fun onPaymentProgress(data: PlugPagEventData) {}
                override fun onPrinterSuccess(result: PlugPagPrintResult) {}
                override fun onPrinterError(result: PlugPagPrintResult) {}
            })
        while (!paid) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        println(host.paymentService.receipts.last())
        // Clearing the listener stops the service from asking again; PlugPagTest shows that later
        // payments are not asked.
        plugPag.setPrintActionListener(null)
    }

    @Test
    fun preAuthorizationFromCreationToCapture() {
        // One pre-authorization with the card present and one keyed in with card number, security
        // code and expiry.
        val card = plugPag.doPreAutoCreate(PlugPagPreAutoData(8000, PlugPag.INSTALLMENT_TYPE_A_VISTA, 1, "H1", false))
        val keyed = plugPag.doPreAutoCreate(PlugPagPreAutoKeyingData(5000, PlugPag.INSTALLMENT_TYPE_A_VISTA, 1, "H2", false,
            "5162920000004321", "321", "01/31"))
        // The card pre-authorization is found by date and transaction code, the keyed one by
        // amount alone; amounts come back as strings.
        assertEquals("8000", plugPag.getPreAutoData(PlugPagPreAutoQueryData(null, card.date, card.transactionCode)).amount)
        assertEquals("5000", plugPag.getKeyedInPreAutoData(PlugPagPreAutoQueryData(5000, null, null)).amount)
        // Both pre-authorizations are still open at this point.
        assertEquals(2, plugPag.getPreAutoList().transactionsList.size)
        assertEquals(PlugPag.RET_OK, plugPag.doPreAutoCancel(keyed.transactionId!!, keyed.transactionCode!!).result)
        // Captures 7500 of the 8000 pre-authorized; PlugPagTest shows that capturing more than the
        // original is refused with INVALID_AMOUNT.
        val captured = plugPag.doEffectuatePreAuto(PlugPagEffectuatePreAutoData(7500, card.transactionId!!, card.transactionCode!!, "H1", false))
        assertEquals("7500", captured.amount)
    }
}
