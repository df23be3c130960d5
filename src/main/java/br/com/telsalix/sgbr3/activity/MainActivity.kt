/*
 * Hosts the attendant's main screen, which switches between four fragments (home, departments,
 * categories, favourites) from a bottom navigation bar and shows the open account in the action
 * bar. Each fragment is added to one container once and then shown or hidden, never replaced. The
 * account, cart, printer and flag state lives in MainController globals, which onResume reads to
 * hide or show the bar and to pick a tab. Some of those flags are cleared here once acted on, so a
 * tab switch or local clear happens once per request. Account confirmation goes through an
 * AndroidUtils dialog whose callbacks either commit the account (setConta, goToNavBar) or reset
 * the account globals and their stored JSON.
 */
package br.com.telsalix.sgbr3.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import androidx.fragment.app.Fragment

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.fragment.CategoryFragment
import br.com.telsalix.sgbr3.fragment.DepartamentoFragment
import br.com.telsalix.sgbr3.fragment.FavoritosFragment
import br.com.telsalix.sgbr3.fragment.MainFragment
import br.com.telsalix.sgbr3.model.CurrentConta
import br.com.telsalix.sgbr3.model.ResultWebServer
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.RemoteLog
import br.com.telsalix.sgbr3.utils.WebServer

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import dmax.dialog.SpotsDialog

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : BaseActivity() {
    /**
     * Tag passed to the AndroidUtils dialog that asks whether to keep an account number belonging
     * to another person.
     */
    private val TAG_SET_CONTA = "SETCONTA"
    /**
     * Tag passed to the AndroidUtils dialog shown when leaving the home fragment with accounts
     * still in the cart.
     */
    private val TAG_CARRINHO_NOT_EMPTY = "CARRINHO_NOT_EMPTY"

    /**
     * The four fragment fields are replaced with the manager's instances when the activity is
     * recreated, so they must stay var.
     */
    private var fragmentMain: MainFragment = MainFragment()
    private var fragmentDepartamento: DepartamentoFragment = DepartamentoFragment()
    private var fragmentCategory: CategoryFragment = CategoryFragment()
    private var fragmentFavoritos: FavoritosFragment = FavoritosFragment()
    /**
     * The RemoteLog is tagged with this class's simple name and used for the printer wait
     * messages.
     */
    private val log: RemoteLog = RemoteLog(MainActivity::class.java.simpleName, this)
    /**
     * Stays null until onCreateOptionsMenu runs, so every menu update checks it before use.
     */
    var top_menu: Menu? = null


    /**
     * The layout is set before super.onCreate, so BaseActivity's onCreate runs with the views
     * already in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        setContentView(R.layout.activity_main)
        super.onCreate(savedInstanceState)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // On a fresh start all four fragments are added to the same container, with the three
        // other than home hidden at once, so later tab changes only toggle visibility.
        if (savedInstanceState == null) {

            supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragmentFavoritos, "4")
                .hide(fragmentFavoritos)
                .commit()

            supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragmentCategory, "3")
                .hide(fragmentCategory)
                .commit()

            supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragmentDepartamento, "2")
                .hide(fragmentDepartamento)
                .commit()

            supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragmentMain, "1")
                .commit()

            // Selecting the home item fires the navigation listener, which hides whatever is
            // visible and shows fragmentMain.
            findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(R.id.navigation_home)
        } else {
            // After recreation the manager has already restored its fragments, so the fields are
            // pointed at those instances by type instead of the new ones built at construction.
            supportFragmentManager
                .fragments.let {
                    if (it.size  > 0) {

                        for (f in it) {
                            when (f) {
                                is FavoritosFragment -> {
                                    fragmentFavoritos = f
                                }
                                is DepartamentoFragment -> {
                                    fragmentDepartamento = f
                                }
                                is CategoryFragment -> {
                                    fragmentCategory = f
                                }
                                is MainFragment -> {
                                    fragmentMain = f
                                }

                            }
                        }
                    }
                }
        }

        // The favourites tab is removed from the bar when hasFavoritos reports none, so later
        // selections of that item have nothing to select.
        if (!hasFavoritos()) {
            navView.menu.removeItem(R.id.navigation_favorite)
        }

        // The attendant name falls back to an empty string when no attendant is set, which also
        // suppresses the subtitle below.
        val nome_atedende = MainController.global_application.global_atendente?.NM_ATENDENTE ?: ""
        val codeAtendente = MainController.global_application.global_atendente_cd

        fragmentMain.mainContext = this

        // Html.fromHtml with a span lets the action bar title be drawn in white, for example
        // "Atendente: 7" for code 7.
        val title = "<span style=\"color:#ffffff;\">Atendente: $codeAtendente</span>"

        supportActionBar?.title = Html.fromHtml(title, 0)

        if (nome_atedende != "") {
            val subtitle = "<span style=\"color:#ffffff;\">$nome_atedende</span>"
            supportActionBar?.subtitle = Html.fromHtml(subtitle, 0)
        }

    }

    /**
     * The dialog is built on every focus change but shown only when the window gains focus and
     * MainController says login failed; its OK button opens ConfigActivity and closes every
     * activity in this task.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Erro de aplicação")
            .setMessage("Detectamos um problema com o seu usuário. O aplicativo será encerrado. Por favor, abra-o novamente após isso.")

        builder.setPositiveButton("Ok") { _,_ ->
            startActivity(Intent(this, ConfigActivity::class.java))
            finishAffinity()
        }
        val dialog: AlertDialog = builder.create()

        if (hasFocus && !MainController.global_login_success) {
            dialog.show()
        }

    }

    /**
     * Each resume rereads the global state: bar visibility, top menu text, a pending tab request,
     * a pending local clear, printer wait, the print button and any order lock to release.
     */
    override fun onResume() {
        super.onResume()

        clearPizzaDados()

        if (findViewById<BottomNavigationView>(R.id.nav_view) != null) {

            val layoutParams = findViewById<FrameLayout>(R.id.container).layoutParams

            // With no open account (number 0) the bar is hidden and the container fills the
            // screen; otherwise the bar is shown and setConta persists and displays the account.
            if (MainController.global_application.global_nr_conta == 0) {
                findViewById<BottomNavigationView>(R.id.nav_view).visibility = View.GONE
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                findViewById<BottomNavigationView>(R.id.nav_view).visibility =
                    View.VISIBLE

                setConta()
            }
        }

        setInfTopMenu()
        // The tab switch runs 100 ms later on the main looper; "categorias" and "favoritos" pick
        // those tabs, and any other non-empty value picks home.
        Handler().postDelayed({
            if (MainController.global_application.global_in_bottom_bar.isNotEmpty()) {
                when (MainController.global_application.global_in_bottom_bar) {
                    "categorias" -> findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(
                        R.id.navigation_categorias
                    )
                    "favoritos" -> findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(
                        R.id.navigation_favorite
                    )
                    else -> {
                        findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(
                            R.id.navigation_home
                        )
                    }
                }

                // The request is cleared after use so the next resume does not switch tabs again.
                MainController.global_application.global_in_bottom_bar = ""
            }

            // global_clear_local is a one-shot flag: fragmentMain clears its accounts once and the
            // flag is reset.
            if (MainController.global_clear_local) {
                fragmentMain.clearContaAll()
                MainController.global_clear_local = false
            }

        }, 100)

        // While a print is pending a non-cancellable spinner is shown, and a coroutine polls the
        // flag once a second.
        if (MainController.global_printer_wait) {

            log.sendLog("Printer::aguarde impressao")

            val dialog = SpotsDialog.Builder()
                .setContext(this)
                .setMessage("Aguarde a impressão...")
                .setTheme(R.style.custom_spots_dialog)
                .setCancelable(false)
                .build()

            try {
                dialog.show()
            } catch (e: Exception) {
                Toast.makeText(this, "Operação cancelada.", Toast.LENGTH_SHORT).show()
            }

            GlobalScope.launch {
                var i = 0
                // The loop ends when another part of the app clears the flag or after 60
                // one-second waits, about a minute, whichever comes first.
                while (MainController.global_printer_wait) {
                    delay(1000)
                    i += 1

                    if (i == 60) {
                        break
                    }
                }

                // The flag is forced to false after the loop, so a timed-out print is treated as
                // finished too.
                MainController.global_printer_wait = false
                log.sendLog("Printer::finalizou impressao")
                dialog.dismiss()
            }
        }

        val b = findViewById<Button>(R.id.buttonStartPrint)

        // The start-print button is visible only when a terminal id is set (above 0) and the
        // terminal's operation type is "E"; every other case hides it.
        if (MainController.global_application.global_terminal_id_071 > 0) {

            if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
                b.visibility = View.VISIBLE
            } else {
                b.visibility = View.GONE
            }

        } else {
            b.visibility = View.GONE
        }

        // A non-zero global_idDm006 means an order is still marked in use, so it is released in
        // the background and the result is only logged.
        if (MainController.global_application.global_idDm006 > 0) {
            GlobalScope.launch {
                Log.d("RELEASE", unlockOrder().result.toString())
            }
        }
    }

    /**
     * Posts IN_EM_USO "0" for the stored ID_DM006 to the fprg_BloqueiaConta endpoint of the
     * company's ID_DM000 and returns the server's result.
     */
    private fun unlockOrder(): ResultWebServer {
        try {
            val path = "${MainController.global_application.global_url}%22fprg_BloqueiaConta%22/${MainController.global_application.global_empresa!!.ID_DM000}"

            val json = """
            {
                "_parameters": [
                    {
                    "ID_DM006": ${MainController.global_application.global_idDm006},
                    "IN_EM_USO": "0"
                    }
                ]
            }"""

            // The id is zeroed before the post, so a failed request is not retried on the next
            // resume.
            MainController.global_application.global_idDm006 = 0
            return WebServer().post(path, json)
        }catch (e: Exception) {
            Log.e("UNLOCK ORDER", e.toString())
        }

        return ResultWebServer()
    }

    /**
     * The account item is shown only when an account is open, and its title follows the same three
     * cases as setInfTopMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.menu_main, menu)
        top_menu = menu

        if (MainController.global_application.global_nr_conta > 0 && top_menu != null) {
            top_menu!!.findItem(R.id.nr_conta_aberta).isVisible = true

            if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
                top_menu!!.findItem(R.id.nr_conta_aberta).title = "EVENTO"
            } else if (MainController.global_application.global_ds_local != "" && MainController.global_application.global_ds_local != MainController.global_application.global_nr_conta.toString()) {
                top_menu!!.findItem(R.id.nr_conta_aberta).title =
                    "CONTA: ${MainController.global_application.global_nr_conta}\nLOCAL: ${MainController.global_application.global_ds_local}"
            } else {
                top_menu!!.findItem(R.id.nr_conta_aberta).title =
                    "CONTA: ${MainController.global_application.global_nr_conta}"
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The account item only displays text, so a tap is consumed without any action.
            R.id.nr_conta_aberta -> {
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * The category list is filtered by the chosen department before the category fragment is shown
     * in place of the visible one.
     */
    fun goCategoriasFragment(idDepartamento: Int) {

        fragmentCategory.makeListByDepartamento(idDepartamento)

        supportFragmentManager
            .beginTransaction()
            .hide(getFragmentVisible())
            .show(fragmentCategory)
            .commit()
    }

    /**
     * Back does not simply close the screen: after confirmation the accounts are cleared and
     * LoginActivity is started; this activity itself is not finished here.
     */
    override fun onBackPressed() {

        val builder = AlertDialog.Builder(this)

        builder.setTitle("Sair")
        builder.setMessage("Deseja sair deste atendente? ")

        builder.setPositiveButton("Confirmar") { dialog, _ ->
            clearContas()
            startActivity(Intent(this, LoginActivity::class.java))
            dialog.dismiss()
        }
        builder.setNeutralButton("Cancelar") { _, _ ->
            Toast.makeText(this, "Operação cancelada.", Toast.LENGTH_SHORT).show()
        }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()

    }

    /**
     * Returns the simple class name of the last visible fragment in the manager's list, or "-"
     * when none is visible.
     */
    private fun getFragmentTagVisible(): String {
        var tag = "-"

        val fragments: List<Fragment> = supportFragmentManager.fragments

        fragments.forEach { fragment ->
            if (fragment.isVisible) {
                tag = fragment.javaClass.simpleName
            }
        }

        return tag
    }

    /**
     * Returns the last visible fragment, falling back to a new MainFragment instance that was
     * never added when none is visible.
     */
    private fun getFragmentVisible(): Fragment {
        var fragment: Fragment = MainFragment()

        val fragments: List<Fragment> = supportFragmentManager.fragments

        fragments.forEach {
            if (it.isVisible) {
                fragment = it
            }
        }

        return fragment
    }

    /**
     * hasDepartamento is called before IN_DEPTO_NO_APP is read; when departments are on, the
     * category fragment keeps its tab selected, home is left alone, and anything else goes back to
     * home.
     */
    private fun applyNaviBottomOnChangeFragment() {

        val nameFragment: String = getFragmentTagVisible()

        hasDepartamento()
        if (MainController.global_application.global_parametros!!.IN_DEPTO_NO_APP == "S") {
            when (nameFragment) {
                "CategoryFragment" -> {
                    findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(
                        R.id.navigation_categorias
                    )
                }
                "MainFragment" -> {
                }
                else -> {
                    findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(
                        R.id.navigation_home
                    )
                }

            }
        } else {
            when (nameFragment) {
                "MainFragment" -> {
                }
                else -> {
                    findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(
                        R.id.navigation_home
                    )
                }

            }
        }

    }

    /**
     * On the home fragment a non-empty cart asks before leaving and an empty one finishes; on any
     * other fragment the bar selection is brought in line with the visible fragment.
     */
    private fun tellFragments() {
        when (getFragmentTagVisible()) {
            "MainFragment" -> {
                if (MainController.global_carrinho?.contas != null && (MainController.global_carrinho?.contas?.size!! > 0)) {

                    AndroidUtils().alertDialog(this, "Carrinho", "Você possuí itens no carrinho, \n Deseja continuar?", TAG_CARRINHO_NOT_EMPTY,
                        ::removeAllItemsCart, ::dismiss)

                } else {
                    finish()
                }
            }
            else -> {
                applyNaviBottomOnChangeFragment()
            }
        }
    }

    /**
     * super.finish is called after clearContas, so the cart is emptied before the activity closes.
     */
    private fun removeAllItemsCart() {

        clearContas()
        super.finish()

    }

    /**
     * Selecting the item goes through the navigation listener, which decides between departments
     * and categories.
     */
    private fun goCategoriasFragment() {

        findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(R.id.navigation_categorias)
    }

    private fun goFavoritosFragment() {

        findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(R.id.navigation_favorite)
    }

    /**
     * Asks to confirm that the account number belongs to nm_pessoa; confirming runs makeConta and
     * declining runs dismissConta.
     */
    fun alertMsg(nm_pessoa: String) {

        AndroidUtils().alertDialog(this, "Verificação", "Esse número de  conta pertence a: $nm_pessoa. \n Deseja continuar?", TAG_SET_CONTA, ::makeConta, ::dismissConta)
    }

    /**
     * Does nothing until the menu exists; with no open account the item is hidden and its title
     * emptied.
     */
    private fun setInfTopMenu() {

        if (MainController.global_application.global_nr_conta > 0) {

            if (top_menu != null) {
                top_menu!!.findItem(R.id.nr_conta_aberta).isVisible = true

                if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E") {
                    top_menu!!.findItem(R.id.nr_conta_aberta).title = "EVENTO"
                } else if (MainController.global_application.global_ds_local != "" && MainController.global_application.global_ds_local != MainController.global_application.global_nr_conta.toString()) {
                    top_menu!!.findItem(R.id.nr_conta_aberta).title =
                        "CONTA: ${MainController.global_application.global_nr_conta}\nLOCAL: ${MainController.global_application.global_ds_local}"
                } else {
                    top_menu!!.findItem(R.id.nr_conta_aberta).title =
                        "CONTA: ${MainController.global_application.global_nr_conta}"
                }
            }

        } else {
            if (top_menu != null) {
                top_menu!!.findItem(R.id.nr_conta_aberta).isVisible = false
                top_menu!!.findItem(R.id.nr_conta_aberta).title = ""
            }
        }

    }

    /**
     * Commits the confirmed account and then moves to the tab chosen by goToNavBar.
     */
    private fun makeConta() {
        setConta()
        goToNavBar()
    }

    /**
     * Favourites are opened only when they exist and IN_FAVORITO_TOUCH is "S"; otherwise the
     * categories tab is opened.
     */
    fun goToNavBar() {

        if ((hasFavoritos()) && (MainController.global_application.global_parametros!!.IN_FAVORITO_TOUCH == "S")) {
            goFavoritosFragment()
        } else {
            goCategoriasFragment()
        }
    }

    /**
     * Saves the account data through MainController, shows the bar, refreshes the top menu and
     * asks fragmentMain to clear its account info.
     */
    fun setConta() {

        MainController.saveDataConta(selfContext)
        if (findViewById<View>(R.id.nav_view) != null) {
            findViewById<View>(R.id.nav_view).visibility = View.VISIBLE
        }

        setInfTopMenu()

        fragmentMain.clearContaInf()
    }


    /**
     * Resets the account number, local, client and current account in memory and stores NR_CONTA
     * "0" and DS_CONTA "" through MainController.
     */
    private fun dismissConta() {

        MainController.global_application.global_nr_conta = 0
        MainController.global_application.global_ds_local = ""
        MainController.global_application.global_id_cliente = 0
        MainController.global_application.global_current_conta = CurrentConta()

        MainController.setApplicationJson(selfContext, "0", "NR_CONTA")
        MainController.setApplicationJson(selfContext, "", "DS_CONTA")
    }

    /**
     * No-op callback passed to the dialogs for the choice that should leave state unchanged.
     */
    fun dismiss() {
    }

    /**
     * Each branch hides the visible fragment and shows the chosen one in one transaction; true
     * marks the item as selected, while false is returned when the container is missing or the id
     * is not handled.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener {

        if (findViewById<FrameLayout>(R.id.container) != null) {
            when (it.itemId) {

                R.id.navigation_home -> {

                    supportFragmentManager
                        .beginTransaction()
                        .hide(getFragmentVisible())
                        .show(fragmentMain)
                        .commit()

                    return@OnNavigationItemSelectedListener true
                }

                R.id.navigation_categorias -> {
                    hasDepartamento()
                    // IN_DEPTO_NO_APP "S" routes this tab to the department list, and any other
                    // value goes straight to categories.
                    if (MainController.global_application.global_parametros!!.IN_DEPTO_NO_APP == "S") {
                        supportFragmentManager
                            .beginTransaction()
                            .hide(getFragmentVisible())
                            .show(fragmentDepartamento)
                            .commit()
                    } else {

                        supportFragmentManager
                            .beginTransaction()
                            .hide(getFragmentVisible())
                            .show(fragmentCategory)
                            .commit()
                    }

                    // The cart button is hidden only when the cart has no accounts (or no cart yet).
                    if (MainController.global_carrinho?.contas == null ||
                        (MainController.global_carrinho?.contas?.size == 0)) {

                            if (findViewById<FloatingActionButton>(R.id.floatingActionButtonCarrinho) != null) {
                                findViewById<FloatingActionButton>(R.id.floatingActionButtonCarrinho).visibility = View.GONE
                            }
                    }

                    return@OnNavigationItemSelectedListener true
                }

                R.id.navigation_favorite -> {

                    supportFragmentManager
                        .beginTransaction()
                        .hide(getFragmentVisible())
                        .show(fragmentFavoritos)
                        .commit()

                    // The favourites fragment's text view is cleared each time the tab is opened.
                    fragmentFavoritos.clearTextView()

                    return@OnNavigationItemSelectedListener true
                }
            }
            return@OnNavigationItemSelectedListener false


        } else {
            return@OnNavigationItemSelectedListener false
        }

    }
}
