/*
 * Shows product groups in a grid sized to the screen and turns a typed or scanned code into a
 * product screen. The view is inflated in onCreateView and wired in onActivityCreated. The scan
 * button, the search field's Enter key and onActivityResult all lead to findProduct, which either
 * opens ProdutosActivity for the first matching product or falls back to
 * redirectToProdutosFragment. The column count comes from GridLayoutCalcColumn, and after a
 * rotation the layout manager and the single spacing decoration in itemDecoration are rebuilt.
 * Subclasses supply the groups through getGrupos.
 */
package br.com.telsalix.sgbr3.fragment

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.activity.BaseActivity
import br.com.telsalix.sgbr3.activity.MainActivity
import br.com.telsalix.sgbr3.activity.ProdutosActivity
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.conf.GridItemDecoration
import br.com.telsalix.sgbr3.model.Grupo
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.GridLayoutCalcColumn
import com.example.parsaniahardik.kotlin_scanxing.ScanActivity
import java.io.Serializable

const val SIZE_SPACING = 10
/**
 * Target cell width handed to GridLayoutCalcColumn to work out how many columns fit.
 */
const val SIZE_COLUMN = 180F

open class BaseCategoryFragment : BaseFragment() {
    protected var main_view: View? = null
    /**
     * Set in onCreateView; the cast throws unless the host activity is a MainActivity. Used as the
     * owner of the not-found dialog.
     */
    lateinit var self_context: MainActivity
    /**
     * True only when the last configuration change reported portrait or landscape, which is the
     * only case in which the grid is rebuilt.
     */
    var displayChangedFrag = false
    /**
     * The one spacing decoration currently on the grid, kept so it can be removed before a
     * replacement is added.
     */
    private var itemDecoration: GridItemDecoration? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        self_context = (activity as MainActivity)
        main_view = inflater.inflate(R.layout.fragment_category, container, false)
        return main_view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val context = this
        // Clears the search field before scanning so the scanned code replaces any old text;
        // request code 2 is the one onActivityResult checks.
        main_view!!.findViewById<ImageButton>(R.id.imgbuttonRead2).setOnClickListener {
            view!!.findViewById<EditText>(R.id.text_busca_item).setText("")
            startActivityForResult(Intent(context.context, ScanActivity::class.java), 2)
        }

        // Enter on key down hides the keyboard and runs the search. Returning true consumes the
        // event, and other keys fall through to the field.
        view!!.findViewById<EditText>(R.id.text_busca_item).setOnKeyListener(View.OnKeyListener {view, keyCode, keyEvent->
            if (keyEvent.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                (context.context as BaseActivity).closeKeyboard()
                findProduct()

                return@OnKeyListener true
            }
            false
        })


        // The scan button is made visible only when the parameter is "S"; otherwise it keeps its
        // layout visibility. global_parametros must already be loaded here or the !! throws.
        if( MainController.global_application.global_parametros!!.IN_EXIBE_CAMERA_APP == "S" )
            main_view!!.findViewById<ImageButton>(R.id.imgbuttonRead2).visibility = View.VISIBLE

        val mNoOfColumns = GridLayoutCalcColumn.calculateNoOfColumns(requireContext(), SIZE_COLUMN)

        val mLayoutManager = GridLayoutManager(this.context, mNoOfColumns);
        view!!.findViewById<RecyclerView>(R.id.recyclerview_categorias).layoutManager = mLayoutManager

