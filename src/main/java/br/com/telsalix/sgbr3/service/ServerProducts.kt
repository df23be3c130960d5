/*
 * Downloads catalog data (departments, groups, products, complements and flavors) from a web
 * server and rebuilds the matching lists on MainController.global_application. Each get method
 * builds a URL by plain concatenation of global_url, a function path segment and identifiers such
 * as global_empresa.ID_DM000, global_ambiente, a product id or global_imei, and returns whatever
 * WebServer().get gives back. Each set method takes an already extracted JSONArray, swaps in a
 * fresh ArrayList on the global object and appends one model object per element. getAllItems runs
 * the fetch-and-parse pair for groups and then products. The company-based URLs need
 * global_empresa set beforehand, since the !! there throws otherwise.
 */
package br.com.telsalix.sgbr3.service

import android.content.Context
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Complementos
import br.com.telsalix.sgbr3.model.Grupo
import br.com.telsalix.sgbr3.model.Produto
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.model.Sabor
import br.com.telsalix.sgbr3.utils.WebServer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state of its own: all input and output goes through MainController.global_application,
 * so the lists it fills are shared with the rest of the app.
 */
class ServerProducts {

    /**
     * Loads groups and products into the global lists. An answer that is not the expected
     * result array throws, so true means both lists were loaded.
     */
    fun getAllItems(): Boolean{
        try {
            // Expects a body shaped like {"result":[[{...},{...}]]}, where the rows are the first
            // inner array. Groups are replaced before products are fetched, so a failure on the
            // product call leaves the new groups in place next to the old or partly rebuilt
            // products.
            setGrupos(JSONObject(getGrupos()!!.body).getJSONArray("result").getJSONArray(0))
            setProdutos(JSONObject(getProdutos()!!.body).getJSONArray("result").getJSONArray(0))
            return true
        } catch (ex: Exception) {
            // Wraps the failure in a plain Exception that carries only the message, so the
            // original type and stack trace are lost. A null message, as from a failed !!, becomes
            // the text "null".
            throw Exception(ex.message.toString())
        }
    }

    fun getDepartamentos(): ResultWebServer? {

        // Nothing is inserted between global_url and the path segment, so global_url must end with
        // a separator. With ID_DM000 = 5 and imei "abc" the URL ends in
        // "fprg_GetDepartamentosJSON/5/abc/". Unlike groups and products, no global_ambiente
        // segment is sent.
        var url = MainController.global_application.global_url +
                "fprg_GetDepartamentosJSON/" +
                MainController.global_application.global_empresa!!.ID_DM000 + "/" +
                MainController.global_application.global_imei + "/"
        return WebServer().get(url)
    }

    fun setDepartamentos(json: JSONArray) {
        try {
            // The list is replaced before any row is read, so an empty array clears earlier
            // departments. A parse error part-way leaves only the rows added before it.
            MainController.global_application.global_departamentos = ArrayList()

            if (json.length() > 0) {
                // The range is inclusive, so 0..length-1 visits every index exactly once.
                for (i in 0..json.length() - 1) {
                    val c: JSONObject = json.getJSONObject(i)
                    // optString gives "" and optInt gives 0 for missing keys, so incomplete rows
                    // are still added rather than rejected.
                    val ds_item: String = c.optString("DS_DEPARTAMENTO")
                    var ds_cor: String = c.optString("DS_COR")
                    // Colors may come without '#' or with a "$00" prefix
                    ds_cor = ds_cor.replace("$00", "#")
                    if (!ds_cor.contains("#")) {
                        ds_cor = "#$ds_cor"
                    }
                    val agrupamento: String = c.optString("AGRUPAMENTO")
                    val id_dm169: Int = c.optInt("ID_DM169")
                    // Departments are stored as Grupo entries with zero for the first two
                    // arguments and for the favorite count, plus an eighth argument of true that
                    // setGrupos does not pass.
                    val obj = Grupo(0, 0, ds_item, ds_cor, agrupamento, 0, id_dm169, true)
                    MainController.global_application.global_departamentos!!.add(obj)
                }
            }
        } catch (ex: Exception) {
            throw Exception(ex.message.toString())
        }
    }

