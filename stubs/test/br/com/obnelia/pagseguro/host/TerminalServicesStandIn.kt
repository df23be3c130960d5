/*
 * Answers each Message on its own HandlerThread. The Intent in msg.obj picks a branch by the
 * suffix of its component class name, and the Bundle built there is sent back to msg.replyTo, so a
 * message with no Intent or no replyTo gets no answer. Printouts, beeps and LED bytes collect in
 * the public lists for tests to read. For NFC, msg.what picks the step: 1 stores the given blocks
 * and then, like 2, returns slots start to end, with 16 zero bytes for any slot never written; 6
 * and 13 give 1 only on a matching key (and serial), else -1.
 */
package br.com.obnelia.pagseguro.host

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import java.io.File
import java.io.Serializable
import java.util.Random

/**
 * Stands in for the terminal-library app of the terminal (its NFC, beep, LED, printer, user
 * profile and APN services): a plain service that answers from the input. The NFC reader holds one
 * card with a serial made here, its key (for key A and key B) and blocks written to it; authentication
 * needs that key; a printout is the bitmap of the file given;
 * beeps and LEDs are recorded. What was printed, beeped and lit is kept where a test can see it.
 */
class TerminalServicesStandIn : Service() {

    val printed = mutableListOf<Bitmap>()
    val beeps = mutableListOf<Pair<Int, Int>>()
    val leds = mutableListOf<Byte>()
    val cardSerial = ByteArray(4).also { Random().nextBytes(it) }
    val cardKey = ByteArray(6) { 0xFF.toByte() }
    val cardSlots = HashMap<Int, ByteArray>()
    var companyName = "Restaurante Exemplo"
    var document = "00000000000191"
    var city = "Curitiba"
    var email = "caixa@example.com"

    private val thread = HandlerThread("TerminalServicesStandIn").apply { start() }
    private val messenger = Messenger(object : Handler(thread.looper) {
        override fun handleMessage(msg: Message) {
            val request = msg.obj as? Intent ?: return
            val out = answer(msg.what, request.component?.className ?: "", request.extras ?: Bundle())
            msg.replyTo?.send(Message.obtain().apply { data = out })
        }
    })

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    override fun onDestroy() {
        thread.quitSafely()
    }

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    private fun answer(what: Int, service: String, extras: Bundle): Bundle = Bundle().apply {
        when {
            service.endsWith(".printer.PrinterService") -> {
                val path = extras.getString("PP_PRINTER_PATH") ?: ""
                val bitmap = if (File(path).isFile) BitmapFactory.decodeFile(path) else null
                if (bitmap == null) {
                    putString("PP_ERROR_CODE", "P0001")
                    putString("PP_ERROR_MESSAGE", "Arquivo não impresso: $path")
                } else {
                    printed.add(bitmap)
                    putInt("PP_RESULT", 0)
                    putString("PP_MESSAGE", "Impressão concluída")
                    putInt("PP_PRINTER_STEPS", bitmap.height)
                }
            }
            service.endsWith(".beep.BeepService") -> {
                beeps.add(extras.getInt("PP_BEEP_FREQUENCY") to extras.getInt("PP_BEEP_DURATION"))
                putInt("PP_RESULT", 0)
            }
            service.endsWith(".led.LedService") -> {
                leds.add(extras.getByte("PP_LED_TYPE"))
                putInt("PP_RESULT", 0)
            }
            service.endsWith(".userprofile.UserProfileService") -> {
                putString("PP_USER_COMPANY_NAME", companyName)
                putString("PP_USER_DOCUMENT", document)
                putString("PP_USER_CITY", city)
                putString("PP_USER_EMAIL", email)
            }
            service.endsWith(".apn.APNService") -> putBoolean("PP_RESULT", true)
            service.endsWith(".nfc.NFCService") -> nfc(what, extras, this)
            else -> {
                putString("PP_ERROR_CODE", "S0001")
                putString("PP_ERROR_MESSAGE", "Serviço desconhecido: $service")
            }
        }
    }

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    private fun nfc(what: Int, extras: Bundle, out: Bundle) {
        val start = extras.getByte("PP_NFC_START_SLOT").toInt()
        when (what) {
            1, 2 -> {
                val end = extras.getByte("PP_NFC_END_SLOT").toInt()
                if (what == 1) {
                    (extras.getSerializable("PP_NFC_SLOTS") as List<ByteArray>).forEachIndexed { i, block -> cardSlots[start + i] = block }
                }
                out.putInt("PP_RESULT", 1)
                out.putInt("PP_NFC_START_SLOT", start)
                out.putInt("PP_NFC_END_SLOT", end)
                out.putSerializable("PP_NFC_SLOTS", ArrayList((start..end).map { cardSlots[it] ?: ByteArray(16) }) as Serializable)
            }
            4 -> {
                cardSlots[start] = extras.getByteArray("PP_NFC_SLOTS") ?: ByteArray(16)
                out.putInt("PP_RESULT", 1)
            }
            5 -> {
                out.putInt("PP_RESULT", 1)
                out.putInt("PP_NFC_START_SLOT", start)
                out.putInt("PP_NFC_END_SLOT", start)
                out.putSerializable("PP_NFC_SLOTS", arrayListOf(cardSlots[start] ?: ByteArray(16)))
            }
            9, 11 -> {
                out.putInt("PP_RESULT", 1)
                out.putInt("PP_NFC_CARD_TYPE", extras.getInt("PP_NFC_CARD_TYPE"))
                out.putByteArray("PP_NFC_CARD_SERIAL_NUMBER", cardSerial)
            }
            10 -> {
                out.putInt("PP_RESULT", 1)
                out.putByteArray("PP_PAUC_OUT_DATA", (extras.getByteArray("PP_PAUC_IN_DATA") ?: ByteArray(0)) + byteArrayOf(0x90.toByte(), 0x00))
            }
            6 -> out.putInt("PP_RESULT", if (extras.getByteArray("PP_NFC_PWD_SLOTS")?.contentEquals(cardKey) == true) 1 else -1)
            13 -> out.putInt("PP_RESULT", if (extras.getByteArray("PP_NFC_CARD_SERIAL_NUMBER")?.contentEquals(cardSerial) == true
                && extras.getByteArray("PP_NFC_PWD_SLOTS")?.contentEquals(cardKey) == true) 1 else -1)
            else -> out.putInt("PP_RESULT", 1)
        }
    }

    companion object {
        const val PACKAGE = "br.com.obnelia.pagseguro.plugpag.libterminal.appservice"
        /** Each service with the action its intents carry (none for most). */
        val SERVICES = listOf(
            "$PACKAGE.nfc.NFCService" to null, "$PACKAGE.beep.BeepService" to null, "$PACKAGE.led.LedService" to null,
            "$PACKAGE.printer.PrinterService" to null,
            "$PACKAGE.apn.APNService" to "br.com.obnelia.pagseguro.SET_PREFERED_NETWORK_OPERATOR",
            "$PACKAGE.userprofile.UserProfileService" to "br.com.obnelia.pagseguro.GET_USER_DATA"
        )
    }
}
