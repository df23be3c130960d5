/*
 * Robolectric tests of closing and paying an account: amount due with and without service charge,
 * attaching a customer by CPF or CNPJ, cash with change, manual and split card payments, refunds
 * through the PagBank and Stone services, the terminal's period report and remote debug logging.
 * Orders and earlier payments are put straight into ServerStandIn through its REST methods, as
 * another terminal would, before toPayment drives the app to PaymentActivity. Assertions then read
 * the amounts on screen and the payments the server holds, through the same REST calls.
 */
package br.com.telsalix.sgbr3.jobs

import android.os.Bundle
import android.widget.TextView
import br.com.telsalix.sgbr3.ScreenDriver
import br.com.telsalix.sgbr3.StartHost
import br.com.telsalix.sgbr3.activity.MainActivity
import br.com.telsalix.sgbr3.activity.PaymentActivity
import br.com.telsalix.sgbr3.activity.PaymentCashActivity
import br.com.telsalix.sgbr3.activity.PaymentsActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.ServerStandIn
import android.os.Environment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PaymentJobsTest {
    private val server: ServerStandIn = StartHost.start()
    /**
     * Created for each test so the report image has a Download folder under external storage to be
     * written into.
     */
    private val download = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }

    @After
    fun stop() = server.stop()

    /**
     * Calls a server method over HTTP and keeps the result array of its JSON answer, parsed with
     * Gson.
     */
    private fun call(method: String, body: String? = null): JsonArray =
        JsonParser.parseString(server.call(method, body)).asJsonObject.getAsJsonArray("result")

    /** An order sent by another terminal: account [nr] with [qt] X-BURGUER at 25.00. */
    private fun pedido(nr: Int, qt: Int) {
        // Each X-BURGUER costs 25.0, so pedido(12, 2) leaves 50,00 of items due before the service
        // charge.
        val item = """{"NrConta":"$nr","NrLocal":"MESA $nr","cd_item":101,"ds_item":"X-BURGUER","ID_DM003":1,"qt_venda_item":$qt,"vl_venda_item":25.0,"complementos":[],"sabores":[]}"""
        // The %22 around the method name are URL-encoded quotes, passed through unchanged by call.
        call("%22fprg_FinalizarPedido%22/1/1/ANA/false/1/0/", """{"_parameters":[[$item],"x"]}""")
    }

    /**
     * The payments recorded on the account, as a list; empty when none are left.
     */
    private fun pagamentos(): List<JsonObject> = call("fprg_GetPagamentosContaJSON/1")[0].asJsonArray.map { it.asJsonObject }

    /**
     * The first account in the conference result, read to check the customer name attached to it.
     */
    private fun conta(): JsonObject = call("fprg_ConferenciaJSON/1//")[0].asJsonArray[0].asJsonObject

    private fun ScreenDriver.play(vararg lines: String) = lines.forEach { act(it) }

    /** From the main screen: conference list, the first account, close it: PaymentActivity. */
    private fun toPayment(): ScreenDriver {
        val driver = StartHost.toMain(server)
        // Opens the first account in the conference list and closes it; each wait gives the next
        // screen time to load from the server.
        driver.play("click buttonConferencia", "wait 1500", "item recyclerview_conferencia 0", "wait 1500", "click btn_fechar_conta", "wait 2000")
        driver.print()
        assertTrue(driver.current.javaClass.simpleName, driver.current is PaymentActivity)
        return driver
    }

    private fun text(driver: ScreenDriver, id: Int) = driver.current.findViewById<TextView>(id).text.toString()

    @Test
    fun closeAccountLoadsAmountDueAndFormsAndServiceChargeTurnsOffAndOn() {
        pedido(12, 2)
        val driver = toPayment()
        val valor = br.com.telsalix.sgbr3.R.id.text_payment
        // 50,00 of items plus the service charge shows R$ 55.00, a 10% charge; NÃO COBRAR removes
        // it and COBRAR puts it back, and under the default locale the amount is written with a
        // dot.
        assertEquals("R$ 55.00", text(driver, valor))
        assertTrue(driver.current.findViewById<androidx.recyclerview.widget.RecyclerView>(br.com.telsalix.sgbr3.R.id.recyclerview_pagamentos_pos).adapter!!.itemCount >= 5)
        driver.play("click text_payment_tip", "dialog NÃO COBRAR")
        assertEquals("R$ 50.00", text(driver, valor))
        driver.play("click text_payment_tip", "dialog COBRAR")
        assertEquals("R$ 55.00", text(driver, valor))
    }

    @Test
    fun customerWithInvalidCpfIsRefusedAndValidCnpjAttached() {
        pedido(12, 1)
        val driver = toPayment()
        // Field 1 takes the name and field 2 the document: 11 digits are checked as a CPF, 14 as a
        // CNPJ, and any other length is refused as neither; a refused attempt leaves the dialog
        // open for the next dialogtype.
        driver.play("click text_info_pay_customer", "dialogtype 1 PADARIA SOL", "dialogtype 2 12345678900", "dialog Confirmar")
        assertEquals("CPF inválido", ShadowToast.getTextOfLatestToast())
        driver.play("dialogtype 2 11222333000180", "dialog Confirmar")
        assertEquals("CNPJ inválido", ShadowToast.getTextOfLatestToast())
        driver.play("dialogtype 2 123", "dialog Confirmar")
        assertEquals("CPF ou CNPJ inválido", ShadowToast.getTextOfLatestToast())
        // 11222333000181 passes the CNPJ check digits, so the customer is saved on the account and
        // its name comes back as NM_RAZAO_SOCIAL.
        driver.play("dialogtype 2 11222333000181", "dialog Confirmar", "wait 1500")
        assertEquals("PADARIA SOL", conta().get("NM_RAZAO_SOCIAL").asString)
    }

    @Test
    fun cashWithChangeIsRecordedAndClosesTheAccount() {
        pedido(12, 2)
        val driver = toPayment()
        driver.play("clicktext DINHEIRO", "wait 1500")
        driver.print()
        assertTrue(driver.current is PaymentCashActivity)
        // 100,00 received against 55,00 due gives 45,00 change, shown before the payment is sent.
        driver.play("type editTextPayReceivedCash 100,00")
        assertEquals("R$ 45.00", text(driver, br.com.telsalix.sgbr3.R.id.textChange))
        driver.play("click btnSendCashPayment", "wait 3000")
        driver.print()
        // single() fails unless exactly one payment exists, the full cash payment, marked final
        // with S, after which the app returns to MainActivity.
        val p = pagamentos().single()
        assertEquals(55.0, p.get("VL_VENDA_PAGAMENTO").asDouble, 0.001)
        assertEquals(45.0, p.get("VL_TROCO").asDouble, 0.001)
        assertEquals("S", p.get("IN_PAGAMENTO_FINAL").asString)
        assertTrue(driver.current.javaClass.simpleName, driver.current is MainActivity)
    }

    @Test
    fun paymentByHandIsRecordedAfterACancelledOne() {
        pedido(12, 2)
        val driver = toPayment()
        driver.play("clicktext CREDITO", "wait 1500")
        // Going up from the card screen abandons the credit payment; no payment is recorded for
        // it, as the single() below shows.
        driver.current.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        driver.play("wait 1500")
        driver.print()
        assertTrue(driver.current.javaClass.simpleName, driver.current is PaymentActivity)
        // A 20,00 typed by hand is partial, so it is stored with IN_PAGAMENTO_FINAL N and 55,00 -
        // 20,00 leaves R$ 35.00 due.
        driver.play("clicktext CREDITO", "wait 1500", "type editTexInsertPay 20,00", "click btnSendInsertPayment", "wait 3000")
        driver.print()
        val p = pagamentos().single()
        assertEquals(20.0, p.get("VL_VENDA_PAGAMENTO").asDouble, 0.001)
        assertEquals("N", p.get("IN_PAGAMENTO_FINAL").asString)
        assertEquals("R$ 35.00", text(driver, br.com.telsalix.sgbr3.R.id.text_payment))
    }

    @Test
    fun paymentsMadeAreListedAndOnlyThisTerminalsFormRefunded() {
        pedido(12, 2)
        // A 10,00 payment recorded by another terminal, ID_DM010 99.
        call("%22fprg_InserePagamentoDm008JSON%22/1", """{"_parameters":[{"ID_DM006":1,"ID_DM010":99,"VL_VENDA_PAGAMENTO":10.0,"VL_RECEBIDO":10.0,"DS_FORMA_PAGAMENTO":"OUTRO CAIXA","IN_PAGAMENTO_FINAL":"N"}]}""")
        // a card payment this terminal made earlier, approved by the PagBank service (which voids only what it approved)
        StartHost.pagbank.paymentService.transactions.add(Bundle().apply {
            putString("PP_TRANSACTION_CODE", "00000007"); putString("PP_TRANSACTION_ID", "t7"); putString("PP_AMOUNT", "500") })
        // The server row for the card payment carries the same code and id as the PagBank
        // transaction, which is how the refund reaches it; 55,00 - 10,00 - 5,00 leaves 40,00 due.
        call("%22fprg_InserePagamentoDm008JSON%22/1", """{"_parameters":[{"ID_DM006":1,"ID_DM010":2,"VL_VENDA_PAGAMENTO":5.0,"VL_RECEBIDO":5.0,"DS_FORMA_PAGAMENTO":"Credito","IN_PAGAMENTO_FINAL":"N","CD_TRANSACAO_PAGBANK":"00000007","ID_TRANSACAO_PAGBANK":"t7"}]}""")
        val driver = toPayment()
        assertEquals("R$ 40.00", text(driver, br.com.telsalix.sgbr3.R.id.text_payment))
        driver.play("click text_payment_details", "wait 1500")
        driver.print()
        assertTrue(driver.current is PaymentsActivity)
        // The other terminal's payment at position 0 is refused with a dialog closed by OK; the
        // one at position 1 is refunded with Estornar, voided on PagBank as code/id and removed
        // from the server, leaving only payment 99.
        driver.play("item recyclerview_payments 0")
        driver.print()
        driver.play("dialog OK", "item recyclerview_payments 1", "dialog Estornar", "wait 4000")
        driver.print()
        assertEquals(listOf(99), pagamentos().map { it.get("ID_DM010").asInt })
        assertEquals(listOf("00000007/t7"), StartHost.pagbank.paymentService.voided)
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    fun splitPaysPartOfTheBillOnStoneAndItsRefundCancelsIt() {
        // IN_MODELO 4 on the terminal row selects the Stone path; the pt-rBR qualifier makes
        // amounts show with a comma.
        server.terminal().addProperty("IN_MODELO", 4)
        pedido(12, 2)
        val driver = toPayment()
        driver.play("click switch_split_payment", "clicktext CREDITO", "wait 1500")
        driver.print()
        // The keypad takes digits as cents, so 2, 0, 0, 0 pays 20,00 of the 55,00; NÃO answers the
        // dialog that follows the payment.
        driver.play("click button2_parcial", "click button0_parcial", "click button0_parcial", "click button0_parcial", "click btn_confirma_pagar_parcial", "wait 6000", "dialog NÃO", "wait 3000")
        driver.print()
        driver.print()
        assertEquals(pagamentos().toString(), 20.0, pagamentos().single().get("VL_VENDA_PAGAMENTO").asDouble, 0.001)
        assertEquals("R$ 35,00", text(driver, br.com.telsalix.sgbr3.R.id.text_payment))
        // refunded from the payments list: Stone's CancellationProvider reverses it and the server drops it
        driver.play("click text_payment_details", "wait 1500", "item recyclerview_payments 0", "dialog Estornar", "wait 4000")
        assertEquals(listOf<JsonObject>(), pagamentos())
    }

    @Test
    fun terminalReportForThePeriodIsPrinted() {
        pedido(12, 2)
        // The account is paid in full in cash before the report runs, and IN_MODELO 2 selects the
        // PagBank printing path.
        call("%22fprg_InserePagamentoDm008JSON%22/1", """{"_parameters":[{"ID_DM006":1,"ID_DM010":1,"ID_DM011":1,"ID_DM071":3,"VL_VENDA_PAGAMENTO":55.0,"VL_RECEBIDO":55.0,"DS_FORMA_PAGAMENTO":"Dinheiro","IN_PAGAMENTO_FINAL":"S"}]}""")
        server.terminal().addProperty("IN_MODELO", 2)
        val driver = StartHost.toMain(server)
        driver.play("click buttonStartReport", "wait 1000")
        driver.print()
        // The long wait leaves time for the report image to be rendered and written to Download as
        // report.png before the app returns to MainActivity.
        driver.play("click buttonStartPrintReport", "wait 10000")
        driver.print()
        assertTrue(File(download, "report.png").exists())
        assertTrue(driver.current.javaClass.simpleName, driver.current is MainActivity)
    }

    @Test
    fun remoteDebugLogReachesTheServer() {
        // The DEBUG flag on the terminal row makes the app send its log lines to the server, which
        // keeps them in logs; opening the cash payment logs PaymentActivity::onClickPayment.
        server.terminal().addProperty("DEBUG", true)
        pedido(12, 1)
        toPayment().play("clicktext DINHEIRO", "wait 1500")
        assertTrue(server.logs.toString(), server.logs.any { it.get("DS_MSG").asString.startsWith("PaymentActivity::onClickPayment") })
    }
}
