/*
 * Adds an account with a location through addContaWebServer, which is called before the coroutine
 * is launched. On the main thread it closes the dialog and, 200 ms later, either shows the error
 * alert or passes result[0] with the entered values to checkConta. Parse failures are logged and
 * shown as a retry alert.
 */
package br.com.telsalix.sgbr3.fragment

import android.app.AlertDialog
import android.os.Handler
import android.util.Log
import br.com.telsalix.sgbr3.utils.AndroidUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun MainFragment.runAddConta(
    nrConta: String,
    dsLocal: String,
    dialog: AlertDialog
) {
    val server = addContaWebServer(nrConta, dsLocal)
    GlobalScope.launch(Dispatchers.Main) {
        dialog.dismiss()
        // With no arguments, Handler binds to the current thread's looper, which is the main
        // looper inside this Dispatchers.Main coroutine.
        val handler = Handler()
        handler.postDelayed({
            if (!server.result) {
                AndroidUtils().alertDialog(requireContext(),"Erro", server.msg_erro, "")
            } else {
                try {
                    val jsonObjectOld  = JSONObject(server.body)
                    val jsonObject = jsonObjectOld.getJSONArray("result").getJSONObject(0)
                    checkConta(jsonObject, nrConta, dsLocal)
                } catch (e: Exception) {
                    Log.e("addConta", e.message.toString())
                    AndroidUtils().alertDialog(requireContext(),"Alerta", "Não foi possível acessar o servidor, tente novamente!", "")
                }
            }
        }, 200)
    }
}
