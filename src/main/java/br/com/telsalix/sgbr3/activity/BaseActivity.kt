/*
 * Base class for the app's activities, holding the steps that read and reset the session state in
 * global_application and MainController. goMainActivity shows a wait dialog and runs getCatalogo
 * on a background coroutine, which downloads departments, groups, products and complements and
 * stores them. It then opens RunAndroidEMVSelect or MainActivity on the main thread. The clear
 * methods reset parts of that state at logout or full reset. setInCart adds a product to the
 * current account and saves the cart. hasFavoritos and hasDepartamento reload the catalog from the
 * saved preferences while the globals are still null.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.application.MainController.Companion.global_application
import br.com.telsalix.sgbr3.model.ApplicationModel
import br.com.telsalix.sgbr3.model.Carrinho
import br.com.telsalix.sgbr3.model.ContasCarrinho
import br.com.telsalix.sgbr3.model.CurrentConta
import br.com.telsalix.sgbr3.model.Parametros
import br.com.telsalix.sgbr3.model.Produto
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.service.DatabaseHandler
import br.com.telsalix.sgbr3.service.ServerProducts
import br.com.telsalix.sgbr3.utils.LoadDialogModel
import dmax.dialog.SpotsDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Spacing passed to GridItemDecoration by the grid screens.
 */
const val SIZE_SPACING = 10
/**
 * Column width passed to GridLayoutCalcColumn.calculateNoOfColumns by AmbientesActivity.
 */
const val SIZE_COLUMN = 180f
open class BaseActivity : AppCompatActivity() {
    fun goMainActivity() {
        // getDialog also registers this dialog as global_load_dialog.
        val dialog = getDialog("Carregando produtos...")
        dialog.show()
        // O catalogo do ambiente escolhido e buscado antes da MainActivity, cujos fragments o leem.
        GlobalScope.launch {
            getCatalogo()
            // The dialog and startActivity must run on the main thread. So a second coroutine on
            // Dispatchers.Main starts only after getCatalogo has returned.
            GlobalScope.launch(Dispatchers.Main) {
                dialog.dismiss()
                // finish is delayed by 100 ms, so the next activity is started before this one
                // closes.
                Handler().postDelayed({
                    finish()
                }, 100)
                // runAndroidEMV in the terminal configuration decides which screen follows.
                if (global_application.global_terminalConf.runAndroidEMV) {
                    startActivity(Intent(selfContext, RunAndroidEMVSelect::class.java))
                } else {
                    startActivity(Intent(selfContext, MainActivity::class.java))
                }
            }
        }
    }

    /**
     * Busca no servidor departamentos, grupos, produtos e complementos e os guarda onde BaseFragment
     * os le (preferencias e, os complementos, o banco), ja carregados nos globais. Uma parte que
     * falha fica com o que estava salvo.
     */
    fun getCatalogo() {
        val server = ServerProducts()
        // Returns the first inner array of "result" only when the call succeeded with status 200.
        // Otherwise it returns null, so that part is skipped and its saved copy stays as it was. A
        // body that is not valid JSON throws, which ends in the catch below.
        fun linhas(result: ResultWebServer?): JSONArray? =
            if (result != null && result.result && result.status == 200)
                JSONObject(result.body).getJSONArray("result").getJSONArray(0) else null
        try {
            linhas(server.getDepartamentos())?.let {
                // Saved under "departamentos" before being loaded into the globals.
                // hasDepartamento reads this same key back.
                MainController.setApplicationJson(this, it.toString(), "departamentos")
                server.setDepartamentos(it)
            }
            linhas(server.getGrupos())?.let {
                MainController.setApplicationJson(this, it.toString(), "grupos")
                server.setGrupos(it)
            }
            linhas(server.getProdutos())?.let {
                // Saved under "produtos", the key getProdutosCatalogo reads while global_produtos
                // is null.
                MainController.setApplicationJson(this, it.toString(), "produtos")
                server.setProdutos(it)
            }
            // Acima de 10000 complementos eles vem do servidor por produto (ProdutoDetalhesFragment).
            if (global_application.global_parametros != null && global_application.global_parametros!!.QTD_ALL_COMP <= 10000) {
                linhas(server.getComplementos())?.let {
                    val db = DatabaseHandler(this)
                    // The table is reset only inside this let, after a successful download, so a
                    // failed fetch keeps the stored complements.
                    db.resetTable()
                    db.addComplementos(it.toString())
                    server.setComplementos(it, this)
                }
            }
        } catch (e: Exception) {
            // One exception stops the whole fetch. Parts stored before it keep their new data, and
            // the parts after it keep their saved copies.
            Log.e("CATALOGO", e.toString())
        }
    }

    /**
     * The activity itself, for the lambdas and coroutines that need a Context.
     */
    val selfContext: Context
        get() = this

