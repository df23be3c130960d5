/*
 * A DialogFragment for a loading message, which is kept in its arguments so that it survives
 * recreation. Showing it is done with a transaction that tolerates state loss. The dialog it
 * builds is the caller's own dialog, or else a plain one with that message.
 */
package br.com.telsalix.sgbr3.utils

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class LoadDialog : DialogFragment() {

    /**
     * The caller may set this before show() to replace the default AlertDialog.
     */
    var dialogMain: Dialog? = null

    companion object {
        fun newInstance(msg: String): LoadDialog {
            val args = Bundle()
            args.putString("msg", msg)
            val fragment = LoadDialog()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun show(manager: FragmentManager, tag: String?) {
         try {
             // commitAllowingStateLoss lets this run after the activity has saved its state; any
             // exception is swallowed and no dialog appears.
             val ft = manager.beginTransaction()
             ft.add(this, tag);
             ft.commitAllowingStateLoss();
        } catch (ex: java.lang.Exception) {

        }
    }

    override fun dismiss() {
        super.dismiss()
    }
    /**
     * Shows dialogMain. When the fragment is recreated (a configuration change or a process
     * restore), dialogMain is gone, and a plain dialog with the saved message is shown instead.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        // The !! requires that the fragment was made through newInstance; a bare constructor
        // throws here.
        val msg = args!!.getString("msg")
        try {
            return dialogMain ?: AlertDialog.Builder(requireContext()).setMessage(msg).create()
        } catch (ex: java.lang.Exception) {
            // The original exception is rethrown as a plain Exception that carries only its
            // message.
            throw java.lang.Exception(ex.message.toString())
        }


    }


}
