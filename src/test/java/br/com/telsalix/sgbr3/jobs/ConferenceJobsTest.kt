/*
 * Exercises the conference screens against a local server, seeded before each test with two orders
 * as another terminal would place them. detalhesDaConta12 logs in with a given password and opens
 * account 12's details. Assertions read the driver's on-screen texts and the server's in-use flag
 * for account id 1. The tests cover list search, locking while the details are open, a lock
 * already held by a cashier, the PIX QR code and printing on a server printer.
 */
package br.com.telsalix.sgbr3.jobs

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.ScreenDriver
import br.com.telsalix.sgbr3.StartHost
import br.com.telsalix.sgbr3.activity.ContaDetalhesActivity
import br.com.telsalix.sgbr3.activity.ContaImpressoras
import br.com.telsalix.sgbr3.utils.Mask
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ServerStandIn
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ConferenceJobsTest {
    private val server: ServerStandIn = StartHost.start()

    @After
    fun stop() = server.stop()

    /** Orders placed earlier, from another terminal: account 12 at MESA 1 and account 15 at VARANDA 2. */
    @Before
    fun pedidos() {
        // 2 × 25,00 = 50,00 on account 12. Its service charge is 5,00 and the total 55,00, as the
        // details test expects.
        pedido(12, "MESA 1", 101, "X-BURGUER", 25.0, 2.0)
        // 1 × 6,00 on account 15.
        pedido(15, "VARANDA 2", 301, "REFRIGERANTE LATA", 6.0, 1.0)
    }

    private fun pedido(nr: Int, local: String, cd: Int, ds: String, vl: Double, qt: Double) {
        val item = JSONObject().put("NrConta", nr).put("NrLocal", local).put("IdCliente", 0).put("ID_DM003", 1)
            .put("cd_item", cd).put("ds_item", ds).put("vl_venda_item", vl).put("qt_venda_item", qt)
        // The body wraps the one order line in three arrays inside _parameters, followed by the
        // string "0".
        val body = JSONObject().put("_parameters", JSONArray().put(JSONArray().put(JSONArray().put(item))).put("0"))
        val c = URL("http://127.0.0.1:${server.port()}/datasnap/rest/Tdm_ServerMethods/%22fprg_FinalizarPedido%22/1/1/ANA/false/1/0/")
            .openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // Any answer other than 200 fails the setup.
        assertEquals(200, c.responseCode)
    }

    private fun emUso(idConta: Int): String =
        server.get("fprg_GetContaEmUso/$idConta").getJSONArray(0).getJSONObject(0).getString("IN_EM_USO")

    /**
     * The password chooses which operator logs in. The default is 1234.
     */
    private fun detalhesDaConta12(senha: String = "1234"): ScreenDriver {
        val driver = StartHost.toMain(server, senha)
        driver.act("click buttonConferencia")
        driver.act("wait 1500")
        driver.act("clicktext Conta: 12")
        driver.act("wait 2000")
        return driver
    }

    @Test
    fun conferenceListAndItsSearch() {
        val driver = StartHost.toMain(server)
        driver.act("click buttonConferencia")
        driver.act("wait 1500")
        assertTrue(driver.texts().containsAll(listOf("Conta: 12", "Conta: 15")))
        // A search by number keeps only account 15.
        driver.enter(R.id.text_search_conferencia, "15")
        assertTrue(driver.texts().contains("Conta: 15"))
        assertFalse(driver.texts().contains("Conta: 12"))
        driver.act("click radiobutton_ds_local")
        // A search by local is case-insensitive: "mesa" finds MESA 1 and not VARANDA 2.
        driver.enter(R.id.text_search_conferencia, "mesa")
        assertTrue(driver.texts().contains("Conta: 12"))
        assertFalse(driver.texts().contains("Conta: 15"))
    }

    @Test
    fun accountDetailsLockTheAccountUntilTheWaiterLeaves() {
        val driver = detalhesDaConta12()
        assertTrue(driver.current is ContaDetalhesActivity)
        val texts = driver.texts()
        // The item line shows the ordering operator with the quantity as a float, in the form
        // (2.0x).
        assertTrue(texts.toString(), texts.contains("X-BURGUER") && texts.any { it.contains("ANA (2.0x)") })
        assertTrue(texts.toString(), texts.any { it.contains("Valor dos Itens") && it.contains(Mask.currencyWithoutBrl(50f)) })
        // The 5,00 service charge is marked as optional.
        assertTrue(texts.toString(), texts.any { it.contains("Taxa de Serviço") && it.contains(Mask.currencyWithoutBrl(5f)) && it.contains("Opcional") })
        assertTrue(texts.toString(), texts.any { it.contains("VALOR TOTAL") && it.contains(Mask.currencyWithoutBrl(55f)) })
        // The server's flag reads -1 while these details are open and 0 once the waiter backs out.
        assertEquals("-1", emUso(1))

        driver.act("back")
        driver.act("wait 1000")
        assertEquals("0", emUso(1))
    }

    @Test
    fun anAccountHeldByACashierWithTheWaitersNumberStaysClosedToTheWaiter() {
        // Marks account id 1 as in use with 1 before the waiter tries to open it.
        server.call("%22fprg_BloqueiaConta%22/1", """{"_parameters":[{"ID_DM006":1,"IN_EM_USO":"1"}]}""")
        val driver = detalhesDaConta12()
        // The details do not open. A message naming a cashier shows, and the flag stays at 1.
        assertFalse(driver.current is ContaDetalhesActivity)
        assertTrue(driver.texts().toString(), driver.texts().any { it.startsWith("Conta em uso por outro operador.\nCaixa") })
        assertEquals("1", emUso(1))
    }

    @Test
    fun pixQrCodeForAWaiterWhoTakesNoPayments() {
        val driver = detalhesDaConta12("5555")
        // Searches the decor view for the toolbar to check that the PIX item is visible for this
        // operator.
        val toolbar = driver.find(driver.current.window.decorView) { it is androidx.appcompat.widget.Toolbar } as androidx.appcompat.widget.Toolbar
        assertTrue(toolbar.menu.findItem(R.id.pix_conferencia).isVisible)
        driver.act("menu pix_conferencia")
        // The PIX dialog states the 55,00 total with the service charge.
        assertTrue(driver.texts().any { it.contains("Valor total com a taxa de serviço") && it.contains(Mask.currency(55f)) })
        driver.act("dialog QR Code")
        assertTrue(driver.texts().contains("Escaneie e pague pelo seu celular"))
    }

    @Test
    fun printTheConferenceOnAServerPrinter() {
        val driver = detalhesDaConta12()
        driver.act("menu print_conferencia")
        driver.act("wait 1500")
        assertTrue(driver.current is ContaImpressoras)
        // The server offers three printers.
        assertTrue(driver.texts().containsAll(listOf("Impressora em: CAIXA", "Impressora em: COZINHA", "Impressora em: TERMINAL")))
        driver.act("clicktext Impressora em: CAIXA")
        driver.act("wait 1500")
        assertTrue(driver.texts().toString(), driver.texts().contains("Conferência da conta 12 enviada para CAIXA"))
        // The server recorded exactly one print job, addressed to CAIXA.
        assertEquals(1, server.impressoes.size)
        assertEquals("CAIXA", server.impressoes[0].get("DS_IMPRESSORA").asString)
    }
}
