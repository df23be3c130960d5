/*
 * Sends app log lines to the server through RestApi, but only while
 * MainController.global_application.global_debug is on. Each message goes out as a one-element
 * "_parameters" array tagged with the device IMEI. The HTTP result or failure is only written to
 * logcat under the instance's desc.
 */
package br.com.telsalix.sgbr3.utils

import android.content.Context
import android.util.Log
import br.com.telsalix.sgbr3.application.MainController
import java.io.IOException
import okhttp3.Call
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class RemoteLog(private val desc: String, private val context: Context) {
    fun sendLog(msg: String) {
        if (MainController.global_application.global_debug) {
            val line = JSONObject()
            line.put("DS_TYPE", "APP")
            line.put("DS_DESC", MainController.global_application.global_imei)
            line.put("DS_MSG", "$desc::$msg")

            val objline = JSONArray()
            objline.put(line)

            val jsonHeader = JSONObject()
            jsonHeader.put("_parameters", objline)

            val api = RestApi()

            // Passes onResponse and onError as method references, so every result is logged with
            // this instance's desc tag.
            api.postApi("", jsonHeader.toString(), this::onResponse, this::onError, context)
        }
    }

    private fun onError(call: Call, e: IOException) {
        Log.e("LOG::$desc", e.toString())
    }

    private fun onResponse(response: Response){
        Log.d("LOG::$desc", response.code.toString() + ":" + response.body)
    }
}
