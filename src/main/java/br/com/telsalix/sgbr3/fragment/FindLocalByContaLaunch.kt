/*
 * Looks up the stored location for an account value and type, and copies it into the ds_local
 * field. getContasWebService runs on the caller's thread before the coroutine starts. The
 * coroutine then runs on the main thread. It shows an alert if the call failed, or otherwise
 * parses result[0][0].DS_LOCAL. After either path it dismisses the dialog, focuses ds_local, shows
 * the keyboard, runs the callback and puts the cursor at the end.
 */
package br.com.telsalix.sgbr3.fragment

import android.app.AlertDialog
import android.util.Log
import android.widget.EditText
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.utils.AndroidUtils
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@DelicateCoroutinesApi
internal fun MainFragment.findLocalByContaLaunch(
    valor: String,
    tipo: String,
    dialog: AlertDialog,
    callback: () -> Unit
) {
    val server = getContasWebService(valor, tipo)
    GlobalScope.launch(Dispatchers.Main) {
        if (!server.result) {
            AndroidUtils().alertDialog(self_context!!, "Alerta",  server.msg_erro, "")
        } else {
            try {
                val jsonObjectOld  = JSONObject(server.body)
                // Takes the first inner array of result; if that array is empty, the field is left
                // unchanged.
                val mmJsonArray = jsonObjectOld.getJSONArray("result").getJSONArray(0)
                try {
                    if (mmJsonArray.length() > 0) {
                        val jsonObject = mmJsonArray.getJSONObject(0)
                        val dsLocal: String = jsonObject.optString("DS_LOCAL")

                        // Only fill the field when the user has not typed a location yet
                        if (dsLocal.isNotEmpty()) {
                            if (requireView().findViewById<EditText>(R.id.ds_local).text.isEmpty()) {
                                requireView().findViewById<EditText>(R.id.ds_local).setText(dsLocal)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Rethrown so the outer catch logs it, and the closing steps below still run.
                    throw Exception(e.message.toString())
                }
            } catch (e: Exception) {
                Log.e("findLocalByConta", e.toString())
            }
        }
        // Reached after the alert path and after any parse outcome, so the dialog is closed in
        // every case.
        dialog.dismiss()
        requireView().findViewById<EditText>(R.id.ds_local).requestFocus()
        val et: EditText = requireView().findViewById(R.id.ds_local)
        showSoftKeyboard(et)
        callback()
        // Puts the cursor after whatever text the field now holds, whether filled here or typed
        // earlier.
        requireView().findViewById<EditText>(R.id.ds_local).setSelection(requireView().findViewById<EditText>(R.id.ds_local).text.length)
    }
}
