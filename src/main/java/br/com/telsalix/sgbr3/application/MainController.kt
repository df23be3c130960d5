/*
 * Keeps the app's process-wide state in companion fields and saves it as strings in the default
 * SharedPreferences. Connection data and terminal parameters are stored as they are or through
 * Gson. The flavor selection and the cart are turned into org.json trees by hand and rebuilt field
 * by field by the matching make functions, so the key names on each side must stay in step.
 * serializeCarrinho walks the cart's accounts, then each item with its complements and flavors,
 * and along the way refills global_carrinho_checkout with one entry per item. At process start,
 * onCreate records the instance for getAppInstance and installs a crash handler.
 */
package br.com.telsalix.sgbr3.application

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import br.com.telsalix.sgbr3.model.ApplicationModel
import br.com.telsalix.sgbr3.model.Carrinho
import br.com.telsalix.sgbr3.model.Complementos
import br.com.telsalix.sgbr3.model.ContasCarrinho
import br.com.telsalix.sgbr3.model.Produto
import br.com.telsalix.sgbr3.model.Sabor
import br.com.telsalix.sgbr3.model.SaborData
import br.com.telsalix.sgbr3.model.TerminalParameters
import br.com.telsalix.sgbr3.model.Ticket
import br.com.telsalix.sgbr3.utils.CustomExceptionHandler
import br.com.telsalix.sgbr3.utils.PromotionHandler
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * As an Application subclass it exists once per process; all shared behavior sits in the
 * companion, so callers reach it without holding an instance.
 */
class MainController : Application() {
    companion object {

        /**
         * These companion vars are plain process-wide globals: any caller can read or replace
         * them, nothing here locks them, and they are lost when the process dies unless one of the
         * save functions below has written them to preferences.
         */
        var global_start_print: Boolean = false
        var global_printer_wait: Boolean = false
        var global_last_ticket: ArrayList<Ticket> = arrayListOf()
        var global_last_ticket_time: Long = 0
        var global_last_ticketCounter: Int = 0
        /**
         * Holds the connection, session and selection data that the functions below read and
         * write; it is created when the class loads and can be replaced as a whole.
         */
        var global_application: ApplicationModel = ApplicationModel()
        /**
         * Cart that serializeCarrinho reads and makeDataCarrinho replaces with a freshly built
         * Carrinho; while it is null, serializeCarrinho yields an empty object.
         */
        var global_carrinho: Carrinho? = null
        /**
         * Rebuilt on every serializeCarrinho call: emptied first, then given one single-element
         * JSONArray per item of every account, in account order, each wrapping the same object
         * placed in that account's itens array.
         */
        var global_carrinho_checkout: JSONArray = JSONArray()
        var global_clear_local: Boolean = false
        var global_login_success: Boolean = false

        /**
         * Stores ip and port on global_application and rebuilds global_url from them; the port is
         * always written into the URL, even for 443. Example: ip "host" and port "8080" give
         * global_protocol + "host:8080" + global_request_uri, while port "443" swaps in
         * global_protocol_https. Only the exact string "443" selects HTTPS, so "0443" or " 443"
         * would not.
         */
        fun makeUrl(ip: String, port: String) {
            global_application.global_ip = ip
            global_application.global_port = port

            if (port == "443") {
                global_application.global_url =
                    global_application.global_protocol_https + global_application.global_ip + ":" + global_application.global_port + global_application.global_request_uri
            } else {
                global_application.global_url =
                    global_application.global_protocol + global_application.global_ip + ":" + global_application.global_port + global_application.global_request_uri
            }

            Log.d("URL", global_application.global_url)
        }

        /**
         * Updates the in-memory URL first through makeUrl, then stores json unchanged under
         * "connection". The ip and port come from the arguments and are not parsed out of json, so
         * the caller must keep the two consistent.
         */
        fun setInfConnection(context: Context, json: String, ip: String, port: String) {
            makeUrl(ip = ip, port = port)
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                ?: return
            val editorPreferences = sharedPreferences.edit()
            editorPreferences.putString("connection", json)
            editorPreferences.apply()
        }

        /**
         * Serializes the whole object with Gson under "terminal_parameters", which
         * getTerminalParameters reads. It does not touch
         * global_application.global_terminal_parameters, the copy that serializeCarrinho consults.
         */
        fun setTerminalParameters(context: Context, terminalParameters: TerminalParameters) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val preferencesEditor = preferences.edit()
            val gson = Gson()
            val json = gson.toJson(terminalParameters)
            preferencesEditor.putString("terminal_parameters", json)
            preferencesEditor.apply()
        }

