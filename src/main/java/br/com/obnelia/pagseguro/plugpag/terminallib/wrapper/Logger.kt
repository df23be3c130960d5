/*
 * Writes debug messages to the Android log under the tag TerminalLib.
 */
package br.com.obnelia.pagseguro.plugpag.terminallib.wrapper

import android.util.Log

object Logger {
    fun log(message: String) {
        Log.d("TerminalLib", message)
    }
}
