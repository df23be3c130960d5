/*
 * Hosts the product screens in one container: the list of a group and the detail screens opened
 * from it. onCreate reads the intent extras and shows a ProdutosFragment for the group and search
 * text. When a product was passed in, it then opens that product's pizza or detail screen on top.
 * Detail screens go through replaceFragment, which keys back-stack entries by fragment class name.
 * Back first closes an open flavor panel in PizzaFragment, or finishes at once when the activity
 * was opened from favorites. onPause saves the cart, and onResume closes the activity while the
 * global bottom-bar value is non-empty.
 */
package br.com.telsalix.sgbr3.activity

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.fragment.PizzaFragment
import br.com.telsalix.sgbr3.fragment.ProdutoDetalhesFragment
import br.com.telsalix.sgbr3.fragment.ProdutosFragment
import br.com.telsalix.sgbr3.model.Produto
import br.com.telsalix.sgbr3.model.Sabor

const val DADOS_PRODUTO = "PRODUTO"
const val DADOS_POS_SABOR = "POSICAO_SABOR"
const val DADOS_COD_BARRA = "COD_BARRA"
const val DADOS_SABOR = "SABOR"

class ProdutosActivity : BaseActivity() {
    /**
     * Product received in the extras; when set, its detail or pizza screen opens right after the
     * list on first creation.
     */
    private var produtoDirect: Produto? = null
    /**
     * Stays 0 unless the "codeValue" extra is present and positive; it is passed on to
     * ProdutoDetalhesFragment.
     */
    private var codeValue: Int = 0
    private var idGrupo: Int = 0
    /**
     * True only when the "in_favorito" extra equals "S"; it makes back finish the activity instead
     * of walking the fragment back stack.
     */
    private var inFavorito: Boolean = false
    private var fm: FragmentManager = this.supportFragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_produtos)

        if (intent.extras != null) {
            intent.extras!!.getInt("ID_DM003")
            idGrupo = intent.extras!!.getInt("ID_DM003")

            if(intent.extras!!.getSerializable("produto") != null) {
                produtoDirect = intent.extras!!.getSerializable("produto") as Produto
            }

            if(intent.extras!!.getSerializable("in_favorito") != null) {
                inFavorito = intent.extras!!.getString("in_favorito").equals("S")
            }

            // Zero or negative values leave codeValue at 0.
            if(intent.extras!!.getSerializable("codeValue") != null) {
                if (intent.extras!!.getInt("codeValue") > 0) {
                    codeValue = intent.extras!!.getInt("codeValue")
                }
            }
        }

        // Only on first creation: after recreation the fragment manager restores the list and any
        // back-stacked detail, so adding them again would duplicate screens.
        if (savedInstanceState == null) {
            val p = ProdutosFragment.newInstance(this.idGrupo, intent.getStringExtra("searchText") ?: "")
            // The list is not added to the back stack, so pressing back while it shows leaves the
            // activity.
            fm.beginTransaction()
                .replace(R.id.container_produtos, p).commit()

            if (produtoDirect != null) {
                // A product with flavors opens the pizza screen. For example, QT_SABOR 2 goes to
                // PizzaFragment, while QT_SABOR 0 goes to ProdutoDetalhesFragment with codeValue.
                if (produtoDirect!!.QT_SABOR > 0) {
                    goPizzaDetalhes(produtoDirect!!)
                } else {
                    goProdutoDetalhes(produtoDirect!!, codeValue)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Any non-empty global_in_bottom_bar closes this screen each time it comes back to the
        // foreground.
        if (MainController.global_application.global_in_bottom_bar.length > 0) {
            finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Runs every time the activity leaves the foreground, so the cart is stored before any
        // switch or close.
        saveCart()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()

            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Order: the favorites entry finishes directly; otherwise an open flavor panel in a visible
     * PizzaFragment is closed first, and only then does normal back run.
     */
    override fun onBackPressed() {
        if (inFavorito) {
            finish();
        } else {
            val fragment = getFragmentVisible();

            if (fragment is PizzaFragment) {
                if (fragment.saboresIsOpen()) {
                    fragment.saboresClose();
                } else {
                    super.onBackPressed()
                }
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Only logs the new orientation; nothing is rebuilt here.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation === android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            Log.d("CONFIG_CHANGE","Land")
        }
        else if (newConfig.orientation === android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            Log.d("CONFIG_CHANGE","Portrait")
        }
    }

    /**
     * Before opening details, drops the cached global complements when QTD_ALL_COMP exceeds 10000.
     * For example, 12000 clears them, while 10000 or missing parameters keep them.
     */
    fun goProdutoDetalhes(produto: Produto, codeValue: Int) {
        if (MainController.global_application.global_parametros != null) {
            if (MainController.global_application.global_parametros!!.QTD_ALL_COMP > 10000) {
                MainController.global_application.global_complementos = null
            }
        }
        replaceFragment(ProdutoDetalhesFragment.newInstance(produto, codeValue))
    }

    /**
     * Same complement-cache rule as the other overload, but opens the details for one flavor at
     * position posSabor of a pizza.
     */
    fun goProdutoDetalhes(produto: Produto, sabor: Sabor, posSabor: Int) {
        if (MainController.global_application.global_parametros != null) {
            if (MainController.global_application.global_parametros!!.QTD_ALL_COMP > 10000) {
                MainController.global_application.global_complementos = null
            }
        }
        replaceFragment(ProdutoDetalhesFragment.newInstance(produto, sabor, posSabor))
    }


    fun goPizzaDetalhes(produto: Produto) {
        replaceFragment(PizzaFragment.newInstance(produto))
    }

    /**
     * The back-stack name is the fragment's simple class name. If popping back to an existing
     * entry with that name succeeds, the new fragment is dropped and the earlier instance, with
     * its old arguments, shows again. Otherwise the new one replaces the container and is pushed
     * under that name.
     */
    private fun replaceFragment(fragment: Fragment) {
        val backStateName = fragment.javaClass.simpleName
        val manager = supportFragmentManager

        val fragmentPopped = manager.popBackStackImmediate(backStateName, 0)

        if (!fragmentPopped) {
            val ft = manager.beginTransaction()
            ft.replace(R.id.container_produtos, fragment)
            ft.addToBackStack(backStateName)
            ft.commit()
        }
    }

    /**
     * Returns the last visible fragment in the manager's list. When none is visible it returns a
     * new, unattached ProdutosFragment, so the PizzaFragment check in onBackPressed simply fails.
     */
    private fun getFragmentVisible(): Fragment {
        var newFragment: Fragment = ProdutosFragment()

        for (fragment in supportFragmentManager.fragments) {
            if (fragment.isVisible) {
                newFragment = fragment
            }
        }
        return newFragment as Fragment
    }
}
