// Stand-in for the Cielo LIO SDK's printer: the terminal's printer keeps the images it printed.
package cielo.sdk.printer

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import cielo.sdk.order.PrinterListener
import java.util.Collections

class PrinterManager(val context: Context) {
    fun printImage(bitmap: Bitmap, style: HashMap<String?, Int?>, listener: PrinterListener) {
        printed.add(bitmap)
        Handler(Looper.getMainLooper()).post { listener.onPrintSuccess() }
    }

    companion object {
        /** What was printed so far, in order. */
        @JvmField
        val printed: MutableList<Bitmap> = Collections.synchronizedList(ArrayList())
    }
}
