/*
 * An AlertDialog paired with its text, which defaults to "Carregando...".
 */
package br.com.telsalix.sgbr3.utils

import android.app.AlertDialog
import java.io.Serializable

data class LoadDialogModel (
    var dialogLoad: AlertDialog,
    val msg: String = "Carregando...") : Serializable