        /**
         * Returns a Gson-decoded copy of what setTerminalParameters saved, or a
         * default-constructed TerminalParameters when nothing was saved yet. Each call builds a
         * new object, so changes to the result are not kept until they are passed back to
         * setTerminalParameters. Malformed stored JSON makes Gson throw here.
         */
        fun getTerminalParameters(context: Context): TerminalParameters {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val gson = Gson()
            val json = preferences.getString("terminal_parameters", null)
            val terminal_parameters = if (json != null) {
                gson.fromJson(json, TerminalParameters::class.java)
            } else TerminalParameters()
            return terminal_parameters
        }

        /**
         * Returns the raw string saved by setInfConnection, or "" when none was stored.
         */
        fun getInfConnection(context: Context): String {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            var infConnection = ""
            if (sharedPreferences != null) {
                infConnection = sharedPreferences.getString("connection", "").toString()
            }

            return infConnection
        }

        /**
         * Saves global_empresa as Gson JSON under "empresa". When it is null the call does
         * nothing, so any value saved earlier under that key stays in place.
         */
        fun saveDataEmpresa(context: Context) {
            if (global_application.global_empresa != null) {
                val gson = Gson()
                val global_empresa_json = gson.toJson(global_application.global_empresa)
                setApplicationJson(context, global_empresa_json, "empresa")
            }
        }

        /**
         * Same pattern as saveDataEmpresa, for global_atendente under the key "atendente"; a null
         * value leaves the older saved copy untouched.
         */
        fun saveDataAtendente(context: Context) {
            if (global_application.global_atendente != null) {
                val gson = Gson()
                val global_atendente_json = gson.toJson(global_application.global_atendente)
                setApplicationJson(context, global_atendente_json, "atendente")
            }
        }

        /**
         * Same pattern again, for global_current_conta under "current_conta".
         */
        fun saveDataConta(context: Context) {
            if (global_application.global_current_conta != null) {
                val gson = Gson()
                val global_current_conta_json = gson.toJson(global_application.global_current_conta)
                setApplicationJson(context, global_current_conta_json, "current_conta");
            }
        }

        /**
         * Writes global_sabor_data by hand as JSON under "add_sabores", the key makeInfSabores
         * reads back, so each field name written here must match the one read there. Nothing is
         * written when global_sabor_data is null, so an earlier selection stays stored.
         */
        fun setInfSabores(context: Context) {
            if (global_application != null) {
                if (global_application.global_sabor_data != null) {
                    val data = global_application.global_sabor_data as SaborData
                    val obj = JSONObject()
                    obj.put("ID_DM004", data.ID_DM004);
                    obj.put("qtdSaborSelecionado", data.qtdSaborSelecionado);
                    obj.put("posicaoSaborSelecionado", data.posicaoSaborSelecionado);
                    obj.put("proporcaoEspecial", data.proporcaoEspecial);
                    obj.put("maxSabores", data.maxSabores);

                    // The "sabores" key is added only for a non-empty list, so an empty selection
                    // is stored without it.
                    if (data.sabores != null && !data.sabores!!.isEmpty()) {
                        val arraySabores = JSONArray();
                        for (sabor in data.sabores!!) {
                            val sabObj = JSONObject()
                            sabObj.put("ID_DM089", sabor.ID_DM089);
                            sabObj.put("ID_DM004", sabor.ID_DM004);
                            sabObj.put("CD_ITEM_SABOR", sabor.CD_ITEM_SABOR);
                            sabObj.put("CD_ITEM", sabor.CD_ITEM);
                            sabObj.put("DS_ITEM", sabor.DS_ITEM);
                            sabObj.put("QT_ITEM_SABOR", sabor.QT_ITEM_SABOR);
                            sabObj.put("VL_ITEM_SABOR", sabor.VL_ITEM_SABOR);
                            sabObj.put("is_checked", sabor.is_checked);
                            sabObj.put("qtProporcao", sabor.qtProporcao);
                            sabObj.put("dsProporcao", sabor.dsProporcao);
                            // Every flavor gets a "complementos" array, empty when it has none, so
                            // the reader finds the key on each flavor written here.
                            val arrayComplementos = JSONArray();
                            if (sabor.complementos != null && !sabor.complementos!!.isEmpty()) {
                                for (complemento in sabor.complementos!!) {
                                    val complObj = JSONObject();
                                    complObj.put("ID_DM026", complemento.ID_DM026);
                                    complObj.put("DS_ITEM", complemento.DS_ITEM);
                                    complObj.put("ID_DM004", complemento.ID_DM004);
                                    complObj.put("CD_ITEM_COMPLEMENTO", complemento.CD_ITEM_COMPLEMENTO);
                                    complObj.put("CD_ITEM", complemento.CD_ITEM);
                                    complObj.put("QT_COMPLEMENTO", complemento.QT_COMPLEMENTO);
                                    complObj.put("IN_SOLICITA_QUANTIDADE", complemento.IN_SOLICITA_QUANTIDADE);
                                    complObj.put("VL_VENDA", complemento.VL_VENDA);
                                    complObj.put("qtd", complemento.qtd);
                                    complObj.put("IS_CHECK", complemento.IS_CHECK);
                                    complObj.put("in_remover", complemento.in_remover);

                                    arrayComplementos.put(complObj);
                                }
                            }
                            sabObj.put("complementos", arrayComplementos);
                            arraySabores.put(sabObj);
                        }
                        obj.put("sabores", arraySabores);
                    }

                    setApplicationJson(context, obj.toString(), "add_sabores");
                }
            }
        }

