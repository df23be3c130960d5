/*
 * Pays one account by card or PIX through whichever acquirer the terminal's model selects, then
 * checks what the server recorded and what was printed. toPayment sets IN_MODELO on the server's
 * terminal record and posts an order as another terminal would. It then logs in and walks from the
 * conference list to PaymentActivity. pay taps a payment form and waits for the acquirer's screen
 * to end. Each test inspects the acquirer host's captured transactions, receipts or printouts and
 * the server's payment list. The refusal test builds the model 7 payment screen on its own, with
 * no amount.
 */
package br.com.telsalix.sgbr3.jobs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import br.com.softwareexpress.sitef.msitef.MSiTefStandIn
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.activity.PaymentSicrediActivity
import br.com.telsalix.sgbr3.application.PaymentController
import br.com.telsalix.sgbr3.model.Conta
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import android.app.AlertDialog
import standin.ServerStandIn
import java.net.HttpURLConnection
import java.net.URL

/** Paying an account of 36.00 (39.60 with the service charge: 3960 cents, not a truncated 3959) by card through each acquirer the terminal's model routes. */
@RunWith(RobolectricTestRunner::class)
class CardPaymentJobsTest {
    private val server: ServerStandIn = StartHost.start()

    @After
    fun stop() = server.stop()

    /** Another terminal's order on account 12: two X-BURGUER at 18.00. */
    private fun pedido() {
        // Posts the order as JSON. The item list is nested two arrays deep inside the first entry
        // of _parameters, and "IMEI" is the next parameter.
        val c = URL("${base()}%22fprg_FinalizarPedido%22/1/2/CARLOS/").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(("{\"_parameters\":[[[{\"NrConta\":12,\"NrLocal\":\"MESA 12\",\"qt_venda_item\":2,\"cd_item\":101," +
            "\"ds_item\":\"X-BURGUER\",\"ID_DM003\":1,\"vl_venda_item\":18.0,\"complementos\":[],\"sabores\":[]}]],\"IMEI\"]}").toByteArray()) }
        // Fails the test with the HTTP code unless the server answers 200.
        check(c.responseCode == 200) { c.responseCode }
    }

    /**
     * The local REST base, on the port the server picked.
     */
    private fun base() = "http://127.0.0.1:${server.port()}/datasnap/rest/Tdm_ServerMethods/"

    /** The payments the server recorded on the account. */
    private fun pagamentos(): List<JsonObject> =
        JsonParser.parseString(URL("${base()}fprg_GetPagamentosContaJSON/1/").readText()).asJsonObject
            .getAsJsonArray("result")[0].asJsonArray.map { it.asJsonObject }

    /** From the launcher to the account's payment screen: conference list, the account, close it. */
    private fun toPayment(modelo: Int): ScreenDriver {
        // The model goes onto the terminal record before the order and login, so the payment
        // screen routes through that model's acquirer.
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
        // The 4 s wait lets the acquirer's screen end before anything is checked.
        d.act("wait 4000")
    }

    private fun assertPaid(forma: String) {
        val p = pagamentos()
        // Expects exactly one payment of 39.60 (within 0.001) with the given form. The whole list
        // is the failure message.
        assertEquals(p.toString(), 1, p.size)
        assertEquals(39.6, p[0].get("VL_VENDA_PAGAMENTO").asDouble, 0.001)
        assertEquals(forma, p[0].get("DS_FORMA_PAGAMENTO").asString)
    }

    @Test
    fun pagBankActivatesThePinpadThenPaysAndPrintsTheReceipt() {
        val pagbank = StartHost.pagbank
        val d = toPayment(2)
        pay(d, 1)
        // The pinpad is activated with the terminal's code before any transaction.
        assertEquals("403938", pagbank.paymentService.activationCode)
        // The amount reaches the acquirer in cents: 3960 for 39,60.
        assertEquals(3960, pagbank.paymentService.transactions.single().getInt("PP_ORIGINAL_AMOUNT"))
        assertTrue(pagbank.paymentService.receipts.single().contains("VALOR 3960"))
        assertPaid("CREDITO")
    }

    @Test
    fun pagBankWithoutActivationCodeTakesNoPayment() {
        // An empty activation code stops the flow before any transaction, and the server records
        // no payment.
        server.terminal().addProperty("CD_ATIVACAO_POS", "")
        val pagbank = StartHost.pagbank
        val d = toPayment(2)
        pay(d, 1)
        assertTrue(pagbank.paymentService.transactions.isEmpty())
        assertTrue(pagamentos().isEmpty())
    }

    @Test
    fun stonePaysByCardAndPrintsTheMerchantReceipt() {
        // Counts what was printed before this test, so only this payment's receipt is searched.
        val antes = SunmiPrinterService.printout().size
        val d = toPayment(4)
        pay(d, 1)
        // Declines the dialog that follows the payment, then waits for the screen to close.
        d.act("dialog NÃO")
        d.act("wait 2000")
        assertPaid("CREDITO")
        val recibo = SunmiPrinterService.printout().drop(antes).joinToString("")
        assertTrue(recibo, recibo.contains("VALOR: R$ 39,60"))
    }

    @Test
    fun stonePaysByPixShowingItsQrCode() {
        val d = toPayment(4)
        // On model 4, PIX opens a dialog rather than going straight to the acquirer.
        d.act("item recyclerview_pagamentos_pos 4")
        d.act("wait 300")
        val qr = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("ESCANEIE O QR CODE PARA REALIZAR O PAGAMENTO", qr.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Recursively collects every ImageView under a view, to find the QR image inside the
        // dialog.
        fun imagens(v: View): List<ImageView> = if (v is ViewGroup) (0 until v.childCount).flatMap { imagens(v.getChildAt(it)) }
            else listOfNotNull(v as? ImageView)
        // At least one image must hold a bitmap, meaning the QR code was drawn.
        assertTrue(imagens(qr.window!!.decorView).any { (it.drawable as? BitmapDrawable)?.bitmap != null })
        d.act("wait 4000")
        d.act("dialog NÃO")
        d.act("wait 1000")
        assertPaid("PIX")
    }

    @Test
    fun cieloLioPays() {
        val d = toPayment(6)
        pay(d, 1)
        assertPaid("CREDITO")
        // The transaction is stored as a JSON string on the payment. Its first payment's
        // paymentAmount is in cents.
        val transacao = JsonParser.parseString(pagamentos()[0].get("JS_TRANSACAO").asString).asJsonObject
        assertEquals(3960, transacao.getAsJsonArray("payments")[0].asJsonObject.get("paymentAmount").asInt)
    }

    @Test
    fun sicrediPaysThroughMSiTefAndPrintsBothReceiptCopies() {
        // Counts what was printed before this test, so only this payment's copies count.
        val antes = SmartPosHost.printed.size
        val d = toPayment(7)
        pay(d, 1)
        d.act("dialog SIM")
        d.act("wait 2000")
        assertPaid("CREDITO")
        // The receipt text is also logged, and the last line under this tag carries 39,60.
        assertTrue(ShadowLog.getLogsForTag("SICREDI").last().msg.contains("VALOR R$ 39,60"))
        // the merchant's copy, then the customer's, each a text image as wide as the receipt builder's page
        val recibos = SmartPosHost.printed.drop(antes).filterIsInstance<Bitmap>()
        assertEquals(2, recibos.size)
        assertTrue(recibos.all { it.width == 1200 && it.height > 0 })
    }

    @Test
    fun sicrediRefusalShowsTheSiTefCodeAndRecordsNoPayment() {
        toPayment(7)
        // m-SiTef refuses an amount of zero with CODRESP 11: the SiTef screen as PaymentActivity opens it, for 0.00
        val pagamento = PaymentController(1).apply { cdOperation = 2; paymentIdDm010 = 3 }
        val app = RuntimeEnvironment.getApplication()
        val a = Robolectric.buildActivity(PaymentSicrediActivity::class.java, Intent(app, PaymentSicrediActivity::class.java)
            .putExtra("payment", pagamento).putExtra("account", Conta(1, 12, "MESA 12", ""))).setup().get()
        // The activity starts the external payment app for a result. MSiTefStandIn builds the
        // result code and data for that same intent.
        val pedido = shadowOf(a).nextStartedActivityForResult.intent
        shadowOf(a).receiveResult(pedido, MSiTefStandIn.resultCode(pedido), MSiTefStandIn.answer(pedido))
        assertEquals("DADOS INVÁLIDOS PASSADOS PELA AUTOMAÇÃO.", a.findViewById<TextView>(R.id.text_status_sicredi).text.toString())
        assertEquals("VOLTAR", a.findViewById<TextView>(R.id.text_cancel_payment_si).text.toString())
        // after five seconds it goes back to the payment screen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(PaymentActivity::class.java.name, shadowOf(a).nextStartedActivityForResult.intent.component!!.className)
        // A short pause gives any payment post time to reach the server before the list is read.
        Thread.sleep(500)
        assertTrue(pagamentos().isEmpty())
    }
}
