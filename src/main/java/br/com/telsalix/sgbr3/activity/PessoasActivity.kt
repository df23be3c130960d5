/*
 * Lets the user search accounts on a web service by code or by name, list the matches and pick
 * one. Pressing Enter in the search field shows a spinner and calls getPessoasWebService on a
 * background coroutine. Back on the main thread, setPessoas parses the reply into
 * list_pessoas_web_server, getPessoas copies its reference into list_pessoas, and that list is
 * bound to the RecyclerView. The radio buttons set which column the search uses. Tapping a result
 * stores its code in MainController's global state and finishes with RESULT_OK.
 */
package br.com.telsalix.sgbr3.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.adapter.PessoasAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Pessoa
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.WebServer

import dmax.dialog.SpotsDialog

import org.json.JSONArray
import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

const val CD_PESSOA = "0"

class PessoasActivity : BaseActivity() {

    /**
     * Holds the list shown after the last successful search: the same object as
     * list_pessoas_web_server when that has items, otherwise a new empty list.
     */
    var list_pessoas: ArrayList<Pessoa>? = null
    /**
     * Replaced by a new list on every setPessoas call, so results from an earlier search never mix
     * with the new ones.
     */
    var list_pessoas_web_server: ArrayList<Pessoa>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pessoas)

        val btn_back_activity = supportActionBar

        btn_back_activity?.setDisplayHomeAsUpEnabled(true)
        btn_back_activity?.title = "Pessoas"

        val btn_switch_pessoa  = findViewById<Button>(R.id.btn_type_campo_pessoa)
        var activity = this

        btn_switch_pessoa.setOnClickListener{

            val me_field = findViewById<EditText>(R.id.text_search_pessoa)
            val this_tb_type_campo = it as Button
            activity.setTypeCampo(me_field, this_tb_type_campo)
        }

        val cd_pessoa  = findViewById<RadioButton>(R.id.radiobutton_cd_pessoa)
        val nm_pessoa  = findViewById<RadioButton>(R.id.radiobutton_nm_pessoa)

        // The two radio buttons are checked and unchecked by hand so that only one is checked.
        // getPessoasWebService reads that state to choose the search column.
        cd_pessoa.setOnClickListener { v ->

            findViewById<EditText>(R.id.text_search_pessoa).hint = "Código"
            cd_pessoa.isChecked = true
            nm_pessoa.isChecked = false

        }

        nm_pessoa.setOnClickListener { v ->

            findViewById<EditText>(R.id.text_search_pessoa).hint = "Nome"
            cd_pessoa.isChecked = false
            nm_pessoa.isChecked = true

        }

        findViewById<RecyclerView>(R.id.recyclerview_pessoas).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // Acts only on the key-down of Enter. Every other key event returns false, so the field
        // still handles normal typing.
        findViewById<EditText>(R.id.text_search_pessoa).setOnKeyListener { v, keyCode, event ->
            run {
                if ((event.action == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)
                ) {
                    val me_field = findViewById<EditText>(R.id.text_search_pessoa)
                    val inputTyped: String = me_field.text.toString()
                    var pessoasFilter: List<Pessoa>? = null

                    // Empty input sends no request, but the keyboard is still closed and the Enter
                    // key is still consumed.
                    if (inputTyped.isNotEmpty()) {
                        // Because the dialog is not cancelable, it stays until the main-thread
                        // block below dismisses it, whether the request succeeds or fails.
                        val dialog: AlertDialog = SpotsDialog.Builder()
                            .setContext(activity.selfContext)
                            .setMessage("Verificando Contas...")
                            .setTheme(R.style.custom_spots_dialog)
                            .setCancelable(false)
                            .build()

                        dialog.show()

                        // The GlobalScope job is not a child of runBlocking, so runBlocking
                        // returns as soon as the job is launched and the UI thread does not wait
                        // for the request.
                        runBlocking {

                            // With no dispatcher given, GlobalScope.launch runs on
                            // Dispatchers.Default, which keeps the network call off the main
                            // thread.
                            GlobalScope.launch {
                                //Non-Blocking Thread

                                val pessoa_json = activity.getPessoasWebService(inputTyped)


                                // The dialog, the views and the adapter must be touched on the
                                // main thread, so this second launch switches to Dispatchers.Main.
                                GlobalScope.launch(Dispatchers.Main) {
                                    //UI/Main Thread

                                    dialog.dismiss()

                                    if (!pessoa_json.result) {
                                        AndroidUtils().alertDialog(activity.selfContext,"Erro", pessoa_json.msg_erro,"")
                                    }else{
                                        try {

                                            val json_body = JSONObject(pessoa_json.body)
                                            // Expects a body shaped like
                                            // {"result":[[{...},{...}]]} and reads only the first
                                            // inner array. A missing key or a wrong type throws
                                            // JSONException, which the catch below reports.
                                            val json_result = json_body.getJSONArray("result").getJSONArray(0)
                                            activity.setPessoas(json_result)
                                            activity.list_pessoas = activity.getPessoas()
                                            pessoasFilter = activity.list_pessoas

                                            // An empty reply shows the "not found" message.
                                            // Otherwise the message is cleared and hidden, so it
                                            // does not linger from an earlier search.
                                            if (activity.list_pessoas.isNullOrEmpty()) {
                                                activity.findViewById<TextView>(R.id.text_not_pessoas).text =
                                                    "Contas não encontradas."
                                                activity.findViewById<TextView>(R.id.text_not_pessoas).visibility =
                                                    View.VISIBLE
                                            } else {
                                                activity.findViewById<TextView>(R.id.text_not_pessoas).text =
                                                    ""
                                                activity.findViewById<TextView>(R.id.text_not_pessoas).visibility =
                                                    View.GONE
                                            }

                                            //defined the RecyclerView
                                            activity.findViewById<RecyclerView>(R.id.recyclerview_pessoas).adapter = PessoasAdapter(
                                                pessoasFilter as ArrayList
                                            ) {
                                                // A tap on a row hands its Pessoa to onClickPessoa.
                                                activity.onClickPessoa(it)
                                            }

                                        } catch (e: Exception) {
                                            // Errors from parsing or from setPessoas land here and
                                            // are shown with their message, and the previous
                                            // adapter is left in place.
                                            AndroidUtils().alertDialog(activity.selfContext,"Erro", "Algo deu errado: ${e.message}","")
                                        }
                                    }
                                }
                            }
                        }
                    }

                    activity.closeKeyboard()
                    // Returning true consumes the Enter, so the EditText does not insert a
                    // newline.
                    return@setOnKeyListener true
                }

                false
            }
        }

    }

    /**
     * The result Intent carries no data. The caller has to read the chosen code from
     * global_cd_pessoa after receiving RESULT_OK.
     */
    private fun onClickPessoa(pessoa: Pessoa) {
        
        MainController.global_application.global_cd_pessoa = pessoa.CD_PESSOA

        setResult(Activity.RESULT_OK, Intent())
        finish()

    }
    
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        var flag = false

        // The action-bar up arrow behaves exactly like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            flag = true
        } else {
            flag = super.onOptionsItemSelected(item)
        }

        return flag
    }

    /**
     * Runs on the background coroutine and returns the raw reply. The caller checks its result
     * flag and msg_erro before parsing body.
     */
    fun getPessoasWebService (pessoa: String) : ResultWebServer{

        // Searches by NM_RAZAO_SOCIAL only when the name radio is checked, otherwise by CD_PESSOA,
        // which is also the case when neither has been tapped yet.
        val search_by = if( findViewById<RadioButton>(R.id.radiobutton_nm_pessoa).isChecked ) "NM_RAZAO_SOCIAL" else "CD_PESSOA"
        // The typed text goes into the path percent-encoded. Searching "12" by code gives global_url +
        // "fprg_GetPessoasJSON/<ID_DM000>/12/CD_PESSOA/<imei>/". The !! throws if global_empresa
        // is null.
        val param_url =  MainController.global_application.global_url + "fprg_GetPessoasJSON/"+ MainController.global_application.global_empresa!!.ID_DM000 + "/"+ Uri.encode(pessoa) +"/"+ search_by +"/"+ MainController.global_application.global_imei +"/"

        return WebServer().get(param_url)

    }

    /**
     * Builds one Pessoa per array element. Missing keys do not fail: optInt gives 0 and optString
     * gives an empty string, so [{"CD_PESSOA":12,"NM_RAZAO_SOCIAL":"X"}] yields Pessoa(0, 12, "X",
     * ""). An element that is not an object makes getJSONObject throw, and that error is rethrown
     * as a plain Exception carrying the same message.
     */
    private  fun setPessoas(result: JSONArray) {

        list_pessoas_web_server = arrayListOf()

        try {
            if (result.length() > 0) {

                // Last valid index, so a 3-element array is walked over 0..2.
                val iterate = result.length() -1

                for (i in 0..iterate) {

                    val itemObject = result.getJSONObject(i)

                    val id_dm001 = itemObject.optInt("ID_DM001")
                    val cd_pessoa = itemObject.optInt("CD_PESSOA")
                    val nm_razao_social = itemObject.optString("NM_RAZAO_SOCIAL")
                    val tb_grupos_inner_join_agrupamento = itemObject.optString("AGRUPAMENTO")

                    var tabela_pessoa: Pessoa =
                        Pessoa(
                            id_dm001,
                            cd_pessoa,
                            nm_razao_social,
                            tb_grupos_inner_join_agrupamento
                        )

                    list_pessoas_web_server!!.add(tabela_pessoa)

                }

            }
        }catch(e: Exception){ throw Exception(e.message.toString()) }

    }

    /**
     * Never returns null. A null or empty list_pessoas_web_server gives a fresh empty list, which
     * the caller's isNullOrEmpty check turns into the "not found" message.
     */
    private fun getPessoas (): ArrayList<Pessoa>{

        if(list_pessoas_web_server !== null){
            if((list_pessoas_web_server as ArrayList<Pessoa>).size > 0){
                return list_pessoas_web_server as ArrayList<Pessoa>
            }
        }

        return arrayListOf()
    }

}
