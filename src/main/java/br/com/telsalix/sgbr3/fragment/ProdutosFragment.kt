/*
 * Lists the products of one group and lets the user search them by typing or by voice. onCreate
 * reads the group id, and onActivityCreated loads the group list and the full list, applies an
 * optional starting search text, wires the search field and installs the adapter. Each text change
 * runs filterItens, which searches every loaded product by name or exact code, or falls back to
 * the group list when empty; updateRecyclerView then swaps the adapter's list and toggles the
 * empty message. Tapping a product hands it to the activity's flavor screen or detail screen.
 */
package br.com.telsalix.sgbr3.fragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.activity.ProdutosActivity
import br.com.telsalix.sgbr3.adapter.ProdutosAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Produto
import java.util.Locale

class ProdutosFragment : BaseFragment() {

    private var mainView: View? = null
    /**
     * The rows currently shown: the group list, or the search result while text is typed.
     */
    private var listProdutos: ArrayList<Produto>? = null
    /**
     * The global product list itself, not a copy; searches run over it regardless of group or
     * environment.
     */
    private var listAllProdutos: ArrayList<Produto>? = null
    private var mainContext: ProdutosActivity? = null
    /**
     * Group id from the "ID_DM003" argument, or 0 without arguments.
     */
    private var idGrupo = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The host must be ProdutosActivity; the cast throws otherwise.
        mainContext = context as ProdutosActivity

