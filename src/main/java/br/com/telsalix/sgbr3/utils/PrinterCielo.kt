/*
 * Prints PNG images from the device's Download folder on the Cielo terminal printer through
 * PrinterManager. Both print methods start a GlobalScope coroutine that polls
 * MainController.global_start_print once a second, so the caller must set that flag for printing
 * to happen. Each image is scaled by resizeBitmapForPrinting and sent to printImage with its own
 * listener. Once all images have been handed over, global_printer_wait is cleared. Progress and
 * errors go to Logcat and, when the context is an Activity, to toasts.
 */
package br.com.telsalix.sgbr3.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.Log
import android.widget.Toast

import br.com.telsalix.sgbr3.application.MainController

import cielo.sdk.order.PrinterListener
import cielo.sdk.printer.PrinterManager

import java.io.File
import java.util.HashMap

import kotlin.math.ceil

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PrinterCielo(val context: Context) {

  /**
   * Scales the bitmap so it fits inside a 410x620 box without changing its aspect ratio, and
   * enlarges small images too. For 800x600 the ratio 1.33 is above 0.66, so the width is the limit
   * and the result is 410x307. For 300x1000 the ratio 0.3 is below 0.66, so the height is the
   * limit and the result is 186x620.
   */
  private fun resizeBitmapForPrinting(source: Bitmap): Bitmap {
    val aspectRatio = source.width.toFloat() / source.height.toFloat()
    val targetWidth = 410f
    val targetHeight = 620f

    val targetAspectRatio = targetWidth / targetHeight
    val newWidth: Int
    val newHeight: Int

    if (targetAspectRatio > aspectRatio) {
      // A altura é o fator limitante
      newHeight = targetHeight.toInt()
      newWidth = (targetHeight * aspectRatio).toInt()
    } else {
      // A largura é o fator limitante
      newWidth = targetWidth.toInt()
      newHeight = (targetWidth / aspectRatio).toInt()
    }

    return Bitmap.createScaledBitmap(source, newWidth, newHeight, true)
  }

  /**
   * Does nothing when the context is not an Activity. runOnUiThread is needed because this is
   * called from the coroutine and from printer callbacks, which are not on the main thread.
   */
  private fun showToast(message: String) {
    if (context is Activity) {
      context.runOnUiThread {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Passed as the style map to every printImage call. This class puts no entries into it.
   */
  private val alignCenter = HashMap<String, Int>()
  private var printerListener: PrinterListener? = null
  fun printTicket(size: Int) {
    Log.d("CieloPrint", "Início da impressão Cielo")
    // Um ticket impresso a cada 10 itens
    val numRotinas = ceil(size / 10f).toInt()
    val printerManager = PrinterManager(context)
    printerListener = object : PrinterListener {
      override fun onWithoutPaper() {
        Log.d("PrintSampleActivity", "Impressora sem papel")
        showToast("Impressora sem papel")
      }

      override fun onPrintSuccess() {
        Log.d("PrintSampleActivity", "Impressão bem-sucedida!")
        showToast("Impressão bem-sucedida!")
      }

      override fun onError(throwable: Throwable?) {
        val errorMessage = "Erro de impressão: ${throwable?.message}"
        Log.d("PrintSampleActivity", errorMessage)
        showToast(errorMessage)
      }
    }

    Log.d("PrinterCielo", "Número de etapas: $numRotinas")

    // Start a coroutine
    GlobalScope.launch {
      // Wait for global_start_print to be set to true
      var attempts = 0
      // Gives up after 30 checks, about 30 seconds. The flag is tested again below, so if it is
      // set during the last delay, printing still happens.
      while (!MainController.global_start_print) {
        Log.d("PrinterCielo", "Aguardando global_start_print, tentativa: $attempts")
        delay(1000) // Check every second
        attempts++
        if (attempts == 30) {
          Log.e("PrinterCielo", "Timeout aguardando global_start_print")
          showToast("Timeout aguardando início da impressão")
          break
        }
      }

      if (MainController.global_start_print) {
        for (i in 0 until numRotinas) {
          Log.d("PrinterCielo", "Iniciando impressão do ticket $i")
          // Images are expected as ticket0.png to ticket{n-1}.png, with the same numbering as the
          // loop index.
          val bitmapPath = Environment.getExternalStorageDirectory().absolutePath + "/Download/ticket$i.png"

          // Check if file exists before trying to print
          if (File(bitmapPath).exists()) {
            // Bitmap carregado
            val bitmapTicket = BitmapFactory.decodeFile(bitmapPath)
            val resizedBitmap = resizeBitmapForPrinting(bitmapTicket)
            // The loop does not wait for this listener's callback before it submits the next
            // image. Because of this, the success and error toasts can arrive after the loop has
            // ended.
            printerManager.printImage(resizedBitmap, alignCenter as HashMap<String?, Int?>, object : PrinterListener {
              override fun onError(error: Throwable?) {
                showToast("Erro ao imprimir ticket $i: ${error?.message}")
              }

              override fun onPrintSuccess() {
                Log.d("PrinterCielo", "Ticket $i impresso com sucesso")
                showToast("Ticket $i impresso com sucesso")
              }

              override fun onWithoutPaper() {
                Log.e("PrinterCielo", "Impressora sem papel")
                showToast("Impressora sem papel durante a impressão do ticket $i")
              }
            })
          } else {
            Log.e("PrinterCielo", "Falha ao encontrar bitmap no caminho: $bitmapPath")
            showToast("Falha ao encontrar imagem para impressão: $bitmapPath")
          }
        }
        // Cleared as soon as every image has been submitted, not when the printer reports success.
        // It is not reset on the timeout path.
        MainController.global_printer_wait = false
        Log.d("PrinterCielo", "Processo de impressão concluído")
      } else {
        Log.e("PrinterCielo", "A flag global_start_print não foi definida. Impressão abortada.")
        showToast("Início da impressão não foi definido. Impressão abortada.")
      }
    }
  }

  /**
   * Prints a single image: report.png when report is true, otherwise conference.png. It waits up
   * to 300 checks, about five minutes, and shows no toast if that wait runs out.
   */
  fun printConference(report: Boolean = false) {
    // Log the number of steps we're about to perform

    Log.d("PrinterCielo", "Number of steps: 1")
    val numRotinas = 1


    // Start a coroutine
    GlobalScope.launch {
      // Wait for global_start_print to be set to true
      var attempts = 0
      while (!MainController.global_start_print) {
        Log.d("PrinterCielo", "Waiting for global_start_print, attempt: $attempts")
        delay(1000) // Check every second
        attempts++
        if (attempts == 300) {
          Log.e("PrinterCielo", "Timeout waiting for global_start_print")
          break
        }
      }

      if (MainController.global_start_print) {
        for (i in 0 until numRotinas) {
          Log.d("PrinterStone", "Starting to print ticket $i")
          var result =
            Environment.getExternalStorageDirectory().absolutePath + "/Download/conference.png"
          if (report)
            result =
            Environment.getExternalStorageDirectory().absolutePath + "/Download/report.png"

          val printerManager = PrinterManager(context)
          printerListener = object : PrinterListener {
            override fun onWithoutPaper() {
              Log.d("PrintSampleActivity", "Impressora sem papel")
              showToast("Impressora sem papel")
            }

            override fun onPrintSuccess() {
              Log.d("PrintSampleActivity", "Impressão bem-sucedida!")
              showToast("Impressão bem-sucedida!")
            }

            override fun onError(throwable: Throwable?) {
              val errorMessage = "Erro de impressão: ${throwable?.message}"
              Log.d("PrintSampleActivity", errorMessage)
              showToast(errorMessage)
            }
          }

          // decodeFile gives null for a missing or unreadable file. continue then ends the
          // single-iteration loop, and the flag below is still cleared.
          val bitmapTicket = BitmapFactory.decodeFile(result)
          if (bitmapTicket == null) {
            Log.e("PrinterCielo", "Falha ao carregar bitmap no caminho: $result")
            showToast("Falha ao encontrar imagem para impressão: $result")
            continue
          }
          val resizedBitmap = resizeBitmapForPrinting(bitmapTicket)
          printerManager.printImage(resizedBitmap, alignCenter as HashMap<String?, Int?>, object : PrinterListener {
            override fun onError(error: Throwable?) {
              showToast("Erro ao imprimir ticket $i: ${error?.message}")
            }

            override fun onPrintSuccess() {
              Log.d("PrinterCielo", "Ticket $i impresso com sucesso")
              showToast("Ticket $i impresso com sucesso")
            }

            override fun onWithoutPaper() {
              Log.e("PrinterCielo", "Impressora sem papel")
              showToast("Impressora sem papel durante a impressão do ticket $i")
            }
          })
        }
        // Same rule as in printTicket: this runs only when the start flag was set, whether or not
        // the image was found.
        MainController.global_printer_wait = false

        Log.d("PrinterCielo", "Printing process completed")
      } else {
        Log.e("PrinterCielo", "Global start print flag was not set. Printing aborted.")
      }
    }
  }

}
