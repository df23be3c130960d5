/*
 * Renders a terminal sales report from a JSON response into a receipt-style bitmap and saves it as
 * "report.png", then raises the global print flag. createImage reads the first inner array of
 * "result", treating each element as one attendant. For each attendant it draws item rows and
 * payment rows. Meanwhile processItems and processPayments merge them by id into two running
 * lists. With more than one attendant those merged lists are drawn as a combined section before
 * the footer, and saveImageToStorage writes the finished bitmap to the app cache or the Download
 * folder.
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
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class CreateTerminalReport(val context: Context) {
    /**
     * Read once at construction from the global application, so a company change made later is not
     * reflected in reports built by this instance.
     */
    private val companyName: String?
    private val path: String = android.os.Environment.getExternalStorageDirectory().absolutePath + "/Download/"

    init {
        val global = MainController.global_application
        companyName = global.global_empresa?.NM_FANTASIA
    }

    /**
     * qt and totalValue are var so processItems can add later occurrences into the first entry
     * with the same id; value keeps the first occurrence's unit price.
     */
    data class Item(val id: Int, val desc: String, var qt: Float, var value: Float, var totalValue: Float)
    /**
     * value is var so processPayments can sum every payment with the same id into one entry.
     */
    data class Payment(val id: Int, val desc: String, var value: Float)

    @SuppressLint("SimpleDateFormat")
    private fun getCurrentDateTimeAsString(): String {
        /**
         * Produces day/month/two-digit-year and 24-hour time in the device's default locale,
         * printed as the report's issue time.
         */
        val dateFormat = SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault())
        return dateFormat.format(Date())
    }

    private fun itemLineStr(desc: String, qt: Float, unitValue: Float, totalValue: Float): String {
        // Whole quantities print without decimals (2.0 gives "2"); fractional ones get three
        // decimals with a comma (1.5 gives "1,500").
        val qtStr = if (qt % 1 == 0f) {
            qt.toInt().toString()
        } else {
            String.format("%.3f", qt).replace('.', ',') // Substitui o ponto por vírgula
        }
        // Description and quantity share an 18-character column: quantity "2" leaves 16 characters
        // for the description, "1,500" leaves 12. Padding then cutting makes the description
        // exactly that wide, truncating long names.
        val maxTitleLength = 18 - (qtStr.length + 1)
        val descPadded = desc.padEnd(maxTitleLength, ' ').substring(0, maxTitleLength)
        val line = "$descPadded $qtStr"
        // Both amounts are right-aligned in 7 characters (12.5 gives "  12,50"), so a normal row
        // is 18 + 1 + 7 + 2 + 7 = 35 characters, matching the header columns.
        val unitValueStr = String.format("%.2f", unitValue).replace('.', ',').padStart(7, ' ')
        val totalValueStr = String.format("%.2f", totalValue).replace('.', ',').padStart(7, ' ')
        return "$line $unitValueStr  $totalValueStr"
    }

    /**
     * Keeps the width and halves the height without filtering, e.g. 1200x3000 becomes 1200x1500.
     */
    private fun resizeSicredi(bmImage: Bitmap): Bitmap {
        val widthImage=bmImage.width
        val heightImage=bmImage.height
        return Bitmap.createScaledBitmap(bmImage, widthImage, heightImage/2, false)
    }

    /**
     * Linear search for the first item with the same id; on a match only quantity and total grow,
     * while description and unit price stay from the first occurrence.
     */
    private fun processItems(newItem: Item, itemsList: ArrayList<Item>) {
        val existingItem = itemsList.firstOrNull { it.id == newItem.id }
        if (existingItem != null) {
            existingItem.totalValue += newItem.totalValue
            existingItem.qt += newItem.qt
        } else {
            itemsList.add(newItem)
        }
    }

    /**
     * Same merge as processItems, but for payments: amounts with an equal id are summed into the
     * first entry.
     */
    private fun processPayments(newPayment: Payment, itemsList: ArrayList<Payment>) {
        val existingItem = itemsList.firstOrNull { it.id == newPayment.id }
        if (existingItem != null) {
            existingItem.value += newPayment.value
        } else {
            itemsList.add(newPayment)
        }
    }

    /**
     * cache defaults to true, writing under context.cacheDir; false writes under path.
     */
    private fun saveImageToStorage(filename:String, bitmapImage: Bitmap,cache: Boolean = true) {
        val directory: File

        if(cache) {
            directory = File(context.cacheDir, filename)
            // An existing file with the same name is deleted before the new image is written.
            if (directory.exists()) {
                directory.delete()
                directory.parentFile?.mkdirs()
            }
        }
        else{
            directory = File(path+filename)
            if (directory.exists()) {
                directory.delete()
                directory.parentFile?.mkdirs()
            }
        }

        // Only IOException is caught and logged; the print flag is set only after a successful write.
        try {
            val stream = ByteArrayOutputStream()
            // Terminal model 7 gets its image height halved before encoding. For PNG the quality
            // argument 90 is ignored, since PNG is lossless.
            if(MainController.global_application.global_terminal_parameters?.IN_MODELO==7){
                resizeSicredi(bitmapImage).compress(Bitmap.CompressFormat.PNG, 90, stream)
            }
            else {
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 90, stream)
            }
            val byteArray: ByteArray = stream.toByteArray()
            // use closes the stream even when the write throws.
            FileOutputStream(directory).use { fos ->
                fos.write(byteArray)
                fos.flush()
            }
            MainController.global_start_print=true
        } catch (e: IOException) {
            Log.e("InternalStorage", "Error writing", e)
        }
    }

    /**
     * The date and time arguments are printed exactly as given in the period lines. With the
     * default storageCache false, the image goes to the Download folder.
     */
    fun createImage(
        json: String,
        storageCache: Boolean=false,
        currentStartDate:String,
        currentStartTime:String,
        currentEndDate:String,
        currentEndTime:String
    ) {
        val fontLocation = "fonts/RobotoMono-Regular.ttf"
        val baseTextSize = 60f
        val rs = JSONObject(json)
        // Expects "result" to hold an array of arrays; only the first inner array is read.
        // org.json throws JSONException on any missing key or index here or below.
        val source = rs.getJSONArray("result").getJSONArray(0)
        val currentDate = getCurrentDateTimeAsString()
        // Terminal id, code and name come from the first attendant object only, so an empty
        // attendant array throws at this point.
        val aux=source.getJSONObject(0)
        val idSicredi=aux.getInt("Id")
        val terminalCod = aux.getInt("CodTerminal")
        val terminalNom = aux.getString("Identificador")
        val totalAtendentes = source.length()
        var totalAtendenteIndex = 0

        val itemsList = ArrayList<Item>()
        val formasPgtoList = ArrayList<Payment>()

        // Model 7 builds with zero margins, other models with 30/20; both use a 1200-pixel-wide
        // canvas.
        val rb = if(MainController.global_application.global_terminal_parameters?.IN_MODELO==7) {
            ReceiptBuilder(1200)
                .setMargin(0, 0)
                .setColor(Color.BLACK)
        }
        else{
            ReceiptBuilder(1200)
                .setMargin(30, 20)
                .setColor(Color.BLACK)
        }
        rb
            .setMargin(0, 0)
            .setAlign(Paint.Align.CENTER)
            .setTextSize(baseTextSize)
            .setTypeface(context, fontLocation)
            .setAlign(Paint.Align.LEFT)
            .addText(companyName?.uppercase(Locale.getDefault()))
            .addBlankSpace(50)
            .setAlign(Paint.Align.LEFT)
            .addText("EMISSÃO: $currentDate")
            .setAlign(Paint.Align.LEFT)
            .addText("TERM.: $terminalCod($idSicredi) $terminalNom")
            .setAlign(Paint.Align.LEFT)
            .addBlankSpace(100);

        rb
            .setTextSize(baseTextSize)
            .setAlign(Paint.Align.LEFT)
            .addText("PERÍODO DE:", false)
            .setAlign(Paint.Align.RIGHT)
            .addText("$currentStartDate $currentStartTime")
            .setAlign(Paint.Align.LEFT)
            .addText("PERÍODO ATE:", false)
            .setAlign(Paint.Align.RIGHT)
            .addText("$currentEndDate $currentEndTime")
            .addBlankSpace(50)
            .setAlign(Paint.Align.LEFT)
            .addText("VENDAS TOTAL - ATENDENTE")
            .addBlankSpace(50);

        while(totalAtendenteIndex<totalAtendentes) {
            val attendant = source.getJSONObject(totalAtendenteIndex)

            // Each attendant section opens with its header lines, then switches to size 56 so the
            // 35-character item rows fit the width.
            rb
                .setTextSize(baseTextSize)
                .setAlign(Paint.Align.LEFT)
                .addText("ATENDENTE: ${attendant.getInt("CodAtendente")} (${attendant.getString("Atendente")})")
                .setAlign(Paint.Align.LEFT)
                .addText("---------------------------------")
                .setAlign(Paint.Align.LEFT)
                .addText("VENDA LIQUIDA")
                .setAlign(Paint.Align.LEFT)
                .addText("ITEM          QTD   VUND   VTOTAL")
                .setAlign(Paint.Align.LEFT)
                .addText("---------------------------------")
                .setTextSize(56f)

            val itens = attendant.getJSONArray("itens")
            val itensCount = itens.length()
            var itensIndex = 0
            // The attendant total sums the "vltotal" values as received; it does not recompute
            // quantity times unit price.
            var itensTotalValue = 0.0f

            while (itensIndex < itensCount) {
                val iten = itens.getJSONObject(itensIndex)
                val item = iten.getString("descricao")
                val itemQt = iten.getDouble("quantidade").toFloat()
                val itemValueUN = iten.getDouble("vlunitario").toFloat()
                val itemTotalValueUN = iten.getDouble("vltotal").toFloat()
                val itemLine = itemLineStr(item, itemQt, itemValueUN, itemTotalValueUN)
                rb
                    .setAlign(Paint.Align.LEFT)
                    .addText(itemLine)
                // Merged across attendants by "codigo", so the same product sold by two attendants
                // becomes one Item in the combined section.
                processItems((Item(iten.getInt("codigo"),iten.getString("descricao"),iten.getDouble("quantidade").toFloat(),iten.getDouble("vlunitario").toFloat(),iten.getDouble("vltotal").toFloat())),itemsList)
                itensIndex++
                itensTotalValue += itemTotalValueUN
            }

            // Text size goes back to the base size after the smaller item rows.
            rb
                .setTextSize(baseTextSize)
                .setAlign(Paint.Align.LEFT)
                .addText("---------------------------------")
                .setAlign(Paint.Align.RIGHT)
                .addText("TOTAL VENDA LIQUIDA: " + Mask.currencyWithoutBrl(itensTotalValue))

            rb
                .addBlankSpace(80)
                .setAlign(Paint.Align.LEFT)
                .addText("RESUMO POR FORMA DE PAGAMENTO")
                .setTextSize(baseTextSize)
                .setAlign(Paint.Align.LEFT)
                .addText("---------------------------------")

            // Each payment row shows its description on the left and the amount on the right, and
            // is also summed by "CodForma" into formasPgtoList.
            val formasPag = attendant.getJSONArray("FormasPag")
            val formasPagCount = formasPag.length()
            var formasPagIndex = 0

            while (formasPagIndex < formasPagCount) {
                val formaPag = formasPag.getJSONObject(formasPagIndex)
                val formaPagDesc = formaPag.getString("FormaPagamento")
                rb
                    .setAlign(Paint.Align.LEFT)
                    .addText(formaPagDesc, false)
                    .setAlign(Paint.Align.RIGHT)
                    .addText(Mask.currencyWithoutBrl(formaPag.getDouble("Valor").toFloat()))
                processPayments(
                    (Payment(
                        formaPag.getInt("CodForma"),
                        formaPag.getString("FormaPagamento"),
                        formaPag.getDouble("Valor").toFloat()
                    )), formasPgtoList
                )
                formasPagIndex++

            }

            rb.addBlankSpace(100)

            totalAtendenteIndex++
        }

        itemsList.forEach{
            println(it)
        }
        formasPgtoList.forEach{
            println(it)
        }
        // Merged rows show summed quantity and total with the first unit price: if two attendants
        // sold 2 and 3 of code 10 at 5.00, the row reads quantity 5, total 25,00.
        if(totalAtendentes>1) {
            //tem mais de 1 operador, entao exibe os totais de todos os operadores
            rb
                .setAlign(Paint.Align.LEFT)
                .addText("VENDAS TOTAL - GERAL")
                .setAlign(Paint.Align.LEFT)
                .addText("---------------------------------")
                .setAlign(Paint.Align.LEFT)
                .addText("VENDA LIQUIDA")
                .setAlign(Paint.Align.LEFT)
                .addText("ITEM          QTD   VUND   VTOTAL")
                .setAlign(Paint.Align.LEFT)
                .addText("---------------------------------")
                .setTextSize(56f)
           // Summed from the merged totals, so it equals the sum of all per-attendant totals up to
           // float rounding.
           var totalVendaLiquida:Float = 0f

            itemsList.forEach{
                rb
                    .setAlign(Paint.Align.LEFT)
                    .addText(itemLineStr(it.desc, it.qt, it.value, it.totalValue))
                totalVendaLiquida+=it.totalValue
            }

            rb
                .setTextSize(baseTextSize)
                .setAlign(Paint.Align.LEFT)
                .addText("---------------------------------")
                .setAlign(Paint.Align.RIGHT)
                .addText("TOTAL VENDA LIQUIDA: " + Mask.currencyWithoutBrl(totalVendaLiquida))
            rb
                .addBlankSpace(80)
                .setAlign(Paint.Align.LEFT)
                .addText("RESUMO POR FORMA DE PAGAMENTO")
                .setAlign(Paint.Align.LEFT)
                .addText("---------------------------------");

            // Payments appear in the order their ids were first seen across attendants.
            formasPgtoList.forEach{
                rb
                .setAlign(Paint.Align.LEFT)
                .addText(it.desc, false)
                .setAlign(Paint.Align.RIGHT)
                .addText(Mask.currencyWithoutBrl(it.value))
            }

            rb.addBlankSpace(100)
        }

        // The footer is always drawn, whether or not the combined section was added.
        rb
            .setAlign(Paint.Align.CENTER)
            .addText("======= FIM DO RELATÓRIO =======")

        rb.setTextSize(55f)
            .addBlankSpace(80)
            .setAlign(Paint.Align.RIGHT)
            .setTextSize(65f)
            .addText("telsalix.com.br")
            .addText("")
            .addParagraph()

        // build renders every queued line into one bitmap whose height grows with the number of
        // lines.
        var bmp = rb.build()

        // Both branches use the same file name, so each run replaces the previous report in the
        // chosen location.
        if(storageCache)
            saveImageToStorage("report.png", bmp)
        else
            saveImageToStorage("report.png", bmp,false)
    }
}