    fun closeKeyboard() {
        // Returns at once when no view has focus.
        val view = this.currentFocus ?: return
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun getAndroidDeviceId(): String {
        // Returns an empty string when the secure setting gives null.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * Esquece o atendente, os parametros e a conta da sessao anterior; empresa, conexao e catalogo
     * ficam.
     */
    fun clearApplicationDataLogin() {
        // The attendant fields are reset to the values a fresh ApplicationModel starts with.
        val padrao = ApplicationModel()
        global_application.global_atendente = padrao.global_atendente
        global_application.global_atendente_nome = padrao.global_atendente_nome
        global_application.global_atendente_id = padrao.global_atendente_id
        global_application.global_atendente_cd = padrao.global_atendente_cd
        global_application.global_atendente_notificacao = padrao.global_atendente_notificacao
        global_application.global_atendente_layout = padrao.global_atendente_layout
        global_application.global_atendente_pagamento = padrao.global_atendente_pagamento
        global_application.global_parametros = null
        global_application.global_nr_conta = 0
        global_application.global_ds_local = ""
        global_application.global_id_cliente = 0
        global_application.global_cd_pessoa = 0
        global_application.global_current_conta = CurrentConta()
        // Marks the login as no longer valid, together with the cleared attendant and account.
        MainController.global_login_success = false
    }

    /**
     * Volta toda a sessao em memoria ao inicio; as preferencias salvas (conexao, terminal) ficam.
     */
    fun clearApplicationDataAll() {
        // Replaces the whole model, so every field of global_application takes ApplicationModel's
        // defaults.
        global_application = ApplicationModel()
        MainController.global_carrinho = null
        // The checkout is reset to an empty array, not to null.
        MainController.global_carrinho_checkout = JSONArray()
        MainController.global_clear_local = false
        MainController.global_login_success = false
    }

    /**
     * Guarda em global_parametros os parametros de automacao obtidos no login.
     */
    fun setParameters(json: JSONObject): Boolean {
        // optString and optInt do not throw on missing keys. So false is returned only when
        // building Parametros throws.
        return try {
            global_application.global_parametros = Parametros(
                json.optString("IN_INFORMA_CODIGO_TOUCH"),
                json.optString("IN_OBRIGA_INFORMAR_LOCAL_TOUCH"),
                json.optString("IN_ACUMULA_PEDIDO_IMPRESSAO"),
                json.optString("IN_FAVORITO_TOUCH"),
                json.optString("HR_LOCAL_SEM_ATENDIMENTO"),
                json.optString("IN_VERIFICA_CLIENTE_VENDA"),
                json.optString("IN_TEMPO_PERMANENCIA"),
                json.optString("QT_TEMPO_AVISO_PERMANENCIA"),
                json.optString("QT_TEMPO_VERIFICAR_PERMANENCIA"),
                json.optString("IN_AVISO_TEMPO_PERMANENCIA"),
                json.optString("IN_PEDE_SENHA_CLIENTE"),
                json.optString("IN_UTILIZA_CREDITO"),
                json.optString("IN_QTD_CLICK"),
                json.optString("IN_UTILIZA_COMP_LIVRE"),
                json.optString("IN_UTILIZA_FRACAO"),
                json.optString("IN_EXIBE_CAMERA_APP"),
                json.optString("IN_DEPTO_NO_APP"),
                json.optInt("QTD_ALL_COMP"),
                json.optString("IN_TIPO_CODIGO_BARRA")
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Descarta a pizza em montagem (sabores escolhidos e os guardados para retomar).
     */
    fun clearPizzaDados() {
        global_application.global_sabor_data = null
        global_application.global_sabores = null
        // Overwrites the saved "add_sabores" entry, so the stored flavors are not picked up again
        // later.
        MainController.setApplicationJson(this, "", "add_sabores")
    }

    /**
     * Os produtos do catalogo, dos globais ou, se ainda nao lidos, dos salvos.
     */
    private fun getProdutosCatalogo(): ArrayList<Produto> {
        // Reads the "produtos" preference only while global_produtos is null. A parse error is
        // ignored.
        if (global_application.global_produtos == null) {
            try {
                val produtos = MainController.getApplicationJson(this, "produtos")
                if (produtos.isNotEmpty()) ServerProducts().setProdutos(JSONArray(produtos))
            } catch (e: Exception) {
            }
        }
        // Returns an empty list if global_produtos is still null after the reload.
        return global_application.global_produtos ?: arrayListOf()
    }

    fun hasFavoritos(): Boolean {
        // True when any product has IN_FAVORITO "S". An empty catalog gives false.
        return getProdutosCatalogo().any { it.IN_FAVORITO == "S" }
    }

    /**
     * Sem departamentos a tela de departamentos e pulada: IN_DEPTO_NO_APP passa a "N".
     */
    fun hasDepartamento(): Boolean {
        if (global_application.global_departamentos == null) {
            try {
                val departamentos = MainController.getApplicationJson(this, "departamentos")
                if (departamentos.isNotEmpty()) ServerProducts().setDepartamentos(JSONArray(departamentos))
            } catch (e: Exception) {
            }
        }
        // A null list and an empty list both count as having no departments.
        val has = !global_application.global_departamentos.isNullOrEmpty()
        if (!has && global_application.global_parametros != null) {
            // Changed only when global_parametros exists. With null parameters the method just
            // returns false.
            global_application.global_parametros!!.IN_DEPTO_NO_APP = "N"
        }
        return has
    }

    /**
     * Fecha a conta atual e tira do carrinho as contas com seus itens.
     */
    fun clearContas() {
        // The emptied CurrentConta is saved through saveDataConta before the account number, place
        // and client are reset.
        global_application.global_current_conta = CurrentConta()
        MainController.saveDataConta(this)
        global_application.global_nr_conta = 0
        global_application.global_ds_local = ""
        global_application.global_id_cliente = 0
        global_application.global_cd_pessoa = 0
        // With no cart this line does nothing, but saveCart still runs.
        MainController.global_carrinho?.contas = null
        saveCart()
    }

    /**
     * Alterna o campo entre teclado numerico e alfanumerico; o botao mostra o outro modo.
     */
    fun setTypeCampo(campo: EditText, botao: Button) {
        // Masking with TYPE_MASK_CLASS keeps flags such as signed or decimal from stopping a
        // number field being recognised as numeric.
        if (campo.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_NUMBER) {
            campo.inputType = InputType.TYPE_CLASS_TEXT
            botao.text = "123"
        } else {
            campo.inputType = InputType.TYPE_CLASS_NUMBER
            botao.text = "ABC"
        }
        // Focus is requested first, so showSoftInput targets this field.
        campo.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(campo, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hidButtonCart() {
        // The ?. lets this run on layouts that have no cart button.
        findViewById<View>(R.id.floatingActionButtonCarrinho)?.visibility = View.GONE
    }

    fun saveCart() {
        MainController.saveDataCarriho(this)
    }

    fun goToCart() {
        startActivity(Intent(this, CarrinhoActivity::class.java))
    }

    /**
     * Poe o produto, com quantidade, complementos e sabores, no carrinho, na conta atual.
     */
    fun setInCart(produto: Produto, quantity: Float) {
        // Creates the cart the first time a product is added.
        if (MainController.global_carrinho == null) {
            MainController.global_carrinho = Carrinho()
        }
        val carrinho = MainController.global_carrinho!!
        // The header is refreshed from the session on every add, so the cart carries the latest
        // attendant, ambiente and client. A missing empresa or atendente gives 0.
        carrinho.cd_empresa = global_application.global_empresa?.ID_DM000 ?: 0
        carrinho.cd_atendente = global_application.global_atendente?.ID_DM011 ?: 0
        carrinho.nm_atendente = global_application.global_atendente_nome
        carrinho.cd_ambiente = global_application.global_ambiente
        carrinho.cd_cliente = global_application.global_id_cliente
        carrinho.cd_dispositivo = global_application.global_imei
        if (carrinho.contas == null) {
            carrinho.contas = ArrayList()
        }
        // An account is matched on both its number and its place, so account 5 at place "M1" and
        // account 5 at "M2" stay separate.
        var conta = carrinho.contas!!.find {
            it.nrConta == global_application.global_nr_conta && it.nrLocal == global_application.global_ds_local
        }
        if (conta == null) {
            conta = ContasCarrinho(
                global_application.global_ds_local,
                global_application.global_id_cliente,
                global_application.global_nr_conta
            )
            carrinho.contas!!.add(conta)
        }
        if (conta.itens == null) {
            conta.itens = ArrayList()
        }
        // The quantity is written onto the given Produto object, which is then added as it is.
        // Adding the same product again appends another entry and does not sum the quantities.
        produto.qtdItem = quantity
        conta.itens!!.add(produto)
        // The cart is saved after every add.
        saveCart()
    }

    /**
     * O dialogo de espera do app, registrado como global_load_dialog para hideLoadDialog.
     */
    fun getDialog(msg: String = "Carregando..."): AlertDialog {
        // Not cancelable, so it stays on screen until code dismisses it.
        val dialog = SpotsDialog.Builder()
            .setContext(this)
            .setMessage(msg)
            .setTheme(R.style.custom_spots_dialog)
            .setCancelable(false)
            .build()
        // Each call overwrites global_load_dialog, so only the newest dialog is registered.
        global_application.global_load_dialog = LoadDialogModel(dialog, msg)
        return dialog
    }
}
