/*
 * Runs the attendant login screen. A password typed here is checked against a web service, and
 * then a chain of requests loads the general parameters, the terminal parameters and the list of
 * ambientes before the screen moves on. Each of the three setup steps shows a non-cancelable
 * spinner, does its network work in a GlobalScope coroutine and parses the reply on the main
 * thread. The parsed values go into the shared MainController.global_application state, which the
 * next request reads, so the steps must run in the order makeLogin, getParameters, getAmbientes.
 * After the ambientes step, taskTimer may start a repeating poll that turns open attendant calls
 * into system notifications.
 */
package br.com.telsalix.sgbr3.activity

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.getActivity
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Ambientes
import br.com.telsalix.sgbr3.model.Atendente
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.model.TerminalParameters
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.WebServer

import dmax.dialog.SpotsDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity keeps almost no state of its own: only the notification channel id and the polling
 * timer. Every login result is stored in MainController.
 */
class LoginActivity : BaseActivity() {


    /**
     * The same id is used to register the channel in createNotificationChannel and to build each
     * notification in sendNotification, so the two must match or notifications would target an
     * unregistered channel on API 26+.
     */
    private val CHANNEL_ID = "id_notification"
    /**
     * Starts as an unscheduled Timer so that taskTimer can always cancel the current instance
     * before it schedules a new one or stops polling.
     */
    private var myTimer: Timer = Timer()