        /**
         * Rebuilds global_sabor_data from the "add_sabores" string. It is reset to null first, so
         * an empty store leaves it null. Missing keys read back as 0, false, "" or, for optDouble,
         * NaN, which toFloat keeps as NaN.
         */
        fun makeInfSabores(context: Context) {
            global_application.global_sabor_data = null
            try {
                val json = getApplicationJson(context, "add_sabores");
                // getApplicationJson returns "" for an absent key, so an empty string means
                // nothing was saved and global_sabor_data stays null.
                if (json.length > 0) {
                    val obj = JSONObject(json)
                    global_application.global_sabor_data = SaborData()
                    val sabor_data = global_application.global_sabor_data!!
                    sabor_data.ID_DM004 = obj.optInt("ID_DM004");
                    sabor_data.qtdSaborSelecionado = obj.optInt("qtdSaborSelecionado");
                    sabor_data.posicaoSaborSelecionado = obj.optInt("posicaoSaborSelecionado");
                    sabor_data.proporcaoEspecial = obj.optBoolean("proporcaoEspecial");
                    sabor_data.maxSabores = obj.optInt("maxSabores");
                    // When the stored JSON has no "sabores" key, as happens for an empty
                    // selection, optJSONArray gives null and length() throws; the catch below logs
                    // it and leaves global_sabor_data holding only the scalar fields already read.
                    val arraySabores = obj.optJSONArray("sabores");
                    if (arraySabores.length() > 0) {
                        sabor_data.sabores = ArrayList<Sabor>()
                        for (i in 0 until arraySabores.length()) {
                            val objSab = arraySabores.getJSONObject(i);
                            val sabor = Sabor();
                            sabor.ID_DM089 = objSab.optInt("ID_DM089");
                            sabor.ID_DM004 = objSab.optInt("ID_DM004");
                            sabor.CD_ITEM_SABOR = objSab.optInt("CD_ITEM_SABOR");
                            sabor.CD_ITEM = objSab.optLong("CD_ITEM");
                            sabor.DS_ITEM = objSab.optString("DS_ITEM");
                            sabor.QT_ITEM_SABOR = objSab.optInt("QT_ITEM_SABOR");
                            sabor.VL_ITEM_SABOR = objSab.optDouble("VL_ITEM_SABOR").toFloat();
                            sabor.is_checked = objSab.optBoolean("is_checked");
                            sabor.qtProporcao = objSab.optDouble("qtProporcao").toFloat();
                            sabor.dsProporcao = objSab.optString("dsProporcao");
                            val arrayComplementos = objSab.optJSONArray("complementos");
                            if (arrayComplementos.length() > 0) {
                                sabor.complementos = ArrayList<Complementos>()
                                for (j in 0 until arrayComplementos.length()) {
                                    val objCompl = arrayComplementos.getJSONObject(j);
                                    val complemento = Complementos();
                                    complemento.ID_DM026 = objCompl.optInt("ID_DM026");
                                    complemento.DS_ITEM = objCompl.optString("DS_ITEM");
                                    complemento.ID_DM004 = objCompl.optInt("ID_DM004");
                                    complemento.CD_ITEM_COMPLEMENTO = objCompl.optInt("CD_ITEM_COMPLEMENTO");
                                    complemento.CD_ITEM = objCompl.optInt("CD_ITEM");
                                    complemento.QT_COMPLEMENTO = objCompl.optDouble("QT_COMPLEMENTO").toFloat();
                                    complemento.IN_SOLICITA_QUANTIDADE = objCompl.optString("IN_SOLICITA_QUANTIDADE");
                                    complemento.VL_VENDA = objCompl.optDouble("VL_VENDA").toFloat();
                                    complemento.qtd = objCompl.optInt("qtd");
                                    complemento.IS_CHECK = objCompl.optBoolean("IS_CHECK");
                                    complemento.in_remover = objCompl.optBoolean("in_remover");
                                    sabor.complementos!!.add(complemento);
                                }
                            }
                            sabor_data.sabores!!.add(sabor);
                        }
                    }
                }
            } catch (err: Exception) {
                // Any parse or null error ends the rebuild with just a debug log. The caller gets
                // no signal, and because a new SaborData was assigned before parsing went on,
                // global_sabor_data may be only partly filled.
                Log.d("PIZZA_RESUME2", "msg => " + err.message);
            }
        }