    fun getGrupos(): ResultWebServer? {

        var url = MainController.global_application.global_url +
                "fprg_GetGruposJSON_APP/" +
                MainController.global_application.global_empresa!!.ID_DM000 + "/" +
                MainController.global_application.global_ambiente + "/" +
                MainController.global_application.global_imei + "/"
        return WebServer().get(url)
    }

    fun setGrupos(json: JSONArray) {
        try {
            MainController.global_application.global_grupos = ArrayList()

            if (json.length() > 0) {
                for (i in 0..json.length() - 1) {
                    val c: JSONObject = json.getJSONObject(i)
                    val id_dm003: Int = c.optInt("ID_DM003")

                    // A missing ID_DM003 reads as 0 and is kept, so only rows with a negative id,
                    // such as -1, are skipped.
                    if (id_dm003 >= 0) {
                        val cd_grupo: Int = c.optInt("CD_GRUPO")
                        val ds_grupo: String = c.optString("DS_GRUPO")
                        var ds_cor: String = c.optString("DS_COR")
                        // Colors may come without '#' or with a "$00" prefix
                        ds_cor = ds_cor.replace("$00", "#")
                        if (!ds_cor.contains("#")) {
                            ds_cor = "#$ds_cor"
                        }
                        val agrupamento: String = c.optString("AGRUPAMENTO")
                        val count_favoritos: Int = c.optInt("COUNT_FAVORITOS")
                        val id_dm169: Int = c.optInt("ID_DM169")
                        val grupo = Grupo(
                            id_dm003,
                            cd_grupo,
                            ds_grupo,
                            ds_cor,
                            agrupamento,
                            count_favoritos,
                            id_dm169
                        )
                        MainController.global_application.global_grupos!!.add(grupo)
                    }
                }
            }
        } catch (ex: Exception) {
            throw Exception(ex.message.toString())
        }
    }

    fun getProdutos(): ResultWebServer? {

        var url = MainController.global_application.global_url +
                "fprg_GetProdutosJSON_APP/" +
                MainController.global_application.global_empresa!!.ID_DM000 + "/" +
                MainController.global_application.global_ambiente + "/" +
                MainController.global_application.global_imei + "/"
        return WebServer().get(url)
    }

