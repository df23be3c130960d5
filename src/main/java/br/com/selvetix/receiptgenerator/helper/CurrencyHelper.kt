package br.com.selvetix.receiptgenerator.helper

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale

/**
 * Cents as a Brazilian amount without the currency symbol: 123456 gives "1.234,56", 5 gives "0,05".
 */
fun parseCentsToCurrency(cents: Long): String {
    val format = NumberFormat.getNumberInstance(Locale("pt", "BR"))
    format.minimumFractionDigits = 2
    format.maximumFractionDigits = 2
    return format.format(BigDecimal.valueOf(cents, 2))
}
