package br.com.telsalix.sgbr3

import android.content.Intent
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import br.com.obnelia.pagseguro.host.PagBankHost
import br.com.quaneren.smartPOSService.SmartPosHost
import br.com.softwareexpress.sitef.msitef.MSiTefStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.ServerStandIn

/** The host's part, for the start and the tests: the server stand-in, the device apps, what the manifest would run. */
object StartHost {
    fun start(port: Int = 0): ServerStandIn {
        val server = ServerStandIn.start(port)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "br.com.telsalix.sgbr3.lifecycle-process")
        val app = RuntimeEnvironment.getApplication()
        // the terminal's Download folder, where the app leaves the images its printers print
        java.io.File(android.os.Environment.getExternalStorageDirectory(), "Download").mkdirs()
        SmartPosHost.install(app)
        PagBankHost.install(app)
        return server
    }

    /** Plays what a new user does from the launcher up to the main screen: server, attendant's password, ambiente. */
    fun toMain(server: ServerStandIn, senha: String = "1234", ambiente: String = "SALAO"): ScreenDriver {
        val app = RuntimeEnvironment.getApplication()
        val driver = ScreenDriver(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        for (line in listOf("type text_ip_config 127.0.0.1", "type text_port_config ${server.port()}", "click button_conectar",
                "wait 1500", "type text_ds_senha $senha", "click button2", "wait 1500", "clicktext $ambiente", "wait 1500")) {
            driver.act(line)
        }
        return driver
    }

    /** The answer of another app on the terminal to an activity intent (result code, data), or null if none. */
    fun answer(intent: Intent): Pair<Int, Intent>? =
        if (MSiTefStandIn.handles(intent)) MSiTefStandIn.resultCode(intent) to MSiTefStandIn.answer(intent) else null
}
