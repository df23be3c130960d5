/*
 * Runs the account flows end to end. StartHost.start() starts a local server for each test
 * instance, and StartHost.toMain logs in and reaches MainActivity. A ScreenDriver then replays
 * text commands such as type, click, wait, dialog and menu against the current screen. Some tests
 * seed accounts or states on the server first, so the screens find them. Results are read from the
 * global ApplicationModel, the toolbar's account title, on-screen fields and the latest dialog.
 */
package br.com.telsalix.sgbr3.jobs

import android.widget.EditText
import android.widget.TextView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.ScreenDriver
import br.com.telsalix.sgbr3.StartHost
import br.com.telsalix.sgbr3.activity.ContasActivity
import br.com.telsalix.sgbr3.activity.LoginActivity
import br.com.telsalix.sgbr3.activity.MainActivity
import br.com.telsalix.sgbr3.application.MainController
import com.example.parsaniahardik.kotlin_scanxing.ScanActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.ServerStandIn

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * JUnit builds one instance per test, so each test gets its own server. stop shuts it down
     * afterwards.
     */
    private val server: ServerStandIn = StartHost.start()
    /**
     * This is a getter, so each read returns whatever model MainController holds at that moment.
     */
    private val app get() = MainController.global_application

    @After
    fun stop() = server.stop()

    private fun field(driver: ScreenDriver, id: Int) = driver.current.findViewById<EditText>(id).text.toString()

    private fun abrir(driver: ScreenDriver, nr: String, local: String) {
        // Types the number and the local, taps open, then waits 1200 ms for the asynchronous open
        // to finish.
        for (line in listOf("type nr_conta $nr", "type ds_local $local", "click buttonAbrirConta", "wait 1200")) driver.act(line)
    }

    /**
     * Returns the message of the latest dialog only while it is showing, so a dismissed dialog
     * reads as an empty string.
     */
    private fun alerta(): String = ShadowDialog.getLatestDialog().takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

    /**
     * This is the menu item whose title shows the open account.
     */
    private fun titulo(driver: ScreenDriver) = (driver.current as MainActivity).top_menu!!.findItem(R.id.nr_conta_aberta)

    @Test
    fun anAccountOpensByNumberAndLocalWithTheCustomerCheck() {
        val driver = StartHost.toMain(server)
        abrir(driver, "12", "MESA 12")
        assertEquals(12, app.global_nr_conta)
        // The title puts the number and the local on two lines.
        assertEquals("CONTA: 12\nLOCAL: MESA 12", titulo(driver).title.toString())

        // 501 is a customer's code: the attendant is asked, and refusing opens nothing
        driver.act("menu navigation_home")
        abrir(driver, "501", "")
        // The alert itself is the assertion message, so a mismatch shows what did appear.
        assertTrue(alerta(), alerta().contains("pertence a: JOAO DA SILVA"))
        driver.act("dialog Cancelar")
        // Cancelling leaves both the account number and the customer id at 0.
        assertEquals(0, app.global_nr_conta)
        assertEquals(0, app.global_id_cliente)

        abrir(driver, "501", "")
        driver.act("dialog OK")
        driver.act("wait 500")
        assertEquals(501, app.global_nr_conta)
        assertEquals(1, app.global_id_cliente)
        // The account opens as 501, tied to customer 1. With an empty local, the title has no
        // LOCAL line.
        assertEquals("CONTA: 501", titulo(driver).title.toString())
    }

    @Test
    fun anOpenAccountIsPickedFromTheListOrASearch() {
        // Seeds two open accounts through the server's own method so the list has them. %20
        // encodes the space in each local.
        server.call("fprg_IncluirContaVerificarPessoaJSON/12/MESA%2012/1/1/x/")
        server.call("fprg_IncluirContaVerificarPessoaJSON/30/VARANDA%202/1/1/x/")
        val driver = StartHost.toMain(server)
        driver.act("click imgbuttonContas")
        driver.act("wait 1000")
        assertTrue(driver.current is ContasActivity)
        // Picking a row returns to MainActivity with both the number and the local filled in.
        driver.act("clicktext Conta: 30")
        assertTrue(driver.current is MainActivity)
        assertEquals("30", field(driver, R.id.nr_conta))
        assertEquals("VARANDA 2", field(driver, R.id.ds_local))

        // Searching by local for "mesa" keeps only MESA 12, whatever the letter case.
        for (line in listOf("click imgbuttonContas", "wait 1000", "click radiobutton_ds_local", "type text_search_conta mesa",
                "enter text_search_conta", "wait 1000")) driver.act(line)
        val lista = driver.current.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview_contas)
        assertEquals(1, lista.adapter!!.itemCount)
        driver.act("item recyclerview_contas 0")
        assertEquals("12", field(driver, R.id.nr_conta))
        assertEquals("MESA 12", field(driver, R.id.ds_local))
    }

    @Test
    fun aCustomerFoundByNameGivesItsCodeAsTheAccount() {
        val driver = StartHost.toMain(server)
        // Searches people by name. The code of the chosen row, 502, becomes the account number.
        for (line in listOf("click imgbuttonPessoas", "click radiobutton_nm_pessoa", "type text_search_pessoa maria",
                "enter text_search_pessoa", "wait 1000")) driver.act(line)
        driver.act("clicktext 502 - MARIA SOUZA")
        assertTrue(driver.current is MainActivity)
        assertEquals("502", field(driver, R.id.nr_conta))
    }

    @Test
    fun aScannedCodeFillsTheAccountNumber() {
        val driver = StartHost.toMain(server)
        driver.act("click imgbuttonRead1")
        assertTrue(driver.current is ScanActivity)
        // the camera's part: the scanner view hands its decoded code to the screen
        driver.act("scan 77")
        // The wait lets the decoded code return to MainActivity before the field is read.
        driver.act("wait 300")
        assertTrue(driver.current is MainActivity)
        assertEquals("77", field(driver, R.id.nr_conta))
    }

    @Test
    fun logOutAsksFirstThenClosesTheAccountAndReturnsToLogin() {
        val driver = StartHost.toMain(server)
        abrir(driver, "12", "MESA 12")
        // The first back asks for confirmation. Cancelling keeps MainActivity and account 12.
        driver.act("back")
        driver.act("dialog Cancelar")
        assertTrue(driver.current is MainActivity)
        assertEquals(12, app.global_nr_conta)

        // Confirming closes the account (number 0) and returns to the login screen.
        driver.act("back")
        driver.act("dialog Confirmar")
        assertTrue(driver.current is LoginActivity)
        assertEquals(0, app.global_nr_conta)
    }

    @Test
    fun accountNumberRules() {
        // Seeds accounts 13 and 123456789, then sets records 1 and 2 to situation CO. Opening
        // either one is then refused as already conferred.
        server.call("fprg_IncluirContaVerificarPessoaJSON/13/13/1/1/x/")
        server.call("fprg_IncluirContaVerificarPessoaJSON/123456789/X/1/1/x/")
        server.call("%22fprg_AlteraSituacaoDm006JSON%22/1", "{\"_parameters\":[{\"ID_DM006\":1,\"IN_SITUACAO\":\"CO\"},{\"ID_DM006\":2,\"IN_SITUACAO\":\"CO\"}]}")
        val driver = StartHost.toMain(server)

        val recusas = listOf(
            "" to "Informe o número da conta para continuar",
            "0" to "Informe uma conta com número diferente de 0 (zero) para continuar",
            "13" to "Conta já conferida!",
            "123456789" to "Conta já conferida!",
            "1234567890" to "Comanda ou número de celular inválido")
        // Each refusal must show its message and leave no account open. The number labels the
        // assertion, and OK dismisses the dialog before the next try. The cases are: empty, zero,
        // the two conferred accounts, and ten digits.
        for ((nr, msg) in recusas) {
            abrir(driver, nr, "")
            assertEquals(nr, msg, alerta())
            assertEquals(nr, 0, app.global_nr_conta)
            driver.act("dialog OK")
        }
        // nine digits (a phone number) open the account
        abrir(driver, "987654321", "")
        // Nine digits open normally.
        assertEquals(987654321, app.global_nr_conta)
    }
}