    /**
     * Wires the password field, the logo and the version label, registers the notification channel
     * and shows the stored IMEI. No network call happens until a login is attempted.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)


        // login
        findViewById<EditText>(R.id.text_ds_senha).setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Only the key-down of Enter starts a login and returns true to consume it. The
                // key-up returns false, so one Enter press triggers a single login attempt.
                val btnAdd = findViewById<Button>(R.id.button2)
                makeLogin(btnAdd)
                true
            } else {
                false
            }
        }


        // The channel is registered on every screen creation. Creating a channel that already
        // exists performs no new registration, so repeating this call is harmless.
        createNotificationChannel()

        // reset atendente application
        clearApplicationDataLogin()


        // logo opens the website
        findViewById<AppCompatImageView>(R.id.imageView2).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.vendor.example")

            // NEW_TASK opens the page in the browser's own task instead of on top of the login
            // screen.
            intent.flags = FLAG_ACTIVITY_NEW_TASK
            // When no installed app can handle ACTION_VIEW, the click does nothing instead of
            // throwing ActivityNotFoundException.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }


        // show the device identifier
        findViewById<TextView>(R.id.txt_version).setOnClickListener {
            // Shows the same value that is sent as the last path segment of the login, parameters
            // and ambientes requests.
            val androidId: String = getAndroidDeviceId()
            AndroidUtils().alertDialog(
                this, "Identificador", androidId, ""
            )
        }


        // Shows the IMEI already stored on the shared application object. Nothing is fetched here.
        findViewById<TextView>(R.id.txt_imei_login).text = MainController.global_application.global_imei



    }

    // createNotificationChannel
    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ users see and control the channel under this name. The priority set on
            // each builder is not used there, because the channel importance takes its place.
            val name = "Automação"
            val description = "Notificações Automação"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description
            // Register the channel with the system
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Checks the password and, on success, copies the attendant fields into global state, saves
     * them and hands off to getParameters. Any failure ends in an alert and leaves the user on
     * this screen.
     */
    fun makeLogin(view: View) {

        closeKeyboard()

        val _senha = findViewById<EditText>(R.id.text_ds_senha).text

        // An empty field shows an alert at once and sends no request.
        if (_senha.isNotEmpty()) {

            // The spinner cannot be cancelled, so it stays until the coroutine's main-thread
            // callback dismisses it, whatever the outcome.
            val dialog: AlertDialog =
                 SpotsDialog.Builder().setContext(selfContext).setMessage("Efetuando Login...")
                    .setTheme(R.style.custom_spots_dialog).setCancelable(false).build()
            dialog.show()

            runBlocking {

                // network on main thread exception
                GlobalScope.launch {
                    // The password is read from the field again at this point, not taken from
                    // _senha.
                    val result =
                        getLoginWebServer(this@LoginActivity.findViewById<EditText>(R.id.text_ds_senha).text.toString())

                    GlobalScope.launch(Dispatchers.Main) {
                        dialog.dismiss()

                        // result.result reports whether the HTTP call itself worked. A rejected
                        // password still arrives as a successful call whose inner "result" flag is
                        // false.
                        if (result.result) {
                            try {
                                val jsonResponse = JSONObject(result.body)
                                // The expected reply is {"result":[{...}]}. Only the first object
                                // is read, and a missing key or an empty array throws into the
                                // catch below.
                                val jsonArray = jsonResponse.getJSONArray("result").getJSONObject(0)
                                // optBoolean gives false when the key is missing, so such a reply
                                // is treated as a rejection and shows _msg (empty if absent).
                                val _result = jsonArray.optBoolean("result")
                                val _msg = jsonArray.optString("msg")

                                if (_result) {
                                    val id_atendente = jsonArray.optString("ID_DM011")
                                    val nm_atendente = jsonArray.optString("NM_ATENDENTE")
                                    val in_chamada = jsonArray.optString("IN_NOTIFICACAO_CHAMADA")
                                    val in_pagamento = jsonArray.optString("IN_REALIZA_PAGAMENTO")

                                    // The attendant code, service fee and layout are written
                                    // before parseInt below. If the id turns out not to be
                                    // numeric, these values stay changed even though the login
                                    // fails.
                                    if (jsonArray.has("CD_ATENDENTE")) {
                                        MainController.global_application.global_atendente_cd = jsonArray.optString("CD_ATENDENTE")
                                    }

                                    // The fee flags change only when the reply carries a non-empty
                                    // IN_TAXA_SERVICO. IN_TAXA_SERVICO_OBRIGATORIA is looked at
                                    // only in that case, and an empty value there leaves the old
                                    // one in place.
                                    if (jsonArray.has("IN_TAXA_SERVICO") && jsonArray.optString("IN_TAXA_SERVICO") != "") {
                                        MainController.global_application.global_empresa!!.IN_TAXA_SERVICO =
                                            jsonArray.optString("IN_TAXA_SERVICO")

                                        if (jsonArray.optString("IN_TAXA_SERVICO_OBRIGATORIA") != "")
                                            MainController.global_application.global_empresa!!.IN_TAXA_SERVICO_OBRIGATORIA =
                                                jsonArray.optString("IN_TAXA_SERVICO_OBRIGATORIA")
                                    }

                                    if (jsonArray.has("IN_LAYOUT_APP") && jsonArray.optString("IN_LAYOUT_APP") != "") {
                                        MainController.global_application.global_atendente_layout =
                                            jsonArray.optString("IN_LAYOUT_APP")
                                    }


                                    // parseInt throws NumberFormatException for an empty or
                                    // non-numeric ID_DM011. The catch then shows "Algo deu errado"
                                    // and the remaining assignments are skipped.
                                    MainController.global_application.global_atendente =
                                        Atendente(Integer.parseInt(id_atendente), nm_atendente)
                                    MainController.global_application.global_atendente_id = id_atendente
                                    MainController.global_application.global_atendente_nome = nm_atendente
                                    MainController.global_application.global_atendente_notificacao =
                                        in_chamada
                                    // An empty payment flag is stored as "N", so later checks
                                    // never see an empty string here.
                                    MainController.global_application.global_atendente_pagamento =
                                        if (in_pagamento == "") "N" else in_pagamento

                                    // The attendant fields are saved before the parameter
                                    // requests, which read global_atendente_id.
                                    MainController.saveDataAtendente(selfContext)

                                    MainController.global_login_success = true

                                    // get parameters
                                    getParameters()

                                    // reset senha edit text view
                                    findViewById<EditText>(R.id.text_ds_senha).setText("")

                                } else {
                                    // The server's own message is shown for a rejected password.
                                    // The HTTP error text is shown in the outer else.
                                    AndroidUtils().alertDialog(
                                        selfContext, "Erro", _msg, ""
                                    )
                                }

                            } catch (e: Exception) {
                                AndroidUtils().alertDialog(
                                    selfContext, "Alerta", "Algo deu errado: " + e.message, ""
                                )
                            }
                        } else {
                            AndroidUtils().alertDialog(selfContext, "Erro", result.msg_erro, "")
                        }
                    }
                }
            }

        } else {
            AndroidUtils().alertDialog(this, "Erro", "Informe a senha para continuar", "")

        }

    }

