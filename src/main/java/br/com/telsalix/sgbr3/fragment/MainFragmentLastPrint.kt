/*
 * Calls requestLastPrint with the given user and password and blocks the calling thread until it
 * returns, then closes the dialog.
 */
package br.com.telsalix.sgbr3.fragment

import android.app.AlertDialog
import kotlinx.coroutines.runBlocking

fun MainFragment.lastPrint(dialog: AlertDialog, fragment: MainFragment, user: String, password: String) {
    runBlocking {
        requestLastPrint(fragment, user, password)
    }
    dialog.dismiss()
}
