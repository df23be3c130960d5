/*
 * Shows one product received in the launching Intent under "PRODUTO": its name, price, code and an
 * editable quantity, plus a RecyclerView of complements from the same group. onCreate must set
 * produto before anything else, because the labels, the complement filter and the adapter all read
 * it. The adapter gets two lambdas that send row taps to onClickItem and onClickAddRemove. Those
 * methods change list_complementos in place and then refresh the adapter. setQtdItem and
 * remQtdItem step the quantity text and keep qtd_produto in step, and flags from MainController
 * decide which optional views appear.
 */
package br.com.telsalix.sgbr3.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Complementos
import br.com.telsalix.sgbr3.model.Produto
import br.com.privetix.adapter.ProdutoDetalhesAdapter
import java.text.DecimalFormat

@Suppress("UNREACHABLE_CODE")
class ProdutoDetalhesActivity: AppCompatActivity()
{
    /**
     * Filled once in onCreate. The adapter holds this same list, so the in-place row edits made by
     * the click handlers show up after notifyDataSetChanged.
     */
    var list_complementos: ArrayList<Complementos>? = null
    var produto: Produto? = null
    /**
     * Starts as "1". After setQtdItem or remQtdItem runs, it holds Float.toString output such as
     * "3.0", not the whole-number text shown on screen.
     */
    var qtd_produto: String = "1"

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(br.com.telsalix.sgbr3.R.layout.activity_produto_detalhes)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        Log.e("Produto Detalhes Activity", "36")
        // When the extras or the "PRODUTO" entry are missing, produto stays null and the produto!!
        // on the next statement throws.
        if (intent.extras != null && intent.extras!!.getSerializable("PRODUTO") != null)
        {
            produto = intent.extras!!.getSerializable("PRODUTO") as Produto
            supportActionBar?.title = produto!!.DS_ITEM
        }
        val ds_item = produto!!.DS_ITEM
        findViewById<TextView>(br.com.telsalix.sgbr3.R.id.text_ds_item_detalhes).text = ds_item
        findViewById<TextView>(R.id.text_qtd_item_detalhes).text = qtd_produto
        // The pattern always prints two decimals and uses the default locale's symbols. The
        // integer part is optional, so 0.5 prints as ".50" with no leading zero.
        findViewById<TextView>(R.id.text_vl_venda_detalhes).text = "R$ " + DecimalFormat("#,###.00").format(produto!!.VL_VENDA)
        findViewById<TextView>(br.com.telsalix.sgbr3.R.id.text_id_produto_detalhes).text = produto!!.CD_ITEM.toString()

        // Must come after produto is set, because the filter compares each complement's ID_DM004
        // against produto!!.ID_DM004.
        list_complementos = getComplementosProduto()

        findViewById<RecyclerView>(br.com.telsalix.sgbr3.R.id.recyclerview_complementos).apply {
            layoutManager = LinearLayoutManager(this@ProdutoDetalhesActivity)
        }

        findViewById<RecyclerView>(br.com.telsalix.sgbr3.R.id.recyclerview_complementos).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        findViewById<RecyclerView>(br.com.telsalix.sgbr3.R.id.recyclerview_complementos).apply {
            // The third value of the first lambda is passed to onClickItem as remove. The third
            // value of the second lambda is passed to onClickAddRemove as its decrement flag.
            adapter = ProdutoDetalhesAdapter(list_complementos!!, this@ProdutoDetalhesActivity,
                { complementos, row, remove -> onClickItem(complementos, row, remove) }
                , {complementos, row, qtd -> onClickAddRemove(complementos, row, qtd)})
        }