    // web server login
    fun getLoginWebServer(senha: String): ResultWebServer {
        // Builds url + function name / encoded password / company id / device id /. Uri.encode
        // escapes characters such as "/" so the password stays one path segment. global_empresa
        // must already be set, or the !! throws.
        val global_url = MainController.global_application.global_url
        val id_dm000 = MainController.global_application.global_empresa!!.ID_DM000

        val fprg_validaSenhaAtendenteJSON = "fprg_validaSenhaAtendenteJSON"
        return WebServer().get("${global_url}${fprg_validaSenhaAtendenteJSON}/${Uri.encode(senha)}/${id_dm000}/${getAndroidDeviceId()}/")
    }


    // feth parameters
    fun getParameters() {

        // Needs a numeric attendant id greater than 0, which is only true after a successful
        // makeLogin. An empty id makes parseInt throw here.
        if (Integer.parseInt(MainController.global_application.global_atendente_id) > 0) {

            val dialog: AlertDialog =
                SpotsDialog.Builder().setContext(selfContext).setMessage("Obtendo Parâmetros...")
                    .setTheme(R.style.custom_spots_dialog).setCancelable(false).build()
            dialog.show()

            // Both requests run one after the other on the same background coroutine, and both
            // results are handled together in one main-thread block.
            runBlocking {

                // network on main thread exception
                GlobalScope.launch {

                    // get Parameters
                    val result = getParametersWebServer()

                    // getParametersTerminal
                    val result_terminal: ResultWebServer = getParametersTerminal()

                    Log.e("RESULT", result_terminal.body.toString())

                    GlobalScope.launch(Dispatchers.Main) {
                        dialog.dismiss()

                        // PARAMETROS DO TERMINAL
                        if (result_terminal.result) {
                            try {
                                // The expected shape is {"result":[[{...}]]}: an array whose first
                                // element is an array holding the object.
                                val jsonResponse =
                                    JSONObject(result_terminal.body).getJSONArray("result")
                                        .getJSONArray(0).getJSONObject(0)


                                MainController.global_application.global_terminal_id_071 =
                                    jsonResponse.getInt("ID_DM071")

                                // getInt and getString throw for any missing key, which aborts the
                                // whole terminal step. Only the last two flags are optional and
                                // default to "N".
                                val terminalParameters = TerminalParameters(
                                    jsonResponse.getInt("ID_DM071"),
                                    jsonResponse.getString("NM_TERMINAL"),
                                    jsonResponse.getString("IP_SERVIDOR"),
                                    jsonResponse.getInt("NR_PORTA_SERVIDOR"),
                                    jsonResponse.getInt("IN_MODELO"),
                                    jsonResponse.getString("DS_IDENTIFICADOR"),
                                    jsonResponse.getString("CD_ATIVACAO_POS"),
                                    jsonResponse.getString("IN_PEDIDO_COMANDA"),
                                    jsonResponse.getString("IN_SOLICITA_ATENDENTE"),
                                    jsonResponse.getString("IN_ABRE_CONTA_AUTOMATICO"),
                                    jsonResponse.getString("IN_ATENDENTE_PERMANECE_LOGADO"),
                                    jsonResponse.getString("IN_AUTENTICA_POR"),
                                    jsonResponse.getString("IN_CONTA_ATENDENTE"),
                                    jsonResponse.getString("IN_IMPRIME_VALOR"),
                                    jsonResponse.getString("IN_TIPO_OPERACAO"),
                                    jsonResponse.getString("IN_PERMITE_ABRIR_CONTA"),
                                    jsonResponse.getString("IN_IMPRIME_VALOR_ITEM"),
                                    jsonResponse.getString("IN_EXIBE_VALOR_TOTAL"),
                                    jsonResponse.getString("IN_REIMPRIME_ITENS_CONTA"),
                                    jsonResponse.getString("IN_SUGERE_QTD_UM"),
                                    if (jsonResponse.has("IN_INFORMA_QT_PESSOAS")) jsonResponse.getString(
                                        "IN_INFORMA_QT_PESSOAS"
                                    ) else "N",
                                    if (jsonResponse.has("IN_CONFERENCIA_FECHAMENTO")) jsonResponse.getString(
                                        "IN_CONFERENCIA_FECHAMENTO"
                                    ) else "N"
                                )

                                // The parsed object is kept in memory and also stored through
                                // MainController.setTerminalParameters.
                                MainController.global_application.global_terminal_parameters =
                                    terminalParameters

                                MainController.setTerminalParameters(
                                    selfContext,
                                    terminalParameters
                                )
                            } catch (e: Exception) {
                                Log.e("TERMINAL", e.message.toString())
                            }
                        }

                        if (result.result) {
                            try {
                                // Same nested shape as the terminal reply. The raw object is saved
                                // under the "params" key before setParameters interprets it, so
                                // the saved JSON exists even if interpretation fails.
                                val jsonResponse = JSONObject(result.body)
                                val jsonArray = jsonResponse.getJSONArray("result").getJSONArray(0)
                                    .getJSONObject(0)

                                // save json
                                MainController.setApplicationJson(selfContext, jsonArray.toString(), "params")

                                // setParameters is inherited and returns a Boolean. Only on true
                                // does the chain go on to the ambientes step. Otherwise the user
                                // stays here with an alert.
                                if (setParameters(jsonArray))
                                    getAmbientes()
                                else
                                    AndroidUtils().alertDialog(
                                        selfContext,
                                        "Alerta",
                                        "Algo deu errado ao obter os parâmetros",
                                        ""
                                    )

                            } catch (e: Exception) {
                                AndroidUtils().alertDialog(
                                    selfContext, "Alerta", "Algo deu errado: " + e.message, ""
                                )
                            }

                        } else {
                            AndroidUtils().alertDialog(selfContext, "Erro", result.msg_erro, "")
                        }

                    }

                }
            }

        } else {
            AndroidUtils().alertDialog(
                selfContext,
                "Alerta",
                "Não foi possível identificar o usuário logado.",
                ""
            )
        }

    }

