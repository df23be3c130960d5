package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.adapter.NotificationsAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Empresas
import br.com.telsalix.sgbr3.model.Notification
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.WebServer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

class NotificationsActivity : BaseActivity() {

    var list_notifications: ArrayList<Notification>? = null
    var list_notifications_api: ArrayList<Notification>? = null


    fun updateNotifyList(){
        runBlocking {
            GlobalScope.launch {
                val resultWebServer = getNotificationsWebService()
                GlobalScope.launch(Dispatchers.Main) {
                    if (resultWebServer.result == false) {
                        AndroidUtils().alertDialog(selfContext, "Alerta", resultWebServer.msg_erro, "")
                    } else {
                        var body = resultWebServer.body
                        val jobj = JSONObject(body)
                        val jarray_result = jobj.getJSONArray("result")
                        val jarray_contas_abertas = jarray_result.getJSONArray(0)

                        setNotifications(jarray_contas_abertas)

                        list_notifications = getNotifications()
                        val recyclerview = findViewById<RecyclerView>(R.id.recyclerview_notify)
                        recyclerview.layoutManager = LinearLayoutManager(selfContext, LinearLayoutManager.VERTICAL, false)

                        this@NotificationsActivity.findViewById<RecyclerView>(R.id.recyclerview_notify).adapter = NotificationsAdapter(list_notifications!!) {
                            onClickNotification(it)
                        }
                    }
                }
            }
        }
    }

    private fun answerNotification(idDm203: Int, action: String) {
        runBlocking {
            GlobalScope.launch {
                var global_url: String = MainController.global_application.global_url
                global_url = global_url + "%22fprg_finalizaChamadoAtendenteJSON%22/" + MainController.global_application.global_empresa!!.ID_DM000 + "/" + MainController.global_application.global_atendente_id
                var body: String =
                    """
            {
                "_parameters": [
                    {
                    "ID_DM203": ${idDm203},
                    "IN_RESPOSTA": "${action}"
                    }
                ]
            }"""
                WebServer().post(global_url, body)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Notificações"


        updateNotifyList()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            MainController.global_application.global_in_bottom_bar = "home"
            finish()
            startActivity(Intent(selfContext, MainActivity::class.java))
            return true
        } else {
            return false
        }
    }


    fun onClickNotification(notification: Notification){

        val idDm203 = notification.ID_DM203

        val builder = AlertDialog.Builder(this)
        val handler = android.os.Handler()

        builder.setTitle("Chamados de garçom")
        builder.setMessage("Você deseja aceitar chamado da ${notification.DS_LOCAL}?")

        builder.setPositiveButton("Aceitar") { dialog, which ->
            answerNotification(idDm203,"S")
            Toast.makeText(this,"Chamada aceita, favor se dirigir a ${notification.DS_LOCAL}.",Toast.LENGTH_SHORT).show()
            handler.postDelayed(Runnable {
                updateNotifyList()
            }, 1000L)

            dialog.dismiss()
        }

        builder.setNegativeButton("Recusar") { dialog, which ->
            answerNotification(idDm203,"N")
            Toast.makeText(this,"Chamada recusada em ${notification.DS_LOCAL}...",Toast.LENGTH_SHORT).show()
            handler.postDelayed(Runnable {
                updateNotifyList()
            }, 1000L)
        }

        builder.setNeutralButton("Cancelar") { _, _ ->
            handler.postDelayed(Runnable {
                updateNotifyList()
            }, 1000L)
            Toast.makeText(this,"Você cancelou a ação.",Toast.LENGTH_SHORT).show()
        }

        val dialog: AlertDialog = builder.create()

        dialog.show()

    }




    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_main, menu)
        return true
    }


    fun getNotificationsWebService(): ResultWebServer {
        var global_url: String = MainController.global_application.global_url
        val global_empresa: Empresas = MainController.global_application.global_empresa!!
        global_url = global_url + "fprg_consultaChamadoAtendenteJSON/" + global_empresa.ID_DM000 + "/" + MainController.global_application.global_atendente_id

        val resultWebServer = WebServer().get(global_url)

        return resultWebServer
    }


    fun setNotifications(json: JSONArray) {
        list_notifications_api = ArrayList()
        try {

            if (json.length() > 0) {
                var len: Int = json.length()
                for (i in 0..len - 1) {
                    var json_obj = json.getJSONObject(i)
                    val id_local = json_obj.optInt("ID_DM203")
                    val dt_chamado = json_obj.optString("DT_CHAMADO")
                    val ds_local = json_obj.optString("DS_LOCAL")
                    val nr_conta = json_obj.optInt("NR_CONTA")

                    val notification = Notification(id_local, dt_chamado, ds_local, nr_conta)
                    list_notifications_api!!.add(notification)
                }
            }
        } catch (e: Exception) {
            throw Exception(e.message.toString())
        }
    }


    fun getNotifications(): ArrayList<Notification> {
        return if (list_notifications_api != null && list_notifications_api!!.size > 0) {
            list_notifications_api!!
        } else {
            ArrayList()
        }
    }

}
