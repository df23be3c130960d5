/*
 * Lets the user enter a server host and port, checks them against that server, saves the
 * connection data and then moves on to choosing a company. onResume calls clearApplicationDataAll.
 * On a fresh start it runs only once: it reads the stored connection JSON, fills the fields and
 * calls makeConnection. In every other case it shows the form through letConfig. makeConnection
 * fetches the terminal record for this device and stores its codes in MainController. It persists
 * the host and port, runs a connection test and, if that passes, calls getEmpresas 100 ms later.
 * getEmpresas loads the company list and opens EmpresaActivity for several companies or
 * LoginActivity for exactly one. Network calls run in GlobalScope background coroutines, and their
 * results are handled in coroutines launched on Dispatchers.Main.
 */
package br.com.telsalix.sgbr3.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.EditText

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Empresas
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.PermissionUtils
import br.com.telsalix.sgbr3.utils.WebServer

import dmax.dialog.SpotsDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ConfigActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_config)

        super.onCreate(savedInstanceState)

        // The runtime permissions the app uses: the scanner's camera and the waiter-call notifications
        PermissionUtils.validate(this, 1, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)

        // A null bundle marks a fresh start rather than a recreation; onResume only tries the
        // stored-connection auto-connect when this is null.
        currentBundle = savedInstanceState
        val activity = this

        val textport = findViewById<EditText>(R.id.text_port_config)
        // Enter on the port field submits the form like the button. Only ACTION_DOWN is handled,
        // so one key press does not connect twice on down and up. Returning true consumes the key.
        textport.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when(keyCode) {
                    KeyEvent.KEYCODE_ENTER -> {
                        activity.makeConnection()
                        true
                    }
                    else -> {
                        false
                    }
                }
            } else {
                false
            }
        }

        findViewById<AppCompatImageView>(R.id.imageView2).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.softwarehouse.example")

            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            // Checking resolveActivity first avoids ActivityNotFoundException when no app can open
            // the address.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    private var activationCode: String = "0"
    private var terminalCode = "0"
    var currentBundle: Bundle? = null
    /**
     * Guards the auto-connect so it runs at most once per activity instance, even though onResume
     * runs on every return to the foreground.
     */
    private var autoConnectDone = false
    /**
     * Kept so the next onResume can detach the previous watcher before adding a new one; otherwise
     * the watchers would pile up.
     */
    private var ipWatcher: TextWatcher? = null

    override fun onResume() {

        super.onResume()

        // GlobalScope jobs are not children of runBlocking's scope, so runBlocking returns as soon
        // as the launch is issued and does not wait for the work inside.
        runBlocking {
            GlobalScope.launch {
                clearApplicationDataAll()
                GlobalScope.launch(Dispatchers.Main) {
                    if (currentBundle == null && !autoConnectDone) {
                        autoConnectDone = true
                        // The stored value is the JSON written in makeConnection. An empty string,
                        // or JSON without "ip" or "port" (JSONException), falls back to showing
                        // the form.
                        val infConnection: String = MainController.getInfConnection(this@ConfigActivity.selfContext)
                        if (infConnection.isNotEmpty()) {
                            try {
                                val json = JSONObject(infConnection)
                                findViewById<EditText>(R.id.text_ip_config).setText(json.getString("ip"))
                                findViewById<EditText>(R.id.text_port_config).setText(json.getString("port"))
                                // The port is set after the host on purpose. The watcher added
                                // below is already attached when this main-thread job runs, so
                                // setting the host rewrites the port with a suggestion, and this
                                // line then restores the stored port.
                                makeConnection()
                            } catch (e: JSONException) {
                                letConfig()
                            }
                        } else {
                            letConfig()
                        }
                    } else {
                        letConfig()
                    }
                }
            }
        }

        val ip = findViewById<EditText>(R.id.text_ip_config)
        val port = findViewById<EditText>(R.id.text_port_config)
        // Suggests the port from the typed host
        ipWatcher?.let { ip.removeTextChangedListener(it) }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence, start: Int, before: Int,
                count: Int
            ) {
                val inputStr = s.toString()
                when {
                    inputStr.contains(Regex("\\.inf\\.br|aa|\\.com\\.br")) -> {
                        port.setText("443")
                    }
                    inputStr.isEmpty() -> port.setText("")
                    else -> {
                        port.setText("8084")
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        }
        ipWatcher = watcher
        ip.addTextChangedListener(watcher)
    }

    /**
     * Hides the waiting panel and shows the form. Every failure path calls this so the user can
     * edit and retry.
     */
    fun letConfig() {
        findViewById<ConstraintLayout>(R.id.constConfigAguarde).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.constConfig).visibility = View.VISIBLE
    }

    /**
     * Takes a View so it can serve as a click handler; the view is not used.
     */
    fun makeConnectionClick(view: View) {
        this.makeConnection()
    }

    fun makeConnection() {

        val activity = this
        closeKeyboard()

        // Both fields must be non-empty, or an error alert is shown and no request is made.
        if (findViewById<EditText>(R.id.text_ip_config).text.isNotEmpty() && findViewById<EditText>(R.id.text_port_config).text.isNotEmpty()) {

            // Non-cancelable, so the user cannot dismiss it; each result path below dismisses it
            // itself.
            val dialog: AlertDialog = SpotsDialog.Builder()
                .setContext(selfContext)
                .setMessage("Validando configuração...")
                .setTheme(R.style.custom_spots_dialog)
                .setCancelable(false)
                .build()

            dialog.show()

            runBlocking {
                GlobalScope.launch {

                    // First request: the terminal record for this device id, built by
                    // getAppDataWebServer.
                    val result = getAppDataWebServer(this@ConfigActivity.findViewById<EditText>(R.id.text_ip_config).text.toString(), this@ConfigActivity.findViewById<EditText>(R.id.text_port_config).text.toString())

                    GlobalScope.launch(Dispatchers.Main) {

                        if (result.result) {
                            try {
                                // Expected shape is {"result":[[{...}]]}, where the terminal is
                                // the first object of the first inner array. A missing level
                                // throws JSONException, caught below. An empty inner array leaves
                                // both codes as "0".
                                val jsonRoot: JSONObject = JSONObject(result.body)
                                val jsonArrayResult: JSONArray = jsonRoot.getJSONArray("result")
                                val jsonArrayReturn: JSONArray = jsonArrayResult.getJSONArray(0)

                                var terminalCode: String = "0"
                                var activationCode: String = "0"

                                if (jsonArrayReturn.length() > 0) {
                                    val jsonData = jsonArrayReturn.getJSONObject(0)
                                    terminalCode = jsonData.getString("CD_TERMINAL")
                                    activationCode = jsonData.getString("CD_ATIVACAO_POS")
                                    // DEBUG is optional; the global flag is only changed when the
                                    // key is present.
                                    if (jsonData.has("DEBUG")) {
                                        MainController.global_application.global_debug = jsonData.getBoolean("DEBUG")
                                    }
                                }

                                MainController.global_application.global_activation_code = activationCode
                                MainController.global_application.global_terminal_code = terminalCode
                                MainController.global_application.global_imei = getAndroidDeviceId()

                                // Saved as ip, port, activation and code. onResume reads back only
                                // ip and port.
                                val jsonGeneral = JSONObject()
                                jsonGeneral.put("ip", this@ConfigActivity.findViewById<EditText>(R.id.text_ip_config).text.toString())
                                jsonGeneral.put("port", this@ConfigActivity.findViewById<EditText>(R.id.text_port_config).text.toString())
                                jsonGeneral.put("activation", activationCode)
                                jsonGeneral.put("code", terminalCode)

                                // Persisted before the connection test runs, so the values stay
                                // saved even if the test below fails.
                                MainController.setInfConnection(
                                    this@ConfigActivity,
                                    jsonGeneral.toString(),
                                    this@ConfigActivity.findViewById<EditText>(R.id.text_ip_config).text.toString(),
                                    this@ConfigActivity.findViewById<EditText>(R.id.text_port_config).text.toString()
                                )

                                // Second request, the connection test, runs off the main thread;
                                // its result is handled on Main below.
                                GlobalScope.launch {
                                    val testConnection = testConnectionWebServer(
                                        this@ConfigActivity.findViewById<EditText>(R.id.text_ip_config).text.toString(),
                                        this@ConfigActivity.findViewById<EditText>(R.id.text_port_config).text.toString()
                                    )

                                    GlobalScope.launch(Dispatchers.Main) {

                                        // Dismissed before branching, so both outcomes of the test
                                        // leave no dialog behind.
                                        dialog.dismiss()

                                        // A failed test shows the message returned by WebServer
                                        // and returns to the form.
                                        if (!testConnection.result) {
                                            AndroidUtils().alertDialog(
                                                this@ConfigActivity.selfContext,
                                                "Alerta",
                                                testConnection.msg_erro,
                                                ""
                                            )
                                            letConfig()
                                        }
                                        else {
                                            // Handler() binds to the current thread's looper,
                                            // which is the main thread here, so getEmpresas runs
                                            // on Main about 100 ms later.
                                            val handler2 = Handler()
                                            handler2.postDelayed( {
                                                activity.getEmpresas()
                                            }, 100)
                                        }
                                    }
                                }
                            } catch (e: JSONException) {
                                // Reached when the terminal response is not the expected JSON
                                // shape.
                                AndroidUtils().alertDialog(
                                    this@ConfigActivity.selfContext,
                                    "Erro de conexão",
                                    "Verifique o acesso ao servidor",
                                    ""
                                )
                                dialog.dismiss()
                                letConfig()
                            }
                        } else {
                            AndroidUtils().alertDialog(
                                this@ConfigActivity.selfContext,
                                "Erro de conexão",
                                result.msg_erro,
                                ""
                            )
                            dialog.dismiss()
                            letConfig()
                        }
                    }
                }
            }
        } else {
            AndroidUtils().alertDialog(this, "Erro", "Os campos devem ser preenchidos", "")
        }
    }

    /**
     * Builds the test address. Only the exact string "443" selects global_protocol_https; e.g.
     * host "srv" with port "443" gives the https prefix, then "srv:443", global_request_uri and
     * "fprg_TesteConexao/a/". Any other port, even "0443", uses global_protocol. It runs a
     * blocking GET, so callers invoke it from a background coroutine.
     */
    fun testConnectionWebServer(ip: String, port: String) : ResultWebServer {

        val url = if (port == "443") {
            "${MainController.global_application.global_protocol_https}$ip:$port${MainController.global_application.global_request_uri}fprg_TesteConexao/a/"
        } else {
            "${MainController.global_application.global_protocol}$ip:$port${MainController.global_application.global_request_uri}fprg_TesteConexao/a/"
        }

        return WebServer().get(url)
    }

    /**
     * Same protocol choice as testConnectionWebServer. The device id from getAndroidDeviceId is
     * appended as the last path segment, so the server looks up the terminal by device.
     */
    fun getAppDataWebServer(ip: String, port: String) : ResultWebServer {

        val url = if (port == "443") {
            "${MainController.global_application.global_protocol_https}$ip:$port${MainController.global_application.global_request_uri}fprg_GetTerminalImeiJSON/${getAndroidDeviceId()}"
        } else {
            "${MainController.global_application.global_protocol}$ip:$port${MainController.global_application.global_request_uri}fprg_GetTerminalImeiJSON/${getAndroidDeviceId()}"
        }

        return WebServer().get(url)
    }

    /**
     * Loads the companies for this device and routes by how many come back. Two or more go to
     * EmpresaActivity for a choice; one is selected and saved, then LoginActivity opens; zero only
     * shows an alert.
     */
    fun getEmpresas() {

        val dialog: AlertDialog = SpotsDialog.Builder()
            .setContext(this.selfContext)
            .setMessage("Verificando Empresas...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()

        dialog.show()

        runBlocking {
            GlobalScope.launch {

                // Cleared before the request so companies from an earlier attempt do not add to
                // the new list.
                MainController.global_application.global_empresas = arrayListOf()

                // Unlike the two requests above, this address comes from global_url rather than
                // the typed host and port.
                val result = getEmpresaWebServer()

                GlobalScope.launch(Dispatchers.Main) {

                    if (!result.result) {
                        dialog.dismiss()
                        AndroidUtils().alertDialog(this@ConfigActivity.selfContext, "Erro de ao acessar servidor", result.msg_erro, "")
                        this@ConfigActivity.letConfig()
                    } else {
                        try {
                            val retorno: String = result.body
                            val jsonRoot: JSONObject = JSONObject(retorno)
                            val jsonArrayResult: JSONArray = jsonRoot.getJSONArray("result")
                            val jsonArrayReturn: JSONArray = jsonArrayResult.getJSONArray(0)

                            // Uses the same {"result":[[...]]} shape as the terminal response, but
                            // here every object of the inner array is one company.
                            if (jsonArrayReturn.length() > 1) {
                                var i = 0
                                while (i < jsonArrayReturn.length()) {
                                    val jsonCollaborator = jsonArrayReturn.getJSONObject(i)

                                    val ID_DM000 = jsonCollaborator.optInt("ID_DM000")
                                    val NM_FANTASIA = jsonCollaborator.optString("NM_FANTASIA")
                                    val NR_CNPJ = jsonCollaborator.optString("NR_CNPJ")
                                    // optString returns "" for a missing key, so both service-fee
                                    // flags default to "N" when absent or empty.
                                    val IN_TAXA_SERVICO = jsonCollaborator.optString("IN_TAXA_SERVICO").ifEmpty { "N" }
                                    val IN_TAXA_SERVICO_OBRIGATORIA = jsonCollaborator.optString("IN_TAXA_SERVICO_OBRIGATORIA").ifEmpty { "N" }
                                    // Absent means 0.0f. A present value such as 150.5 becomes
                                    // 150.5f. A present value that is not numeric makes optDouble
                                    // return NaN.
                                    val VL_MAXIMO_VENDA_ITEM: Float = if (jsonCollaborator.has("VL_MAXIMO_VENDA_ITEM")) {
                                        jsonCollaborator.optDouble("VL_MAXIMO_VENDA_ITEM").toFloat()
                                    } else {
                                        0.0f
                                    }

                                    val newDataUser = Empresas(ID_DM000, NM_FANTASIA, NR_CNPJ, IN_TAXA_SERVICO, IN_TAXA_SERVICO_OBRIGATORIA, VL_MAXIMO_VENDA_ITEM)
                                    MainController.global_application.global_empresas!!.add(newDataUser)

                                    i++
                                }

                                // The list activity starts at once, and this activity finishes 100
                                // ms later.
                                val handler = Handler()
                                handler.postDelayed( {
                                    finish()
                                }, 100)

                                val it = Intent(this@ConfigActivity.selfContext, EmpresaActivity::class.java)
                                startActivity(it)
                            } else if (jsonArrayReturn.length() == 1) {
                                val jsonCollaborator = jsonArrayReturn.getJSONObject(0)

                                val ID_DM000 = jsonCollaborator.optInt("ID_DM000")
                                val NM_FANTASIA = jsonCollaborator.optString("NM_FANTASIA")
                                val NR_CNPJ = jsonCollaborator.optString("NR_CNPJ")
                                val IN_TAXA_SERVICO = jsonCollaborator.optString("IN_TAXA_SERVICO").ifEmpty { "N" }
                                val IN_TAXA_SERVICO_OBRIGATORIA = jsonCollaborator.optString("IN_TAXA_SERVICO_OBRIGATORIA").ifEmpty { "N" }
                                val VL_MAXIMO_VENDA_ITEM: Float = if (jsonCollaborator.has("VL_MAXIMO_VENDA_ITEM")) {
                                    jsonCollaborator.optDouble("VL_MAXIMO_VENDA_ITEM").toFloat()
                                } else {
                                    0.0f
                                }

                                // With a single company, no choice is needed. It becomes
                                // global_empresa, is added to the list and is saved through
                                // saveDataEmpresa before login opens.
                                MainController.global_application.global_empresa = Empresas(ID_DM000, NM_FANTASIA, NR_CNPJ, IN_TAXA_SERVICO, IN_TAXA_SERVICO_OBRIGATORIA, VL_MAXIMO_VENDA_ITEM)
                                MainController.global_application.global_empresas!!.add(MainController.global_application.global_empresa!!)
                                MainController.saveDataEmpresa(this@ConfigActivity.selfContext)

                                val handler = Handler()
                                // Finishing and starting LoginActivity both happen in the delayed
                                // callback on the main thread.
                                handler.postDelayed( {
                                    finish()
                                    this@ConfigActivity.startActivity(Intent(this@ConfigActivity.selfContext, LoginActivity::class.java))
                                }, 100)

                            } else {
                                // With no companies, only the alert is shown.
                                AndroidUtils().alertDialog(this@ConfigActivity.selfContext,
                                    "Erro no parâmetros",
                                    "Nenhuma empresa encontrada, não será possível continuar.", "")
                            }
                        } catch (e: JSONException) {
                            // Covers a body that is not the expected JSON shape; the exception
                            // message is logged under the "API" tag.
                            AndroidUtils().alertDialog(this@ConfigActivity.selfContext, "Erro de conexão", "Verifique o acesso ao servidor", "")
                            Log.e("API", e.message.toString())

                            this@ConfigActivity.letConfig()
                        }

                        // Runs after every branch of the successful-request path, including the
                        // catch, so the dialog is always closed there.
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    fun getEmpresaWebServer() : ResultWebServer {
        // A blocking GET, so getEmpresas calls it from a background coroutine. The device id is
        // followed by a trailing slash.
        val url = "${MainController.global_application.global_url}fprg_GetEmpresaJSON/${getAndroidDeviceId()}/"

        return WebServer().get(url)
    }
}
