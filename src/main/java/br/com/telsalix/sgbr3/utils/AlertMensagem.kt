/*
 * Shows a one-button message dialog as a DialogFragment. newInstance stores the title and message
 * in the fragment arguments, show adds the fragment by tag, and onCreateDialog reads them back to
 * build a styled AlertDialog.
 */
package br.com.telsalix.sgbr3.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import br.com.telsalix.sgbr3.R

class AlertMensagem: DialogFragment() {

    companion object {
        /**
         * Arguments are kept when the fragment is recreated, so the title and message survive
         * that.
         */
        fun newInstance(title: String, msg: String): AlertMensagem {
            val frag1 = AlertMensagem()
            val args = Bundle()
            args.putString("title", title)
            args.putString("msg", msg)
            frag1.arguments = args
            return frag1
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        try {
            manager.backStackEntryCount
            val ft: FragmentTransaction = manager.beginTransaction()
            // commit only schedules the add; any exception raised here is caught and the dialog
            // does not appear.
            ft.add(this, tag)
            ft.commit()
        }catch (e:Exception){

        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        try {
            val title = arguments!!.getString("title")
            val msg = arguments!!.getString("msg")

            val builder = AlertDialog.Builder(context!!, R.style.AlertDialogCustom).setTitle(title).setMessage(msg).create()

            // The OK handler is empty because AlertDialog dismisses itself after a button click.
            builder!!.setButton(
                AlertDialog.BUTTON_POSITIVE, "OK"){ dialog, which ->

            }
            builder!!.setCanceledOnTouchOutside(false);
            builder!!.setCancelable(false)


            return builder!!
        } catch (e: Exception) {
            // Any failure, including null arguments when newInstance was not used, is rethrown as
            // a plain Exception with the original message text.
            throw Exception(e.message.toString())
        }
    }

}
