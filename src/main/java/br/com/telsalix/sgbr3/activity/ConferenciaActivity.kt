/*
 * Screen for checking open accounts. It lists the accounts fetched from the server, optionally
 * filtered by account number or by place. For a chosen account it asks the server whether the
 * account is in use before opening ContaDetalhesActivity. makeListConferencias runs the request on
 * a background coroutine and parses the first inner array of "result" through setContas into
 * list_contas_web_server. It then shows the list on the main thread. onResume reloads the list
 * every time. If global_idDm006 still holds an account id, onResume also posts IN_EM_USO "0" for
 * it through unlockOrder.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.adapter.ContasAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.RestApi
import br.com.telsalix.sgbr3.utils.WebServer

import dmax.dialog.SpotsDialog

import java.io.IOException
import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.Call

import org.json.JSONArray
import org.json.JSONObject

/**
 * Same string as the extra key "conta" used below when starting ContaDetalhesActivity.
 */
const val DADOS_CONTA:String = "conta"

class ConferenciaActivity : BaseActivity() {

    /**
     * The list shown by the adapter, replaced through getContas after each successful load.
     */
    var list_contas: ArrayList<Conta>? = null
    /**
     * Rebuilt from scratch by setContas on every parsed response.
     */
    var list_contas_web_server: ArrayList<Conta>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_conferencia)

        // Permite chamada de web service na thread principal
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Conferência"

        val editSearch = findViewById<EditText>(R.id.text_search_conferencia)
        val btnSearchCampo = findViewById<Button>(R.id.btn_type_campo_conferencia)
        // Switches the search field between the numeric and text keyboards.
        btnSearchCampo.setOnClickListener {
            setTypeCampo(editSearch, btnSearchCampo)
        }

        val radioBtnContaEnable = findViewById<RadioButton>(R.id.radiobutton_nr_conta)
        val radioBtnLocalEnable = findViewById<RadioButton>(R.id.radiobutton_ds_local)

        // The two radio buttons are kept mutually exclusive by hand and set the hint. The checked
        // one decides whether Enter sends type "C" or "L".
        radioBtnContaEnable.setOnClickListener {
            findViewById<EditText>(R.id.text_search_conferencia).hint = "Número da Conta"
            radioBtnContaEnable.isChecked = true
            radioBtnLocalEnable.isChecked = false
        }
        radioBtnLocalEnable.setOnClickListener {
            findViewById<EditText>(R.id.text_search_conferencia).hint = "Local / Mesa"
            radioBtnContaEnable.isChecked = false
            radioBtnLocalEnable.isChecked = true
        }

        // Creates and registers the wait dialog as global_load_dialog without showing it.
        getDialog()


        // Only the key-down of Enter is handled and consumed. Other keys return false, so normal
        // typing still reaches the field.
        editSearch.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val valor = findViewById<EditText>(R.id.text_search_conferencia).text.toString()

                // An empty field reloads the full, unfiltered list.
                if (valor.count() > 0) {
                    if (radioBtnContaEnable.isChecked)
                        makeListConferencias(true, valor, "C")
                    else
                        makeListConferencias(true, valor, "L")

                } else {
                    makeListConferencias()
                }
                closeKeyboard()
                return@setOnKeyListener true
            }
            false
        }
    }

    /**
     * Posts IN_EM_USO "0" for the account id in global_idDm006 to fprg_BloqueiaConta. Any
     * exception, including a missing empresa, is logged and returns a default ResultWebServer.
     */
    private fun unlockOrder(): ResultWebServer {

        try {
            val urlServer = MainController.global_application!!.global_url
            val idEmp = MainController.global_application!!.global_empresa!!.ID_DM000

            val url = "${urlServer}%22fprg_BloqueiaConta%22/$idEmp"

            // Corpo JSON da requisição
            val body = """
            {
                "_parameters": [
                    {
                    "ID_DM006": ${MainController.global_application!!.global_idDm006},
                    "IN_EM_USO": "0"
                    }
                ]
            }"""

            // The id is cleared after it is written into the body and before the post. A failed
            // post is therefore not tried again on the next resume.
            MainController.global_application!!.global_idDm006 = 0

            return WebServer().post(url, body)
        } catch(e: Exception) {
            Log.e("UNLOCK ORDER", e.toString())
            return ResultWebServer()
        }
    }

    override fun onResume() {
        super.onResume()

        makeListConferencias()
        // flagPaymentTip is reset each time this screen comes back.
        MainController.global_application!!.flagPaymentTip = false

        // The unlock runs in the background, and only its result flag is logged.
        if(MainController.global_application!!.global_idDm006 > 0) {
            GlobalScope.launch {
                val resultWebServer = unlockOrder()
                Log.d("RELEASE", resultWebServer.result.toString())
            }
        }
    }

    /**
     * The defaults load the full list. tipo "C" searches by account number and "L" by place, as
     * chosen with the radio buttons.
     */
    private fun makeListConferencias(filter: Boolean = false, valor: String = "", tipo: String = "C") {

        // Esconder lista de contas
        findViewById<LinearLayout>(R.id.linear_container_lista_conferencia).visibility = View.GONE

        // Dialog de progresso
        val dialog: android.app.AlertDialog = SpotsDialog.Builder()
            .setContext(selfContext)
            .setMessage("Verificando Contas...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()

        dialog.show()

        val context = this
        // Processa a consulta em corrotina
        runBlocking {
            GlobalScope.launch {

                // Recuperando contas do webservice
                // Recuperando contas por ID

                val result = if(!filter) getContasWebService() else getContasByIDWebService(tipo, valor)

                // Atualiza componentes da view U/I após processar no backend
                GlobalScope.launch(Dispatchers.Main) {

                    // Back on the main thread, where views can be changed. The dialog closes
                    // before either outcome is shown.
                    dialog.dismiss()

                    if(result.result) {
                        val jsonWS = result.body
                        try {
                            val rsWS = JSONObject(jsonWS)
                            // The accounts are the first inner array of "result". A missing key or
                            // an empty outer array throws, and the catch shows the message.
                            val contas = rsWS.getJSONArray("result").getJSONArray(0)

                            setContas(contas)

                            // getContas gives an empty list when nothing was parsed.
                            list_contas = getContas()

                            // An empty list still gets an adapter below, so old rows are cleared
                            // and only the not-found text is shown.
                            if(list_contas!!.isEmpty()) {
                                findViewById<TextView>(R.id.text_not_conferencia).text = "Contas não encontradas."
                                findViewById<TextView>(R.id.text_not_conferencia).visibility = TextView.VISIBLE
                            } else {
                                findViewById<TextView>(R.id.text_not_conferencia).text = ""
                                findViewById<TextView>(R.id.text_not_conferencia).visibility = TextView.GONE
                            }

                            findViewById<RecyclerView>(R.id.recyclerview_conferencia).layoutManager = LinearLayoutManager(selfContext, LinearLayoutManager.VERTICAL, false)
                            findViewById<RecyclerView>(R.id.recyclerview_conferencia).adapter = ContasAdapter(list_contas!!) {
                                context.onClickContaConferencia(it)
                            }

                            // Mostrar lista de contas
                            findViewById<LinearLayout>(R.id.linear_container_lista_conferencia).visibility = View.VISIBLE
                        } catch (e: Exception) {
                            // Msg Erro

                            val msgErro = "Algo deu errado: ${e.message}"
                            AndroidUtils().alertDialog(selfContext, "Erro", msgErro, "")
                        }
                    } else {
                        // Msg Erro
                        AndroidUtils().alertDialog(context.selfContext, "Erro", result.msg_erro, "")
                    }

                }
            }
        }
    }

    /**
     * Used only from the network-failure callback, on the UI thread.
     */
    private fun showAlertDialog(context: Context, text: String) {

        AlertDialog.Builder(context)
            .setTitle("Alerta")
            .setMessage(text)
            .setPositiveButton("OK") { dialog, i ->
                dialog.dismiss()
            }
            .show()

    }

    fun onClickContaConferencia(conta: Conta) {

        val dialog = SpotsDialog.Builder()
            .setContext(selfContext)
            .setMessage("Verificando Conta...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()

        dialog.show()

        // Asks the server for the account's in-use marker and situation before opening it.
        val nomeProcedure = "fprg_GetContaEmUso/${conta.ID_DM006}"

        val resApi = RestApi()
        resApi.getApi(nomeProcedure,
            {
                dialog.dismiss()
                try {

                    // When the body is null, nothing happens after the dialog closes.
                    val rs = it.body?.string()

                    if(rs != null) {
                        val j1 = JSONObject(rs)
                        val j2 = j1.getJSONArray("result")
                        val j3 = j2.getJSONArray(0)
                        // Only the first row of the first result array is read.
                        val j4 = j3.getJSONObject(0)

                        val emUso = j4.getString("IN_EM_USO")
                        val inSituacao = j4.getString("IN_SITUACAO")
                        var idAtendente = if (j4.has("CD_ATENDENTE"))  j4.getString("CD_ATENDENTE") else ""
                        val nmAtendente = if (j4.has("NM_ATENDENTE")) j4.getString("NM_ATENDENTE") else ""

                        var msg = ""

                        // A free account, with IN_EM_USO "0" or empty and situation AB or CO,
                        // opens the details directly.
                        if( (emUso == "0" || emUso == "") &&
                            (inSituacao == "AB" || inSituacao == "CO")) {

                            // Conta Livre, da para entrar
                            val intent = Intent(this, ContaDetalhesActivity::class.java)
                            intent.putExtra("conta", conta)
                            startActivity(intent)

                        } else if (inSituacao == "AB" || inSituacao == "CO") {
                            // Conta da para entrar, mas verificar quem reservou a conta

                            val atendenteAtual = emUso.toInt()
                            // When no attendant is logged in, this is null and the account counts
                            // as someone else's. A non-numeric IN_EM_USO makes toInt throw, which
                            // ends in the catch.
                            val atendenteMesa = MainController.global_application!!.global_atendente?.ID_DM011

                            // The sign of IN_EM_USO tells a cashier (positive) from an attendant
                            // (negative), so only a negative value is compared, by its absolute
                            // value, with ID_DM011.
                            // For example, "-12" with ID_DM011 12 lets the current attendant
                            // enter.
                            val bEmUsoAtendenteAtual = atendenteMesa != null && atendenteAtual < 0 && kotlin.math.abs(atendenteAtual) == atendenteMesa

                            if(bEmUsoAtendenteAtual) {
                                // Conta da para entrar
                                val intent = Intent(this, ContaDetalhesActivity::class.java)
                                intent.putExtra("conta", conta)
                                startActivity(intent)
                                if (msg != "") AndroidUtils().alertDialog(selfContext, "Alerta", msg, "")
                            } else {

                                // When the server sends no CD_ATENDENTE, the IN_EM_USO number is
                                // shown instead.
                                if(idAtendente == "")
                                    idAtendente = atendenteAtual.toString()

                                // A positive marker is reported as a cashier and a negative one as
                                // an attendant with name. For example, "7" with no CD_ATENDENTE
                                // shows "Caixa: 7".
                                msg = if(atendenteAtual > 0)
                                    "Conta em uso por outro operador.\nCaixa: ${idAtendente}"
                                else
                                    "Conta em uso por outro operador.\n" +
                                            "Atendente: ${idAtendente}\n${nmAtendente}"

                                AndroidUtils().alertDialog(selfContext, "Alerta", msg, "")
                            }

                        } else if (inSituacao == "FE") {
                            // FE and CA accounts are not opened. Any other situation shows a
                            // generic error.
                            msg = "Esta conta já foi finalizada por outro atendente/caixa."
                            AndroidUtils().alertDialog(selfContext, "Alerta", msg, "")
                        } else if (inSituacao == "CA") {
                            msg = "Esta conta já foi cancelada por outro atendente/caixa."
                            AndroidUtils().alertDialog(selfContext, "Alerta", msg, "")
                        } else {
                            msg = "Erro na conta!"
                            AndroidUtils().alertDialog(selfContext, "Alerta", msg, "")
                        }

                    }

                } catch (e: Exception) {
                    val msgErro = "Algo deu errado: ${e.message}"
                    AndroidUtils().alertDialog(selfContext, "Erro", msgErro, "")
                }
            },
            {call: Call, exception: IOException ->

                dialog.dismiss()
                // The failure path shows its alert through runOnUiThread.
                try {
                    this.runOnUiThread {
                        this.showAlertDialog(this, "Erro ao iniciar transação!\n" +
                                "Verifique a conexão de rede ou acesso de internet")
                    }
                } catch (e: Exception) {
                    Log.e("handleError", e.toString())
                }
            },
            this
        )
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in onCreate acts as Back.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Fetches all accounts for this company and for the device identifier in global_imei.
     */
    fun getContasWebService(): ResultWebServer {
        // Pega dados do servidor
        val urlServer = MainController.global_application!!.global_url
        val idEmp = MainController.global_application!!.global_empresa!!.ID_DM000
        val imei = MainController.global_application!!.global_imei

        val url = urlServer + "fprg_ConferenciaJSON/$idEmp/$imei/"

        return  WebServer().get(url)
    }

    fun getContasByIDWebService(tipo: String, valor: String): ResultWebServer {
        // Pega dados do servidor
        val urlServer = MainController.global_application!!.global_url
        val idEmp = MainController.global_application!!.global_empresa!!.ID_DM000
        val imei = MainController.global_application!!.global_imei

        // valor is percent-encoded, so it stays a single path segment. For example, "Mesa 3"
        // becomes "Mesa%203".
        val url = urlServer + "fprg_ConferenciaIDJSON/$idEmp/${Uri.encode(valor)}/$tipo/$imei/"

        return  WebServer().get(url)
    }

    private fun setContas(json: JSONArray) {
        list_contas_web_server = ArrayList<Conta>()

        try {

            // An empty array leaves an empty list, which later shows the not-found text.
            if(json.length() > 0) {
                for (i in 0..(json.length() - 1)) {
                    val conta = json.getJSONObject(i)

                    // optInt gives 0 and optDouble NaN for a missing key, so rows with missing
                    // fields still load.
                    val idDm006  = conta.optInt("ID_DM006")
                    val nrConta   = conta.optInt("NR_CONTA")
                    val dsLocal    = conta.optString("DS_LOCAL")
                    val razaoSocial    = conta.optString("NM_RAZAO_SOCIAL")
                    val vlVenda   = conta.optDouble("VL_VENDA").toFloat()

                    val contaObj = Conta(idDm006, nrConta, dsLocal, razaoSocial, vlVenda)
                    list_contas_web_server?.add(contaObj)
                }
            }
        } catch (e: Exception) {
            // Rethrown with only the message, which makeListConferencias's catch shows in its
            // error dialog.
            throw Exception(e.message.toString())
        }
    }

    /**
     * Returns the loaded list itself when it has rows. Otherwise it returns a new empty list, so
     * null and empty give the same result.
     */
    private fun getContas(): ArrayList<Conta> {

        if (list_contas_web_server != null) {
            if (list_contas_web_server!!.size > 0)
                return list_contas_web_server as ArrayList<Conta>
        }

        return arrayListOf()
    }

}
