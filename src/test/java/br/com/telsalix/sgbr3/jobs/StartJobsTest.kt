package br.com.telsalix.sgbr3.jobs

import br.com.telsalix.sgbr3.StartHost
import br.com.telsalix.sgbr3.activity.MainActivity
import org.junit.After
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
    }
}
