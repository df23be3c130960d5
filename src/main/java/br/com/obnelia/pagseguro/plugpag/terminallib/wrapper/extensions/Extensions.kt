package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.extensions

import android.content.Context
import android.content.Intent
import android.os.Message
import br.com.obnelia.pagseguro.plugpag.terminallib.wrapper.Logger

/** The message sent to a terminal service: the command in what, the intent in obj. */
fun Intent.buildMessage(what: Int): Message = Message.obtain(null, what).also { it.obj = this }

/** Starts the service; a terminal without it only logs the failure. */
fun Context.safeStartService(intent: Intent) {
    try {
        startService(intent)
    } catch (e: Exception) {
        Logger.log("startService(${intent.component}) failed: $e")
    }
}
