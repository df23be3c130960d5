/*
 * Prints PNG images saved in the device's Download folder through PosPrintProvider, once another
 * part of the app sets MainController.global_start_print. Creating an instance initializes the
 * Stone SDK with a key map and an app name, so this must happen before either print method is
 * called. printTicket and printConference both start a coroutine that waits for the flag, then
 * build one provider per image, give it the image scaled to printer width, attach a callback and
 * execute it. Each successful print raises MainController.global_last_ticketCounter and saves it
 * through DmSharedPreferences. After the loop, global_printer_wait is set to false.
 */
package br.com.telsalix.sgbr3.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log
import android.widget.Toast
import br.com.telsalix.sgbr3.application.MainController
import br.com.calnolio.selvetix.providers.PosPrintProvider
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import stone.application.StoneStart
import stone.application.interfaces.StoneCallbackInterface
import stone.utils.Stone
import stone.utils.keys.StoneKeyType
import kotlin.math.ceil

class PrinterStone(val context: Context) {
    val qrcodeAuthorizationKey = ""
    val qrcodeProviderId = ""
    val stoneKeys: Map<StoneKeyType, String> =
        mapOf(
            StoneKeyType.QRCODE_AUTHORIZATION to qrcodeAuthorizationKey,
            StoneKeyType.QRCODE_PROVIDERID to qrcodeProviderId
        )

    /**
     * Runs once for each new instance, so each PrinterStone built calls StoneStart.init again with
     * the same key map.
     */
    init {
        StoneStart.init(context, stoneKeys)

        StoneStart.SDKInitialized
        Stone.setAppName("br.com.telsalix.automacao_telsalix")

        Log.i("Stone Testes | Geral", StoneStart.toString())
    }

    fun printTicket(size: Int) {
        // One image holds up to ten items, rounded up: size 25 gives 2.5, so 3 images (ticket0 to
        // ticket2). A size of 0 gives 0 images, but the coroutine still clears
        // global_printer_wait.
        val loop = ceil(size/10.0f).toInt()
        Log.d("PrinterStone", "Number of steps: $loop")
        val prefs = DmSharedPreferences(context)
        // The wait runs in a coroutine, so printTicket returns at once and the caller is not
        // blocked.
        GlobalScope.launch {
            var waitCounter = 0
            val timeout = 300
            while(!MainController.global_start_print) {
                Log.d("PrinterStone", "Waiting for global_start_print, attempt: $waitCounter")
                delay(1000)
                // Gives up after 300 one-second waits, about five minutes. The break leaves the
                // flag false, so the check below takes the abort branch.
                if (++waitCounter == timeout) {
                    Log.e("PrinterStone", "Timeout waiting for global_start_print")
                    break
                }
            }

            if (MainController.global_start_print) {
                for (i in 0..< loop) {
                    Log.d("PrinterStone", "Starting to print ticket $i")

                    val bitmapPath =
                        Environment.getExternalStorageDirectory().absolutePath + "/Download/ticket$i.png"
                    // Each image gets its own provider, and the callback below refers to that same
                    // instance to read its error list.
                    val provider = PosPrintProvider(context)
                    if (File(bitmapPath).exists()) {
                        val bitmap = BitmapFactory.decodeFile(bitmapPath)
                        val resizedBitmap = resizeBitmapForPrinting(bitmap)
                        provider.addBitmap(resizedBitmap)
                    } else {
                        Log.e("PrinterStone", "Failed to find bitmap at path: $bitmapPath")
                    }
                    provider.setConnectionCallback(object : StoneCallbackInterface {
                        override fun onSuccess() {
                            // The counter goes up only in the success callback, so it counts
                            // prints that finished without error, not images attempted.
                            MainController.global_last_ticketCounter += 1
                            prefs.updateTicketCounter(MainController.global_last_ticketCounter)
                        }

                        override fun onError() {
                            Toast.makeText(
                                context,
                                "Erro ao imprimir: " + provider.listOfErrors,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    })
                    provider.execute()
                }
                MainController.global_printer_wait = false
                Log.d("PrinterStone", "Printing process completed")
            } else {
                Log.e("PrinterStone", "Global start print flag was not set. Printing aborted.")
            }
        }
    }

    /**
     * Scales to a fixed width of 385 pixels and keeps the aspect ratio. For a 770x1000 image the
     * ratio is 0.77, so the height is 385 / 0.77 = 500.
     */
    private fun resizeBitmapForPrinting(originalBitmap: Bitmap): Bitmap {
        val targetWidth = 385
        val targetHeight = (targetWidth / (originalBitmap.width.toFloat() / originalBitmap.height)).toInt()

        return Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true)
    }

    /**
     * Follows the same wait-then-print flow as printTicket, but for one image: conference.png, or
     * report.png when terminalReport is true. Its success callback also raises the shared ticket
     * counter.
     */
    fun printConference(terminalReport: Boolean = false) {
        val loop = 1
        Log.d("PrinterStone", "Number of steps: $loop")
        val prefs = DmSharedPreferences(context)
        GlobalScope.launch {
            var waitCounter = 0
            val timeout = 300
            while(!MainController.global_start_print) {
                Log.d("PrinterStone", "Waiting for global_start_print, attempt: $waitCounter")
                delay(1000)
                if (++waitCounter == timeout) {
                    Log.e("PrinterStone", "Timeout waiting for global_start_print")
                    break
                }
            }

            if (MainController.global_start_print) {
                for (i in 0..< loop) {
                    Log.d("PrinterStone", "Starting to print ticket $i")

                    var bitmapPath =
                        Environment.getExternalStorageDirectory().absolutePath + "/Download/conference.png"
                    if (terminalReport)
                        bitmapPath = Environment.getExternalStorageDirectory().absolutePath + "/Download/report.png"

                    val provider = PosPrintProvider(context)
                    if (File(bitmapPath).exists()) {
                        val bitmap = BitmapFactory.decodeFile(bitmapPath)
                        val resizedBitmap = resizeBitmapForPrinting(bitmap)
                        provider.addBitmap(resizedBitmap)
                    } else {
                        Log.e("PrinterStone", "Failed to find bitmap at path: $bitmapPath")
                    }
                    provider.setConnectionCallback(object : StoneCallbackInterface {
                        override fun onSuccess() {
                            MainController.global_last_ticketCounter += 1
                            prefs.updateTicketCounter(MainController.global_last_ticketCounter)
                        }

                        override fun onError() {
                            Toast.makeText(
                                context,
                                "Erro ao imprimir: " + provider.listOfErrors,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    })
                    provider.execute()
                }
                MainController.global_printer_wait = false
                Log.d("PrinterStone", "Printing process completed")
            } else {
                Log.e("PrinterStone", "Global start print flag was not set. Printing aborted.")
            }
        }
    }


}
