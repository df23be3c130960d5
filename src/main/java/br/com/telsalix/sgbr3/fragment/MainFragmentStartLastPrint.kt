/*
 * Prints through the given printer helper, passing only the number of tickets in the list and none
 * of their contents.
 */
package br.com.telsalix.sgbr3.fragment

import br.com.telsalix.sgbr3.model.Ticket
import br.com.telsalix.sgbr3.utils.PrinterPagBank

fun MainFragment.startLastPrint(printerPagBank: PrinterPagBank, ticketList: ArrayList<Ticket>) {
    printerPagBank.printTicket(ticketList.size)
}