        // Runs before any decoration exists, so the removal inside invalidateRecycleFrag fails on
        // the null field and is swallowed; only the invalidation takes effect.
        invalidateRecycleFrag()
        this.itemDecoration = GridItemDecoration(SIZE_SPACING, mNoOfColumns)
        view!!.findViewById<RecyclerView>(R.id.recyclerview_categorias).addItemDecoration(this.itemDecoration!!)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        this.displayChangedFrag = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) || (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)

        if (this.displayChangedFrag) {
            val mNoOfColumns = GridLayoutCalcColumn.calculateNoOfColumns(requireContext(), SIZE_COLUMN)

            // The old decoration must go before makeDecoration adds the new one, or both spacings
            // apply.
            invalidateRecycleFrag()
            makeDecoration(mNoOfColumns)
        }
    }

    /**
     * Invalidates the decorations and redraws, then removes itemDecoration. Every exception is
     * caught and ignored, so calling this with no view or no decoration does nothing harmful.
     */
    fun invalidateRecycleFrag() {
        try {
            view!!.findViewById<RecyclerView>(R.id.recyclerview_categorias).invalidateItemDecorations()
            view!!.findViewById<RecyclerView>(R.id.recyclerview_categorias).invalidate()
            view!!.findViewById<RecyclerView>(R.id.recyclerview_categorias).removeItemDecoration(this.itemDecoration!!)
        } catch (exception : Exception) {}
    }

    /**
     * Builds a new decoration and layout manager for the given column count and attaches both.
     * Callers run invalidateRecycleFrag first so that only one decoration stays active. Errors are
     * swallowed.
     */
    fun makeDecoration(mNoOfColumns : Int) {
        try {
            // define recyclerview type
            this.itemDecoration = GridItemDecoration(SIZE_SPACING, mNoOfColumns)

            var mLayoutManager = GridLayoutManager(context, mNoOfColumns)
            view!!.findViewById<RecyclerView>(R.id.recyclerview_categorias).layoutManager = mLayoutManager // set LayoutManager to RecyclerView
            view!!.findViewById<RecyclerView>(R.id.recyclerview_categorias).addItemDecoration(this.itemDecoration!!)
        } catch (exception : Exception) {
        }
    }

    protected open fun getGrupos(): ArrayList<Grupo> {
        return arrayListOf()
    }

    /**
     * Clears the bottom bar flag, then opens ProdutosActivity for the tapped group's ID_DM003.
     */
    protected open fun onClickGrupo(grupo: Grupo) {
        MainController.global_application.global_in_bottom_bar = ""

        val intent = Intent(this.activity, ProdutosActivity::class.java)
        intent.putExtra("ID_DM003", grupo.ID_DM003)
        startActivity(intent)
    }

    /**
     * Only an OK result for request 2 fills the search field with the "result" extra and searches.
     * A cancelled scan is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("scan", resultCode.toString());
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                main_view!!.findViewById<EditText>(R.id.text_busca_item).setText(data!!.getStringExtra("result"))
                this.findProduct()
            }
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            Log.d("scan", "No there's no result: $resultCode")
        }
    }

    /**
     * Empty or non-numeric text, an empty product list, or no match all lead to
     * redirectToProdutosFragment. A product matches when its CD_BARRA equals the text or its
     * CD_ITEM equals the text read as a number. When global_ambiente is positive, its ID_DM070
     * must also equal that value or be 0. The first match is opened with its group, the product
     * and codeValue.
     */
    private fun findProduct() {
        val global_ambiente = MainController.global_application.global_ambiente

        var foundText = view!!.findViewById<EditText>(R.id.text_busca_item).text.toString()
        var codeValue = 0

        if (foundText.isNotEmpty()  && foundText.all { Character.isDigit(it) }) {
            if( MainController.global_application.global_produtos != null && MainController.global_application.global_produtos!!.size > 0 ) {
                // 13-digit codes starting with 2 carry the item code in 0..7 and a value in 7..12
                if (foundText.length == 13 && foundText.first().digitToInt() == 2) {
                    // For example, 2123456012345 gives codeValue 1234, taken from positions 7 to
                    // 11, and a lookup text of 2123456. The last digit is not used.
                    codeValue = foundText.substring(7, 12).toInt()
                    foundText = foundText.substring(0, 7)
                }

                // toLongOrNull returns null for digit strings too long for a Long, so such text
                // can only match by CD_BARRA.
                var filteredProducts = MainController.global_application.global_produtos!!.filter {
                    (it.CD_BARRA == foundText || foundText.toLongOrNull()?.let { code -> it.CD_ITEM == code } == true) &&
                        (global_ambiente <= 0 || it.ID_DM070 == global_ambiente || it.ID_DM070 == 0)
                }

                if (filteredProducts.isNotEmpty()) {
                    val intent = Intent(this.activity, ProdutosActivity::class.java)
                    intent.putExtra("ID_DM003", filteredProducts[0].ID_DM003)
                    intent.putExtra("produto", filteredProducts[0] as Serializable)
                    intent.putExtra("codeValue", codeValue)
                    startActivity(intent)
                } else {
                    if (global_ambiente > 0) {
                        filteredProducts = filteredProducts.filter {
                            (it.ID_DM070 == global_ambiente || it.ID_DM070 == 0)
                        }
                    }

                    if (filteredProducts.isNotEmpty()) {
                        val intent = Intent(this.activity, ProdutosActivity::class.java)
                        intent.putExtra("ID_DM003", filteredProducts[0].ID_DM003)
                        intent.putExtra("produto", filteredProducts[0] as Serializable)
                        intent.putExtra("codeValue", codeValue)
                        startActivity(intent)
                    } else {
                        redirectToProdutosFragment()
                    }
                }
            } else {
                redirectToProdutosFragment()
            }
        } else {
            redirectToProdutosFragment()
        }


    }

    /**
     * Reads the text before clearing the field and passes it to ProdutosActivity as searchText. It
     * then shows a not-found dialog over the host activity.
     */
    private fun redirectToProdutosFragment() {
        val intent = Intent(this.activity, ProdutosActivity::class.java)
        val searchText = view!!.findViewById<EditText>(R.id.text_busca_item).text.toString()
        view!!.findViewById<EditText>(R.id.text_busca_item).setText("")

        intent.putExtra("searchText", searchText)
        startActivity(intent)

        AndroidUtils().alertDialog(self_context, "Item", "Item não encontrado ou entrada inválida.", "", fun () { })
    }

}
