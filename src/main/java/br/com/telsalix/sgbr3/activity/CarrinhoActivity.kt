/*
 * Shows the shopping cart as a sectioned list of accounts and their items, lets the user remove
 * entries, and submits the order. The cart object comes from MainController.global_carrinho and is
 * shared by reference, so edits made here change the global cart too. Removals confirmed in
 * dialogs go through removeItem, which edits the nested lists and then tells the adapter exactly
 * which section or row changed. Submission starts in prepareCarrinho, which either opens
 * PaymentActivity or posts the serialized cart through sendOrder. sendOrder parses the reply and
 * routes every failure to sendOrderAlert, which offers retry, cancel or close.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.adapter.CarrinhoAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Carrinho
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.model.TerminalParameters
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.RestApi
import dmax.dialog.SpotsDialog
import java.io.IOException
import java.io.Serializable
import okhttp3.Call
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.zakariya.stickyheaders.StickyHeaderLayoutManager

class CarrinhoActivity : BaseActivity() {

    /**
     * Holds the object returned by getCarrinho, which is the global cart itself when one exists.
     * It is therefore not a copy, and the adapter is built on it directly.
     */
    var listCarrinho: Carrinho? = null
    private var terminalData: TerminalParameters? = null
    var adapter: CarrinhoAdapter? = null
    /**
     * These tags are passed as the tag argument to AndroidUtils.alertDialog for the remove-all and
     * single-remove confirmations.
     */
    val TAG_REMOVER_ITENS = "remover_items"
    val TAG_REMOVER_ITEM = "remover_item"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carrinho)
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle("CARRINHO")

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        findViewById<Button>(R.id.buttonFinalizarPedido).setOnClickListener {
            // When the login flag is false the order is not sent. Any dismissal of the alert,
            // including the OK button, opens LoginActivity and closes the cart.
            if (MainController.global_login_success){
                prepareCarrinho()
            }else{
                val activity = this
                val builder = AlertDialog.Builder(activity)
                val intentActivity = Intent(activity, LoginActivity::class.java)
                builder.setTitle("Alerta")
                    .setMessage("Erro ao finalizar pedido, informe novamente sua senha")
                    .setPositiveButton("OK", null).setOnDismissListener {
                        activity.startActivity(intentActivity)
                        activity.finish()
                    }.show()
            }
        }
        // Loaded here, before any click can reach prepareCarrinho, which dereferences terminalData
        // with !!.
        terminalData = MainController.getTerminalParameters(selfContext)
    }

    override fun onResume() {
        super.onResume()
        hidButtonCart()
        // getCarrinho never returns null, so the setList call below can safely use !!. Only the
        // contas list can be null or empty, and both cases show the empty-cart state.
        listCarrinho = getCarrinho()
        if (listCarrinho?.contas != null) {
            if (listCarrinho!!.contas!!.size > 0) {
                hasItem()
            } else {
                emptyCart()
            }
        } else {
            emptyCart()
        }

        val recyclerview: RecyclerView = findViewById(R.id.recyclerViewCarrinho)
        // The sticky-header layout manager is set before setList attaches the sectioned adapter.
        recyclerview.layoutManager = StickyHeaderLayoutManager()

        setList()
        // When global_nr_conta is 0 and global_ds_local is empty, the user is sent back through
        // goConta(true) to pick an account.
        if (MainController.global_application.global_nr_conta==0 && MainController.global_application.global_ds_local==""){
            goConta(true)
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs on every pause, so removals made on this screen are passed to saveCart even if the
        // user leaves without submitting.
        saveCart()
    }

    private fun setList(){
        // The adapter reports a tapped row as five indices. The last three are -1 when they do not
        // apply, and removeItem relies on that to choose what to delete.
        adapter = CarrinhoAdapter(listCarrinho!!) {
                row_conta:Int, row_item:Int, row_complemento:Int, row_sabor:Int, row_complemento_sabor:Int ->
            removeItemConfirm(row_conta, row_item, row_complemento, row_sabor, row_complemento_sabor)
        }

        findViewById<RecyclerView>(R.id.recyclerViewCarrinho).adapter = adapter

        // Scrolls to the last adapter position so the newest entries are visible. The guard skips
        // an empty list, where itemCount - 1 would be -1.
        if (adapter!!.itemCount > 0) {
            findViewById<RecyclerView>(R.id.recyclerViewCarrinho).scrollToPosition(adapter!!.itemCount - 1)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_carrinho, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Home triggers back navigation here, and the when branch below returns true so super is
        // not called for it.
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
        }

        when (item.itemId) {
            android.R.id.home -> {
                return true
            }
            R.id.go_conta -> {
                goConta()
            }
            R.id.go_products -> {
                // The default destination is "categorias". It is changed to "favoritos" only when
                // IN_FAVORITO_TOUCH is "S" and hasFavoritos() is true.
                MainController.global_application.global_in_bottom_bar = "categorias"
                if (MainController.global_application.global_parametros != null) {
                    if (MainController.global_application.global_parametros!!.IN_FAVORITO_TOUCH == "S") {
                        if (hasFavoritos()) {
                            MainController.global_application.global_in_bottom_bar =
                                "favoritos"
                        }
                    }
                }
                finish()
                val intent = Intent(selfContext, MainActivity::class.java)
                startActivity(intent)
            }
            R.id.remove_all -> {
                AndroidUtils().alertDialog(
                    this,
                    "Remover Itens",
                    "Deseja remover todos os itens do carrinho?",
                    TAG_REMOVER_ITENS,
                    { removeAllItems() },
                    {}
                )
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens MainActivity on the "home" tab and closes the cart. The global clear flag is set only
     * when clearLocal is true and is never reset to false here.
     */
    fun goConta(clearLocal: Boolean = false) {
        MainController.global_application.global_in_bottom_bar = "home"
        if(clearLocal) MainController.global_clear_local = true
        finish()
        val intent = Intent(selfContext, MainActivity::class.java)
        intent.putExtra("CLEAR_LOCAL", clearLocal)
        startActivity(intent)
    }

    private fun removeAllItems() {
        // Clears the global cart first. Because listCarrinho may be that same object, nulling its
        // contas also empties any other holder of the reference. A fresh empty Carrinho then backs
        // a rebuilt adapter, and the empty state is shown.
        MainController.global_carrinho = null
        listCarrinho!!.contas = null
        listCarrinho = Carrinho()
        adapter?.notifyDataSetChanged()
        setList()
        emptyCart()
        saveCart()
    }

    private fun emptyCart() {
        findViewById<TextView>(R.id.text_not_carrinho).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerViewCarrinho).visibility = View.GONE
        findViewById<Button>(R.id.buttonFinalizarPedido).visibility = View.GONE
    }

    private fun hasItem() {
        findViewById<TextView>(R.id.text_not_carrinho).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerViewCarrinho).visibility = View.VISIBLE
        findViewById<Button>(R.id.buttonFinalizarPedido).visibility = View.VISIBLE
    }

    /**
     * The -1 defaults mean "not set". If all three optional indices are -1, the whole item is
     * removed; otherwise one complement or flavour inside that item is removed.
     */
    private fun removeItem(
        row_conta:Int,
        row_item:Int,
        row_complemento:Int = -1,
        row_sabor:Int = -1,
        row_complemento_sabor:Int = -1
    ) {
        if (row_complemento == -1 && row_sabor == -1 && row_complemento_sabor == -1) {//remove ITEM
            listCarrinho!!.contas!![row_conta].itens!!.removeAt(row_item)

            // Example: a section holds 3 items and item 1 is removed. Two items remain, so the
            // else branch reports row 1 removed and rows 1 through 1 changed, because 2 - 1 = 1
            // row has shifted up. If the section's last item is removed, the section itself goes.
            // If that was the last section, the cart is fully reset.
            if (listCarrinho!!.contas!![row_conta].itens!!.size == 0) {
                listCarrinho!!.contas!!.removeAt(row_conta)
                if (listCarrinho!!.contas!!.size == 0) {
                    removeAllItems()
                } else {
                    // The other sections move up by one index, so all of them are refreshed, not
                    // only the removed one.
                    adapter!!.notifySectionRemoved(row_conta)
                    adapter!!.notifyAllSectionsDataSetChanged()
                }
            } else {
                adapter!!.notifySectionItemRemoved(row_conta, row_item)
                adapter!!.notifySectionItemRangeChanged(
                    row_conta,
                    row_item,
                    listCarrinho!!.contas!![row_conta].itens!!.size - row_item
                )
                // Every removal path refreshes the section footer, since the section's contents
                // changed.
                adapter!!.notifySectionFooterChanged(row_conta)
            }
        } else {//remove complemento ou sabor
            // The checks run in a fixed order: a complement index wins, then a complement of a
            // flavour, which also needs a valid row_sabor, and finally the flavour itself.
            if (row_complemento > -1) {//remove complemento
                listCarrinho!!.contas!![row_conta].itens!![row_item].complementos!!.removeAt(
                    row_complemento
                )
            } else if (row_complemento_sabor > -1) {//remove complemento do sabor
                listCarrinho!!.contas!![row_conta].itens!![row_item].sabores!![row_sabor].complementos!!.removeAt(
                    row_complemento_sabor
                )
            } else {//remove sabor
                listCarrinho!!.contas!![row_conta].itens!![row_item].sabores!!.removeAt(row_sabor)
            }
            // The item row stays in place, so only that row and its section footer are redrawn.
            adapter!!.notifySectionItemChanged(row_conta, row_item)
            adapter!!.notifySectionFooterChanged(row_conta)
        }
    }

    private fun removeItemConfirm(
        row_conta: Int,
        row_item: Int,
        row_complemento:Int=-1, row_sabor:Int=-1, row_complemento_sabor:Int=-1,
    ) {
        // The removal runs only if the user confirms. The cancel action does nothing.
        AndroidUtils().alertDialog(
            this,
            "Remover Item",
            "Deseja remover o item do carrinho?",
            TAG_REMOVER_ITEM,
            { removeItem(row_conta, row_item, row_complemento, row_sabor, row_complemento_sabor) },
            {})
    }

    private fun getCarrinho(): Carrinho {
        return if (MainController.global_carrinho != null) {
            MainController.global_carrinho!!
        } else {
            Carrinho()
        }
    }

    /**
     * "Enviar novamente" rebuilds and resends the order from the current global cart. "Cancelar"
     * discards the accounts and the whole cart, then opens MainActivity without finishing this
     * screen. "Fechar" only closes the alert.
     */
    private fun sendOrderAlert(msg: String) {
        AlertDialog.Builder(this).setTitle("Automação")
            .setMessage("Erro ao enviar pedido!\n" + msg)
            .setPositiveButton("Enviar novamente") { dialog, which ->
                dialog.dismiss()
                prepareCarrinho()
            }.setNegativeButton("Cancelar"){ dialog, which ->
                clearContas()
                removeAllItems()
                dialog.dismiss()
                startActivity(Intent(this, MainActivity::class.java))
            }.setNeutralButton("Fechar"){ dialog, which ->
                dialog.dismiss()
            }.show()
    }

    private fun sendOrder(order: String) {
        closeKeyboard()
        // The progress dialog cannot be cancelled, so it stays up until one of the callbacks below
        // dismisses it.
        val dialog = SpotsDialog
            .Builder()
            .setContext(this.selfContext)
            .setMessage("Enviando Pedido...")
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()

        dialog.show()
        // The path is made of these segments joined by "/": the quoted procedure name, the company
        // ID_DM000, the attendant id, the attendant name, the literal false, the ambiente, and
        // cd_pessoa, followed by a trailing slash.
        RestApi().postApi(
            "%22fprg_FinalizarPedido%22/" + MainController.global_application.global_empresa!!.ID_DM000
                    + "/" + MainController.global_application.global_atendente_id + "/" +
                    MainController.global_application.global_atendente_nome + "/false/" + MainController.global_application.global_ambiente +
                    "/" + MainController.global_application.global_cd_pessoa + "/", order,
            fun(response: Response) {
                dialog.dismiss()
                // If the body is null the callback returns with no alert; the progress dialog has
                // already been dismissed.
                var resultString : String? = response.body?.string() ?: return

                if (response.code == 200) {
                    var canGo: Boolean = false
                    var orderId: Int = 0
                    var erro: Exception? = null
                    try {
                        dialog.dismiss()
                        val jsonObj = JSONObject(resultString)
                        var result = jsonObj.getJSONArray("result")
                        // The first element of "result" has its square brackets stripped before
                        // parsing. For example, [{"situacao":"ok","ID_DM006":15}] becomes an
                        // object with situacao "ok" and ID_DM006 15.
                        val obj = JSONObject(
                            result.get(0).toString().replace("[", "").replace("]", "")
                        )
                        if(obj.has("situacao")){
                            // canGo is true only when situacao is exactly the string "ok". A reply
                            // without the key is reported as an outdated automation manager.
                            canGo = obj.get("situacao").equals("ok")
                        }else{
                            dialog.dismiss()
                            sendOrderAlert("Gerenciador de Automação desatualizado")
                            return
                        }
                        try {
                            // If ID_DM006 is missing or not an int, orderId stays 0 and the order
                            // is treated as failed below.
                            orderId = obj.getInt("ID_DM006")
                        }catch (e: Exception){
                            //do nothing
                        }
                    }catch (e: Exception){
                        // Any parse failure is stored here and reported once, through the "Erro de
                        // aplicação" alert at the end.
                        erro = e
                    }
                    if(erro == null) {
                        try {
                            if (canGo && orderId > 0){
                                // Success requires both situacao "ok" and a positive id. The cart
                                // is cleared before the confirmation, whose action returns through
                                // goConta(true).
                                clearContas()
                                removeAllItems()
                                AndroidUtils().alertDialog(
                                    selfContext,
                                    "Aviso",
                                    "Pedido enviado com sucesso",
                                    "",
                                    {goConta(true)}
                                )
                            }else{
                                sendOrderAlert("Não foi possível obter o ID do pedido")
                            }
                        }catch (e: Exception){
                            try {
                                // The URL, payload, raw response, status and exception are packed
                                // into one string and Base64-encoded with NO_WRAP, so the text
                                // embedded in the log JSON has no newlines or quotes.
                                val data = "\r\nurl:" + response.request.url +
                                        "\r\norder:" + order + "\r\nresponse:" + resultString +
                                        "\r\nstatus:" + response.code + "\r\nerror:" + e
                                val data64 =
                                    Base64.encodeToString(
                                        data.toByteArray(charset("UTF-8")),
                                        Base64.NO_WRAP
                                    )
                                val logName = "erro_pedido::normal::" + MainController.global_application.global_empresa!!.ID_DM000
                                sendLog(logName, data64)
                                sendOrderAlert("Erro na resposta do Gerenciador de Automação")
                            }catch (erro2: Exception){
                                // If building or sending the log fails, that error is reported
                                // through the final alert instead.
                                erro = erro2
                            }
                        }
                    }
                    if (erro !=null) sendOrderAlert("Erro de aplicação:\n$erro")
                } else if (response.code == 404) {
                    sendOrderAlert("Gerenciador de Automação inacessível")
                } else {
                    sendOrderAlert("Retorno do servidor: ${response.code}")
                }
            },
            fun(call: Call, e: IOException) {
                Log.e("handleError order", e.toString())
                try {
                    dialog.dismiss()
                    // Only this failure path wraps the alert in runOnUiThread.
                    runOnUiThread {
                        sendOrderAlert(e.toString())
                    }
                }catch (e: Exception){
                    Log.e("handleError", e.toString())
                }
            },
            this
        )
    }

    private fun prepareCarrinho() {
        // For operation type "E", no request is posted. A Conta with id 0, the current account
        // number (also used as its name), an empty local and the current account value is passed
        // to PaymentActivity with request code 1.
        if (terminalData!!.IN_TIPO_OPERACAO == "E") {
            listCarrinho = getCarrinho()
            Log.d("CARRINHO", listCarrinho.toString())

            val conta = Conta(
                ID_DM006 = 0,
                NR_CONTA = MainController.global_application.global_nr_conta,
                NM_RAZAO_SOCIAL = MainController.global_application.global_nr_conta.toString(),
                DS_LOCAL = "",
                VL_VENDA = MainController.global_application.global_vl_conta
            )
            val intent = Intent(selfContext, PaymentActivity::class.java)
            intent.putExtra("conta", conta as Serializable)
            startActivityForResult(intent, 1)
        } else {
            val jsonObjectItems: JSONObject = MainController.serializeCarrinho()

            try {
                val jsonContas = jsonObjectItems.optJSONArray("contas")
                val jParameters = JSONObject()
                val jsonArray = JSONArray()
                // The posted body has the shape {"_parameters":[checkout, imei]}, built from
                // global_carrinho_checkout and the device IMEI. If building it fails, the error is
                // only logged and nothing is sent.
                jsonArray.put(MainController.global_carrinho_checkout)
                jsonArray.put(MainController.global_application.global_imei)
                jParameters.put("_parameters", jsonArray)

                sendOrder(jParameters.toString())
            } catch (e: Exception) {
                Log.e("CART", e.toString())
            }
        }
    }

    private fun sendLog(log: String, message: String) {
        // The JSON is built by plain concatenation, so log and message must not contain quotes.
        // The callers pass a fixed prefix plus a company id and a Base64 text.
        val json = "{\"log\":\"" + log + "\",\"message\":\"" + message + "\"}"
        Log.e("JSON", json)
        RestApi().postApiLog(
            json,
            fun(response: Response) {
                // The server reply is only logged. A null body ends the callback silently.
                var resultString : String = response.body?.string() ?: return
                Log.e("SendLog", resultString)
            },
            fun(call: Call, e: IOException) {
                Log.e("SendLog order", e.toString())
            },
            this
        )
    }
}