    fun setProdutos(json: JSONArray) {
        try {
            MainController.global_application.global_produtos = ArrayList()

            if (json.length() > 0) {
                for (i in 0..json.length() - 1) {
                    val c: JSONObject = json.getJSONObject(i);
                    val id_dm003: Int = c.optInt("ID_DM003")
                    val id_dm004: Int = c.optInt("ID_DM004")
                    val cd_item: Long = c.optLong("CD_ITEM")
                    val ds_item: String = c.optString("DS_ITEM")
                    val agrupamento: String = c.optString("AGRUPAMENTO")
                    val ds_item_reduzido: String = c.optString("DS_ITEM_REDUZIDO")
                    val ds_descricao: String = c.optString("DS_DESCRICAO_PRODUTO")
                    // optDouble returns NaN for a missing or non-numeric value, and toFloat keeps
                    // it as NaN in the Produto, so prices and quantities below can hold NaN.
                    val vl_venda: Double = c.optDouble("VL_VENDA")

                    var ds_cor: String = c.optString("DS_COR")
                    // Products only have "$00" swapped for "#". No "#" is prepended, so a bare
                    // "FF8800" reaches Produto unchanged, unlike in groups and departments.
                    ds_cor = ds_cor.replace("$00", "#")

                    var id_dm070: Int = c.optInt("ID_DM070")
                    var cd_barra: String = c.optString("CD_BARRA");
                    var qt_sabor: Int = c.optInt("QT_SABOR");

                    var in_favorito: String = c.optString("IN_FAVORITO");
                    var in_preparo: String = c.optString("IN_PREPARO");
                    var in_gerar_item_sabor: String = c.optString("IN_GERAR_ITEM_SABOR");
                    var in_tipo_codigo_barra: String = c.optString("IN_TIPO_CODIGO_BARRA");
                    val id_dm206: Int = c.optInt("ID_DM206")
                    // Not read from the JSON: every product is built with 0f for this value.
                    var qt_itens_promocao: Float = 0f;

                    val dt_periodo_de: String = c.optString("DT_PERIODO_DE");
                    val dt_periodo_ate: String = c.optString("DT_PERIODO_ATE");
                    val hr_validade1_de: String = c.optString("HR_VALIDADE1_DE");
                    val hr_validade1_ate: String = c.optString("HR_VALIDADE1_ATE");
                    val hr_validade2_de: String = c.optString("HR_VALIDADE2_DE");
                    val hr_validade2_ate: String = c.optString("HR_VALIDADE2_ATE");

                    // The percentage discount is kept as raw text, while the value discount is
                    // parsed as a number.
                    val pr_desconto: String = c.optString("PR_DESCONTO");
                    val vl_desconto: Double = c.optDouble("VL_DESCONTO");
                    val vl_unitario_promocao: Double = c.optDouble("VL_UNITARIO_PROMOCAO");
                    val qt_minima: Double = c.optDouble("QT_MINIMA");
                    val qt_maxima: Double = c.optDouble("QT_MAXIMA");
                    val qt_disponivel: Double = c.optDouble("QT_DISPONIVEL");
                    val qt_consumo: Double = c.optDouble("QT_CONSUMO");

                    // When the key is absent the value is the Int 0, which toFloat turns into
                    // 0.0f. When the key is present but not numeric, optDouble gives NaN instead.
                    val vl_maximo_venda: Number =
                        if (c.has("VL_MAXIMO_VENDA")) c.optDouble("VL_MAXIMO_VENDA") else 0
                    val vl_limite_venda: Number =
                        if (c.has("VL_LIMITE_VENDA")) c.optDouble("VL_LIMITE_VENDA") else 0

                    // The arguments are positional, so their order must match Produto's parameter
                    // list. Swapping two of the many String or Float arguments would still compile
                    // and silently mix fields.
                    val produto = Produto(
                        id_dm003,
                        id_dm004,
                        cd_item,
                        ds_item,
                        agrupamento,
                        ds_item_reduzido,
                        ds_descricao,
                        vl_venda.toFloat(),
                        ds_cor,
                        id_dm070,
                        cd_barra, qt_sabor,
                        in_favorito,
                        in_preparo,
                        in_gerar_item_sabor,
                        in_tipo_codigo_barra,
                        qt_itens_promocao, id_dm206,dt_periodo_de, dt_periodo_ate,hr_validade1_de,
                        hr_validade1_ate,hr_validade2_de, hr_validade2_ate,
                        pr_desconto,
                        vl_desconto.toFloat(),
                        vl_unitario_promocao.toFloat(),
                        vl_maximo_venda.toFloat(),
                        vl_limite_venda.toFloat(),
                        qt_minima.toFloat(),
                        qt_maxima.toFloat(),
                        qt_disponivel.toFloat(),
                        qt_consumo.toFloat()
                    )
                    MainController.global_application.global_produtos!!.add(produto)
                }
            }
        } catch (ex: Exception) {
            throw Exception(ex.message.toString())
        }
    }

    fun getComplementos(): ResultWebServer? {

        // Complements are requested by imei alone, with no company or environment segment.
        var url = MainController.global_application.global_url +
                "fprg_GetComplementosJSON/" +
                MainController.global_application.global_imei + "/"
        return WebServer().get(url)
    }

    fun getComplementosByProdutoId(id_dm004: Int): ResultWebServer {

        // With id_dm004 = 42 the URL ends in "fprg_GetComplementosByProdutoJSON/42/<imei>/".
        var url = MainController.global_application.global_url +
                "fprg_GetComplementosByProdutoJSON/" + id_dm004 + "/" +
                MainController.global_application.global_imei + "/"
        return WebServer().get(url)
    }

