/*
 * Base fragment that makes sure the shared catalogue data on MainController.global_application is
 * loaded before subclasses use it. getAllItens runs in onCreate and again on every onResume. Each
 * section loads only while its global is still null, so after a successful load later calls skip
 * it. An empty or failed load is tried again on the next call.
 */
package br.com.telsalix.sgbr3.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.service.DatabaseHandler
import br.com.telsalix.sgbr3.service.ServerProducts
import org.json.JSONArray

open class BaseFragment : Fragment() {
    /**
     * Created in onCreate before getAllItens, which reads the complements through it.
     */
    var dbHandler: DatabaseHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // context!! throws if the fragment is not attached at this point.
        this.dbHandler = DatabaseHandler(context!!)

        this.getAllItens()
    }

    override fun onResume() {
        super.onResume()

        this.getAllItens()
    }

    /**
     * Departments, groups and products are parsed from stored application JSON. Complements come
     * from the database and are skipped when QTD_ALL_COMP is above 10000. Departments load only
     * when IN_DEPTO_NO_APP is "S". An empty string skips parsing, and any exception is swallowed,
     * which leaves that global null.
     */
    fun getAllItens() {
        // DEPARTAMENTOS
        if( MainController.global_application.global_parametros != null && MainController.global_application.global_parametros!!.IN_DEPTO_NO_APP == "S" ) {
            if (MainController.global_application.global_departamentos == null) {
                try {
                    var departamentos = MainController.getApplicationJson(requireContext(), "departamentos")
                    if (departamentos.isNotEmpty()) {
                        val jsonArrDepartamentos = JSONArray(departamentos)
                        var server = ServerProducts()
                        server.setDepartamentos(jsonArrDepartamentos)
                    }
                } catch (exception: Exception) {
                }
            }
        }

        // GRUPOS
        if (MainController.global_application.global_grupos == null) {
            try {
                var groups = MainController.getApplicationJson(requireContext(), "grupos")
                if( groups.isNotEmpty() ) {
                    val jsonArrGroups = JSONArray(groups)
                    var server = ServerProducts()
                    server.setGrupos(jsonArrGroups)
                }
            } catch (exception: Exception) {
            }
        }

        // PRODUTOS
        if (MainController.global_application.global_produtos == null) {
            try {
                var produtos = MainController.getApplicationJson(requireContext(), "produtos")
                if( produtos.isNotEmpty() ) {
                    val jsonArrProdutos = JSONArray(produtos)
                    var server = ServerProducts()
                    server.setProdutos(jsonArrProdutos)
                }
            } catch (exception: Exception) {
            }
        }

        // COMPLEMENTOS
        if( MainController.global_application.global_parametros != null && MainController.global_application.global_parametros!!.QTD_ALL_COMP <= 10000 ) {
            if (MainController.global_application.global_complementos == null) {
                try {
                    var complements = this.dbHandler!!.getComplementos()
                    if( complements.isNotEmpty() ) {
                        val jsonArrComplements = JSONArray(complements)
                        var server = ServerProducts()
                        server.setComplementos(jsonArrComplements, requireContext())
                    }
                } catch (exception: Exception) {
                }
            }
        }
    }

    /**
     * Calls MainController.makeInfSabores only when global_sabor_data is still null. The log lines
     * record the value before and after the call.
     */
    fun getMontedSabores(context: Context) {
        Log.d("PIZZA_RESUME3a", (MainController.global_application.global_sabor_data == null).toString())
        if (MainController.global_application.global_sabor_data == null) {
            Log.d("PIZZA_RESUME3b", (MainController.global_application.global_sabor_data == null).toString())
            MainController.makeInfSabores(context)
            Log.d("PIZZA_RESUME3b", MainController.global_application.global_sabor_data.toString())
        }
    }
}
