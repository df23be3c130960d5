/*
 * Renders terminal reports and sale tickets under Robolectric and inspects the PNG files they
 * leave in the external Download folder. The report helper turns item pairs into a one-terminal
 * JSON reply, renders it, checks that the image is 1200 pixels wide and returns its height, so
 * tests compare heights to count drawn rows. The ticket test resets MainController's print flag,
 * waits for it, then counts the ticket files.
 */
package br.com.telsalix.sgbr3.utils

import android.graphics.BitmapFactory
import android.os.Environment
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Ticket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReceiptImagesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val download = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }

    private fun report(vararg itens: Pair<Int, String>): Int {
        val rows = itens.joinToString(",") { (cod, desc) -> """{"codigo":$cod,"descricao":"$desc","quantidade":1,"vlunitario":10.0,"vltotal":10.0}""" }
        val json = """{"result":[[{"Id":3,"CodTerminal":3,"Identificador":"POS01","CodAtendente":1,"Atendente":"ANA","itens":[$rows],"FormasPag":[{"CodForma":1,"FormaPagamento":"Dinheiro","Valor":10.0}]}]]}"""
        CreateTerminalReport(context).createImage(json, false, "17/12/2026", "0:00:00", "17/12/2026", "23:59:59")
        val bmp = BitmapFactory.decodeFile(File(download, "report.png").path)
        assertEquals(1200, bmp.width)
        return bmp.height
    }

    @Test
    fun reportHasALinePerSaleRow() {
        val um = report(101 to "X-BURGUER")
        val iguais = report(101 to "X-BURGUER", 101 to "X-BURGUER", 101 to "X-BURGUER")
        val distintos = report(101 to "X-BURGUER", 102 to "X-SALADA", 103 to "SUCO")
        assertTrue(iguais > um)
        // Three identical rows give the same height as three distinct ones, so each row gets its
        // own line and identical rows are not merged.
        assertEquals(iguais, distintos)
    }

    @Test
    fun ticketsAreDrawnTenToAnImage() {
        MainController.global_start_print = false
        CreateTicket(context).createImage(ArrayList((1..25).map { Ticket(101, "X-BURGUER", 25f, "LANCHES", "POS01-$it", 1, it) }))
        // Polls up to 100 times, 100 ms apart (about ten seconds in all), for the flag to turn
        // true.
        for (i in 0 until 100) if (!MainController.global_start_print) Thread.sleep(100)
        assertTrue(MainController.global_start_print)
        // 25 tickets at ten per image need three images, named from ticket0 up.
        assertEquals(listOf("ticket0.png", "ticket1.png", "ticket2.png"), download.list()!!.filter { it.startsWith("ticket") }.sorted())
    }
}
