package br.com.telsalix.sgbr3.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.os.RemoteException
import android.util.Log
import br.com.telsalix.sgbr3.application.MainController
import br.com.quaneren.posmp_api.smartposservice.SmartPOSService
import br.com.quaneren.smartPOSService.printer.IOnPrintFinished
import br.com.quaneren.smartPOSService.printer.IPrinterService
import com.github.danielfelgar.drawreceiptlib.ReceiptBuilder
import java.io.File
import kotlin.math.ceil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This class is responsible for controlling the printer of the sicredi POS
 */
class PrinterSicredi (val context: Context) {
    /**
     * Stays null until the registration callback delivers the service. Until then the safe calls
     * skip printing and no callback clears global_printer_wait.
     */
    private var printerService : IPrinterService? = null

    init {
        // Registration starts as soon as the object is built.
        initializePrinterService()
    }

    private fun initializePrinterService(){
        // Get service instance handler
        SmartPOSService.registerPrinterService(
            context
        ) { _printerService: IPrinterService? -> this.printerService = _printerService }
    }

    /**
     * This method routine resize the bitmap to match the printed size
     */
    private fun resizeSicredi(bitmap: Bitmap): Bitmap {
        val newWidth = bitmap.width
        // Keeps the width and divides the height by three with integer division, so 384x900
        // becomes 384x300 and the text is squeezed vertically.
        val newHeight = (bitmap.height / 3)
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)
    }

    /**
     * This method is used to create a bitmap from a given string. The bitmap will be printed
     * @param txt:String; the text to be printed
     */
    private fun createBitmapFromText(txt: String):Bitmap {

        val maxChars = 1200
        val builder = ReceiptBuilder(maxChars)

        builder.setMargin(0, 0).setColor(Color.BLACK)
        builder.setTextSize(52f)
            .setTypeface(context, "fonts/RobotoMono-Regular.ttf")
            .setAlign(Paint.Align.LEFT)

        // Each line becomes one addText entry, so "a\n\nb" yields three rows, including an empty
        // one.
        for (item in txt.split("\n")){
            builder.addText(item)
        }

        val bm = builder.build()

        return resizeSicredi(bm)
    }

    /**
     * This method is used to print the receipts
     * @param text:String; the text to be printed as receipt
     */
    fun printReceipt(text: String){

        val bm = createBitmapFromText(text)

        try{
            printerService?.printImage(bm, object : IOnPrintFinished.Stub(){
                override fun onSuccess() {
                    MainController.global_printer_wait = false
                }

                override fun onFailed(error: Int, msg: String) {
                    MainController.global_printer_wait = false
                }
            })
        }catch (e : RemoteException){
            e.printStackTrace()
        }
    }

    /**
     * This method is used to print a text
     * @param text:String; the text to be printed
     */
    fun printText(text: String){
        try {
            printerService?.printText(text, object : IOnPrintFinished.Stub(){
                override fun onSuccess() {
                    MainController.global_printer_wait = false
                }

                override fun onFailed(error: Int, msg: String) {
                    MainController.global_printer_wait = false
                }
            })
        }catch (e: RemoteException){
            e.printStackTrace()
        }
    }

    /**
     * This method is used to print a bitmap stored as a .png file on the app cache directory
     * @param image_name:String; the name of the .png file to be printed
     */
    fun printImage(image_name: String){

        // Images are read from the app cache directory. If the file is missing, nothing prints and
        // the wait flag is not cleared here.
        val file = File(context.cacheDir, image_name)
        if (file.exists()){
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            try{
                printerService?.printImage(bitmap, object : IOnPrintFinished.Stub(){
                    override fun onSuccess() {
                        MainController.global_printer_wait = false
                        Log.i("SICREDI", "printImage onSuccess")
                    }

                    override fun onFailed(errorCode: Int, msg: String) {
                        MainController.global_printer_wait = false
                        Log.e("SICREDI", "printText onFailed error:" + errorCode + ", msg:" + msg)
                    }
                })
            }catch (e: RemoteException){
                Log.e("SICREDI", e.toString())
            }
        }
    }

    /**
     * This method is used to print the tickets
     * @param size:Int; this value is used to calculate how many sheets must be printed
     */
    fun printTicket(size: Int){

        // Same as the PagBank version: one sheet per started 10, e.g. 23 gives 3.
        val n_sheets = ceil(size / 10.0f).toInt()
        val sharedPreferences = DmSharedPreferences(context)

        GlobalScope.launch {
            // Wait up to 300 seconds for the print start signal
            var counter = 0
            // Same polling as the PagBank version, but it allows up to 300 checks, about 5
            // minutes.
            while (!MainController.global_start_print) {
                delay(1000)
                counter += 1
                if (counter == 300){
                    break
                }
            }

            if(MainController.global_start_print) {
                for (iterator in 0 until n_sheets) {
                    Log.d("PrinterSicredi", "Starting to print ticket $iterator")
                    printImage("ticket$iterator.png")
                    // The counter advances for every sheet, without looking at the print outcome
                    // or whether the image file exists.
                    MainController.global_last_ticketCounter += 1
                    sharedPreferences.updateTicketCounter(MainController.global_last_ticketCounter)
                }
                // Also set by each printImage callback. The last writer decides the final value.
                MainController.global_printer_wait = false
            }
        }

    }
}
