/*
 * Holds Robolectric tests of PlugPag, one behaviour each. Most tests first install the service
 * host with PagBankHost.install and then check both PlugPag's results and what host.paymentService
 * or host.terminalServices recorded. Asynchronous calls report to listener objects (Activation,
 * Payment, an abort listener) that only store what they receive, and waitFor runs the main looper
 * until a stored value appears. The last two tests install no host: one shows what happens with no
 * working service, and one feeds raw replies straight to service connections.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.Message
import org.robolectric.RuntimeEnvironment
import br.com.obnelia.pagseguro.host.PagBankHost
import br.com.obnelia.pagseguro.host.PlugPagServiceStandIn
import br.com.obnelia.pagseguro.plugpagservice.wrapper.exception.PlugPagException
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagAbortListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagActivationListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagPaymentListener
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.PaymentServiceConnection
import br.com.obnelia.pagseguro.plugpagservice.wrapper.serviceconnections.PlugPagPreAutoQueryServiceConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlugPagTest {

    private val application: Application = RuntimeEnvironment.getApplication()

    /**
     * Polls for up to 10000 ms. Each round runs the tasks queued on the main looper, where
     * listener callbacks are delivered, then sleeps 5 ms. If done() is still false at the
     * deadline, the assertion fails with "sem resposta".
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("sem resposta", done())
    }

    /**
     * Keeps every activation progress event and the last success or error result.
     */
    private class Activation : PlugPagActivationListener {
        val events = mutableListOf<PlugPagEventData>()
        var success: PlugPagInitializationResult? = null
        var error: PlugPagInitializationResult? = null
        override fun onActivationProgress(data: PlugPagEventData) { events.add(data) }
        override fun onSuccess(result: PlugPagInitializationResult) { success = result }
        override fun onError(result: PlugPagInitializationResult) { error = result }
    }

    /**
     * Keeps payment progress events and the last success or error. Printer success and printer
     * error both go into prints, so a test tells them apart only by their result.
     */
    private class Payment : PlugPagPaymentListener {
        val events = mutableListOf<PlugPagEventData>()
        val prints = mutableListOf<PlugPagPrintResult>()
        var success: PlugPagTransactionResult? = null
        var error: PlugPagTransactionResult? = null
        override fun onSuccess(result: PlugPagTransactionResult) { success = result }
        override fun onError(result: PlugPagTransactionResult) { error = result }
        override fun onPaymentProgress(data: PlugPagEventData) { events.add(data) }
        override fun onPrinterSuccess(result: PlugPagPrintResult) { prints.add(result) }
        override fun onPrinterError(result: PlugPagPrintResult) { prints.add(result) }
    }

    @Test
    fun activationTakesACodeAndRefusesAnEmptyOne() {
        PagBankHost.install(application)
        val ok = Activation()
        // Each activation uses a new PlugPag. A valid code succeeds with RET_OK after at least one
        // progress event, and an empty code ends in onError with this message.
        PlugPag(application).doAsyncInitializeAndActivatePinpad(PlugPagActivationData("403938"), ok)
        waitFor { ok.success != null }
        assertEquals(PlugPag.RET_OK, ok.success!!.result)
        assertTrue(ok.events.isNotEmpty())

        val refused = Activation()
        PlugPag(application).doAsyncInitializeAndActivatePinpad(PlugPagActivationData(""), refused)
        waitFor { refused.error != null }
        assertEquals("Código de ativação inválido", refused.error!!.errorMessage)
    }

    @Test
    fun paymentReturnsWhatWasAskedAndPrintsTheReceipt() {
        val host = PagBankHost.install(application)
        val listener = Payment()
        PlugPag(application).doAsyncPayment(
            PlugPagPaymentData(PlugPag.TYPE_DEBITO, 1250, PlugPag.INSTALLMENT_TYPE_A_VISTA, 1, "77", true), listener)
        waitFor { listener.success != null }
        val result = listener.success!!
        // The amount comes back as the string "1250", the single installment as the number 1250,
        // and INSTALLMENT_TYPE_A_VISTA as the character '1'.
        assertEquals("1250", result.amount)
        assertEquals(1250, result.installmentAmount)
        assertEquals(PlugPag.TYPE_DEBITO, result.paymentType)
        assertEquals('1', result.installmentType)
        assertEquals("77", result.userReference)
        assertNotNull(result.transactionCode)
        assertNotNull(result.transactionId)
        // The last progress event has code 18, and exactly one printer result and one receipt
        // follow this payment.
        assertEquals(18, listener.events.last().eventCode)
        assertEquals(PlugPag.RET_OK, listener.prints.single().result)
        assertEquals(1, host.paymentService.receipts.size)

        // A zero amount returns INVALID_AMOUNT, and transactions stays at 1, so the refused
        // payment is never recorded.
        val zero = PlugPag(application).doPayment(PlugPagPaymentData(PlugPag.TYPE_DEBITO, 0, PlugPag.INSTALLMENT_TYPE_A_VISTA, 1, "78", true))
        assertEquals(PlugPag.INVALID_AMOUNT, zero.result)
        assertEquals(1, host.paymentService.transactions.size)
    }

    @Test
    fun printActionListenerChoosesWhatTheReceiptBecomes() {
        val service = PagBankHost.install(application).paymentService
        val plugPag = PlugPag(application)
        val asked = mutableListOf<Int>()
        // answer is read by the listener each time it runs, so reassigning it changes the next
        // payment's print action. The cast gives the pair a nullable second type, so it can later
        // hold a phone number.
        var answer = PlugPagServiceStandIn.PRINT_ACTION_PRINT to null as String?
        fun pay(): PlugPagTransactionResult {
            val listener = Payment()
            plugPag.doAsyncPayment(PlugPagPaymentData(PlugPag.TYPE_CREDITO, 3960, PlugPag.INSTALLMENT_TYPE_A_VISTA, 1, "9", true), listener)
            waitFor { listener.success != null }
            return listener.success!!
        }
        // setPrintActionListener reports RET_OK in its result.
        assertEquals(PlugPag.RET_OK, plugPag.setPrintActionListener { action, _ ->
            asked.add(action)
            plugPag.doPrintAction(answer.first, answer.second)
        }.result)
        pay()
        // The first payment asks once; answering with print gives a receipt that starts with "VIA
        // CLIENTE".
        assertEquals(listOf(PlugPagServiceStandIn.PRINT_ACTION_PRINT), asked)
        assertTrue(service.receipts.single().startsWith("VIA CLIENTE"))

        // Answering with SMS and a phone number makes the service record "phone transactionCode".
        answer = PlugPagServiceStandIn.PRINT_ACTION_SMS to "11999990000"
        val texted = pay()
        assertEquals(listOf("11999990000 ${texted.transactionCode}"), service.sms)

        // With the listener cleared, the third payment does not ask (asked stays at 2), and its
        // receipt starts with "PAGAMENTO".
        assertEquals(PlugPag.RET_OK, plugPag.setPrintActionListener(null).result)
        pay()
        assertEquals(2, asked.size)
        assertTrue(service.receipts.last().startsWith("PAGAMENTO"))
    }

    @Test
    fun voidReturnsTheTransactionGiven() {
        val host = PagBankHost.install(application)
        val plugPag = PlugPag(application)
        val paid = plugPag.doPayment(PlugPagPaymentData(PlugPag.TYPE_CREDITO, 500, PlugPag.INSTALLMENT_TYPE_A_VISTA, 1, "8", false))
        val listener = Payment()
        // The void returns the code, id and amount of the payment it names, and the service
        // records it as "code/id".
        plugPag.doAsyncVoidPayment(PlugPagVoidData(paid.transactionCode, paid.transactionId, false), listener)
        waitFor { listener.success != null }
        assertEquals(paid.transactionCode, listener.success!!.transactionCode)
        assertEquals(paid.transactionId, listener.success!!.transactionId)
        assertEquals("500", listener.success!!.amount)
        assertEquals(listOf("${paid.transactionCode}/${paid.transactionId}"), host.paymentService.voided)

        // An unknown transaction code makes voidPayment report NO_TRANSACTION_DATA as text in
        // errorCode, and the voided list does not grow.
        val unknown = plugPag.voidPayment(PlugPagVoidData("77777777", paid.transactionId, false))
        assertEquals(PlugPag.NO_TRANSACTION_DATA.toString(), unknown.errorCode)
        assertEquals(1, host.paymentService.voided.size)
    }

    @Test
    fun reprintsLastTransactionAndSmsTakeAnApprovedPayment() {
        val host = PagBankHost.install(application)
        val plugPag = PlugPag(application)
        // Before any payment, both the last approved transaction and the reprint report
        // NO_TRANSACTION_DATA.
        assertEquals(PlugPag.NO_TRANSACTION_DATA, plugPag.getLastApprovedTransaction().result)
        assertEquals(PlugPag.NO_TRANSACTION_DATA, plugPag.reprintCustomerReceipt().result)

        val paid = plugPag.doPayment(PlugPagPaymentData(PlugPag.TYPE_CREDITO, 900, PlugPag.INSTALLMENT_TYPE_A_VISTA, 1, "9", false))
        assertEquals(paid.transactionId, plugPag.getLastApprovedTransaction().transactionId)
        assertEquals(PlugPag.RET_OK, plugPag.reprintCustomerReceipt().result)
        assertEquals(PlugPag.RET_OK, plugPag.reprintStablishmentReceipt().result)
        // Each receipt is its copy title, then the TRANSAÇÃO line with the code, then VALOR with
        // the amount, one per line, in the order the two reprints were called.
        assertEquals(listOf("VIA CLIENTE", "VIA ESTABELECIMENTO").map { "$it\nTRANSAÇÃO ${paid.transactionCode}\nVALOR 900" },
            host.paymentService.receipts)
        assertTrue(plugPag.sendReceiptSMS(PlugPagReceiptSMSData("11999990000", paid.transactionCode!!, paid.transactionId!!)))
        // SMS needs a known approved transaction; an unknown code returns false.
        assertFalse(plugPag.sendReceiptSMS(PlugPagReceiptSMSData("11999990000", "77777777", paid.transactionId!!)))
    }

    @Test
    fun installmentsSplitTheAmountAsked() {
        PagBankHost.install(application)
        val plugPag = PlugPag(application)
        // "10000" gives 11 entries, and the first is for 2 installments of 5000 cents each.
        val values = plugPag.calculateInstallments("10000")
        assertEquals(11, values.size)
        assertEquals("2 x R$ 50,00", values[0])
        // With the seller installment type, entry 1 of "1000" is PlugPagInstallment(3, 333, 1000);
        // 1000 / 3 rounds down to 333.
        val list = plugPag.calculateInstallments("1000", PlugPag.INSTALLMENT_TYPE_PARC_VENDEDOR)
        assertEquals(PlugPagInstallment(3, 333, 1000), list[1])
        // A_VISTA gives a single entry, and an amount of "0" gives an empty list.
        assertEquals(listOf(PlugPagInstallment(1, 1000, 1000)), plugPag.calculateInstallments("1000", PlugPag.INSTALLMENT_TYPE_A_VISTA))
        assertTrue(plugPag.calculateInstallments("0").isEmpty())
    }

    @Test
    fun preAuthorizationIsCreatedFoundCancelledAndCaptured() {
        val host = PagBankHost.install(application)
        val plugPag = PlugPag(application)
        val card = plugPag.doPreAutoCreate(PlugPagPreAutoData(5000, PlugPag.INSTALLMENT_TYPE_A_VISTA, 1, "P1", false))
        val keyed = plugPag.doPreAutoCreate(PlugPagPreAutoKeyingData(3000, PlugPag.INSTALLMENT_TYPE_A_VISTA, 1, "P2", false,
            "5162920000001234", "123", "12/30"))
        // For the keyed pre-authorization, holder is the last four digits of the card number typed
        // in.
        assertEquals("1234", keyed.holder)
        assertEquals(PlugPag.INVALID_AMOUNT, plugPag.doPreAutoCreate(PlugPagPreAutoData(0, 1, 1, "P3", false)).result)
        assertEquals(card.transactionId, plugPag.getPreAutoData(PlugPagPreAutoQueryData(null, null, card.transactionCode)).transactionId)
        // Card and keyed pre-authorizations are searched separately: getPreAutoData finds no
        // pre-authorization for 3000, while getKeyedInPreAutoData finds the keyed one.
        assertEquals(PlugPag.NO_TRANSACTION_DATA, plugPag.getPreAutoData(PlugPagPreAutoQueryData(3000, null, null)).result)
        assertEquals(keyed.transactionId, plugPag.getKeyedInPreAutoData(PlugPagPreAutoQueryData(3000, null, null)).transactionId)
        assertEquals(2, plugPag.getPreAutoList().transactionsList.size)

        assertEquals(PlugPag.RET_OK, plugPag.doPreAutoCancel(keyed.transactionId!!, keyed.transactionCode!!).result)
        // Capturing 6000 of a 5000 pre-authorization returns INVALID_AMOUNT. Capturing 4000
        // succeeds and also reports the original 5000.
        assertEquals(PlugPag.INVALID_AMOUNT, plugPag.doEffectuatePreAuto(
            PlugPagEffectuatePreAutoData(6000, card.transactionId!!, card.transactionCode!!, "P1", false)).result)
        val captured = plugPag.doEffectuatePreAuto(PlugPagEffectuatePreAutoData(4000, card.transactionId!!, card.transactionCode!!, "P1", false))
        assertEquals("4000", captured.amount)
        assertEquals("5000", captured.preAutoOriginalAmount)
        // Only the capture becomes a recorded transaction. The list is then empty because one
        // pre-authorization was cancelled and the other captured.
        assertEquals(captured.transactionId, host.paymentService.transactions.single().getString("PP_TRANSACTION_ID"))
        assertTrue(plugPag.getPreAutoList().transactionsList.isEmpty())
    }

    @Test
    fun activationStateIsSetByActivationAndClearedByDeactivationOrInvalidation() {
        PagBankHost.install(application)
        val plugPag = PlugPag(application)
        assertFalse(plugPag.isAuthenticated())
        // Before activation, updateRemoteConfig returns POS_NOT_READY.
        assertEquals(PlugPag.POS_NOT_READY, plugPag.updateRemoteConfig())
        plugPag.initializeAndActivatePinpad(PlugPagActivationData("403938"))
        assertTrue(plugPag.isAuthenticated())
        assertEquals(PlugPag.RET_OK, plugPag.updateRemoteConfig())
        assertEquals(PlugPag.RET_OK, plugPag.initPagBankActivation().result)
        // A wrong code refuses deactivation with AUTHENTICATION_FAILED; the right code then
        // deactivates.
        assertEquals(PlugPag.AUTHENTICATION_FAILED, plugPag.deactivate(PlugPagActivationData("111111")).result)
        assertEquals(PlugPag.RET_OK, plugPag.deactivate(PlugPagActivationData("403938")).result)
        assertFalse(plugPag.isAuthenticated())
        plugPag.initializeAndActivatePinpad(PlugPagActivationData("403938"))
        plugPag.invalidateAuthentication()
        assertFalse(plugPag.isAuthenticated())
    }

    @Test
    fun abortIsAcknowledged() {
        val host = PagBankHost.install(application)
        var aborted: Boolean? = null
        PlugPag(application).asyncAbort(object : PlugPagAbortListener {
            override fun onAbortRequested(isPaymentAborted: Boolean) { aborted = isPaymentAborted }
            override fun onError(errorMessage: String) { fail(errorMessage) }
        })
        waitFor { aborted != null }
        // The abort is acknowledged with true, and the host counts exactly one abort.
        assertEquals(true, aborted)
        assertEquals(1, host.paymentService.aborts)
    }

    @Test
    fun printFromFilePrintsTheFileAndFailsWithPlugPagException() {
        val host = PagBankHost.install(application)
        val file = File(application.cacheDir, "ticket0.png")
        FileOutputStream(file).use { Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A 48 by 24 PNG prints with result 0, and the host receives an image 48 wide.
        val result = PlugPag(application).printFromFile(PlugPagPrinterData(file.absolutePath, 4, 4))
        assertEquals(0, result.result)
        assertEquals(48, host.terminalServices.printed.single().width)

        try {
            // The file nada.png is never created, so printFromFile throws PlugPagException with
            // code P0001.
            PlugPag(application).printFromFile(PlugPagPrinterData(File(application.cacheDir, "nada.png").absolutePath, 4, 4))
            fail()
        } catch (e: PlugPagException) {
            assertEquals("P0001", e.errorCode)
        }
    }

    @Test
    fun withoutTheServiceCallsFailWithPlugPagException() {
        // No PagBankHost is installed here. This shadow setting makes bindService call the
        // connection's callbacks directly. The synchronous payment then throws, and the
        // asynchronous one reports onError, both with COMMUNICATION_ERROR as text.
        shadowOf(application).setBindServiceCallsOnServiceConnectedDirectly(true)
        try {
            PlugPag(application).doPayment(PlugPagPaymentData(PlugPag.TYPE_CREDITO, 100, 1, 1, "1", false))
            fail()
        } catch (e: PlugPagException) {
            assertEquals(PlugPag.COMMUNICATION_ERROR.toString(), e.errorCode)
        }
        val listener = Payment()
        PlugPag(application).doAsyncPayment(PlugPagPaymentData(PlugPag.TYPE_CREDITO, 100, 1, 1, "1", false), listener)
        waitFor { listener.error != null }
        assertEquals(PlugPag.COMMUNICATION_ERROR.toString(), listener.error!!.errorCode)
    }

    @Test
    fun permissionIsAskedOfThePermissionService() {
        PagBankHost.install(application)
        // With the host installed, the permission check returns true.
        assertTrue(PlugPag(application).checkPermissionPlugPagService())
    }

    @Test
    fun onlyThePostOperationAnswerSetsTheResult() {
        // Builds a Message whose obj is an Intent with the given action and string extras, the
        // shape handleMessage reads.
        fun answer(action: String, vararg extras: Pair<String, String>) = Message.obtain().apply {
            obj = Intent(action).apply { extras.forEach { putExtra(it.first, it.second) } }
        }
        val payment = PaymentServiceConnection(Message.obtain())
        // An ACTION_UPDATE reply leaves result unset.
        payment.handleMessage(answer(PlugPag.ACTION_UPDATE, "PP_MESSAGE" to "x"))
        assertNull(payment.result as Any?)
        // Only ACTION_POST_OPERATION fills result: the message text is kept, and PP_PAYMENT_TYPE
        // "3" becomes the number 3.
        payment.handleMessage(answer(PlugPag.ACTION_POST_OPERATION, "PP_MESSAGE" to "APROVADA", "PP_PAYMENT_TYPE" to "3"))
        assertEquals("APROVADA", payment.result.message)
        assertEquals(3, payment.result.paymentType)

        val preAuto = PlugPagPreAutoQueryServiceConnection(Message.obtain())
        // For a pre-authorization query, a post-operation reply with PP_ERROR_CODE sets exception
        // with that code and leaves result unset.
        preAuto.handleMessage(answer(PlugPag.ACTION_POST_OPERATION, "PP_ERROR_CODE" to "E9", "PP_MESSAGE" to "negada"))
        assertEquals("E9", preAuto.exception!!.errorCode)
        assertNull(preAuto.result as Any?)
    }
}