    fun setComplementos(json: JSONArray, context: Context) {
        try {
            // As with the other lists, the complements are replaced up front, so an empty array
            // leaves an empty list.
            MainController.global_application.global_complementos = ArrayList()

            if (json.length() > 0) {

                for (i in 0..json.length() - 1) {
                    val c: JSONObject = json.getJSONObject(i);
                    val id_dm026: Int = c.optInt("ID_DM026")
                    val ds_item: String = c.optString("DS_ITEM")
                    val id_dm004: Int = c.optInt("ID_DM004")
                    val cd_item_complemento: Int = c.optInt("CD_ITEM_COMPLEMENTO")
                    // The fifth Complementos argument is taken from the CD_ITEM key, not from an
                    // ID_DM003 key.
                    val id_dm003: Int = c.optInt("CD_ITEM")

                    val qt_complemento: Double = c.optDouble("QT_COMPLEMENTO")
                    val in_solicitar_quantidade: String = c.optString("IN_SOLICITA_QUANTIDADE")
                    val vl_venda: Double = c.optDouble("VL_VENDA")
                    val in_favorito: String = c.optString("IN_FAVORITO")
                    val in_preparo: String = c.optString("IN_PREPARO")

                    var in_padrao: Boolean =  false;
                    // Only the exact string "S" marks a default complement. A missing key,
                    // lowercase "s" or any other text leaves it false.
                    if (c.has("IN_PADRAO")){
                        in_padrao = c.optString("IN_PADRAO") == "S";
                    }



                    val obj: Complementos = Complementos(
                        id_dm026, ds_item,
                        id_dm004,
                        cd_item_complemento,
                        id_dm003,
                        qt_complemento.toFloat(),
                        in_solicitar_quantidade,
                        vl_venda.toFloat()
                    )

                    // Default complements are pre-checked, or pre-set to one unit when quantity is used
                    if(in_padrao) {
                        // Requires global_parametros to be loaded, or the !! throws and the whole
                        // load fails. Example: IN_SOLICITA_QUANTIDADE "N" with IN_QTD_CLICK "N"
                        // sets IS_CHECK. If either one is "S", qtd becomes 1 instead. Complements
                        // that are not defaults keep whatever the Complementos constructor set.
                        if (obj.IN_SOLICITA_QUANTIDADE != "S" && MainController.global_application.global_parametros!!.IN_QTD_CLICK != "S") {
                            obj.IS_CHECK = true
                        } else {
                            obj.qtd = 1
                        }
                    }

                    MainController.global_application.global_complementos!!.add(obj)
                }
            }
        } catch (ex: Exception) {
            throw Exception(ex.message.toString())
        }
    }

    fun getSabores(): ResultWebServer? {

        // Flavors are requested by imei alone, like the full complement list.
        var url = MainController.global_application.global_url +
                "fprg_GetSaboresJSON/" +
                MainController.global_application.global_imei + "/"
        return WebServer().get(url)
    }

    fun getSaboresByProdutoId(id_dm004: Int): ResultWebServer {

        // With id_dm004 = 42 the URL ends in "fprg_GetSaboresJSONByProdutoJSON/42/<imei>/".
        var url = MainController.global_application.global_url +
                "fprg_GetSaboresJSONByProdutoJSON/" + id_dm004 + "/" +
                MainController.global_application.global_imei + "/"
        return WebServer().get(url)
    }

    fun setSabores(json: JSONArray) {
        try {
            // Clearing first means that a new product's flavor array replaces, rather than merges
            // with, the flavors loaded before.
            MainController.global_application.global_sabores = ArrayList()

            if (json.length() > 0) {
                for (i in 0..json.length() - 1) {
                    val c: JSONObject = json.getJSONObject(i);
                    val id_dm089: Int = c.optInt("ID_DM089")
                    val id_dm004: Int = c.optInt("ID_DM004")
                    val cd_item_sabor: Int = c.optInt("CD_ITEM_SABOR")
                    // CD_ITEM is read as a Long here, matching products, while CD_ITEM_SABOR is
                    // read as an Int.
                    val cd_item: Long = c.optLong("CD_ITEM")
                    val ds_item: String = c.optString("DS_ITEM")
                    val qt_item_sabor: Int = c.optInt("QT_ITEM_SABOR")
                    // A missing price becomes NaN, not 0, because optDouble defaults to NaN.
                    val vl_item_sabor: Float = c.optDouble("VL_ITEM_SABOR").toFloat()

                    val sabor = Sabor(
                        id_dm089,
                        id_dm004,
                        cd_item_sabor,
                        cd_item,
                        ds_item,
                        qt_item_sabor,
                        vl_item_sabor
                    )

                    MainController.global_application.global_sabores!!.add(sabor)
                }
            }

        } catch (ex: Exception) {
            // Like the other set methods, this rethrows with the message only, so callers cannot
            // tell a JSON error from a null global by exception type.
            throw Exception(ex.message.toString())
        }
    }

}
