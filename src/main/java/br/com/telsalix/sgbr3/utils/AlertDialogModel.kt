/*
 * Bundles an alert dialog with the context and texts needed to rebuild it and the callbacks its OK
 * and Cancel buttons run.
 */
package br.com.telsalix.sgbr3.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog
import java.io.Serializable

data class AlertDialogModel(var dialogAlert: AlertDialog,
                val context: Context? = null, val title: String = "",
                val msg: String = "", val tag: String = "",
                   var funYes: () -> Unit = {},
                var funNo: () -> Unit = {}):Serializable