        /**
         * Serializes the cart and stores it under "carrinho". Because it goes through
         * serializeCarrinho, it also rebuilds global_carrinho_checkout. With no cart or no
         * accounts the stored value is "{}".
         */
        fun saveDataCarriho(context: Context) {
            val carrinho = serializeCarrinho();
            setApplicationJson(context, carrinho.toString(), "carrinho");
        }

        /**
         * Time of day on the 24-hour clock as six digits in the default time zone; for example
         * 14:05:09 becomes "140509".
         */
        private fun getCurrentFormattedTime(): String {
            val calendar = Calendar.getInstance()
            val dateFormat = SimpleDateFormat("HHmmss", Locale.getDefault())
            return dateFormat.format(calendar.time)
        }

        /**
         * Builds the cart JSON from global_carrinho, with header fields, then one entry per
         * account. It returns an empty object when the cart is null or has no accounts. Items are
         * handed to serializeCarrinhoItens, which also fills the checkout list.
         */
        fun serializeCarrinho(): JSONObject {
            // The reset comes before the null checks, so even an empty result leaves the checkout
            // list empty instead of holding the previous cart's items.
            global_carrinho_checkout = JSONArray();
            val carrinho = global_carrinho
            if (carrinho != null) {
                // An empty accounts list is treated the same as having no cart.
                if (carrinho.contas != null && carrinho.contas!!.size > 0) {
                    val obj = JSONObject()
                    obj.put("cd_empresa", carrinho.cd_empresa);
                    obj.put("cd_atendente", carrinho.cd_atendente);
                    obj.put("nm_atendente", carrinho.nm_atendente);
                    obj.put("credito_excedido", carrinho.credito_excedido);
                    obj.put("cd_ambiente", carrinho.cd_ambiente);
                    obj.put("cd_cliente", carrinho.cd_cliente);
                    obj.put("cd_dispositivo", carrinho.cd_dispositivo);
                    val contas = JSONArray()
                    // In operation type "E" the account number is built from the attendant id and the current time
                    val handEvent = global_application.global_atendente_id.toString() + MainController.getCurrentFormattedTime()
                    for (conta: ContasCarrinho in carrinho.contas!!) {
                        val obj2 = JSONObject()
                        // The safe call sends a null global_terminal_parameters into the else
                        // branch, as it does any operation type other than exactly "E".
                        if (global_application.global_terminal_parameters?.IN_TIPO_OPERACAO  == "E") {
                            // Read as a Long: a four-digit id such as 2148 followed by six time
                            // digits is already above Int.MAX_VALUE. NrLocal gets the same digits
                            // as a string.
                            obj2.put("NrConta", handEvent.toLong());
                            obj2.put("NrLocal", handEvent);
                        } else {
                            obj2.put("NrConta", conta.nrConta);
                            obj2.put("NrLocal", conta.nrLocal);
                        }

                        obj2.put("IdCliente", conta.idCliente);
                        // Accounts with no items still appear in "contas", just without an "itens"
                        // key.
                        if (conta.itens != null && conta.itens!!.size > 0) {
                            // handEvent is passed even outside type "E"; serializeCarrinhoItens
                            // only uses it in that mode.
                            obj2.put("itens", MainController.serializeCarrinhoItens(c = conta, event = handEvent));
                        }

                        contas.put(obj2)
                    }
                    obj.put("contas", contas);

                    return obj;
                }
            }

            return JSONObject();
        }

