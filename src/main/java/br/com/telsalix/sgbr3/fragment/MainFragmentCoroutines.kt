/*
 * Forwards each call unchanged to one MainFragment member, so the work, threading and errors all
 * come from that member.
 */
package br.com.telsalix.sgbr3.fragment

import android.app.AlertDialog
import br.com.telsalix.sgbr3.model.Ticket
import br.com.telsalix.sgbr3.utils.PrinterPagBank

/**
 * The coroutine bodies MainFragment launches in GlobalScope, each handed to the function that
 * already does that work.
 */
internal fun lastPrintCoroutine(dialog: AlertDialog, fragment: MainFragment, user: String, password: String) {
    // The fragment reaches lastPrint twice, once as the receiver and once as an argument.
    fragment.lastPrint(dialog, fragment, user, password)
}

/**
 * Declared suspend, so it can be called only from a coroutine or another suspend function.
 */
internal suspend fun requestLastPrint(fragment: MainFragment, user: String, password: String) {
    fragment.printLastTicket(user, password)
}

/**
 * An extension on MainFragment, so the fragment is the receiver rather than a parameter.
 */
internal fun MainFragment.startLastPrintCoroutine(printerPagBank: PrinterPagBank, ticketList: ArrayList<Ticket>) {
    startLastPrint(printerPagBank, ticketList)
}

internal fun addContaCoroutine(fragment: MainFragment, nrConta: String, dsLocal: String, dialog: AlertDialog) {
    fragment.runAddConta(nrConta, dsLocal, dialog)
}

internal fun findLocalByContaCoroutine(
    fragment: MainFragment,
    valor: String,
    tipo: String,
    dialog: AlertDialog,
    onComplete: () -> Unit
) {
    // onComplete is passed on and never called here; when it runs is decided by
    // findLocalByContaLaunch.
    fragment.findLocalByContaLaunch(valor, tipo, dialog, onComplete)
}
