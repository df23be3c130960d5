/*
 * Rounding and grouped two-decimal formatting for float amounts.
 */
package br.com.telsalix.sgbr3.utils

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

class NumberUtils {
  companion object {
      @JvmStatic
      fun roundToTwoDecimals(value: Float): Float {
            // Going through the float's string avoids binary noise, so 2.675f becomes "2.675" and
            // rounds to 2.68, then turns back into Float.
            val bd = BigDecimal(value.toString())
            return bd.setScale(2, RoundingMode.HALF_UP).toFloat()
      }
      @JvmStatic
      fun currency(valor: Float): String {
           val format =  DecimalFormat("#,##0.00")
           return format.format(valor).toString();
      }
   }
}
