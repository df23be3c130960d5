/*
 * Writes debug messages to the Android log under the PlugPag tag.
 */
package br.com.obnelia.pagseguro.plugpagservice.wrapper

import android.util.Log

object Logger {
    fun log(message: String) {
        Log.d("PlugPag", message)
    }
}
