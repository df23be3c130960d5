package br.com.telsalix.sgbr3.jobs

import br.com.obnelia.pagseguro.host.PagBankHost
import br.com.quaneren.smartPOSService.SmartPosHost
import br.com.telsalix.sgbr3.ScreenDriver
import br.com.telsalix.sgbr3.StartHost
import br.com.telsalix.sgbr3.activity.PaymentActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sunmi.peripheral.printer.SunmiPrinterService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.ServerStandIn
import java.net.HttpURLConnection
import java.net.URL

/** Paying an account of 50.00 (55.00 with the service charge) by card through each acquirer the terminal's model routes. */
@RunWith(RobolectricTestRunner::class)
class CardPaymentJobsTest {
    private val server: ServerStandIn = StartHost.start()

    @After
    fun stop() = server.stop()

    /** Another terminal's order on account 12: two X-BURGUER at 25.00. */
    private fun pedido() {
        val c = URL("${base()}%22fprg_FinalizarPedido%22/1/2/CARLOS/").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(("{\"_parameters\":[[[{\"NrConta\":12,\"NrLocal\":\"MESA 12\",\"qt_venda_item\":2,\"cd_item\":101," +
            "\"ds_item\":\"X-BURGUER\",\"ID_DM003\":1,\"vl_venda_item\":25.0,\"complementos\":[],\"sabores\":[]}]],\"IMEI\"]}").toByteArray()) }
        check(c.responseCode == 200) { c.responseCode }
    }

    private fun base() = "http://127.0.0.1:${server.port()}/datasnap/rest/Tdm_ServerMethods/"

    /** The payments the server recorded on the account. */
    private fun pagamentos(): List<JsonObject> =
        JsonParser.parseString(URL("${base()}fprg_GetPagamentosContaJSON/1/").readText()).asJsonObject
            .getAsJsonArray("result")[0].asJsonArray.map { it.asJsonObject }

    /** From the launcher to the account's payment screen: conference list, the account, close it. */
    private fun toPayment(modelo: Int): ScreenDriver {
        server.terminal().addProperty("IN_MODELO", modelo)
        pedido()
        val d = StartHost.toMain(server)
        for (l in listOf("click buttonConferencia", "wait 1500", "item recyclerview_conferencia 0", "wait 1500",
                "click btn_fechar_conta", "wait 2000")) d.act(l)
        assertTrue(d.current is PaymentActivity)
        return d
    }

    /** Taps the payment form (1 credit, 4 PIX) and waits for the acquirer's screen to end. */
    private fun pay(d: ScreenDriver, forma: Int) {
        d.act("item recyclerview_pagamentos_pos $forma")
        d.act("wait 4000")
        d.print()
    }

    private fun assertPaid(forma: String) {
        val p = pagamentos()
        assertEquals(p.toString(), 1, p.size)
        assertEquals(55.0, p[0].get("VL_VENDA_PAGAMENTO").asDouble, 0.001)
        assertEquals(forma, p[0].get("DS_FORMA_PAGAMENTO").asString)
    }

    @Test
    fun pagBankActivatesThePinpadThenPaysAndPrintsTheReceipt() {
        val pagbank = PagBankHost.install(RuntimeEnvironment.getApplication())
        val d = toPayment(2)
        pay(d, 1)
        assertEquals("403938", pagbank.paymentService.activationCode)
        assertEquals(5500, pagbank.paymentService.transactions.single().getInt("PP_ORIGINAL_AMOUNT"))
        assertTrue(pagbank.paymentService.receipts.single().contains("VALOR 5500"))
        assertPaid("CREDITO")
    }

    @Test
    fun pagBankWithoutActivationCodeTakesNoPayment() {
        server.terminal().addProperty("CD_ATIVACAO_POS", "")
        val pagbank = PagBankHost.install(RuntimeEnvironment.getApplication())
        val d = toPayment(2)
        pay(d, 1)
        assertTrue(pagbank.paymentService.transactions.isEmpty())
        assertTrue(pagamentos().isEmpty())
    }

    @Test
    fun stonePaysByCardAndPrintsTheMerchantReceipt() {
        val antes = SunmiPrinterService.printout().size
        val d = toPayment(4)
        pay(d, 1)
        d.act("dialog NÃO"); d.act("wait 2000"); d.print()
        assertPaid("CREDITO")
        assertTrue(SunmiPrinterService.printout().size > antes)
    }

    @Test
    fun stonePaysByPixShowingItsQrCode() {
        val d = toPayment(4)
        d.act("item recyclerview_pagamentos_pos 4")
        d.act("wait 300"); d.print()
        d.act("wait 4000"); d.print()
        assertPaid("PIX")
    }

    @Test
    fun cieloLioPays() {
        val d = toPayment(6)
        pay(d, 1)
        assertPaid("CREDITO")
    }

    @Test
    fun sicrediPaysThroughMSiTefAndPrintsItsReceipt() {
        val antes = SmartPosHost.printed.size
        val d = toPayment(7)
        pay(d, 1)
        d.act("dialog NÃO"); d.act("wait 2000"); d.print()
        assertPaid("CREDITO")
        assertTrue(SmartPosHost.printed.size > antes)
    }
}
