/*
 * Renders a bill-check receipt for one account as a bitmap from a JSON response, writes it as a
 * PNG, and then raises the shared start-print flag in MainController. createImage reads result[0]
 * and its ITENS array. It lays out a header, one fixed-width row per item, the totals, an optional
 * service fee and a per-person split, then hands the bitmap to saveImageToStorage. Terminal model
 * 7 gets its image height halved before saving. The company name and the storage path are read
 * once, when the object is built.
 */
package br.com.telsalix.sgbr3.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.util.Log

import br.com.telsalix.sgbr3.application.MainController

import com.github.danielfelgar.drawreceiptlib.ReceiptBuilder

import java.io.ByteArrayOutputStream
import java.io.File
import android.os.Environment
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 *  Class to create bitmap image
 *
 *  @property context Activity context
 *
 **/
class CreateConference(val context: Context)
{
    /**
     * Files go here when createImage is called with storageCache false, and to the app cache
     * directory otherwise.
     */
    private val path: String = Environment.getExternalStorageDirectory().absolutePath + "/Download/"
    /**
     * This value is read at construction, so a company loaded afterwards is not picked up, and a
     * null name reaches addText as null.
     */
    private val companyName = MainController.global_application.global_empresa?.NM_FANTASIA

    val printerPagBank  = PrinterPagBank(context)

