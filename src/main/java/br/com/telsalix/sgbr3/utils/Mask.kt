/*
 * Formats floats for display using default-locale symbols. For example, currency(1234.5f) gives
 * "R$ 1,234.50" in an English locale and "R$ 1.234,50" in pt-BR.
 */
package br.com.telsalix.sgbr3.utils

import java.text.DecimalFormat

class Mask {
  companion object {
      @JvmStatic
      fun currency(valor: Float): String {
           val format =  DecimalFormat("#,##0.00")
           return "R$ "+format.format(valor);
      }

      @JvmStatic
      fun currencyWithoutBrl(valor: Float): String {
          val format =  DecimalFormat("#,##0.00")
          return format.format(valor).toString();
      }

      @JvmStatic
      fun floatQTD(valor: Float): String {
          val format =  DecimalFormat("###0.00")
          return format.format(valor).toString();
      }

   }
}