    // web server parameters
    fun getParametersWebServer(): ResultWebServer {
        // Path: function name / company id / attendant id / device id /. It needs
        // global_atendente_id from the login step.
        val global_url = MainController.global_application.global_url
        val id_dm000 = MainController.global_application.global_empresa!!.ID_DM000
        val id_dm011 = MainController.global_application.global_atendente_id

        val fprg_GetParametrosAutomacaoJSON = "fprg_GetParametrosAutomacaoJSON"
        return WebServer().get("${global_url}${fprg_GetParametrosAutomacaoJSON}/${id_dm000}/${id_dm011}/${getAndroidDeviceId()}/")
    }


    // web server terminal parameters
    fun getParametersTerminal(): ResultWebServer {
        // Unlike the other requests, this one is keyed by the terminal code, with no attendant id,
        // no device id and no trailing slash.
        val global_url = MainController.global_application.global_url
        val id_dm000 = MainController.global_application.global_empresa!!.ID_DM000

        // global_terminal_code is read as already stored on the application object. This screen
        // never sets it.
        val cd_terminal = MainController.global_application.global_terminal_code

        val fprg_GetParametrosTerminalJSON = "fprg_GetParametrosTerminalJSON"
        return WebServer().get("${global_url}${fprg_GetParametrosTerminalJSON}/${id_dm000}/${cd_terminal}")
    }

    // notify mesa
    private fun sendNotification(text: String, id: Int) {

        // CLEAR_TASK together with NEW_TASK makes a tap open NotificationsActivity in a fresh
        // task, replacing whatever task the app had.
        val intent = Intent(this, NotificationsActivity::class.java)
        intent.flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TASK
        // Every notification uses request code 0 and the same intent, so they all share one
        // PendingIntent. FLAG_IMMUTABLE meets the explicit mutability rule of newer Android
        // versions.
        val pendingIntent: PendingIntent =
            getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.dm)
            .setContentTitle("CHAMADO")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(this)