    private fun getCurrentDateTimeAsString():String
    {
        // Uses the device locale, a two-digit year and a 24-hour clock.
        val dateFormat = SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault())
        return dateFormat.format(Date())
    }

    // Take a string and convert to required format for thermal printing
    private fun itemLineStr(desc: String,qt:Float, unitValue: Float, totalValue: Float):String
    {
        // Whole quantities print without decimals and others with three decimals and a comma, so
        // 2.0 becomes "2" and 1.5 becomes "1,500".
        val qtStr  = if(qt%1==(0f)) qt.toInt().toString() else String.format("%.3f",qt).replace('.',',')
        val lineWidth = 18
        // The description plus the quantity fill 18 columns. With "2" the description gets 16
        // columns, with "1,500" only 12, and it is padded with spaces or cut to fit.
        val descWidth = lineWidth - (qtStr.length+1)
        val desFinal = "${desc.padEnd(descWidth,' ').substring(0,descWidth)} $qtStr"
        val unitString  = String.format("%.2f",unitValue).replace('.',',').padStart(7,' ')
        val totalString = String.format("%.2f",totalValue).replace('.',',').padStart(7,' ')
        val spcQdt = " "

        // The row is 18 + 1 + 7 + 1 + 7 = 34 columns when both amounts fit in seven characters,
        // for example "  12,50". Larger amounts make the row wider.
        return "$desFinal$spcQdt$unitString $totalString"
    }

    // Resize the bitmap by modifying the height
    private fun resizeSicredi(bitmap: Bitmap): Bitmap
    {
        // The width is kept and the height is halved without filtering, which squashes the receipt
        // vertically.
        return Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height/2, false)
    }

    // Write the bitmap to storage
    private fun saveImageToStorage(fileName: String, image: Bitmap, cache:Boolean = true)
    {
        val file: File = if (cache) File(context.cacheDir, fileName) else File(path + fileName)

        // An existing file is deleted before it is rewritten, and the parent folders are created
        // only in that same branch.
        file.takeIf { it.exists() }?.apply { delete(); parentFile?.mkdirs() }
        try {
            val out = ByteArrayOutputStream()

            // Terminal "Sicredi"
            if(MainController.global_application.global_terminal_parameters?.IN_MODELO == 7)
            {
                // PNG is lossless, so the quality value of 90 does not change the output.
                resizeSicredi(image).compress(Bitmap.CompressFormat.PNG, 90, out)
            }
            else
            {
                image.compress(Bitmap.CompressFormat.PNG, 90, out)
            }

            val buff = out.toByteArray()
            // use closes the stream even if write throws. An IOException goes to the catch below
            // and leaves the print flag unchanged.
            FileOutputStream(file).use { stream ->
                stream.flush()
                stream.write(buff)
            }
            // Signal that printing can start
            MainController.global_start_print = true
        } catch (e: IOException) {Log.e("InternalStorage", "Error writing", e)}
    }

    // Method to generate in image
    @SuppressLint("DefaultLocale")
    fun createImage(
        json: String,
        clientQt: Int,
        storageCache: Boolean = false
    )
    {
        // Malformed JSON or a missing key makes this parse or the later get calls throw
        // JSONException to the caller, so nothing is saved and the flag is not set.
        val jObj = JSONObject(json)
        val conta = jObj.getJSONArray("result").getJSONObject(0)
        val itensVendas = conta.getJSONArray("ITENS")
        val dateTimeStr = getCurrentDateTimeAsString()

        // Receipt Line Settings
        val receiptBuilder = ReceiptBuilder(1200)

        // Terminal "Sicredi"
        if(MainController.global_application.global_terminal_parameters?.IN_MODELO == 7)
        {
            receiptBuilder
                .setMargin(0,0)
                .setColor(Color.BLACK) // text color
        }
        else
        {
            receiptBuilder
                .setMargin(30, 20)
                .setColor(Color.BLACK) // text color
        }

        // The header is drawn at size 60 in a monospaced font. The chain ends by dropping to size
        // 56 for the item rows, and the totals return to 60.
        receiptBuilder
            .setMargin(0, 0)
            .setAlign(Paint.Align.CENTER)
            .setTextSize(60f)
            .setTypeface(context, "fonts/RobotoMono-Regular.ttf")
            .setAlign(Paint.Align.CENTER)
            .addText("================================")
            .setAlign(Paint.Align.CENTER)
            .addText(companyName?.uppercase(Locale.getDefault()))
            .setAlign(Paint.Align.CENTER)
            .addText("================================")
            .setAlign(Paint.Align.CENTER)
            .addText("CONFERÊNCIA DA CONTA")
            .setAlign(Paint.Align.CENTER)
            .addText("================================")
            .setAlign(Paint.Align.LEFT)
            .addText("CUPOM PARA SIMPLES CONFERÊNCIA")
            .setAlign(Paint.Align.CENTER)
            .addText("**** NÃO É DOCUMENTO FISCAL ****")
            .setAlign(Paint.Align.CENTER)
            .addText("================================")
            .setAlign(Paint.Align.LEFT)
            .addText("CONTA: ${conta.getInt("NR_CONTA")}", false)
            .setAlign(Paint.Align.RIGHT)
            .addText("LOCAL: ${conta.getString("DS_LOCAL")}")
            .setAlign(Paint.Align.LEFT)
            .addText("ATENDENTE: ${conta.getString("NM_ATENDENTE")}")
            .setAlign(Paint.Align.CENTER)
            .addText("================================")
            .setAlign(Paint.Align.LEFT)
            .addText("DESCRIÇÃO      QTD  VUND  VTOTAL")
            .setAlign(Paint.Align.CENTER)
            .addText("================================")
            .setTextSize(56f)

        // List of items
        for (index in 0 until itensVendas.length())
        {
            // Each item must carry quantity, description, unit and total values. An empty ITENS
            // array simply prints no rows.
            val item        = itensVendas.getJSONObject(index)
            val qt          = item.getDouble("QT_VENDA_ITEM")
            val desc        = item.getString("DS_ITEM")
            val value       = item.getDouble("VL_VENDA_ITEM")
            val totalValue  = item.getDouble("VL_VENDA_ITEM_TOTAL")

            val itemTotalStr = itemLineStr(desc = desc,qt = qt.toFloat(), unitValue = value.toFloat(), totalValue = totalValue.toFloat())

            receiptBuilder.setAlign(Paint.Align.LEFT)
            receiptBuilder.addText(itemTotalStr)
        }

        // Passing false to addText keeps the next text on the same row, so each label sits on the
        // left and its value on the right.
        receiptBuilder
            .setTextSize(60f)
            .setAlign(Paint.Align.CENTER)
            .addText("================================")
            .setAlign(Paint.Align.LEFT)
            .addText("TOTAL", false)
            .setAlign(Paint.Align.RIGHT)
            .addText(Mask.currency(conta.getDouble("VL_TOTAL").toFloat()))

        // global_empresa is forced non-null, so a missing company throws before the bitmap is
        // built. The fee row appears only when IN_TAXA_SERVICO is "S".
        if(MainController.global_application.global_empresa!!.IN_TAXA_SERVICO == "S")
        {
            // A mandatory fee shows VL_TAXA_SERVICO. An optional fee prefers
            // VL_TAXA_SERVICO_OPCIONAL when the account has it and falls back to VL_TAXA_SERVICO
            // otherwise.
            if(MainController.global_application.global_empresa!!.IN_TAXA_SERVICO_OBRIGATORIA == "S")
            {
                receiptBuilder.setAlign(Paint.Align.LEFT).addText("SERVIÇO", false)
                receiptBuilder.setAlign(Paint.Align.RIGHT).addText(Mask.currency(conta.getDouble("VL_TAXA_SERVICO").toFloat()))
            }
            else
            {
                receiptBuilder.setAlign(Paint.Align.LEFT).addText("SERVIÇO (OPCIONAL)", false)
                receiptBuilder.setAlign(Paint.Align.RIGHT).addText(Mask.currency((if(conta.has("VL_TAXA_SERVICO_OPCIONAL")) conta.getDouble("VL_TAXA_SERVICO_OPCIONAL") else conta.getDouble("VL_TAXA_SERVICO")).toFloat()))
            }
        }

        receiptBuilder
            .setAlign(Paint.Align.CENTER)
            .addText("--------------------------------")
            .setAlign(Paint.Align.LEFT)
            .addText("TOTAL GERAL", false)
            .setAlign(Paint.Align.RIGHT)
            .addText(Mask.currency(conta.getDouble("VL_TOTAL_GERAL").toFloat()))
            .setAlign(Paint.Align.CENTER)
            .addText("--------------------------------")

        // For bills split among more than one person, calculate the value per person
        if(clientQt > 1)
        {
            receiptBuilder.setAlign(Paint.Align.LEFT).addText("QUANT. DE PESSOAS", false)
            receiptBuilder.setAlign(Paint.Align.RIGHT).addText(clientQt.toString())
            receiptBuilder.setAlign(Paint.Align.LEFT).addText("VALOR P/ PESSOA", false)
            receiptBuilder.setAlign(Paint.Align.RIGHT)
            // This line is reached only for two or more people, so the divisor is never 0. For
            // example, 100.00 split among 3 people gives 33.333..., which Mask.currency then
            // formats.
            val pessoa = conta.getDouble("VL_TOTAL_GERAL")/clientQt
            receiptBuilder.addText(Mask.currency(pessoa.toFloat()))
            receiptBuilder.setAlign(Paint.Align.CENTER).addText("--------------------------------")
        }

        receiptBuilder
            .setTextSize(55f)
            .setAlign(Paint.Align.LEFT)
            .addText("AGUARDE A EMISSÃO DO CUPOM FISCAL")
            .setAlign(Paint.Align.RIGHT)
            .setAlign(Paint.Align.LEFT)
            .addText(dateTimeStr, false)
            .setAlign(Paint.Align.RIGHT)
            .addText("vendor.example")
            .setTextSize(60f)
            .addText("---------------------------------------")
            .addParagraph()

        val bmp = receiptBuilder.build()
        
        // Every call writes the same name and replaces the previous image. saveImageToStorage sets
        // the print flag only when the image was written.
        if(storageCache)
        {
            saveImageToStorage("conference.png", bmp, true)
        }
        else
        {
            saveImageToStorage("conference.png", bmp, false)
        }
    }
}
