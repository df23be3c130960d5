/*
 * Shows one app-wide alert at a time through MainController.global_application. alertDialog
 * dismisses any alert already held in global_alert_dialog, stores a new AlertDialogModel there and
 * calls showAlertDialog. showAlertDialog hides the shared loading dialog, rebuilds the AlertDialog
 * from the stored fields, wires its buttons and shows it. Each button runs its callback and then
 * clears global_alert_dialog.
 */
package br.com.telsalix.sgbr3.utils

import android.content.Context
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController

class AndroidUtils {

    /**
     * Only dismisses the dialog held in global_load_dialog; the reference itself stays set.
     */
    fun hideLoadDialog(){
        if(MainController.global_application.global_load_dialog != null) {
            MainController.global_application.global_load_dialog!!.dialogLoad.dismiss()
        }
    }

    // Marker for "no cancel action"; only compared, never invoked
    private val defaultFun: () -> Unit = { throw UnsupportedOperationException("this shouldn't be called") }

    /**
     * Reads everything from global_alert_dialog, so the model must be stored there first, as
     * alertDialog does; with nothing stored it only hides the loading dialog.
     */
    fun showAlertDialog(){
        hideLoadDialog()
        if(MainController.global_application.global_alert_dialog != null){
            try {
                val context = MainController.global_application.global_alert_dialog!!.context
                val title = MainController.global_application.global_alert_dialog!!.title
                val msg = MainController.global_application.global_alert_dialog!!.msg
                // With no stored context, null!! throws and the catch below leaves nothing shown.
                MainController.global_application.global_alert_dialog!!.dialogAlert =
                    if (context != null)
                        AlertDialog.Builder(
                            context,
                            R.style.AlertDialogCustom
                        ).setTitle(title).setMessage(
                            msg
                        ).create()
                    else null!!

                // OK runs funYes and then empties the shared slot.
                MainController.global_application.global_alert_dialog!!.dialogAlert.setButton(
                    AlertDialog.BUTTON_POSITIVE,"OK"){ _,_ ->
                    if(MainController.global_application.global_alert_dialog!!.funYes != {}) {
                        MainController.global_application.global_alert_dialog!!.funYes()
                        MainController.global_application.global_alert_dialog!!.funYes = {}
                    }
                    MainController.global_application.global_alert_dialog = null
                }

                Log.d("FN_EMPTY",MainController.global_application.global_alert_dialog!!.funNo.toString())
                Log.d("FN_EMPTY",MainController.global_application.global_alert_dialog!!.funYes.toString())
                // Cancel is added only when funNo is not this instance's defaultFun reference, so
                // alertDialog callers who omit funNo get an OK-only alert.
                if(MainController.global_application.global_alert_dialog!!.funNo != defaultFun) {
                    MainController.global_application.global_alert_dialog!!.dialogAlert.setButton(
                        AlertDialog.BUTTON_NEGATIVE,"Cancelar"){ _,_ ->
                        MainController.global_application.global_alert_dialog!!.funNo()
                        MainController.global_application.global_alert_dialog!!.funNo = defaultFun
                        MainController.global_application.global_alert_dialog = null
                    }
                }

                // Outside taps and Back cannot close it, so it ends only through a button handler,
                // where the slot is cleared.
                MainController.global_application.global_alert_dialog!!.dialogAlert.setCanceledOnTouchOutside(false);
                MainController.global_application.global_alert_dialog!!.dialogAlert.setCancelable(false)
                MainController.global_application.global_alert_dialog!!.dialogAlert.window!!.addFlags(
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
                )
                MainController.global_application.global_alert_dialog!!.dialogAlert.show()
            }catch (e:Exception){

            }
        }
    }

    fun alertDialog(context:Context,
                    title:String,
                    mensagem:String,
                    tag:String,
                    funYes:() -> Unit = {},
                    funNo:() -> Unit = defaultFun){

        // An alert still open from an earlier call is dismissed without running its callbacks.
        if(MainController.global_application.global_alert_dialog != null){
            if(MainController.global_application.global_alert_dialog!!.dialogAlert != null)
                MainController.global_application.global_alert_dialog!!.dialogAlert.dismiss()
        }
        MainController.global_application.global_alert_dialog = null
        MainController.global_application.global_alert_dialog =
            AlertDialogModel(
                dialogAlert = AlertDialog.Builder(context, R.style.AlertDialogCustom).setTitle(title).setMessage(
                    mensagem
                ).create(),
                context = context,
                title = title,
                msg = mensagem,
                tag = tag,
                funYes = funYes,
                funNo=funNo
                )
        showAlertDialog()
    }
}