        // notificationId is a unique int for each notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(selfContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // The id is the call's ID_DM203, so each 90-second poll replaces the notification for the
        // same call instead of adding another one.
        notificationManager.notify(id, builder.build())
    }


    // get notifications web server
    private fun getNotificationsWebService(): ResultWebServer {
        // Path: function name / company id / attendant id. The reply lists the attendant's open
        // calls.
        val global_url = MainController.global_application.global_url
        val id_dm000 = MainController.global_application.global_empresa!!.ID_DM000
        val id_dm011 = MainController.global_application.global_atendente_id

        val fprg_consultaChamadoAtendenteJSON = "fprg_consultaChamadoAtendenteJSON"
        return WebServer().get("${global_url}${fprg_consultaChamadoAtendenteJSON}/${id_dm000}/${id_dm011}")
    }


    // answerNotification
    private fun answerNotification(id: Int, action: String) {

        // The POST runs in its own coroutine and its result is never read, so a failed reply goes
        // unnoticed here.
        runBlocking {
            // network on main thread exception
            GlobalScope.launch {

                val global_url = MainController.global_application.global_url
                val id_dm000 = MainController.global_application.global_empresa!!.ID_DM000
                val id_dm011 = MainController.global_application.global_atendente_id


                val fprg_finalizaChamadoAtendenteJSON = "%22fprg_finalizaChamadoAtendenteJSON%22"
                val url =
                    "${global_url}${fprg_finalizaChamadoAtendenteJSON}/${id_dm000}/${id_dm011}"


                // The body holds a single _parameters entry. id goes in as a JSON number and
                // action as a quoted string. taskTimer always passes "T".
                val payload = """
            {
                "_parameters": [
                    {
                    "ID_DM203": $id,
                    "IN_RESPOSTA": "$action"
                    }
                ]
            }"""

                WebServer().post(url, payload)
            }
        }


    }


    /**
     * Starts or stops call polling depending on the attendant's notification flag. It is run from
     * getAmbientes before the screen is left, so a later call with a flag other than "S" stops any
     * running poll.
     */
    fun taskTimer() {

        if (MainController.global_application.global_atendente_notificacao == "S") {

            val myTask: TimerTask = object : TimerTask() {
                // Runs on the Timer's own thread, so the network call is allowed here, and the
                // error dialog is posted back with runOnUiThread.
                override fun run() {

                    // DT_CHAMADO must match dd/MM/yyyy HH:mm:ss. A parse failure throws into the
                    // catch and skips the rest of the calls in this round.
                    val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")

                    val currentTime = Date()

                    try {
                        // result - chamado atendente
                        val result = getNotificationsWebService()

                        if (!result.result) {
                            runOnUiThread {
                                AndroidUtils().alertDialog(
                                    selfContext, "Alerta", result.msg_erro, ""
                                )
                            }
                        } else {
                            val jsonResponse = JSONObject(result.body)
                            // The expected shape is {"result":[[call, call, ...]]}. An empty inner
                            // array means no open calls and nothing is posted.
                            val jsonArray = jsonResponse.getJSONArray("result").getJSONArray(0)

                            // has new notifications
                            if (jsonArray.length() > 0) {
                                // for notifications
                                for (i in 0 until jsonArray.length()) {
                                    val jsonObject = jsonArray.getJSONObject(i)
                                    // id DM203
                                    val id = jsonObject.optInt("ID_DM203")
                                    val dt_chamado = jsonObject.optString("DT_CHAMADO")

                                    // The text is read in the device's default time zone, so the
                                    // age computed below assumes server and device clocks agree.
                                    val secs = dateFormat.parse(dt_chamado)!!

                                    // minutes since the call was opened
                                    val duration = (currentTime.time - secs.time) / 1000 / 60

                                    // Integer division floors the age to whole minutes. For
                                    // example, 390000 ms gives 390 s, then 6 minutes, so a reply
                                    // is sent. The band covers 120 s and polls come every 90 s, so
                                    // a call is answered once or twice. The notification is still
                                    // posted either way.
                                    if (duration in 6..7) {
                                        answerNotification(id, "T")
                                    }

                                    val text = jsonObject.optString("DS_LOCAL")
                                    sendNotification("$text $dt_chamado", id)

                                }

                            }
                        }
                    } catch (e: Exception) {
                        Log.e("Notifications", e.toString())
                    }
                }
            }

            // define timer
            myTimer.cancel()
            myTimer = Timer()
            // Delay 0 runs the first poll at once, and then every 90000 ms. A new Timer is needed
            // because a cancelled Timer cannot be scheduled again.
            myTimer.scheduleAtFixedRate(myTask, 0, 90000) // 1,5min

        } else {
            // stop timer
            myTimer.cancel()
        }
    }

    // fetch ambientes
    fun getAmbientes() {

        // Same numeric attendant id check as getParameters. It is reached only after setParameters
        // succeeded.
        if (Integer.parseInt(MainController.global_application.global_atendente_id) > 0) {

            val dialog: AlertDialog =
                SpotsDialog.Builder().setContext(selfContext)
                    .setMessage("Verificando Ambientes...")
                    .setTheme(R.style.custom_spots_dialog).setCancelable(false).build()
            dialog.show()


            runBlocking {

                // network on main thread exception
                GlobalScope.launch {

                    // get Ambientes
                    var goToAmbientes = false
                    val result = getAmbientesWebServer()

                    GlobalScope.launch(Dispatchers.Main) {
                        dialog.dismiss()
                        if (!result.result) {
                            AndroidUtils().alertDialog(selfContext, "Erro", result.msg_erro, "")
                        } else {
                            try {
                                val jsonResponse = JSONObject(result.body)
                                val jsonArray = jsonResponse.getJSONArray("result")

                                // When the list is empty, setAmbientes is not called and
                                // global_ambientes keeps its earlier value, but goToAmbientes
                                // stays false.
                                if (jsonArray.getJSONArray(0).length() > 0) {
                                    // The ambiente picker opens only for more than one entry. With
                                    // exactly one, setAmbientes has already chosen it, and the
                                    // flow goes straight on.
                                    goToAmbientes =
                                        setAmbientes(jsonArray.getJSONArray(0)) && MainController.global_application.global_ambientes != null && MainController.global_application.global_ambientes!!.size > 1
                                }


                                // Polling is set up before either screen change, so it depends
                                // only on the notification flag, not on which screen comes next.
                                taskTimer()

                                if (goToAmbientes) {
                                    // For example, two entries give size 2, which leads to
                                    // AmbientesActivity. A single entry leads to goMainActivity.
                                    goAmbientes()
                                } else {
                                    goMainActivity()
                                }

                            } catch (e: Exception) {
                                AndroidUtils().alertDialog(
                                    selfContext,
                                    "Erro",
                                    "Algo deu errado: " + e.message,
                                    ""
                                )
                            }
                        }

                    }
                }
            }

        } else {
            AndroidUtils().alertDialog(
                selfContext, "Erro", "Não foi possível identificar o usuário logado.", ""
            )
        }

    }

    // web server ambientes
    fun getAmbientesWebServer(): ResultWebServer {
        val global_url = MainController.global_application.global_url
        val id_dm011 = MainController.global_application.global_atendente_id
        val id_dm000 = MainController.global_application.global_empresa!!.ID_DM000

        val fprg_GetAmbientesJSON = "fprg_GetAmbientesJSON"
        // Here the attendant id comes before the company id, the reverse of the parameters
        // request.
        return WebServer().get("${global_url}${fprg_GetAmbientesJSON}/${id_dm011}/${id_dm000}/${getAndroidDeviceId()}/")
    }


    // set ambientes
    fun setAmbientes(jsonAmbientes: JSONArray): Boolean {

        // The list is replaced by a new empty one, so entries from an earlier login never mix with
        // this reply.
        MainController.global_application.global_ambientes = arrayListOf()

        try {
            for (i in 0 until jsonAmbientes.length()) {
                val jsonObject: JSONObject = jsonAmbientes.getJSONObject(i)

                // optInt and optString fall back to 0 and "" for missing keys, so an incomplete
                // entry is still added.
                val ambiente = Ambientes(
                    jsonObject.optInt("ID_DM070"),
                    jsonObject.optString("DS_AMBIENTE")
                )

                // If a non-object element makes getJSONObject throw, the method returns false and
                // the list keeps only the entries added before it.
                MainController.global_application.global_ambientes!!.add(ambiente)


            }

            // The default ambiente is set only when exactly one entry exists. Otherwise
            // global_ambiente is left as it was for the picker to set.
            if (MainController.global_application.global_ambientes != null && MainController.global_application.global_ambientes!!.size == 1) {
                MainController.global_application.global_ambiente =
                    MainController.global_application.global_ambientes!![0].ID_DM070
            }

            return true
        } catch (notused: Exception) {
        }

        return false
    }

    fun goAmbientes() {
        // Opens the picker on top of this screen without any clearing flags.
        startActivity(Intent(this, AmbientesActivity::class.java))
    }


}
