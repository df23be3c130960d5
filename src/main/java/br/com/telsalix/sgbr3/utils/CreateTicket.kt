/*
 * Renders batches of Ticket records into receipt bitmaps with ReceiptBuilder and saves them as PNG
 * files for printing. createImage formats the date and the company CNPJ once, splits the list into
 * groups of up to ten, and on a background coroutine draws each group as one tall image and hands
 * it to saveImageToStorage. After the last group it sets MainController.global_start_print.
 * Company name, CNPJ and terminal parameters are read from MainController when the object is
 * built, so an existing instance does not see later changes there. The terminal's IN_MODELO value
 * picks the margins and whether the saved image is squeezed vertically.
 */
package br.com.telsalix.sgbr3.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.util.Log

import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.TerminalParameters
import br.com.telsalix.sgbr3.model.Ticket

import com.github.danielfelgar.drawreceiptlib.ReceiptBuilder

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CreateTicket(val context: Context) {
    /**
     * Download folder under external storage, used only when saveImageToStorage is called with
     * cache false.
     */
    private val path: String = android.os.Environment.getExternalStorageDirectory().absolutePath + "/Download/"
    /**
     * Read once at construction; null if global_empresa or its field is null.
     */
    private val companyName: String? = MainController.global_application.global_empresa?.NM_FANTASIA
    private val companyCnpj: String? = MainController.global_application.global_empresa?.CNPJ

    /**
     * Read once per instance; its IN_MODELO decides margins in createImage and scaling in
     * saveImageToStorage.
     */
    private var terminalData: TerminalParameters = MainController.getTerminalParameters(context)

    private fun getCurrentDateTimeAsString(): String {
        // Pattern gives day/month/year and 24-hour time without seconds, in the default locale.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        val date = Date()
        return dateFormat.format(date)
    }


    /**
     * Strips every non-digit, then cuts the digits into groups of 2, 3, 3, 4 and the rest, e.g.
     * "12345678000190" becomes "12.345.678/0001-90". At least 12 digits are needed, since
     * substring(8, 12) throws otherwise; any extra digits all land in the last group.
     */
    private fun maskCNPJ(cnpj: String): String {
        val pattern = "[^0-9]".toRegex()
        val cnpjNumeros = cnpj.replace(pattern, "")  // Remove caracteres não numéricos
        val parteNumerica1 = cnpjNumeros.substring(0, 2)
        val parteNumerica2 = cnpjNumeros.substring(2, 5)
        val parteNumerica3 = cnpjNumeros.substring(5, 8)
        val parteNumerica4 = cnpjNumeros.substring(8, 12)
        val parteNumerica5 = cnpjNumeros.substring(12)

        return "$parteNumerica1.$parteNumerica2.$parteNumerica3/$parteNumerica4-$parteNumerica5"
    }

    /**
     * Keeps the width and divides the height by three with integer division, e.g. 1200×3000
     * becomes 1200×1000; filter false means no bilinear smoothing.
     */
    private fun resizeSicredi(input: Bitmap): Bitmap {
        // Redimensionar a imagem
        val output = Bitmap.createScaledBitmap(
            input,
            input.width,
            (input.height / 3),
            false)
        return output
    }
    /**
     * Salva a imagem em PNG no cache ou no diretorio Download
     */
    private fun saveImageToStorage(fileName: String, image: Bitmap, cache: Boolean = true) {
        // Only IOException is caught and logged, so the caller gets no sign that writing failed,
        // while other exceptions propagate.
        try {
            val newpath: File
            if (cache) {
                newpath = File(context.cacheDir, fileName)
            } else {
                newpath = File(path + fileName)
            }
            // An existing file of that name is removed first, so each call replaces the earlier
            // image with the same name.
            if (newpath.exists()) {
                newpath.delete()
                newpath.parentFile?.mkdirs()
            }
            val byteArrayOutputStream = ByteArrayOutputStream()
            // When IN_MODELO is 7 the file holds the height-reduced copy; otherwise the bitmap is
            // stored at its built size.
            if (terminalData.IN_MODELO == 7) {
                val resizedImage = resizeSicredi(image)
                resizedImage.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream)
            } else {
                image.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream)
            }

            // The whole PNG is encoded in memory and then written in one call; use closes the
            // stream even if write throws.
            val imageBytes = byteArrayOutputStream.toByteArray()
            FileOutputStream(newpath).use { fos ->
                fos.write(imageBytes)
                fos.flush()
            }
        } catch (e: IOException) {
            Log.e("InternalStorage", "Error writing", e)
        }
    }

    /**
     * Cria a Lista de Tickets para impressão
     */
    fun createImage(ticketsList: ArrayList<Ticket>, reprint: Boolean = false, storageCache: Boolean = false){
        // Taken once, so every ticket produced by this call shows the same timestamp.
        val date = getCurrentDateTimeAsString()
        var cnpj = companyCnpj
        // Only a non-null, non-empty CNPJ is masked; otherwise the original value goes through
        // toString unchanged.
        if(cnpj != null && cnpj != ""){
            cnpj= maskCNPJ(cnpj)
        }else{
            cnpj = companyCnpj.toString()
        }

        // Each group becomes one image: 23 tickets make groups of 10, 10 and 3, saved as
        // ticket0.png, ticket1.png and ticket2.png.
        val listTickets: List<List<Ticket>> = ticketsList.chunked(10)
        // Runs in the background, so createImage returns before any file exists; the files are
        // complete only once global_start_print is set at the end of this block.
        GlobalScope.launch {
            for ((index, tickets) in listTickets.withIndex()) {
                if(tickets.isNotEmpty()) {
                    // Every ticket in the group is appended to this one builder, so the tickets
                    // stack vertically into a single image.
                    val receipt = ReceiptBuilder(1200)
                    if (terminalData.IN_MODELO == 7) {
                        receipt.setMargin(0, 0).setColor(Color.BLACK)
                    } else {
                        receipt.setMargin(30, 20).setColor(Color.BLACK)
                    }

                    for (ticket in tickets) {
                        // The header uses size 50 in the regular font and shows the company name,
                        // CNPJ, date, authentication text and the full ID_DM066.
                        receipt.setAlign(Paint.Align.CENTER)
                            .setTextSize(50f)
                            .setTypeface(
                                context,
                                "fonts/RobotoMono-Regular.ttf"
                            )
                            .setAlign(Paint.Align.LEFT)
                            .addText(companyName)
                            .setAlign(Paint.Align.LEFT)
                            .addText(cnpj, false)
                            .setAlign(Paint.Align.RIGHT)
                            .addText(date)
                            .setAlign(Paint.Align.LEFT)
                            .addText(ticket.DS_TEXTO_AUTENTICACAO, false)
                            .setAlign(Paint.Align.RIGHT)
                            .addText(ticket.ID_DM066.toString())
                        // Only the last three characters of ID_DM066 form the short code, e.g.
                        // 123456 prints SENHA 456; IDs shorter than three characters print whole.
                        receipt.setAlign(Paint.Align.RIGHT)
                            .setTextSize(80f)
                            .setTypeface(context, "fonts/RobotoMono-Bold.ttf")
                            .addText("SENHA " + ticket.ID_DM066.toString().takeLast(3))
                        receipt.setTextSize(80f)
                            .setTypeface(context, "fonts/RobotoMono-Bold.ttf")
                        // Reprints add a line with MainController.global_last_ticketCounter, a
                        // value that does not come from the ticket itself.
                        if(reprint){
                            val reimpressao = MainController.global_last_ticketCounter
                            receipt.setAlign(Paint.Align.CENTER)
                                .addParagraph()
                                .addText("REIMPRESSÃO "+reimpressao)
                        }
                        // Size 100 is set after VALE 1 is added, so it applies to the item-name
                        // lines below.
                        receipt.setAlign(Paint.Align.CENTER)
                            .addParagraph()
                            .addText("VALE 1")
                            .setTextSize(100f)
                            .setTypeface(context, "fonts/RobotoMono-Bold.ttf")
                        // Item names are split into lines of at most 18 characters and cut after
                        // 36: a 25-character name prints as 18 + 7, and a 40-character name prints
                        // as 18 + 18 and drops the last 4.
                        if(ticket.DS_ITEM.length > 18){
                            receipt.setAlign(Paint.Align.CENTER)
                                .addParagraph()
                                .addText(ticket.DS_ITEM.substring(0,18))
                            if(ticket.DS_ITEM.length <= 36){
                                receipt.setAlign(Paint.Align.CENTER)
                                    .addParagraph()
                                    .addText(ticket.DS_ITEM.substring(18, ticket.DS_ITEM.length))
                            }else{
                                receipt.setAlign(Paint.Align.CENTER)
                                    .addParagraph()
                                    .addText(ticket.DS_ITEM.substring(18, 36))
                            }

                        }else{
                            receipt.setAlign(Paint.Align.CENTER)
                                .addParagraph()
                                .addText(ticket.DS_ITEM)
                        }
                        // The price line appears only for a positive VL_UNIT; zero or negative
                        // prices print nothing.
                        if(ticket.VL_UNIT > 0F){
                            receipt.setTextSize(80f)
                                .setTypeface(context, "fonts/RobotoMono-Bold.ttf")
                            receipt.setAlign(Paint.Align.CENTER)
                                .addParagraph()
                                .addText(Mask.currency(ticket.VL_UNIT))
                        }
                        // The footer returns to size 50 regular and ends each ticket with a dashed
                        // line and blank paragraphs that set it apart from the next ticket in the
                        // same image.
                        receipt.setTextSize(50f)
                            .setTypeface(context, "fonts/RobotoMono-Regular.ttf")
                            .addParagraph()
                            .addParagraph()
                            .addParagraph()
                            .setAlign(Paint.Align.LEFT)
                            .addText("Acmesoft", false)
                            .setAlign(Paint.Align.RIGHT)
                            .addText("acmesoft.example")
                            .addParagraph()
                            .addParagraph()
                            .setAlign(Paint.Align.CENTER)
                            .addParagraph()//add espaço
                            .addText("---------------------------------------")
                            .addParagraph()
                            .addParagraph()
                            .addParagraph()
                    }
                    // Both branches use the same file name and differ only in folder, so cache
                    // runs and Download runs do not overwrite each other.
                    val receiptBitmap = receipt.build()
                    if(storageCache){
                        saveImageToStorage("ticket$index.png", receiptBitmap, cache = true)
                    }else{
                        saveImageToStorage("ticket$index.png", receiptBitmap, cache = false)
                    }
                }
            }
            //liberar a impressão
            MainController.global_start_print =  true
        }
    }
}
