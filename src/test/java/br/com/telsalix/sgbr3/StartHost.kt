package br.com.telsalix.sgbr3

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import br.com.obnelia.pagseguro.host.PagBankHost
import br.com.quaneren.smartPOSService.SmartPosHost
import br.com.softwareexpress.sitef.msitef.MSiTefStandIn
import cielo.sdk.printer.PrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import standin.ServerStandIn

/** The host's part, for the start and the tests: the server stand-in, the device apps, what the manifest would run. */
object StartHost {
    fun start(port: Int = 0): ServerStandIn {
        val server = ServerStandIn.start(port)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "br.com.telsalix.sgbr3.lifecycle-process")
        val app = RuntimeEnvironment.getApplication()
        // the terminal's Download folder, where the app leaves the images its printers print
        java.io.File(android.os.Environment.getExternalStorageDirectory(), "Download").mkdirs()
        // a device always has an id: the terminal's own, or the one given with -Ddevice.id
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("device.id", "5f3a9c2e7b1d4068"))
        SmartPosHost.install(app)
        pagbank = PagBankHost.install(app)
        return server
    }

    lateinit var pagbank: PagBankHost.Installed

    /** How much each of the terminal's printers has printed so far, and the last thing it printed. */
    fun printers(): Map<String, List<Any>> = mapOf(
        "terminal-library printer" to pagbank.terminalServices.printed.toList(),
        "PagBank receipts" to pagbank.paymentService.receipts.toList(),
        "Sunmi printer" to SunmiPrinterService.printout().toList(),
        "Cielo printer" to PrinterManager.printed.toList(),
        "smart-POS printer" to SmartPosHost.printed.toList())

    /** The system's permission dialog, started by the app: the user accepts each permission asked. */
    fun grant(activity: Activity, started: ShadowActivity.IntentForResult): Boolean {
        val asked = started.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        if (started.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS || asked == null) return false
        shadowOf(activity.application).grantPermissions(*asked)
        activity.onRequestPermissionsResult(started.requestCode, asked, IntArray(asked.size) { PackageManager.PERMISSION_GRANTED })
        return true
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
