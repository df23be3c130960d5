/*
 * Runs one Robolectric test that takes a SunmiDeviceProvider through pinpad, Mifare, network,
 * settings and installer calls in turn and prints each return value. Every service comes from the
 * provider with the same config map, whose only entry holds the application context. Two facts are
 * asserted: the APN name in use after the last configureApn, and the time zone id read back. Order
 * matters within each part: the pinpad is opened before getInfo and closed after, and the Mifare
 * sector is authenticated before its block is read.
 */
package br.com.calnolio.selvetix.hal.sunmi

import android.app.Application
import br.com.calnolio.selvetix.hal.api.bc.PinpadCallbacks
import br.com.calnolio.selvetix.hal.api.mifare.MifareCardCallback
import br.com.calnolio.selvetix.hal.api.mifare.MifareKeyType
import br.com.calnolio.selvetix.hal.api.network.ApnInfo
import br.com.calnolio.selvetix.hal.sunmi.provider.SunmiDeviceProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import sunmi.paylib.SunmiPayKernel
import java.io.File
import java.net.InetSocketAddress
import java.util.TimeZone

/**
 * Exemplo de uso da camada Sunmi: cria o SunmiDeviceProvider e chama pinpad, mifare, rede,
 * configurações e instalador, como faria o app que a usa. Rodar com
 * `mvn -B test -Dtest=SunmiDeviceExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SunmiDeviceExample {

    @Test
    fun exemplo() {
        val context = RuntimeEnvironment.getApplication()
        // Every getter below takes this same map; KEY_CONTEXT is how the context reaches the
        // provider.
        val config = mapOf<String, Any>("KEY_CONTEXT" to context)
        val provider = SunmiDeviceProvider()

        // The second argument is an empty map. The callbacks print events and answer any menu at
        // once with setResult(0, 0); result!! throws if the menu arrives without a result object.
        val pinpad = provider.getPinpad(config, HashMap(), object : PinpadCallbacks {
            override fun onEvent(type: Int, message: String?) { println("pinpad: $message") }
            override fun onShowPinEntry(message: String?, amount: Long, digits: Int) {}
            override fun onShowMenu(eventId: Int, title: String?, items: Array<out PinpadCallbacks.MenuItem>?, result: PinpadCallbacks.MenuResult?) {
                result!!.setResult(0, 0)
            }
        })
        // open comes first: the provider test shows getInfo before open returning 15 instead of 0.
        println("OPN = " + pinpad.open())
        println("GIN = " + pinpad.getInfo("00").output)
        println("CLO = " + pinpad.close())

        val mifare = provider.getMifare(config)
        mifare.detectCards(object : MifareCardCallback {
            // Formats the UID as two uppercase hex digits per byte, so bytes 0x04 and 0xA1 print
            // as "04A1"; uid!! throws on a null UID.
            override fun onSuccess(uid: ByteArray?) { println("cartão " + uid!!.joinToString("") { "%02X".format(it) }) }
            override fun onError(error: Int) { println("mifare erro $error") }
        })
        // Authenticates sector 1 with key type A and six 0xFF bytes. The read that follows fills
        // block 0 of that same sector into the 16-byte buffer.
        println("auth = " + mifare.authenticateSector(MifareKeyType.TypeA, ByteArray(6) { 0xFF.toByte() }, 1.toByte()))
        val bloco = ByteArray(16)
        println("leitura = " + mifare.readBlock(1.toByte(), 0.toByte(), bloco))

        val rede = provider.getNetwork(config)
        // The first APN is configured, then another, then the first again, so the assertion shows
        // that the APN in use is the last one configured, even when it was set before.
        for (apn in listOf("claro.com.br" to "CLARO", "timbrasil.br" to "TIM", "claro.com.br" to "CLARO"))
            println("APN ${apn.second} = " + rede.configureApn(ApnInfo(apn.first, apn.second, "", "")))
        // Reads the SDK kernel directly, not through the provider, to see what configureApn
        // actually stored.
        val emUso = SunmiPayKernel.getInstance().mINetworkManager.currentApn
        println("APN em uso = ${emUso.name},${emUso.apn}")
        assertEquals("CLARO", emUso.name)
        println("dados móveis = " + rede.enableMobileNetwork(true))
        println("proxy = " + rede.configureGlobalProxy(InetSocketAddress("127.0.0.1", 3128)))

        val settings = provider.getSettings(config)
        // Sets the zone and reads it back through the same settings object; the assertion compares
        // the two ids.
        println("fuso = " + settings.setTimeZone(TimeZone.getTimeZone("America/Manaus")))
        println("fuso lido = " + settings.timeZone.id)
        assertEquals("America/Manaus", settings.timeZone.id)
        println("série = " + settings.deviceInfoBuilder.serialNumber)

        // createNewFile gives install an existing empty file and returns false if the file is
        // already there. The provider test shows this file recorded as package br.com.exemplo, the
        // name uninstallApk is given.
        val apk = File(context.filesDir, "br.com.exemplo.apk")
        apk.createNewFile()
        val instalador = provider.getInstaller(config)
        println("instalar = " + instalador.install(apk.path))
        println("desinstalar = " + instalador.uninstallApk("br.com.exemplo"))
    }
}
