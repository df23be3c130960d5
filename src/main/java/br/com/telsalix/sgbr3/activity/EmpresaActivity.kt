/*
 * Company selection screen: each time it resumes, it clears the selected company and reads the
 * company list from MainController.global_application. With several companies it shows them in a
 * grid, with exactly one it selects it and opens login, and with none it opens configuration. A
 * tap on a grid item selects and saves that company, then opens login.
 */
package br.com.telsalix.sgbr3.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.adapter.EmpresasAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.conf.GridItemDecoration
import br.com.telsalix.sgbr3.model.Empresas
import br.com.telsalix.sgbr3.utils.GridLayoutCalcColumn

import java.util.ArrayList

class EmpresaActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_empresa)

        MainController.setApplicationJson(this.selfContext, "", "empresa")

    }

    override fun onResume() {
        super.onResume()

        // Cleared on every resume, so coming back here forgets the previous choice until a new one
        // is made.
        MainController.global_application.global_empresa = null

        val empresas = getEmpresas()

        if(empresas.size > 1) {
            val contexto: Context = this
            // The column count is derived for 180f-wide items and also passed to the spacing
            // decoration.
            val noOfColumns = GridLayoutCalcColumn.calculateNoOfColumns(contexto, 180f)
            this.findViewById<RecyclerView>(R.id.recyclerview_empresas).layoutManager = GridLayoutManager(contexto, noOfColumns)
            // onResume runs every time the screen returns, so the previous decoration is removed
            // first; otherwise the spacing would stack.
            itemDecoration?.let { this.findViewById<RecyclerView>(R.id.recyclerview_empresas).removeItemDecoration(it) }
            itemDecoration = GridItemDecoration(10, noOfColumns)
            this.findViewById<RecyclerView>(R.id.recyclerview_empresas).addItemDecoration(itemDecoration!!)

            this.findViewById<RecyclerView>(R.id.recyclerview_empresas).adapter = EmpresasAdapter(empresas) {
                onClickEmpresa(it)
            }
        } else if(empresas.size == 1) {
            // Auto-selected without saveDataEmpresa, unlike a tap. finish is posted 300 ms after
            // login is started.
            MainController.global_application.global_empresa = empresas[0]
            Handler().postDelayed({
                this@EmpresaActivity.finish()
            }, 300)
            startActivity(Intent(this, LoginActivity::class.java))
        } else {
            // With no companies, configuration is opened and this screen finishes after 100 ms.
            Handler().postDelayed({
                this@EmpresaActivity.finish()
            }, 100)
            startActivity(Intent(this, ConfigActivity::class.java))
        }

    }

    /**
     * Keeps the decoration added by the last onResume so the next one can remove it.
     */
    private var itemDecoration: GridItemDecoration? = null

    private fun onClickEmpresa(item: Empresas) {
        // Unlike the single-company path, a tap saves the choice, and this screen is not finished.
        MainController.global_application.global_empresa = item
        MainController.saveDataEmpresa(this.selfContext)
        startActivity(Intent(this, LoginActivity::class.java))
    }

    private fun getEmpresas(): ArrayList<Empresas> {
        // A null global list counts as empty, which leads onResume to the configuration screen.
        var lst: ArrayList<Empresas>? = MainController.global_application.global_empresas
        return if(lst != null) {
            lst!!
        } else {
            ArrayList<Empresas>()
        }
    }

}
