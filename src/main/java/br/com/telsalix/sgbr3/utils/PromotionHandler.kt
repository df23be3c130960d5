/*
 * Decides whether a product's promotion applies right now and works out its price from the
 * product's fields. isActivePromotion combines three checks: the date range, two daily time
 * windows, and remaining stock. The date and time helpers return -1 when either bound is empty,
 * meaning no limit, 1 when now is inside the range and 0 when it is outside. calcPrice does not
 * depend on these checks.
 */
package br.com.telsalix.sgbr3.utils

import br.com.telsalix.sgbr3.model.Produto
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class PromotionHandler(produto: Produto) {
    private var product: Produto = produto

    /**
     * Reads the bounds as HH:mm:ss and places them on today's date. Both ends are inclusive: with
     * 08:00:00 to 12:00:00, a call at 10:30 returns 1.
     */
    private fun checkTime(from: String, to: String): Int {
        if (from == "" || to == "") return -1

        val now = LocalDateTime.now()
        val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        val date = now.format(dateFormat)

        val timeFrom = LocalDateTime.parse("$date $from", dateTimeFormat)
        val timeTo = LocalDateTime.parse("$date $to", dateTimeFormat)

        // Compara as horas
        val isTime = now.compareTo(timeFrom) >= 0
        val isLimit = now.compareTo(timeTo) <= 0


        return if (isTime && isLimit) 1 else 0
    }

    /**
     * Only the text before the first space is used, read as dd/MM/yyyy at midnight. The start is
     * compared with the current instant and the end with today's date.
     */
    private fun checkDate(from: String, to: String): Int {
        if (from == "" || to == "") return -1
        val now = LocalDateTime.now()
        val dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

        // Parsear as datas fornecidas
        val dateFrom = LocalDateTime.parse("${from.split(" ")[0]} 00:00", dateFormat)
        val dateTo = LocalDateTime.parse("${to.split(" ")[0]} 00:00", dateFormat)

        // Comparar as datas
        val isDate = now.compareTo(dateFrom) >= 0
        // The end date counts as a whole day.
        val isLimit = now.toLocalDate().compareTo(dateTo.toLocalDate()) <= 0

        return if (isDate && isLimit) 1 else 0
    }

    /**
     * Uses only one discount, in this order: promotional unit price, then percentage, then fixed
     * amount. Example: VL_VENDA 20 with PR_DESCONTO "10,5" becomes 10.5%, giving 20 - 2.1 = 17.9.
     */
    fun calcPrice() : Float {
        val discountX: Float = product.VL_DESCONTO
        var price: Float = product.VL_VENDA
        var discountP = 0.0f
        if (product.PR_DESCONTO.isNotEmpty()) {
            // A decimal comma is turned into a point because toFloat accepts only a point.
            discountP =
                (if (product.PR_DESCONTO.contains(",")) product.PR_DESCONTO.replace(
                    ",",
                    "."
                ) else product.PR_DESCONTO).toFloat()
        }

        val unitPromotion: Float = product.VL_UNITARIO_PROMOCAO

        if (unitPromotion > 0f) {
            price = unitPromotion
        } else if (discountP > 0f) {
            price -= ((price * discountP) / 100)
        } else if (discountX > 0f) {
            price -= discountX
        }

        return price
    }

    private fun saleAmount(): Float {
        val available: Float = product.QT_DISPONIVEL - product.QT_CONSUMO
        // Clamped at zero: 10 available with 12 consumed gives 0, not -2.
        return if (available > 0f) available else 0f
    }

    private fun isSaleAmount(): Boolean {
        // A QT_DISPONIVEL that truncates to 0 (for example 0.5) means stock is not limited, so the
        // sale passes.
        if (product.QT_DISPONIVEL.toInt() == 0) return true
        return (saleAmount() > 0f)
    }

    fun isPromotion(): Boolean {
        // A null or non-positive ID_DM206 means the product has no promotion.
        return product.ID_DM206?.let { it > 0 } ?: false
    }

    private fun isTime(): Boolean {
        val time1 = checkTime(product.HR_VALIDADE1_DE, product.HR_VALIDADE1_ATE)
        val time2 = checkTime(product.HR_VALIDADE2_DE, product.HR_VALIDADE2_ATE)

        // If both windows are empty, there is no time limit. Otherwise now must fall inside a
        // filled window, so one empty window plus one missed window gives false.
        if (time1 == -1 && time2 == -1) return true
        if (time1 > 0) return true
        return (time2 > 0)

    }

    fun isActivePromotion() : Boolean {
        val isDate = checkDate(product.DT_PERIODO_DE, product.DT_PERIODO_ATE)
        // Empty dates (-1) pass this check. Only a filled range that excludes today rejects the
        // promotion.
        if (isDate != -1 && isDate <= 0) return false
        return (isSaleAmount() && isTime())
    }
}
