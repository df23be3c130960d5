/*
 * Shows the open accounts fetched from a web service, lets the user search them by account number
 * or by location, and returns the chosen account to the calling screen. onCreate triggers
 * makeListConta, which calls getContasWebService on a background coroutine and then switches to
 * the main thread. There the JSON is parsed through setContas into list_contas_web_server, read
 * back through getContas into list_contas, and bound to a RecyclerView. Tapping an item goes to
 * onClickConta, which sets the activity result and finishes. The URL, company and IMEI come from
 * MainController.global_application, so a company must already be selected.
 */
package br.com.telsalix.sgbr3.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.adapter.ContasAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.model.Empresas
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.OrderUtils
import br.com.telsalix.sgbr3.utils.WebServer

import dmax.dialog.SpotsDialog

import java.util.ArrayList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

class ContasActivity : BaseActivity() {

    /**
     * Filled only by setContas; a new list replaces it on each call, even when the response has no
     * entries.
     */
    var list_contas_web_server: ArrayList<Conta>? = null
    /**
     * The list the adapter shows; set from getContas, so after a successful load it is non-null
     * but may be empty.
     */
    var list_contas: ArrayList<Conta>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_contas)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Contas"

        // Initial load with no filter: valor and tipo stay "", so they go into the URL as empty
        // path segments.
        makeListConta()

        val btn_type_campo_conta = this.findViewById<Button>(R.id.btn_type_campo_conta)
        btn_type_campo_conta.setOnClickListener {

            val edtView = findViewById<EditText>(R.id.text_search_conta)

            setTypeCampo(edtView, btn_type_campo_conta)

        }

        val rdonr_conta = this.findViewById<RadioButton>(R.id.radiobutton_nr_conta)
        val rdods_local = this.findViewById<RadioButton>(R.id.radiobutton_ds_local)

        // The two radio buttons are toggled by hand: each click checks one, unchecks the other and
        // changes the search hint.
        rdonr_conta.setOnClickListener {
            this.findViewById<EditText>(R.id.text_search_conta).setHint("Número da Conta")
            rdonr_conta.isChecked = true
            rdods_local.isChecked = false
        }

        rdods_local.setOnClickListener {
            this.findViewById<EditText>(R.id.text_search_conta).setHint("Local / Mesa")
            rdonr_conta.isChecked = false
            rdods_local.isChecked = true
        }

        // Enter (ACTION_DOWN + KEYCODE_ENTER) runs the search by account number or by location
        this.findViewById<EditText>(R.id.text_search_conta).setOnKeyListener { view, keyCode, keyEvent ->
            if(keyEvent.action == 0 && keyCode == 66) {
                val inp_text_search = this.findViewById<EditText>(R.id.text_search_conta).text.toString()
                // Tipo "C" searches by account number and "L" by location; an empty field reloads
                // the unfiltered list.
                if(inp_text_search.length > 0) {
                    if(rdonr_conta.isChecked) {
                        makeListConta(true, inp_text_search, "C")
                    } else {
                        makeListConta(true, inp_text_search, "L")
                    }
                } else {
                    makeListConta()
                }
                closeKeyboard()
                // Returning true consumes the Enter key, so the EditText does not also handle it.
                true
            } else {
                false
            }
        }

    }

    /**
     * Shows a non-cancelable progress dialog, runs the request on a GlobalScope coroutine, then
     * posts the UI update to Dispatchers.Main. The GlobalScope jobs are not children of
     * runBlocking, so runBlocking returns without waiting for the request.
     */
    private fun makeListConta(filter: Boolean = false, valor: String = "", tipo: String = "") {

        val dialogAtention: AlertDialog = SpotsDialog.Builder()
            .setContext(this.selfContext)
            .setMessage("Verificando Contas...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false).build()

        dialogAtention.show()

        runBlocking {

            GlobalScope.launch {

                val resultWebServer = getContasWebService(valor, tipo)
                GlobalScope.launch(Dispatchers.Main) {

                    // The dialog is dismissed here only, before either the error or the success
                    // branch runs.
                    dialogAtention.dismiss()

                    // On failure the previous list and adapter are left as they were.
                    if(!resultWebServer.result) {
                        AndroidUtils().alertDialog(selfContext, "Erro", resultWebServer.msg_erro, "")
                    } else {

                        try {

                            // Expects a body shaped like {"result":[[account, ...]]}, and only the
                            // first inner array is used. A missing key or a non-JSON body throws
                            // and ends in the catch below.
                            val json = JSONObject(resultWebServer.body)

                            val result = json.getJSONArray("result")

                            val contas_jsonarray = result.getJSONArray(0)

                            setContas(contas_jsonarray)

                            this@ContasActivity.list_contas = this@ContasActivity.getContas()

                            // An empty result shows the "not found" text, and a non-empty one
                            // hides it.
                            if (this@ContasActivity.list_contas!!.isEmpty()) {
                                this@ContasActivity.findViewById<TextView>(R.id.text_not_contas).text = "Contas não encontradas."
                                this@ContasActivity.findViewById<TextView>(R.id.text_not_contas).visibility = TextView.VISIBLE
                            } else {
                                this@ContasActivity.findViewById<TextView>(R.id.text_not_contas).text = ""
                                this@ContasActivity.findViewById<TextView>(R.id.text_not_contas).visibility = TextView.GONE
                            }

                            // The layout manager and adapter are recreated on every load, so each
                            // search replaces the whole list.
                            this@ContasActivity.findViewById<RecyclerView>(R.id.recyclerview_contas).layoutManager = LinearLayoutManager(
                                this@ContasActivity.selfContext,
                                LinearLayoutManager.VERTICAL, false)

                            this@ContasActivity.findViewById<RecyclerView>(R.id.recyclerview_contas).adapter = ContasAdapter(this@ContasActivity.list_contas!!) {
                                this@ContasActivity.onClickConta(it)
                            }

                        } catch (e: Exception) {
                            AndroidUtils().alertDialog(selfContext, "Erro", "Algo deu errado: ${e.message}", "")
                        }

                    }

                }

            }

        }

    }

    private fun onClickConta(item: Conta) {

        var intentReturn = Intent()
        // The caller gets NR_CONTA as a String, for example 12 becomes "12", plus DS_LOCAL, with
        // RESULT_OK.
        intentReturn.putExtra("nr_conta", item.NR_CONTA.toString())
        intentReturn.putExtra("ds_local", item.DS_LOCAL)
        setResult(Activity.RESULT_OK, intentReturn)

        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up arrow behaves like the back button.
                onBackPressed()

                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds global_url + "fprg_GetContasAbertasByJSON/{ID_DM000}/{valor}/{tipo}/{imei}/", with
     * valor URI-encoded, so "Mesa 5" becomes "Mesa%205". It runs on a background coroutine and
     * throws if global_empresa is null.
     */
    internal fun getContasWebService(valor: String, tipo: String = ""): ResultWebServer {
        var url_service = MainController.global_application.global_url
        val empresa: Empresas = MainController.global_application.global_empresa!!
        url_service += "fprg_GetContasAbertasByJSON/${empresa.ID_DM000}/${android.net.Uri.encode(valor)}/${tipo}/${MainController.global_application.global_imei}/"
        return WebServer().get(url_service)
    }

    internal fun setContas(json: JSONArray) {

        // Filtering is delegated to OrderUtils.filterJsonArray with field IN_SITUACAO and value
        // "AB". Its result is nullable, and a null result throws at the length check below.
        var jsonContas = OrderUtils.filterJsonArray(json, "IN_SITUACAO", "AB")

        // Reset before parsing, so a failure partway leaves an empty or partial list.
        this.list_contas_web_server = ArrayList()

        try {

            if(jsonContas!!.length() > 0) {

                for(i in 0 until jsonContas!!.length()) {

                    val conta_json: JSONObject = jsonContas!!.getJSONObject(i)

                    // The opt getters do not throw on missing fields: optInt gives 0, optString
                    // gives "" and optDouble gives NaN.
                    val st_nr_conta = conta_json.optInt("NR_CONTA")
                    val st_ds_local = conta_json.optString("DS_LOCAL")
                    val st_nm_cliente = conta_json.optString("NM_RAZAO_SOCIAL")
                    val st_vl_venda = conta_json.optDouble("VL_VENDA").toFloat()

                    val conta = Conta(0, st_nr_conta, st_ds_local, st_nm_cliente, st_vl_venda)

                    this.list_contas_web_server!!.add(conta)
                }

            }

        } catch (e: Exception) {
            // Only the message is kept; makeListConta's catch shows it in an error alert.
            throw Exception(e.message.toString())
        }

    }

    /**
     * Returns the stored list itself when it has entries, otherwise a new empty list.
     */
    internal fun getContas(): ArrayList<Conta> {
        return if(this.list_contas_web_server != null && this.list_contas_web_server!!.size > 0) {
            this.list_contas_web_server!!
        } else {
            ArrayList<Conta>()
        }
    }

}
