/*
 * Lists the products marked as favorites and lets the user search by typing or by voice. A
 * non-empty search runs over all products, not just favorites. Three lists are kept: listProdutos
 * holds the favorites, listAllProdutos holds every product, and listAdapterProdutos holds what is
 * currently shown. filterItens runs on every text change and chooses between them. It then
 * rebuilds the adapter and toggles the "no records" message. Tapping a product opens
 * ProdutosActivity with that product, and a voice result comes back through onActivityResult with
 * request code 1.
 */
package br.com.telsalix.sgbr3.fragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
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
import br.com.telsalix.sgbr3.activity.MainActivity
import br.com.telsalix.sgbr3.activity.ProdutosActivity
import br.com.telsalix.sgbr3.adapter.ProdutosAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Produto
import br.com.telsalix.sgbr3.utils.AndroidUtils
import java.io.Serializable

class FavoritosFragment : BaseFragment() {

    /**
     * Points either at the favorites list itself or at a filtered subset of all products,
     * depending on the search text.
     */
    private var listAdapterProdutos: ArrayList<Produto> = ArrayList()
    private var listProdutos: ArrayList<Produto> = ArrayList()
    private var listAllProdutos: ArrayList<Produto> = ArrayList()
    private lateinit var mainContext: MainActivity
    private var mainView: View? = null
    /**
     * Holds the last recognized speech text; it is reset to empty on every activity result, even
     * one that is not a voice result.
     */
    private var resultVoice: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the host is not a MainActivity; it is set in onCreate so it is ready before
        // the listeners in onActivityCreated use it.
        mainContext = context as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        mainView = inflater.inflate(R.layout.fragment_favoritos, container, false)

        return mainView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        val btnTypeCampoProduto = mainView!!.findViewById<Button>(R.id.btn_type_campo_produto)
        btnTypeCampoProduto.setOnClickListener {

            val editText = requireView().findViewById<EditText>(R.id.text_search_itemFavorito)

            mainContext.setTypeCampo(editText, btnTypeCampoProduto)

        }


        // Enter only closes the keyboard and consumes the key-down event; filtering already
        // happens through the text watcher below.
        requireView().findViewById<EditText>(R.id.text_search_itemFavorito).setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {

                mainContext.closeKeyboard()

                true
            } else false
        }


        requireView().findViewById<EditText>(R.id.text_search_itemFavorito).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {

                // Runs on every edit, so each keystroke rebuilds the adapter.
                filterItens()

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        listProdutos = getProdutos()
        // The adapter starts on the same list object as the favorites.
        listAdapterProdutos = listProdutos
        listAllProdutos = getAllProdutos()

        // Only the no-favorites case is handled here; otherwise the message keeps its layout
        // default until filterItens runs.
        if(listProdutos.isEmpty()){
            requireView().findViewById<TextView>(R.id.text_not_produtos).text = "Registros não encontrados."
            requireView().findViewById<TextView>(R.id.text_not_produtos).visibility = View.VISIBLE
        }

        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview_favoritos).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerview_favoritos).adapter = ProdutosAdapter(listAdapterProdutos) {
            onClickProduto(it)
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        resultVoice = ""

        // The speech results extra is a list of candidates and only the first is used; this throws
        // if data is null or the list is empty. setText also fires the text watcher.
        if (resultCode == RESULT_OK && requestCode == 1) {
            val thingsYouSaid = data!!.getStringArrayListExtra("android.speech.extra.RESULTS")
            requireView().findViewById<EditText>(R.id.text_search_itemFavorito).setText(thingsYouSaid!![0])
            resultVoice = thingsYouSaid[0]

            filterItens()
        }

    }

    private fun filterItens() {

        val filter : String = requireView().findViewById<EditText>(R.id.text_search_itemFavorito).text.toString()

        // Example: filter "12" matches a product with CD_ITEM 12, and any product whose DS_ITEM
        // contains "12" ignoring case. Filter "1" does not match code 12 unless the name contains
        // "1". An empty filter goes back to the favorites.
        if (filter.isNotEmpty()) {
            listAllProdutos = getAllProdutos()
            listAdapterProdutos = listAllProdutos.filter { p-> p.DS_ITEM.lowercase().contains(filter.lowercase()) || p.CD_ITEM.toString() == filter } as ArrayList<Produto>
        }else{
            listProdutos = getProdutos()
            listAdapterProdutos = listProdutos
        }


        // Keeps the "no records" message in step with whatever list is now shown.
        if (listAdapterProdutos.isEmpty()) {

            requireView().findViewById<TextView>(R.id.text_not_produtos).text = "Registros não encontrados."
            requireView().findViewById<TextView>(R.id.text_not_produtos).visibility = View.VISIBLE

        } else {
            requireView().findViewById<TextView>(R.id.text_not_produtos).text = ""
            requireView().findViewById<TextView>(R.id.text_not_produtos).visibility = View.GONE
        }
        // A new adapter is created on each call instead of updating the existing one.
        mainView!!.findViewById<RecyclerView>(R.id.recyclerview_favoritos).adapter =  ProdutosAdapter(listAdapterProdutos) {
            onClickProduto(it)
        }
    }

    private fun getProdutos(): ArrayList<Produto> {

        // Any exception while filtering is shown in an alert dialog, and the method falls through
        // to return an empty list.
        try {
            if (MainController.global_application.global_produtos != null &&
                    MainController.global_application.global_produtos!!.size > 0) {

                // A product counts as a favorite only when IN_FAVORITO is exactly "S".
                return MainController.global_application.global_produtos!!.filter { it.IN_FAVORITO == "S" }
                        as ArrayList<Produto>
            }
        } catch (ex: Exception) {
            AndroidUtils().alertDialog(mainContext,"Favoritos", "Erro ao obter itens favoritos: " + ex.message, "")
        }

        return ArrayList()
    }

    private fun getAllProdutos(): ArrayList<Produto> {

        if (MainController.global_application.global_produtos != null &&
                MainController.global_application.global_produtos!!.size > 0) {

            // Returns MainController's own list rather than a copy.
            return MainController.global_application.global_produtos!!
        }

        return ArrayList()
    }

    private fun onClickProduto(produtoParam: Produto) {

        // Looks the tapped product up again by ID_DM004 in the global list and uses the first
        // match; this throws if global_produtos is null.
        var produtos : ArrayList<Produto> = MainController.global_application.global_produtos!!.filter { it.ID_DM004 == produtoParam.ID_DM004 } as ArrayList<Produto>

        if (produtos.isNotEmpty()) {

            val produtoIntent = Intent(activity, ProdutosActivity::class.java)
            produtoIntent.putExtra("ID_DM003", produtos[0].ID_DM003)
            produtoIntent.putExtra("produto", produtos[0] as Serializable)
            // Sent as "S" for every tap from this screen, whichever list the item came from.
            produtoIntent.putExtra("in_favorito", "S")

            // Clearing the search fires the text watcher, so the list returns to favorites before
            // ProdutosActivity opens.
            mainView!!.findViewById<TextView>(R.id.text_search_itemFavorito).setText("")

            startActivity(produtoIntent)
        }
    }

    /**
     * Resets the search field and reapplies the filter. The setText already triggers filterItens
     * through the watcher, so the list is filtered twice.
     */
    fun clearTextView() {
        mainView!!.findViewById<TextView>(R.id.text_search_itemFavorito).setText("")
        filterItens()
    }
}
