package br.com.telsalix.sgbr3.jobs

import br.com.telsalix.sgbr3.StartHost
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.ServerStandIn

@RunWith(RobolectricTestRunner::class)
class EventJobsTest {
    private val server: ServerStandIn = StartHost.start().apply {
        terminal().addProperty("IN_TIPO_OPERACAO", "E")
        terminal().addProperty("IN_MODELO", 2)
    }

    @After
    fun stop() = server.stop()

    @Test
    @Config(qualifiers = "pt-rBR")
    fun explore() {
        val driver = StartHost.toMain(server)
        driver.print()
        for (l in listOf("click buttonStartOrder", "wait 1500", "clicktext Categorias", "wait 1500", "clicktext LANCHES", "wait 1500", "clicktext X-BURGUER", "wait 1500")) { driver.act(l); driver.print() }
    }
}
