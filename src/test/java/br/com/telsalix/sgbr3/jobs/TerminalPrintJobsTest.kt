/*
 * Robolectric tests that print an account's conference on the terminal's own printer for each
 * model, PagBank, Stone, Cielo and Sicredi, chosen by IN_MODELO on the terminal row.
 * printConference posts an order for account 12 straight to the server, drives the app from the
 * launcher to that account and picks the first entry on ContaImpressoras. assertConference then
 * checks the image file on disk and the bitmap that the model's printer library recorded.
 */
package br.com.telsalix.sgbr3.jobs

import android.graphics.Bitmap
import android.os.Environment
import br.com.quaneren.smartPOSService.SmartPosHost
import br.com.telsalix.sgbr3.ScreenDriver
import br.com.telsalix.sgbr3.StartHost
import br.com.telsalix.sgbr3.activity.ContaImpressoras
import br.com.telsalix.sgbr3.activity.PaymentActivity
import cielo.sdk.printer.PrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.ServerStandIn
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Printing an account's conference on the terminal's own printer, through the printer class of the terminal's model. */
@RunWith(RobolectricTestRunner::class)
class TerminalPrintJobsTest {
    private val server: ServerStandIn = StartHost.start()

    @After
    fun stop() = server.stop()

    /** Another terminal's order on account 12, then from the launcher to the account (and, if imprimir, TERMINAL on its printers). */
    private fun printConference(modelo: Int, imprimir: Boolean = true): ScreenDriver {
        server.terminal().addProperty("IN_MODELO", modelo)
        // The order is posted as another terminal would, so the account exists on the server
        // before the app starts; check throws IllegalStateException unless the server answers 200.
        val c = URL("http://127.0.0.1:${server.port()}/datasnap/rest/Tdm_ServerMethods/%22fprg_FinalizarPedido%22/1/2/CARLOS/")
            .openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(("{\"_parameters\":[[[{\"NrConta\":12,\"NrLocal\":\"MESA 12\",\"qt_venda_item\":2,\"cd_item\":101," +
            "\"ds_item\":\"X-BURGUER\",\"ID_DM003\":1,\"vl_venda_item\":25.0,\"complementos\":[],\"sabores\":[]}]],\"IMEI\"]}").toByteArray()) }
        check(c.responseCode == 200)
        val d = StartHost.toMain(server)
        for (l in listOf("click buttonConferencia", "wait 1500", "item recyclerview_conferencia 0", "wait 1500")) d.act(l)
        // With imprimir false the driver is left on the opened account, so a test can act there
        // itself.
        if (!imprimir) return d
        d.act("menu print_conferencia")
        d.act("wait 1500")
        assertTrue(d.current is ContaImpressoras)
        d.act("item recyclerview_contas_impressora 0")
        d.act("wait 5000")
        return d
    }

    /** The conference image was written where the model's printer reads it, and the printer printed an image. */
    private fun assertConference(printed: List<Any?>, pasta: File = File(Environment.getExternalStorageDirectory(), "Download")) {
        // The image must be non-empty in the given folder, Download by default and the cache
        // directory for Sicredi, and the last bitmap the printer got must be more than 100 px
        // tall.
        assertTrue(File(pasta, "conference.png").length() > 0)
        val b = printed.filterIsInstance<Bitmap>().lastOrNull()
        assertTrue(printed.toString(), b != null && b.height > 100)
    }

    @Test
    fun pagBankPrintsTheConference() {
        val pagbank = StartHost.pagbank
        printConference(2)
        assertConference(pagbank.terminalServices.printed)
    }

    @Test
    fun stonePrintsTheConference() {
        // Only entries added after the size taken here are checked, so prints already in the list
        // do not count.
        val antes = SunmiPrinterService.printout().size
        printConference(4)
        assertConference(SunmiPrinterService.printout().drop(antes))
    }

    @Test
    fun cieloPrintsTheConference() {
        val antes = PrinterManager.printed.size
        printConference(6)
        assertConference(PrinterManager.printed.drop(antes))
    }

    @Test
    fun sicrediPrintsTheConferenceOnTheSmartPosPrinter() {
        val antes = SmartPosHost.printed.size
        printConference(7)
        assertConference(SmartPosHost.printed.drop(antes), RuntimeEnvironment.getApplication().cacheDir)
    }

    @Test
    fun closingTheAccountPrintsTheConferenceOnPagBankFirst() {
        // IN_CONFERENCIA_FECHAMENTO S makes closing the account print the conference before
        // PaymentActivity opens.
        server.terminal().addProperty("IN_CONFERENCIA_FECHAMENTO", "S")
        val pagbank = StartHost.pagbank
        val d = printConference(2, imprimir = false)
        d.act("click btn_fechar_conta")
        d.act("wait 4000")
        assertConference(pagbank.terminalServices.printed)
        assertTrue(d.current is PaymentActivity)
    }
}
