/*
 * Robolectric test that walks from the launcher to MainActivity through StartHost.toMain, then
 * calls ServerProducts directly against the same ServerStandIn to reload the catalogue into
 * MainController's globals and to normalise department and group colours.
 */
package br.com.telsalix.sgbr3.jobs

import br.com.telsalix.sgbr3.StartHost
import br.com.telsalix.sgbr3.activity.MainActivity
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.service.ServerProducts
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ServerStandIn

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val server: ServerStandIn = StartHost.start()

    @After
    fun stop() = server.stop()

    @Test
    fun configureLoginAndChooseAmbienteReachTheMainScreen() {
        val driver = StartHost.toMain(server)
        assertTrue(driver.current.javaClass.simpleName, driver.current is MainActivity)

        // the catalogue loaded again in one call, and a colour in any of its forms becomes one valid colour
        val app = MainController.global_application
        // Clearing both lists first means the non-empty check passes only if getAllItems filled
        // them again.
        app.global_grupos = null
        app.global_produtos = null
        assertTrue(ServerProducts().getAllItems())
        assertTrue(app.global_grupos!!.isNotEmpty() && app.global_produtos!!.isNotEmpty())
        // Both the "$00FF8800" form and the bare "FF8800" form end as "#FF8800": two values from
        // departments and one from the group.
        ServerProducts().setDepartamentos(JSONArray("""[{"DS_COR":"${'$'}00FF8800"},{"DS_COR":"FF8800"}]"""))
        ServerProducts().setGrupos(JSONArray("""[{"ID_DM003":1,"DS_COR":"${'$'}00FF8800"}]"""))
        assertEquals(listOf("#FF8800", "#FF8800", "#FF8800"), (app.global_departamentos!! + app.global_grupos!!).map { it.DS_COR })
    }
}
