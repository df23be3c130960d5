/*
 * Runs event-mode sales on a model 2 terminal. pagbank() switches the server's terminal to
 * operation type E and model 2 and returns the installed acquirer host. eventoPago sells one
 * X-BURGUER, found by code 101, and pays for it in cash. Assertions read the tickets from the
 * server's answer, the bitmaps printed on the terminal and the owed total in ApplicationModel.
 * @Config fixes the screen size and density for every test.
 */
package br.com.telsalix.sgbr3.jobs

import android.graphics.Bitmap
import br.com.obnelia.pagseguro.host.PagBankHost
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.ScreenDriver
import br.com.telsalix.sgbr3.StartHost
import br.com.telsalix.sgbr3.activity.CarrinhoActivity
import br.com.telsalix.sgbr3.activity.MainActivity
import br.com.telsalix.sgbr3.activity.PaymentActivity
import br.com.telsalix.sgbr3.activity.PaymentsActivity
import br.com.telsalix.sgbr3.application.MainController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.ServerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class EventJobsTest {
    private val server: ServerStandIn = StartHost.start()

    @After
    fun stop() = server.stop()

    /**
     * Replays several driver commands in order.
     */
    private fun ScreenDriver.play(vararg lines: String) = lines.forEach { act(it) }

    /** Event mode on PagBank: start an order, find X-BURGUER by its code, pay it in cash. */
    private fun eventoPago(pagbank: PagBankHost.Installed): ScreenDriver {
        val driver = StartHost.toMain(server)
        driver.play("click buttonStartOrder", "wait 1500", "menu navigation_categorias")
        driver.enter(R.id.text_busca_item, "101")
        // The cart must be the current screen before the order is finished.
        driver.play("click imagebutton_to_cart", "wait 1000")
        assertTrue(driver.current.javaClass.simpleName, driver.current is CarrinhoActivity)
        driver.play("click buttonFinalizarPedido", "wait 1500")
        assertTrue(driver.current.javaClass.simpleName, driver.current is PaymentActivity)
        // Pays 50,00 in cash. The 5 s wait covers the payment and the return to MainActivity.
        driver.play("clicktext DINHEIRO", "wait 1500", "type editTextPayReceivedCash 50,00", "click btnSendCashPayment", "wait 5000")
        return driver
    }

    private fun pagbank(): PagBankHost.Installed {
        // Both properties are set before login, so the app starts in event mode on model 2.
        server.terminal().addProperty("IN_TIPO_OPERACAO", "E")
        server.terminal().addProperty("IN_MODELO", 2)
        return StartHost.pagbank
    }

    @Test
    fun eventOrderIsPaidClosedAndItsTicketsPrinted() {
        val pagbank = pagbank()
        val driver = eventoPago(pagbank)
        assertTrue(driver.current.javaClass.simpleName, driver.current is MainActivity)
        // the server's answer to the order: one ticket for the one X-BURGUER, printed on the terminal
        assertEquals("X-BURGUER", MainController.global_last_ticket.single().DS_ITEM)
        // One bitmap is printed for the one ticket.
        assertEquals(1, pagbank.terminalServices.printed.filterIsInstance<Bitmap>().size)
    }

    @Test
    fun supervisorReprintsTheLastTicket() {
        val pagbank = pagbank()
        val driver = eventoPago(pagbank)
        // Fills the dialog's two fields with a user and a password and confirms. It returns how
        // many bitmaps were printed during the call.
        fun reimprime(senha: String): Int {
            val antes = pagbank.terminalServices.printed.filterIsInstance<Bitmap>().size
            driver.play("click buttonStartPrint", "wait 500", "dialogtype 1 CARLOS", "dialogtype 2 $senha", "dialog Confirmar", "wait 4000")
            return pagbank.terminalServices.printed.filterIsInstance<Bitmap>().size - antes
        }
        // Password 1111 prints nothing and leaves a dialog to dismiss, while 4321 reprints one
        // ticket.
        assertEquals(0, reimprime("1111"))
        driver.act("dialog OK")
        assertEquals(1, reimprime("4321"))
    }

    @Test
    fun aRefundedCardPaymentIsOwedAgain() {
        pagbank()
        val driver = StartHost.toMain(server)
        driver.play("click buttonStartOrder", "wait 1500", "menu navigation_categorias")
        driver.enter(R.id.text_busca_item, "101")
        driver.play("click imagebutton_to_cart", "wait 1000", "click buttonFinalizarPedido", "wait 1500")
        // The owed total is read once the order reaches the payment screen.
        val total = MainController.global_application.global_vl_conta
        driver.play("click switch_split_payment", "clicktext CREDITO", "wait 1500")
        // The keys 1, 0, 0, 0 must pay 10,00, so the digits are read as cents: 1000 is 10,00.
        driver.play("click button1_parcial", "click button0_parcial", "click button0_parcial", "click button0_parcial", "click btn_confirma_pagar_parcial", "wait 6000")
        assertEquals(total - 10f, MainController.global_application.global_vl_conta, 0.001f)
        // Opens the payment details, picks the first payment and refunds it. The owed total goes
        // back to the full amount.
        driver.play("click text_payment_details", "wait 1500", "item recyclerview_payments 0", "dialog Estornar", "wait 4000")
        assertEquals(total, MainController.global_application.global_vl_conta, 0.001f)
        assertTrue(driver.current.javaClass.simpleName, driver.current is PaymentsActivity)
    }
}