        // A parameter value of "S" reveals the free-text observation field and its label.
        if (MainController.global_application.global_parametros!!.IN_UTILIZA_COMP_LIVRE == "S")
        {
            findViewById<EditText>(R.id.text_obs_complementos).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_complementos).visibility = View.VISIBLE
        }

        if(MainController.global_application.global_parametros!!.IN_ACUMULA_PEDIDO_IMPRESSAO == "S")
            findViewById<ImageButton>(br.com.telsalix.sgbr3.R.id.imagebutton_new_account).visibility = View.VISIBLE

        // The complements label also appears whenever this product has at least one complement,
        // even when the flag above is off.
        if(list_complementos!!.size > 0) findViewById<TextView>(R.id.text_complementos).visibility = View.VISIBLE

        findViewById<ImageButton>(br.com.telsalix.sgbr3.R.id.imagebutton_add_cart_return).setOnClickListener()
        {
            // Sets the global bottom-bar value to "categorias" before closing the screen.
            MainController.global_application.global_in_bottom_bar = "categorias"
            finish()
        }
        val activity = this
        findViewById<ImageButton>(R.id.imagebutton_new_account).setOnClickListener()
        {
            // The finish is posted 100 ms ahead, so startActivity below is already called when
            // this activity closes.
            Handler().postDelayed({ activity.finish() }, 100)
            val it = Intent(activity, MainActivity::class.java)
            activity.startActivity(it)
        }
    }

    /**
     * Adds one to the typed quantity. Empty or blank text resets it to 1 and does not add.
     * Example: "2" gives qtd_dec 3.0, so the field shows "3" and qtd_produto becomes "3.0".
     */
    fun setQtdItem(view: View)
    {
        val qtd = findViewById<EditText>(R.id.text_qtd_item_detalhes).text.toString()
        val qtd_dec: Float
        if (qtd.trim() == "")
        {
            qtd_dec = 1f
            qtd_produto = "1"
        }
        else
        {
            // A comma is read as a decimal point, so "2,5" becomes 3.5. Text that is not numeric
            // counts as 0.
            qtd_dec = (qtd.replace(",", ".").toFloatOrNull() ?: 0f) + 1
            qtd_produto = qtd_dec.toString()
        }

        // Fractional display only when the typed text already had a decimal separator
        if ((qtd.contains(".") || qtd.contains(",")) && MainController.global_application.global_parametros!!.IN_UTILIZA_FRACAO == "S")
        {
            findViewById<EditText>(R.id.text_qtd_item_detalhes).setText(qtd_dec.toString())
        }
        else
        {
            // toInt drops the fraction, so a whole "2" shows
            // "3", but qtd_produto holds "3.0".
            val qtd_conv: Int = qtd_dec.toInt()
            findViewById<EditText>(R.id.text_qtd_item_detalhes).setText(qtd_conv.toString())
        }
    }

    /**
     * Subtracts one only while the value is above 1, so "1" stays 1. Text that is not numeric
     * becomes 1. Example: "3" gives 2.0, so the field shows "2".
     */
    fun remQtdItem(view: View)
    {
        val qtd = findViewById<EditText>(R.id.text_qtd_item_detalhes).text.toString()
        var qtd_dec: Float
        if (qtd.trim() == "")
        {
            qtd_produto = "1"
            qtd_dec = 1f
        }
        else
        {
            qtd_dec = qtd.replace(",", ".").toFloatOrNull() ?: 1f
            if (qtd_dec > 1)
                qtd_dec -= 1
            qtd_produto = qtd_dec.toString()
        }

        // Fractional display only when the typed text already had a decimal separator
        if ((qtd.contains(".") || qtd.contains(",")) && MainController.global_application.global_parametros!!.IN_UTILIZA_FRACAO == "S")
        {
            findViewById<EditText>(R.id.text_qtd_item_detalhes).setText(qtd_dec.toString())
        }
        else
        {
            // The shown value is raised to at least 1. For typed "0", qtd_dec stays 0 and
            // qtd_produto is "0.0", yet the field shows "1".
            val qtd_conv: Int = (if (qtd_dec < 1) 1f else qtd_dec).toInt()
            findViewById<EditText>(R.id.text_qtd_item_detalhes).setText(qtd_conv.toString())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        menuInflater.inflate(br.com.telsalix.sgbr3.R.menu.menu_main, menu)
        return true
    }

    /**
     * The action-bar Up arrow behaves like the back button, and every other item goes to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        return when (item.itemId)
        {
            android.R.id.home ->
            {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * When the global list is null or empty, an empty list comes back. The adapter then shows no
     * rows, and the label depends only on the free-text flag.
     */
    private fun getComplementosProduto(): ArrayList<Complementos>
    {
        if (MainController.global_application.global_complementos != null &&
            MainController.global_application.global_complementos!!.size > 0)
        {
            // Copies of the complements belonging to this product's group
            return MainController.global_application.global_complementos!!
                .filter { it.ID_DM004 == produto!!.ID_DM004 }
                .map { it.copy() } as ArrayList<Complementos>
        }
        else return arrayListOf()
    }

    /**
     * Toggles IS_CHECK on the tapped row. Checking sets its qtd to 1 and unchecking sets it to 0,
     * then the whole list is redrawn. The CheckBox is found through the activity's view tree, not
     * through the tapped row.
     */
    private fun onClickItem(complementos: Complementos, row: Int, remove: Boolean = false)
    {
        var qtd = 1
        if (list_complementos!![row].IS_CHECK == true)
        {
            qtd = 0
            list_complementos!![row].IS_CHECK = false
            findViewById<CheckBox>(R.id.complemento_checkbox).isChecked = false
        }
        else
        {
            list_complementos!![row].IS_CHECK = true
            findViewById<CheckBox>(R.id.complemento_checkbox).isChecked = true
        }
        list_complementos!![row].qtd = qtd
        findViewById<RecyclerView>(R.id.recyclerview_complementos).adapter!!.notifyDataSetChanged()
    }

    /**
     * A true flag subtracts one from the row's qtd but stops at 0, so a row at 0 stays 0. A false
     * flag adds one with no upper bound.
     */
    private fun onClickAddRemove(complementos: Complementos, row: Int, qtd: Boolean = false)
    {
        if (qtd == true)
        {
            if (list_complementos!![row].qtd - 1 >= 0)
                list_complementos!![row].qtd -= 1
        }
        else list_complementos!![row].qtd += 1
        findViewById<RecyclerView>(R.id.recyclerview_complementos).adapter!!.notifyDataSetChanged()
    }
}
