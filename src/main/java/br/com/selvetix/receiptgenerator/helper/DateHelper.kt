package br.com.selvetix.receiptgenerator.helper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateHelper {

    /**
     * Formats the date with the given pattern in Brazilian Portuguese, e.g. "dd/MM/yyyy HH:mm".
     */
    fun formatDateToString(date: Date, pattern: String): String {
        return SimpleDateFormat(pattern, Locale("pt", "BR")).format(date)
    }
}