        /**
         * Turns one account's items into the "itens" array and appends each item to
         * global_carrinho_checkout. Only serializeCarrinho resets that list, so calling this on
         * its own would add to whatever is already there. Account numbers follow the same "E" rule
         * as serializeCarrinho, with event as the shared number string.
         */
        @Throws(JSONException::class)
        private fun serializeCarrinhoItens(c: ContasCarrinho,  event: String): JSONArray {
            if (c.itens != null && c.itens!!.size > 0) {
                val p_arrayItens = JSONArray()
                for (i in c.itens!!) {
                    // A handler is built for every item; its isPromotion result decides which
                    // price goes out as vl_venda_item.
                    val promotion = PromotionHandler(i)
                    val p_obj = JSONObject()
                    if (global_application.global_terminal_parameters?.IN_TIPO_OPERACAO  == "E") {
                        p_obj.put("NrConta", event.toLong());
                        p_obj.put("NrLocal", event);
                    } else {
                        p_obj.put("NrConta", c.nrConta);
                        p_obj.put("NrLocal", c.nrLocal);
                    }
                    p_obj.put("ID_DM206", 0)
                    p_obj.put("IdCliente", c.idCliente);
                    p_obj.put("ID_DM003", i.ID_DM003)
                    p_obj.put("ID_DM206", i.ID_DM206)
                    p_obj.put("id_dm004", i.ID_DM004)
                    p_obj.put("cd_item", i.CD_ITEM)
                    p_obj.put("ds_item", i.DS_ITEM)
                    p_obj.put("AGRUPAMENTO", i.AGRUPAMENTO)
                    p_obj.put("DS_ITEM_REDUZIDO", i.DS_ITEM_REDUZIDO)

                    // A promotional item is sent at calcPrice() instead of VL_VENDA.
                    // makeDataCarrinho reads vl_venda_item back into VL_VENDA, so a restored cart
                    // carries the promotional price as its sale price.
                    if (promotion.isPromotion()) {
                        p_obj.put("vl_venda_item", promotion.calcPrice())
                    } else {
                        p_obj.put("vl_venda_item", i.VL_VENDA)
                    }

                    p_obj.put("DS_COR", i.DS_COR)
                    p_obj.put("ID_DM070", i.ID_DM070)
                    p_obj.put("CD_BARRA", i.CD_BARRA)
                    p_obj.put("QT_SABOR", i.QT_SABOR)
                    p_obj.put("IN_FAVORITO", i.IN_FAVORITO)
                    p_obj.put("IN_PREPARO", i.IN_PREPARO)
                    p_obj.put("IN_GERAR_ITEM_SABOR", i.IN_GERAR_ITEM_SABOR)
                    // The outgoing keys mix lower and upper case, and makeDataCarrinho reads each
                    // one back under the same spelling, so renaming a key on one side breaks the
                    // round trip.
                    p_obj.put("qt_venda_item", i.qtdItem)
                    if (i.complementos != null && i.complementos!!.size > 0) {
                        val p_arrayComplementos = JSONArray()
                        for (j in i.complementos!!) {
                            val p_objCompl = JSONObject()
                            p_objCompl.put("id_dm026", j.ID_DM026)
                            p_objCompl.put("ds_item_normal", j.DS_ITEM)
                            p_objCompl.put("id_dm004", j.ID_DM004)
                            p_objCompl.put("cd_item_complemento", j.CD_ITEM_COMPLEMENTO)
                            p_objCompl.put("CD_ITEM", j.CD_ITEM)
                            p_objCompl.put("QT_COMPLEMENTO", j.QT_COMPLEMENTO)
                            p_objCompl.put("IN_SOLICITA_QUANTIDADE", j.IN_SOLICITA_QUANTIDADE)
                            p_objCompl.put("vl_venda_complemento", j.VL_VENDA)
                            p_objCompl.put("qtd", j.qtd)
                            // Example: qtd 2 and DS_ITEM "Bacon" give ds_item "(2) Bacon". The
                            // plain name travels as ds_item_normal, which is the one
                            // makeDataCarrinho reads, so the prefix is not added twice after a
                            // restore.
                            if (j.qtd > 0) {
                                p_objCompl.put("ds_item", "(" + j.qtd + ") " + j.DS_ITEM)
                            } else {
                                p_objCompl.put("ds_item", j.DS_ITEM)
                            }

                            p_objCompl.put("IS_CHECK", j.IS_CHECK)
                            p_objCompl.put("remover", j.in_remover)
                            p_arrayComplementos.put(p_objCompl)
                        }
                        p_obj.put("complementos", p_arrayComplementos)
                    }
                    if (i.sabores != null && i.sabores!!.size > 0) {
                        val p_arraySabores = JSONArray()
                        for (j in i.sabores!!) {
                            val p_objSabor = JSONObject()
                            p_objSabor.put("id_dm089", j.ID_DM089)
                            p_objSabor.put("id_dm004", j.ID_DM004)
                            p_objSabor.put("cd_item_sabor", j.CD_ITEM_SABOR)
                            // id_dm004_sabor carries the same CD_ITEM_SABOR value as
                            // cd_item_sabor.
                            p_objSabor.put("id_dm004_sabor", j.CD_ITEM_SABOR)
                            p_objSabor.put("cd_item", j.CD_ITEM)
                            p_objSabor.put("ds_item", j.DS_ITEM)
                            p_objSabor.put("qt_item_sabor", j.QT_ITEM_SABOR)
                            p_objSabor.put("VL_ITEM_SABOR", j.VL_ITEM_SABOR)
                            p_objSabor.put("is_checked", j.is_checked)
                            p_objSabor.put("qt_proporcao", j.qtProporcao)
                            p_objSabor.put("ds_proporcao", j.dsProporcao)
                            if (j.complementos != null && j.complementos!!.size > 0) {
                                val p_arrayComplementosSabor = JSONArray()
                                for (k in j.complementos!!) {
                                    val p_objComplSabor = JSONObject()
                                    p_objComplSabor.put("id_dm026", k.ID_DM026)
                                    p_objComplSabor.put("ds_item_normal", k.DS_ITEM)
                                    p_objComplSabor.put("id_dm004", k.ID_DM004)
                                    p_objComplSabor.put("cd_item_complemento", k.CD_ITEM_COMPLEMENTO)
                                    p_objComplSabor.put("CD_ITEM", k.CD_ITEM)
                                    p_objComplSabor.put("QT_COMPLEMENTO", k.QT_COMPLEMENTO)
                                    p_objComplSabor.put("IN_SOLICITA_QUANTIDADE", k.IN_SOLICITA_QUANTIDADE)
                                    p_objComplSabor.put("vl_venda_complemento", k.VL_VENDA)
                                    p_objComplSabor.put("qtd", k.qtd)
                                    // Same quantity prefix rule as for item complements: a qtd of
                                    // 0 or less leaves ds_item as the plain name.
                                    if (k.qtd > 0) {
                                        p_objComplSabor.put("ds_item", "(" + k.qtd + ") " + k.DS_ITEM)
                                    } else {
                                        p_objComplSabor.put("ds_item", k.DS_ITEM)
                                    }
                                    p_objComplSabor.put("IS_CHECK", k.IS_CHECK)
                                    p_objComplSabor.put("remover", k.in_remover)
                                    p_arrayComplementosSabor.put(p_objComplSabor)
                                    p_objSabor.put("complementos", p_arrayComplementosSabor)
                                }
                            }
                            p_arraySabores.put(p_objSabor)
                        }
                        p_obj.put("sabores", p_arraySabores)
                    }
                    p_arrayItens.put(p_obj)

                    // Each checkout entry is a one-element array wrapping this same p_obj, so the
                    // checkout list holds one entry per item rather than grouping items by
                    // account.
                    val p = JSONArray();
                    p.put(p_obj);
                    global_carrinho_checkout.put(p)
                }

                return p_arrayItens;
            }

            // Empty array when the account has no items; serializeCarrinho already skips that case
            // before calling.
            return JSONArray();
        }

