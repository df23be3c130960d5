package br.com.telsalix.sgbr3.utils

import android.content.Context
import android.os.Environment
import android.util.Log
import br.com.telsalix.sgbr3.application.MainController
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPag
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrintResult
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterData
import br.com.obnelia.pagseguro.plugpagservice.wrapper.PlugPagPrinterListener
import kotlin.math.ceil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This class is responsible for controlling the Printer of the PagBank POS
 */
class PrinterPagBank (val context: Context) : PlugPagPrinterListener{

    internal val mPlugPag = PlugPag(context)

    /**
     * This method routine is called every time the printing finalizes with an error
     * @param result: PlugPagPrintResult
     */
    override fun onError(result: PlugPagPrintResult) {
        Log.e("PRINTER 1", result.message.toString())
        Log.e("PRINTER 2", result.errorCode.toString())
    }

    /**
     * This method routine is called every time the printing finalizes with success
     * @param result: PlugPagPrintResult
     */
    override fun onSuccess(result: PlugPagPrintResult) {
        Log.d("PRINTER 3", result.message.toString())
        Log.d("PRINTER 4", result.result.toString())
    }

    /**
     * This method is used to print the tickets
     * @param size: Int; this value is used to calculate how many sheets must be printed
     */
    fun printTicket(size: Int){
        try {
            val sharedPreferences = DmSharedPreferences(context)

            // One sheet per started block of 10: size 23 gives ceil(2.3) = 3 sheets (ticket0 to
            // ticket2). Size 0 gives no sheets, but the wait flag is still cleared.
            val n_sheets = ceil(size / 10.0f).toInt()

            GlobalScope.launch {
                // Wait up to 30 seconds for the print start signal
                var counter = 0
                // Polls once per second and gives up after 30 checks, about 30 seconds.
                while (!MainController.global_start_print) {
                    delay(1000)
                    counter += 1
                    if (counter == 30){
                        break
                    }
                }
                // This is checked again because the loop also ends on timeout. On timeout nothing
                // is printed and global_printer_wait is left as it was.
                if(MainController.global_start_print) {
                    for (iterator in 0 until n_sheets) {
                        // The file index follows the sheet index, so the ticketN.png files must
                        // already exist in Download before the start flag is set.
                        val printData = PlugPagPrinterData(
                            Environment.getExternalStorageDirectory().absolutePath + "/Download/ticket" + iterator + ".png",
                            4,
                            4)
                        val result = mPlugPag.printFromFile(printData)
                        Log.d("PRINTER 5", result.result.toString())
                        Log.d("PRINTER 6", "0")
                        // The counter advances only when printFromFile returns 0. It is saved
                        // after each sheet, so a partial run keeps the count of sheets printed so
                        // far.
                        if (result.result == 0) {
                            MainController.global_last_ticketCounter += 1
                            sharedPreferences.updateTicketCounter(MainController.global_last_ticketCounter)
                        }
                    }
                    // Cleared once after all sheets, whatever the individual results were.
                    MainController.global_printer_wait = false
                }
            }

        } catch (exception : Exception){
            // Only exceptions thrown before launch reach this handler. Failures inside the
            // coroutine do not get here.
            MainController.global_printer_wait = false
            Log.e("Printer", exception.message.toString())
        }
    }

    /**
     * This method is used to print the conference sheet
     */
    fun printConference(){
        GlobalScope.launch {
            val printData = PlugPagPrinterData(
                Environment.getExternalStorageDirectory().absolutePath + "/Download/conference.png",
                4,
                4)
            mPlugPag.printFromFile(printData)
            // The print result is not checked, so the flag is cleared on failure too.
            MainController.global_printer_wait = false
        }
    }

    /**
     * This method is used to print the conference report
     */
    fun printReport(){
        GlobalScope.launch {
            val printData = PlugPagPrinterData(
                Environment.getExternalStorageDirectory().absolutePath + "/Download/report.png",
                4,
                4)
            mPlugPag.printFromFile(printData)
            MainController.global_printer_wait = false
        }
    }
}
