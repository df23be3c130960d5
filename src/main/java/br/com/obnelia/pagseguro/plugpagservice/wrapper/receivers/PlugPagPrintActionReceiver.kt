package br.com.obnelia.pagseguro.plugpagservice.wrapper.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import br.com.obnelia.pagseguro.plugpagservice.wrapper.listeners.PlugPagPrintActionListener

/**
 * Hands the print action the service broadcasts to the listener set through setPrintActionListener.
 */
class PlugPagPrintActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        printListener?.onPrintAction(intent?.getIntExtra("PP_PRINT_ACTION", 0) ?: 0, intent?.getStringExtra("PP_PHONE_NUMBER"))
    }

    companion object {
        var printListener: PlugPagPrintActionListener? = null
    }
}