        /**
         * Parses a cart string such as the one saveDataCarriho stores and replaces global_carrinho
         * with a new Carrinho built from it. Input that is not a JSON object makes the JSONObject
         * constructor throw JSONException before global_carrinho is touched. Absent fields come
         * back as 0, false, "" or NaN.
         */
        @Throws(JSONException::class)
        public fun makeDataCarrinho(context: Context, carrinho: String) {
            val obj = JSONObject(carrinho)
            global_carrinho = Carrinho()
            val ca = global_carrinho!!
            ca.cd_empresa = obj.optInt("cd_empresa")
            ca.cd_atendente = obj.optInt("cd_atendente")
            ca.nm_atendente = obj.optString("nm_atendente")
            ca.credito_excedido = obj.optBoolean("credito_excedido")
            ca.cd_ambiente = obj.optInt("cd_ambiente")
            ca.cd_cliente = obj.optInt("cd_cliente")
            ca.cd_dispositivo = obj.optString("cd_dispositivo")

            val contas = obj.optJSONArray("contas");
            // Without a "contas" array, the new cart keeps whatever contas Carrinho() starts with.
            if (contas != null && contas.length() > 0) {
                ca.contas = ArrayList<ContasCarrinho>()
                for (i in 0 until contas.length()) {
                    var oconta = contas.getJSONObject(i)
                    val c = ContasCarrinho()
                    c.nrLocal = oconta.optString("NrLocal")
                    c.idCliente = oconta.optInt("IdCliente")
                    c.nrConta = oconta.optInt("NrConta")

                    val itens = oconta.optJSONArray("itens");
                    if (itens != null && itens.length() > 0) {
                        c.itens = ArrayList<Produto>()
                        for (j in 0 until itens.length()) {
                            var oitem = itens.getJSONObject(j)
                            var item = Produto();
                            item.ID_DM003 = oitem.optInt("ID_DM003");
                            item.ID_DM206 = oitem.optInt("ID_DM206");
                            item.ID_DM004 = oitem.optInt("id_dm004");
                            item.CD_ITEM = oitem.optLong("cd_item");
                            item.DS_ITEM = oitem.optString("ds_item");
                            item.AGRUPAMENTO = oitem.optString("AGRUPAMENTO");
                            item.DS_ITEM_REDUZIDO = oitem.optString("DS_ITEM_REDUZIDO");
                            item.VL_VENDA = oitem.optDouble("vl_venda_item").toFloat();
                            item.DS_COR = oitem.optString("DS_COR");
                            item.ID_DM070 = oitem.optInt("ID_DM070");
                            item.CD_BARRA = oitem.optString("CD_BARRA");
                            item.QT_SABOR = oitem.optInt("QT_SABOR");
                            item.IN_FAVORITO = oitem.optString("IN_FAVORITO");
                            item.IN_PREPARO = oitem.optString("IN_PREPARO");
                            item.IN_GERAR_ITEM_SABOR = oitem.optString("IN_GERAR_ITEM_SABOR");
                            item.IN_TIPO_CODIGO_BARRA = oitem.optString("IN_TIPO_CODIGO_BARRA");
                            item.qtdItem = oitem.optDouble("qt_venda_item").toFloat();

                            val complementos = oitem.optJSONArray("complementos");
                            // has() is tested first in the condition, so length() is never called
                            // on the null that optJSONArray returns for an absent key.
                            if (oitem.has("complementos") && complementos.length() > 0) {
                                item.complementos = ArrayList<Complementos>()
                                for (k in 0 until complementos.length()) {
                                    var ocomplemento = complementos.getJSONObject(k)
                                    var complemento = Complementos();
                                    complemento.ID_DM026 = ocomplemento.optInt("id_dm026");
                                    // DS_ITEM is taken from ds_item_normal, the name without the
                                    // "(qtd) " prefix that ds_item may carry.
                                    complemento.DS_ITEM = ocomplemento.optString("ds_item_normal");
                                    complemento.ID_DM004 = ocomplemento.optInt("id_dm004");
                                    complemento.CD_ITEM_COMPLEMENTO = ocomplemento.optInt("cd_item_complemento");
                                    complemento.CD_ITEM = ocomplemento.optInt("CD_ITEM");
                                    complemento.QT_COMPLEMENTO = ocomplemento.optDouble("QT_COMPLEMENTO").toFloat();
                                    complemento.IN_SOLICITA_QUANTIDADE = ocomplemento.optString("IN_SOLICITA_QUANTIDADE");
                                    complemento.VL_VENDA = ocomplemento.optDouble("vl_venda_complemento").toFloat();
                                    complemento.qtd = ocomplemento.optInt("qtd");
                                    complemento.IS_CHECK = ocomplemento.optBoolean("IS_CHECK");
                                    complemento.in_remover = ocomplemento.optBoolean("remover");
                                    item.complementos!!.add(complemento)
                                }
                            }

                            val sabores = oitem.optJSONArray("sabores");
                            // Same guard as for complements: an item with no "sabores" key keeps
                            // the sabores that Produto() starts with.
                            if (oitem.has("sabores") && sabores.length() > 0) {
                                item.sabores = ArrayList<Sabor>()
                                for (l in 0 until sabores.length()) {
                                    var osabor = sabores.getJSONObject(l)
                                    var sabor = Sabor();
                                    sabor.ID_DM089 = osabor.optInt("id_dm089");
                                    sabor.ID_DM004 = osabor.optInt("id_dm004");
                                    sabor.CD_ITEM_SABOR = osabor.optInt("cd_item_sabor");
                                    sabor.CD_ITEM = osabor.optLong("cd_item");
                                    sabor.DS_ITEM = osabor.optString("ds_item");
                                    sabor.QT_ITEM_SABOR = osabor.optInt("qt_item_sabor");
                                    sabor.VL_ITEM_SABOR = osabor.optDouble("VL_ITEM_SABOR").toFloat();
                                    sabor.is_checked = osabor.optBoolean("is_checked");
                                    sabor.qtProporcao = osabor.optDouble("qt_proporcao").toFloat();
                                    sabor.dsProporcao = osabor.optString("ds_proporcao");

                                    val saboresCompl = osabor.optJSONArray("complementos");
                                    // The flavor's complements use the same guard and the same key
                                    // names as the item's complements above.
                                    if (osabor.has("complementos") && saboresCompl.length() > 0) {
                                        sabor.complementos = ArrayList<Complementos>()
                                        for (m in 0 until saboresCompl.length()) {
                                            var osaborCompl = saboresCompl.getJSONObject(m)
                                            var saborCompl = Complementos();
                                            saborCompl.ID_DM026 = osaborCompl.optInt("id_dm026");
                                            saborCompl.DS_ITEM = osaborCompl.optString("ds_item_normal");
                                            saborCompl.ID_DM004 = osaborCompl.optInt("id_dm004");
                                            saborCompl.CD_ITEM_COMPLEMENTO = osaborCompl.optInt("cd_item_complemento");
                                            saborCompl.CD_ITEM = osaborCompl.optInt("CD_ITEM");
                                            saborCompl.QT_COMPLEMENTO = osaborCompl.optDouble("QT_COMPLEMENTO").toFloat();
                                            saborCompl.IN_SOLICITA_QUANTIDADE = osaborCompl.optString("IN_SOLICITA_QUANTIDADE");
                                            saborCompl.VL_VENDA = osaborCompl.optDouble("vl_venda_complemento").toFloat();
                                            saborCompl.qtd = osaborCompl.optInt("qtd");
                                            saborCompl.IS_CHECK = osaborCompl.optBoolean("IS_CHECK");
                                            saborCompl.in_remover = osaborCompl.optBoolean("remover");
                                            sabor.complementos!!.add(saborCompl)
                                        }
                                    }

                                    item.sabores!!.add(sabor)
                                }
                            }
                            c.itens!!.add(item)
                        }
                    }
                    ca.contas!!.add(c)
                }
            }
        }

