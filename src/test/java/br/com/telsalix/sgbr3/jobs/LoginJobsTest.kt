/*
 * Robolectric tests that drive the app from its launcher through terminal setup, company choice,
 * login, ambiente choice and the handling of waiter calls, checking both the screens and what the
 * server received. JUnit builds a new instance for each test, so every test starts its own
 * ServerStandIn through StartHost.start() and stops it in stop(). ScreenDriver runs the app from
 * the package's launch intent and takes one-line commands such as type, click, clicktext, dialog
 * and wait. The assertions read the current activity, the server's dispositivos and chamados
 * tables, the shown dialog, toast or notification, and the globals held on MainController.
 */
package br.com.telsalix.sgbr3.jobs

import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import android.widget.TextView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.ScreenDriver
import br.com.telsalix.sgbr3.StartHost
import br.com.telsalix.sgbr3.activity.AmbientesActivity
import br.com.telsalix.sgbr3.activity.EmpresaActivity
import br.com.telsalix.sgbr3.activity.LoginActivity
import br.com.telsalix.sgbr3.activity.MainActivity
import br.com.telsalix.sgbr3.activity.NotificationsActivity
import br.com.telsalix.sgbr3.application.MainController
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.ServerStandIn
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * Started in the field initializer, so the server is up before any test body launches the app;
     * its port() is what configure types into the port field.
     */
    private val server: ServerStandIn = StartHost.start()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * The intent comes from the package manager, so the test starts at whichever activity the app
     * declares as its launcher; the !! throws if the package has none.
     */
    private fun launch() = ScreenDriver(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun configure(driver: ScreenDriver) {
        // Points the terminal at the local server by address and port, connects, then waits so the
        // connection and registration finish before the test asserts anything.
        for (line in listOf("type text_ip_config 127.0.0.1", "type text_port_config ${server.port()}", "click button_conectar", "wait 1500"))
            driver.act(line)
    }

    /**
     * Reads the message view of the most recently created dialog; with no dialog shown yet,
     * getLatestDialog gives null and the call fails.
     */
    private fun dialogText(driver: ScreenDriver) =
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Builds a row shaped like the server's chamados table: NR_CONTA repeats the id, so chamado(2,
     * "MESA 7", ...) is listed as "Conta: 2  Local: MESA 7", and an empty IN_RESPOSTA marks the
     * call as unanswered.
     */
    private fun chamado(id: Int, local: String, dt: Date): JsonObject {
        val c = JsonObject()
        c.addProperty("ID_DM203", id); c.addProperty("ID_DM000", 1); c.addProperty("ID_DM011", 1)
        c.addProperty("DS_LOCAL", local); c.addProperty("NR_CONTA", id)
        // The age of a call is judged from this text, so the date must be written in the same
        // day/month/year 24-hour pattern the app parses.
        c.addProperty("DT_CHAMADO", SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(dt)); c.addProperty("IN_RESPOSTA", "")
        return c
    }

    /**
     * Looks up the answer written back for one call; first throws NoSuchElementException if no row
     * has that ID_DM203.
     */
    private fun resposta(id: Int) = server.tabela("chamados").map { it.asJsonObject }
        .first { it.get("ID_DM203").asInt == id }.get("IN_RESPOSTA").asString

    @Test
    fun configureRegistersTheTerminalAndTheNextStartReconnectsFromTheSavedSettings() {
        // Fixes the Android id, so the id the terminal registers with is known in advance.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val driver = launch()
        configure(driver)
        assertTrue(driver.current is LoginActivity)
        assertTrue(server.dispositivos.contains("a1b2c3"))
        // the device id the terminal registered with is the one the other calls send
        assertEquals("a1b2c3", driver.current.findViewById<TextView>(R.id.txt_imei_login).text.toString())

        // Emptying the registrations makes the second launch prove that it registers again by
        // itself, from the address and port saved by the first run, with no configure step.
        server.dispositivos.clear()
        val again = launch()
        again.act("wait 2000")
        assertTrue(again.current.javaClass.simpleName, again.current is LoginActivity)
        assertTrue(server.dispositivos.contains("a1b2c3"))
    }

    @Test
    fun withTwoCompaniesTheChosenOneIsUsed() {
        // A second company joins the one the server already has; with two, the app stops on
        // EmpresaActivity after connecting instead of going straight to LoginActivity as in the
        // first test.
        val segunda = JsonObject()
        segunda.addProperty("ID_DM000", 2); segunda.addProperty("NM_FANTASIA", "Bar Segundo"); segunda.addProperty("NR_CNPJ", "11444777000161")
        server.tabela("empresas").add(segunda)
        val driver = launch()
        configure(driver)
        assertTrue(driver.current is EmpresaActivity)
        driver.act("clicktext Bar Segundo")
        assertTrue(driver.current is LoginActivity)
        // The chosen company is kept in the application's global_empresa, so ID 2 shows the click
        // decided it rather than the first row.
        assertEquals(2, MainController.global_application.global_empresa!!.ID_DM000)
    }

    @Test
    fun aWrongPasswordIsRefusedThenTheAttendantChoosesTheAmbiente() {
        val driver = launch()
        configure(driver)
        for (line in listOf("type text_ds_senha 9999", "click button2", "wait 1000")) driver.act(line)
        assertEquals("Senha inválida!", dialogText(driver))
        assertTrue(driver.current is LoginActivity)
        assertFalse(MainController.global_login_success)

        // The refusal dialog must be dismissed with OK before the next attempt; 1234 is the
        // password the server accepts, and it belongs to the attendant ANA.
        for (line in listOf("dialog OK", "type text_ds_senha 1234", "click button2", "wait 1500")) driver.act(line)
        assertTrue(driver.current is AmbientesActivity)
        driver.act("clicktext VARANDA")
        driver.act("wait 800")
        assertTrue(driver.current is MainActivity)
        // VARANDA is ambiente 2 on the server, and the attendant's name comes from the successful
        // login.
        assertEquals(2, MainController.global_application.global_ambiente)
        assertEquals("ANA", MainController.global_application.global_atendente_nome)
    }

    @Test
    fun waiterCallsArePolledListedAndAnswered() {
        // Call 2 is fresh; together with the server's own call on MESA 4, ID 1 and account 4, it
        // should raise a notification.
        server.tabela("chamados").add(chamado(2, "MESA 7", Date()))
        // a call left unanswered for six minutes is closed by the poll itself
        server.tabela("chamados").add(chamado(3, "MESA 9", Date(System.currentTimeMillis() - 390000)))
        // StartHost.toMain covers the whole path from launcher to main screen; the wait gives the
        // call poll time to run once.
        val driver = StartHost.toMain(server)
        driver.act("wait 1000")

        // Robolectric's shadow of the NotificationManager keeps every posted notification, so
        // their texts can be read from the android.text extra.
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val textos = nm.allNotifications.map { it.extras.getCharSequence("android.text").toString() }
        assertTrue(textos.toString(), textos.any { it.startsWith("MESA 4 ") } && textos.any { it.startsWith("MESA 7 ") })
        // Tapping a notification must open NotificationsActivity through an immutable
        // PendingIntent; only the first notification is checked.
        val toque = nm.allNotifications.first().contentIntent
        assertTrue(shadowOf(toque).isImmutable)
        assertEquals(NotificationsActivity::class.java.name, shadowOf(toque).savedIntent.component!!.className)
        // The stale call is answered T by the poll itself, while call 1 stays unanswered until the
        // waiter acts on it.
        assertEquals("T", resposta(3))
        assertEquals("", resposta(1))

        driver.act("click buttonNotification")
        driver.act("wait 1000")
        assertTrue(driver.current is NotificationsActivity)
        // Each row reads "Conta: <NR_CONTA>  Local: <DS_LOCAL>" with two spaces; Aceitar writes S
        // and shows a toast naming the place, Recusar writes N.
        for (line in listOf("clicktext Conta: 4  Local: MESA 4", "dialog Aceitar", "wait 1500")) driver.act(line)
        assertEquals("Chamada aceita, favor se dirigir a MESA 4.", ShadowToast.getTextOfLatestToast())
        for (line in listOf("clicktext Conta: 2  Local: MESA 7", "dialog Recusar", "wait 1500")) driver.act(line)
        assertEquals("S", resposta(1))
        assertEquals("N", resposta(2))
        // both answered calls leave the list
        driver.act("screen")
        val lista = driver.current.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview_notify)
        assertEquals(0, lista.adapter!!.itemCount)
    }
}