        if (arguments != null) {
            idGrupo = requireArguments().getInt("ID_DM003")
        }
    }

    override fun onResume() {
        super.onResume()

        mainContext!!.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mainContext!!.supportActionBar?.title = "Produtos"
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        mainView = inflater.inflate(R.layout.fragment_produtos, container, false)
        val textSearchItem  = mainView!!.findViewById<View>(R.id.text_search_item) as TextView

        textSearchItem.text = ""


        return mainView

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The full list has to be set before filterItens can run with the starting search text.
        listAllProdutos = getAllProdutos()
        listProdutos = getProdutos()

        val searchText = arguments?.getString("searchText") ?: ""


        // A starting search text is written into the field and filtered right away; otherwise the
        // group list is shown.
        if (searchText.isNotEmpty()) {
            val textSearchItem = requireView().findViewById<EditText>(R.id.text_search_item)
            textSearchItem.setText(searchText)
            filterItens()
        } else {
            updateRecyclerView(listProdutos ?: emptyList())
        }

        // setupUI attaches its own click, key and text listeners and refreshes the adapter from
        // listProdutos.
        setupUI()

        val btnTypeCampoProduto   = mainView!!.findViewById<View>(R.id.btn_type_campo_produto)   as Button
        btnTypeCampoProduto.setOnClickListener {

            mainContext!!.setTypeCampo(requireView().findViewById<View>(R.id.text_search_item) as EditText, btnTypeCampoProduto)

        }

        val textSearchItem  = requireView().findViewById<View>(R.id.text_search_item)  as EditText

            textSearchItem.setOnKeyListener { _, keyCode, event ->
                if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    mainContext!!.closeKeyboard()
                    return@setOnKeyListener true
                }

                false
        }

        textSearchItem.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                filterItens()
            }

        })

        // With no starting search, the group list is rebuilt; after a search, the filtered result
        // is kept.
        if (searchText == "") {
            listProdutos = getProdutos()
        }

        listAllProdutos = getAllProdutos()

        if (listProdutos!!.isEmpty()) {
            requireView().findViewById<TextView>(R.id.text_not_produtos).text = "Registros não encontrados."
            requireView().findViewById<TextView>(R.id.text_not_produtos).visibility = View.VISIBLE
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerview_produtos).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Replaces the adapter set earlier with a new one over the current listProdutos, which is
        // the filtered result when a starting search was applied.
        requireView().findViewById<RecyclerView>(R.id.recyclerview_produtos).adapter       = ProdutosAdapter(listProdutos!!) {onClickProduto(it)}

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Takes the first recognized phrase as the search text and filters at once.
        if (resultCode == RESULT_OK && requestCode == 1) {
            val spokenText = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)!!
            requireView().findViewById<EditText>(R.id.text_search_item).setText(spokenText[0])
            filterItens()
        }
    }

    /**
     * The search is trimmed and lowercased. A product matches when its lowercased name contains it
     * or its code equals it exactly, so "12" matches code 12 by code but code 123 only through the
     * name. An empty search returns to the group list.
     */
    private fun filterItens() {
        val searchString = requireView().findViewById<EditText>(R.id.text_search_item).text.toString().trim().lowercase(Locale.getDefault())

        listProdutos = if (searchString.isNotEmpty()) {
            listAllProdutos?.filter { produto ->
                val ds_produto = produto.DS_ITEM.lowercase(Locale.getDefault())
                ds_produto.contains(searchString) || produto.CD_ITEM.toString() == searchString
            }?.let { ArrayList(it) }
        } else {
            getProdutos()
        }

        updateRecyclerView(listProdutos ?: emptyList())
    }

    /**
     * The adapter is created once; later calls swap its produtos list and redraw every row.
     */
    private fun updateRecyclerView(produtos: List<Produto>) {
        if (produtos.isEmpty()) {
            requireView().findViewById<TextView>(R.id.text_not_produtos).text = "Registros não encontrados."
            requireView().findViewById<TextView>(R.id.text_not_produtos).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.text_not_produtos).visibility = View.GONE
        }

        if (requireView().findViewById<RecyclerView>(R.id.recyclerview_produtos).adapter == null) {
            requireView().findViewById<RecyclerView>(R.id.recyclerview_produtos).adapter = ProdutosAdapter(produtos as ArrayList<Produto>, this::onClickProduto)
        } else {
            (requireView().findViewById<RecyclerView>(R.id.recyclerview_produtos).adapter as ProdutosAdapter).produtos = produtos as ArrayList<Produto>
            requireView().findViewById<RecyclerView>(R.id.recyclerview_produtos).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Keeps products of the current group. With environment 0 that is all of them; otherwise only
     * those of that environment or with ID_DM070 0, so environment 3 keeps products of 3 and 0 and
     * drops those of 5. It is empty when no products are loaded.
     */
    private fun getProdutos(): ArrayList<Produto> {
        val array: ArrayList<Produto> = if(MainController.global_application.global_produtos != null && MainController.global_application.global_produtos!!.size > 0) {
            // filtra por id grupo de produtos
            val filteredList = ArrayList<Produto>()
            val idAmbiente = MainController.global_application.global_ambiente

            if (idAmbiente == 0) {
                val idGrupoProdutos        = MainController.global_application.global_produtos!!.filter {produto -> produto.ID_DM003 == idGrupo}
                filteredList.addAll(idGrupoProdutos)
            } else {
                val produtosFilteredByIdGrupo = MainController.global_application.global_produtos!!.filter {produto -> produto.ID_DM003 == idGrupo}
                val produtosFilteredByIdAmbiente = produtosFilteredByIdGrupo.filter {produto -> produto.ID_DM070 == idAmbiente || produto.ID_DM070 == 0}
                filteredList.addAll(produtosFilteredByIdAmbiente)
            }

            filteredList
        } else {
            ArrayList()
        }

        return array
    }

    private fun getAllProdutos(): ArrayList<Produto> {
        // Requires the global product list to be loaded; the !! throws otherwise.
        val list = MainController.global_application.global_produtos!!

        return list
    }

    /**
     * Clears any pizza data before opening. A product with QT_SABOR above 0 opens the flavor
     * screen; any other opens the detail screen with barcode value 0, so its quantity starts at
     * "1".
     */
    fun onClickProduto(produto: Produto) {
        mainContext!!.clearPizzaDados()
        if(produto.QT_SABOR > 0) {
            mainContext!!.goPizzaDetalhes(produto)
        }else{
            mainContext!!.goProdutoDetalhes(produto, 0)
        }

    }

    private fun setupUI() {
        // Enter on the search field only closes the keyboard and consumes the key; filtering is
        // done by the text watcher.
        val btnTypeCampoProduto = mainView!!.findViewById<Button>(R.id.btn_type_campo_produto)
        btnTypeCampoProduto.setOnClickListener {
            mainContext!!.setTypeCampo(requireView().findViewById(R.id.text_search_item), btnTypeCampoProduto)
        }

        val textSearchItem = requireView().findViewById<EditText>(R.id.text_search_item)
        textSearchItem.setOnKeyListener { _, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                mainContext!!.closeKeyboard()
                return@setOnKeyListener true
            }
            false
        }

        textSearchItem.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                filterItens()
            }
        })

        updateRecyclerView(listProdutos ?: emptyList())
    }

    companion object {

        /**
         * Stores the group id and the starting search text that onCreate and onActivityCreated
         * read.
         */
        @JvmStatic
        fun newInstance(idGrupo: Int, searchText: String) =
            ProdutosFragment().apply {
                arguments = Bundle().apply {
                    putInt("ID_DM003", idGrupo)
                    putString("searchText", searchText)
                }
            }
    }

}