        /**
         * Shared writer for every string stored by this class. apply() makes the value visible to
         * getApplicationJson at once and writes it to disk in the background.
         */
        fun setApplicationJson(context: Context, json: String, key: String) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                ?: return
            val editorPreferences = sharedPreferences.edit()
            editorPreferences.putString(key, json)
            editorPreferences.apply()
        }

        /**
         * Returns the stored string, or "" when the key was never written; makeInfSabores treats
         * "" as nothing saved.
         */
        fun getApplicationJson(context: Context, key: String): String {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            var data = "";
            if (sharedPreferences != null) {
                data = sharedPreferences.getString(key, "").toString()
            }

            return data
        }

        /**
         * Set once in onCreate; until then getAppInstance throws IllegalStateException.
         */
        private var appInstance: MainController? = null

        fun getAppInstance(): MainController {
            return appInstance ?: throw IllegalStateException("The application is not created yet!")
        }

    }

    /**
     * Runs once when the process starts, before any activity. It records the instance for
     * getAppInstance and then sets up crash logging.
     */
    override fun onCreate() {
        super.onCreate()
        appInstance = this
        // The crash report hands on to the platform's handler, so it is installed only over one.
        if (Thread.getDefaultUncaughtExceptionHandler() != null) {
            // The handler receives the path of the app's private files directory and URL_SAVE_LOG,
            // and it becomes the default handler for every thread that has no handler of its own.
            Thread.setDefaultUncaughtExceptionHandler(CustomExceptionHandler(filesDir.absolutePath, URL_SAVE_LOG))
        }
    }
}
