/*
 * Validates credentials with checkUserApi and reprints MainController.global_last_ticket when the
 * first result row allows it. The failure paths wait two seconds and then alert on the main
 * thread. A failed call shows a credential error, and a refused permission shows the row's
 * NM_USUARIO. JSON errors are logged and end the call with no alert.
 */
package br.com.telsalix.sgbr3.fragment

import android.util.Log
import br.com.telsalix.sgbr3.application.MainController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun MainFragment.printLastTicket(user: String, password: String) {
    val server = checkUserApi(user, password)

    if (!server.result) {
        delay(2000)
        withContext(Dispatchers.Main) {
            showAlertDialog("Erro ao validar  credenciais")
        }
        return
    } else {
        val jsonObject: JSONObject
        try {
            jsonObject = JSONObject(server.body).getJSONArray("result").getJSONObject(0)
            val in_reemite_ticket = jsonObject.getString("IN_REEMITE_TICKET")
            val id_dm011 = jsonObject.getInt("ID_DM011")
            val in_ativo = jsonObject.getString("IN_ATIVO")
            // Reprinting is allowed only for active users with the reprint permission
            if (in_reemite_ticket == "S" && id_dm011 > 0 && in_ativo=="S") {
                startLastPrint(MainController.global_last_ticket)
                return
            } else {
                // For example, IN_ATIVO "N" or ID_DM011 0 comes here and then shows NM_USUARIO.
                delay(2000)
            }
        } catch (e: Exception){
            Log.e("PRINTER",e.toString())
            return
        }
        // jsonObject is surely assigned here, because every failure in the block above returns.
        try {
            withContext(Dispatchers.Main) {
                showAlertDialog(jsonObject.getString("NM_USUARIO"))
            }
        } catch (e: Exception){
            Log.e("PRINTER",e.toString())
        }
    }
}
