/*
 * Drives a pizza-building screen: the user picks how many flavours the pizza has, fills each
 * flavour slot from a searchable list, and finishes by sending the product with its flavour shares
 * to the host ProdutosActivity. The product arrives as a serialized argument, while the selection
 * lives in MainController.global_application.global_sabor_data, so it outlives the fragment and is
 * reread on each resume to redraw the highlighted count card and the slot buttons. The flavour
 * catalogue comes from global_sabores and is fetched through ServerProducts only when that list is
 * empty. Resume code relies on onActivityCreated having created the shared SaborData and sized its
 * slot list, which the fragment lifecycle runs first.
 */
package br.com.telsalix.sgbr3.fragment

import android.animation.LayoutTransition
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.activity.ProdutosActivity
import br.com.telsalix.sgbr3.adapter.SaboresAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Produto
import br.com.telsalix.sgbr3.model.Sabor
import br.com.telsalix.sgbr3.model.SaborData
import br.com.telsalix.sgbr3.service.ServerProducts
import br.com.telsalix.sgbr3.utils.AndroidUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class PizzaFragment : BaseFragment() {
    var main_view:View? = null
    /**
     * Read from the application-wide list on every access, so a catalogue stored after the server
     * fetch is seen without refreshing this fragment; a null global gives a fresh empty list.
     */
    val sabores: ArrayList<Sabor>
        get() {
            return  MainController.global_application.global_sabores ?:  arrayListOf()
        }
    /**
     * Set from context in onCreate and again in onResume; the cast means any host other than
     * ProdutosActivity throws ClassCastException.
     */
    lateinit var mainContext: ProdutosActivity
    /**
     * Snapshot of the catalogue taken by setListSabor, which the search watcher filters.
     */
    var list_sabores: ArrayList<Sabor>? = null
    var produto: Produto? = null
    /**
     * Slot button whose label is updated when a flavour is picked; cleared whenever a count card
     * is selected, so a pick cannot relabel a slot from an earlier count.
     */
    private var buttonSabor: Button? = null
    /**
     * Kept so addSaboresToList can detach the previous watcher before adding a new one, since that
     * method runs on every resume with a cached catalogue.
     */
    private var searchWatcher: TextWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainContext = context as ProdutosActivity
        if (arguments != null) {
            // The key must match the one written by newInstance.
            produto = arguments!!.getSerializable("PRODUTO") as Produto
        }
    }

    override fun onResume() {
        super.onResume()
        mainContext = context as ProdutosActivity
        // An empty catalogue triggers a server fetch whose callback fills the list later;
        // otherwise the cached catalogue is shown straight away.
        if (sabores.size == 0) {
            getSaboresWebServer()
        } else {
            addSaboresToList()
        }
        getMontedSabores(mainContext)
        Log.d("PIZZA_RESUME",  "resume")
        Log.d("PIZZA_RESUME1",  MainController.global_application.global_sabor_data.toString())
        Log.d("PIZZA_RESUME1",  "qtd" + MainController.global_application.global_sabor_data!!.qtdSaborSelecionado)
        // Restores the highlight and slot buttons for a count chosen before the fragment was
        // paused, for example after returning from the product details screen.
        if(MainController.global_application.global_sabor_data != null && MainController.global_application.global_sabor_data!!.qtdSaborSelecionado > 0){
            selectSabor(
                MainController.global_application.global_sabor_data!!.qtdSaborSelecionado,
                MainController.global_application.global_sabor_data!!.proporcaoEspecial
            )
            setListButtonsSabores(MainController.global_application.global_sabor_data!!.qtdSaborSelecionado)
        }

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        main_view =  inflater.inflate(R.layout.fragment_pizza, container, false)
        return main_view!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.linear_itens_sabores).layoutTransition
            .enableTransitionType(LayoutTransition.CHANGING)
        requireView().findViewById<FrameLayout>(R.id.frame_pizza).layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        getMontedSabores(mainContext)
        // Adds empty flavour slots unless the stored data already matches this product
        var new_sabor_datas = true
        // First visit: create shared data bound to this product, with maxSabores taken from
        // QT_SABOR.
        if(MainController.global_application.global_sabor_data == null){
            MainController.global_application.global_sabor_data = SaborData()
            if(MainController.global_application.global_sabor_data!!.sabores == null){
                MainController.global_application.global_sabor_data!!.sabores = arrayListOf()
            }
            MainController.global_application.global_sabor_data!!.ID_DM004 = produto!!.ID_DM004
            MainController.global_application.global_sabor_data!!.maxSabores = produto!!.QT_SABOR

        }else {
            // Existing data holding exactly QT_SABOR slots is reused as is, keeping earlier picks;
            // in every other case empty slots are appended in the loop below to whatever list is
            // there.
            if(MainController.global_application.global_sabor_data!!.sabores != null && produto!!.QT_SABOR == MainController.global_application.global_sabor_data!!.sabores!!.size ) {
                new_sabor_datas = false
            }
        }
        var linear_pizza_qtd_sabor = main_view!!.findViewById<LinearLayout>(R.id.linear_pizza_qtd_sabor)
        // Cleared so that running this again does not duplicate the count cards.
        linear_pizza_qtd_sabor.removeAllViews()
        for (i in 1 .. produto!!.QT_SABOR){
            if(new_sabor_datas) {
                MainController.global_application.global_sabor_data!!.sabores!!.add(Sabor())
            }
            // Drawables are looked up by name: counts 1 to 4 use pizza_1 to pizza_4 and larger
            // counts share pizza_plus, so i = 6 resolves pizza_plus.
            val img_pizza = if(i > 4)  "plus" else i.toString()
            var view = LayoutInflater.from(mainContext).inflate(R.layout.fragment_pizza_qtd_sabor, null)
            view.findViewById<TextView>(R.id.textViewPizzaQtdSelect).text = i.toString()
            view.findViewById<ImageView>(R.id.imageButtonPz).setImageResource(view.resources.getIdentifier(mainContext.packageName + ":drawable/pizza_" + img_pizza, null, null))

            // A plain count card stores the count, turns the special proportion off, highlights
            // itself and rebuilds i slot buttons.
            view.findViewById<CardView>(R.id.cardSelectPizza).setOnClickListener {
                MainController.global_application.global_sabor_data!!.proporcaoEspecial = false
                MainController.global_application.global_sabor_data!!.qtdSaborSelecionado = i
                selectSabor(linear_pizza_qtd_sabor,  it as CardView )
                setListButtonsSabores(i)
            }
            linear_pizza_qtd_sabor.addView(view)
            // After the 3 card an extra 3b card is inserted, which selects three flavours with the
            // special proportion; it exists only when QT_SABOR is at least 3 and shifts every
            // later card one place right, which selectSabor(Int, Boolean) accounts for.
            if(i == 3){
                var view = LayoutInflater.from(mainContext).inflate(R.layout.fragment_pizza_qtd_sabor, null)
                view.findViewById<TextView>(R.id.textViewPizzaQtdSelect).text = i.toString()+"b"
                view.findViewById<ImageView>(R.id.imageButtonPz).setImageResource(view.resources.getIdentifier(mainContext.packageName + ":drawable/pizza_"+ i +"b", null, null))

                view.findViewById<CardView>(R.id.cardSelectPizza).setOnClickListener {
                    MainController.global_application.global_sabor_data!!.qtdSaborSelecionado = i
                    MainController.global_application.global_sabor_data!!.proporcaoEspecial = true
                    selectSabor(linear_pizza_qtd_sabor,  it as CardView )
                    setListButtonsSabores(i)
                }
                linear_pizza_qtd_sabor.addView(view)
            }
            if(i==produto!!.QT_SABOR)break
        }
        // Finishing goes through saveSabores, which does nothing until a count is chosen and some
        // slot is checked.
        requireView().findViewById<Button>(R.id.buttonFinalizarPizza).setOnClickListener {
            saveSabores()
        }
    }

    /**
     * Reads only the first qtdSaborSelecionado slots; each checked one gets a share and is
     * collected, and the collected flavours are attached to a copy of the product sent to the
     * details screen with 0 as the last argument.
     */
    private fun saveSabores(){
        if(MainController.global_application.global_sabor_data!!.qtdSaborSelecionado > 0
            && MainController.global_application.global_sabor_data!!.sabores!!.filter {it.is_checked  }.isNotEmpty()){

            val sabores_itens = arrayListOf<Sabor>()
            for(i in 0 until MainController.global_application.global_sabor_data!!.qtdSaborSelecionado){
                if(MainController.global_application.global_sabor_data!!.sabores!![i].is_checked ){
                    // The special split applies only to the 3b choice with three checked slots;
                    // otherwise every checked slot gets an equal share.
                    if(!(MainController.global_application.global_sabor_data!!.proporcaoEspecial
                                && MainController.global_application.global_sabor_data!!.qtdSaborSelecionado == 3
                                && MainController.global_application.global_sabor_data!!.sabores!!.filter {it.is_checked  }.size == 3)){

                        MainController.global_application.global_sabor_data!!.proporcaoEspecial = false
                        // Equal split over the checked slots of the whole list: n = 3 gives 1/3
                        // formatted as 0.333, stored as 0.333f with dsProporcao 1/3. The replace
                        // covers locales whose format uses a comma decimal separator, which
                        // toFloat would reject.
                        val qtProporcao = String.format("%.3f", 1f / MainController.global_application.global_sabor_data!!.sabores!!.filter {it.is_checked  }.size).replace(",", ".").toFloat()
                        MainController.global_application.global_sabor_data!!.sabores!![i].qtProporcao = qtProporcao
                        MainController.global_application.global_sabor_data!!.sabores!![i].dsProporcao = "1/" + MainController.global_application.global_sabor_data!!.sabores!!.filter {it.is_checked  }.size
                    }else{
                        // Special split: the first slot takes half (2/4) and the other two a
                        // quarter each (1/4), so the shares add up to 1.
                        if(i == 0){
                            MainController.global_application.global_sabor_data!!.sabores!![i].qtProporcao = .5f
                            MainController.global_application.global_sabor_data!!.sabores!![i].dsProporcao = "2/4"

                        }else{
                            MainController.global_application.global_sabor_data!!.sabores!![i].qtProporcao = .25f
                            MainController.global_application.global_sabor_data!!.sabores!![i].dsProporcao = "1/4"
                        }
                    }

                    sabores_itens.add(MainController.global_application.global_sabor_data!!.sabores!![i])
                }
            }
            if(sabores_itens.isNotEmpty()){
                // Copying leaves the fragment's own product unchanged while the sent one carries
                // the flavours.
                var produto = produto!!.copy()
                produto.sabores = sabores_itens
                mainContext.goProdutoDetalhes(produto,0)
            }
        }
    }


    /**
     * Used by card clicks: resets every card found as the first child of a LinearLayout row to the
     * primary colour, then paints the clicked card green.
     */
    private fun selectSabor(parent: LinearLayout, item: CardView) {
        buttonSabor = null
        parent.children.forEach {
            if(it is LinearLayout){
                if(it.getChildAt(0) is CardView) {
                    (it.getChildAt(0) as CardView).setCardBackgroundColor(resources.getColor(R.color.colorPrimary, mainContext.theme))
                }
            }
        }
        item.setCardBackgroundColor(resources.getColor(R.color.color_green_submit, mainContext.theme))
    }
    /**
     * Used on resume, where only the stored count is known, to find that count's card: counts 1 to
     * 3 map to themselves, special 3 maps to 4 (the 3b card) and any count above 3 moves up one,
     * so 5 maps to card 6.
     */
    private fun selectSabor(pos: Int, proporcao_especial:Boolean = false) {
        var pos_real = pos
        buttonSabor = null
        if(proporcao_especial && pos==3){
            pos_real = 4
        }else if(pos > 3){
            pos_real += 1
        }

        val parent = main_view!!.findViewById<LinearLayout>(R.id.linear_pizza_qtd_sabor)
        var i = 1
        // i advances only for LinearLayout children with a CardView first child, matching the card
        // order built in onActivityCreated.
        parent.children.forEach {

            if(it is LinearLayout){

                if(it.getChildAt(0) is CardView) {
                    (it.getChildAt(0) as CardView).setCardBackgroundColor(resources.getColor(R.color.colorPrimary, mainContext.theme))
                    if(i == pos_real){
                        Log.d("PIZZA_RESUME",  " -- " + pos_real)
                        (it.getChildAt(0) as CardView)
                            .setCardBackgroundColor(resources.getColor(R.color.color_green_submit, mainContext.theme))
                    }
                    i++
                }

            }
        }
    }
    /**
     * Rebuilds one button per slot up to total_pedaco and resets slots beyond it to an empty
     * Sabor, so lowering the count discards flavours picked for the dropped slots. Slots are read
     * at i-1, so the shared list needs at least QT_SABOR entries.
     */
    private fun setListButtonsSabores(total_pedaco: Int){
        val parent = main_view!!.findViewById<LinearLayout>(R.id.linear_pizza_sabor_buttons)
        parent.removeAllViews()
        Log.d("PIZZA_FRAGMENT",  "aqui")
        Log.d("PIZZA_RESUME",  " -- " + total_pedaco)
        for(i in 1 .. produto!!.QT_SABOR){
            if(total_pedaco >= i){
                val view = LayoutInflater.from(mainContext).inflate(R.layout.fragment_pizza_selec_sabor, null)
                val button = view.findViewById<Button>(R.id.buttonSelectSabor)
                button.text = "Sabor $i:"
                if(MainController.global_application.global_sabor_data!!.sabores != null
                    && MainController.global_application.global_sabor_data!!.sabores!![i-1] != null){
                    // The label shows the DS_ITEM of whatever entry the slot already holds.
                    button.text = button.text.toString() + " " + MainController.global_application.global_sabor_data!!.sabores!![i-1].DS_ITEM
                }
                button.setOnClickListener {
                    // Slot numbers are 1-based here; onClickSabor writes this same number into the
                    // label and passes it to goProdutoDetalhes.
                    MainController.global_application.global_sabor_data!!.posicaoSaborSelecionado = i
                    buttonSabor = it as Button
                    showListSabores()
                }
                parent.addView(view)
            }else{
                if(MainController.global_application.global_sabor_data!!.sabores != null && MainController.global_application.global_sabor_data!!.sabores!![i-1] != null){
                    MainController.global_application.global_sabor_data!!.sabores!![i-1] = Sabor()
                }
            }
            if(i==produto!!.QT_SABOR)break
        }
    }
    private fun showListSabores() {
        // Clearing the search makes the list open unfiltered; when there was text, the clear also
        // fires the watcher, which resets the list through setListSabor.
        requireView().findViewById<EditText>(R.id.text_search_sabor).text.clear()
        setListSabor()
        requireView().findViewById<LinearLayout>(R.id.linear_itens_sabores)
            .visibility = View.VISIBLE
    }
    /**
     * Called by the adapter for a tapped flavour; does nothing unless a slot button was tapped
     * since the last count card selection. The flavour is wrapped in a new Produto, with
     * CD_ITEM_SABOR as its ID_DM004, VL_ITEM_SABOR as its price and the pizza's
     * IN_GERAR_ITEM_SABOR, and sent with the slot number to the details screen.
     */
    internal fun onClickSabor(sabor: Sabor) {
        mainContext.closeKeyboard()
        if (buttonSabor != null) {
            if (buttonSabor != null) {
                buttonSabor!!.text = "Sabor " + MainController.global_application.global_sabor_data!!.posicaoSaborSelecionado + ": " + sabor.DS_ITEM
            }
            saboresClose()
            var produto = Produto()
            produto.ID_DM004 = sabor.CD_ITEM_SABOR
            produto.DS_ITEM = sabor.DS_ITEM
            produto.CD_ITEM = sabor.CD_ITEM
            produto.VL_VENDA = sabor.VL_ITEM_SABOR
            produto.IN_GERAR_ITEM_SABOR = this.produto!!.IN_GERAR_ITEM_SABOR
            mainContext.goProdutoDetalhes(produto, sabor, MainController.global_application.global_sabor_data!!.posicaoSaborSelecionado)
        }

    }

    /**
     * The flavour list counts as open while its panel is visible; showListSabores shows it and
     * saboresClose hides it.
     */
    fun saboresIsOpen(): Boolean {
        return requireView().findViewById<LinearLayout>(R.id.linear_itens_sabores)
            .visibility == View.VISIBLE
    }

    fun saboresClose() {
        requireView().findViewById<LinearLayout>(R.id.linear_itens_sabores)
            .visibility = View.GONE
    }


    private fun getSaboresWebServer() {
        // Skips the fetch for a missing product or an ID_DM004 of zero or less.
        if (this.produto == null || this.produto!!.ID_DM004 <= 0) {
            return
        }
        val server_products = ServerProducts()
        // The launched job belongs to GlobalScope rather than to runBlocking, so this returns
        // right after launching and the network call runs off the main thread.
        runBlocking {
            GlobalScope.launch {
                val fetchItensTable = server_products.getSaboresByProdutoId(this@PizzaFragment.produto!!.ID_DM004)
                // Parsing and UI work move to the main dispatcher; the list is refreshed only if
                // the fragment still has a view, since it may have been destroyed while waiting.
                GlobalScope.launch(Dispatchers.Main) {
                    var msg = ""
                    if (fetchItensTable.result) {
                        try {
                            val json = JSONObject(fetchItensTable.body)
                            // The catalogue is expected as the first array inside the result
                            // array; any other shape throws, and the exception text goes into the
                            // error message.
                            val products = json.getJSONArray("result").getJSONArray(0)
                            server_products.setSabores(products)
                            if (this@PizzaFragment.view != null) {
                                addSaboresToList()
                            }
                        } catch (e: Exception) {
                            msg = "Algo deu Errado: " + e.message
                        }

                    } else {
                        msg = "Algo deu Errado: Ao obter os Sabores"
                    }
                    // The error dialog appears only while the fragment is attached and the
                    // activity is not finishing.
                    if (msg.isNotEmpty() && this@PizzaFragment.isAdded && !mainContext.isFinishing) {
                        GlobalScope.launch (Dispatchers.Main) {
                            AndroidUtils()
                                .alertDialog(mainContext, "Erro Sabores", msg, "")
                        }
                    }
                }
            }
        }
    }

    fun addSaboresToList() {
        // Attaches a vertical layout manager, fills the list and then wires the search box.
        val botpress_recycleview = requireView().findViewById<RecyclerView>(R.id.recyclerview_sabores)
        botpress_recycleview.layoutManager = LinearLayoutManager(mainContext, LinearLayoutManager.VERTICAL, false)
        setListSabor()
        // Enter only closes the keyboard and is consumed; other keys and key-up events pass
        // through.
        requireView().findViewById<EditText>(R.id.text_search_sabor)
            .setOnKeyListener { keyView, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_ENTER -> {
                            mainContext.closeKeyboard()
                            true
                        }
                        else -> false
                    }
                } else false
            }
        searchWatcher?.let { requireView().findViewById<EditText>(R.id.text_search_sabor).removeTextChangedListener(it) }
        val watcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable) {}
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Filtering starts at three non-blank characters, so "ca" shows the whole
                    // catalogue via setListSabor while "cal" filters. The match is a
                    // case-insensitive substring test on DS_ITEM using the untrimmed text.
                    if (filterLongEnough()) {
                        val tmpList = this@PizzaFragment.list_sabores!!
                            .filter { p ->
                                p.DS_ITEM.lowercase()
                                    .contains(
                                        requireView().findViewById<EditText>(R.id.text_search_sabor)
                                            .text.toString().lowercase()
                                    )
                            }
                        // No match shows the not-found text instead of an empty list.
                        if (tmpList.isNotEmpty()) {
                            requireView().findViewById<RecyclerView>(R.id.recyclerview_sabores).adapter =
                                SaboresAdapter(
                                    this@PizzaFragment.produto!!.IN_GERAR_ITEM_SABOR == "S",
                                    tmpList as ArrayList<Sabor>
                                ) { sabor ->
                                    onClickSabor(
                                        sabor
                                    )
                                }
                            this@PizzaFragment.setFound()
                        } else {
                            this@PizzaFragment.setNotFound()
                        }
                    } else {
                        this@PizzaFragment.setListSabor()
                    }
                }

                private fun filterLongEnough(): Boolean {
                    return requireView().findViewById<EditText>(R.id.text_search_sabor)
                        .text.toString().trim().length > 2
                }
            }
        searchWatcher = watcher
        requireView().findViewById<EditText>(R.id.text_search_sabor)
            .addTextChangedListener(watcher)
    }

    /**
     * Resets list_sabores to the full catalogue and shows it, or the not-found text when the
     * catalogue is empty; the adapter gets true when the product's IN_GERAR_ITEM_SABOR equals S.
     */
    fun setListSabor() {
        this.list_sabores = this.sabores
        if (this.list_sabores!!.isNotEmpty()) {
            this@PizzaFragment.requireView().findViewById<RecyclerView>(R.id.recyclerview_sabores).adapter = SaboresAdapter(this.produto!!.IN_GERAR_ITEM_SABOR == "S", this.list_sabores!!) { sabor: Sabor ->
                    this@PizzaFragment.onClickSabor(
                        sabor
                    )
            }
            this@PizzaFragment.setFound()
        } else {
            this@PizzaFragment.setNotFound()
        }
    }

    /**
     * setNotFound and setFound switch the list and the not-found text as a pair, so exactly one of
     * them is visible.
     */
    fun setNotFound() {
        requireView().findViewById<RecyclerView>(R.id.recyclerview_sabores)
            .visibility = View.GONE
        requireView().findViewById<TextView>(R.id.text_not_sabor)
            .visibility = View.VISIBLE
    }

    fun setFound() {
        requireView().findViewById<RecyclerView>(R.id.recyclerview_sabores)
            .visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.text_not_sabor)
            .visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        // Each pause hands the host activity to MainController.setInfSabores.
        MainController.setInfSabores(mainContext)
    }

    /**
     * Stores the product under the PRODUTO key that onCreate reads back, which needs Produto to be
     * Serializable.
     */
    companion object {
        @JvmStatic
        fun newInstance(produto: Produto): PizzaFragment {
            val pizzaFragment = PizzaFragment()
            val bundle = Bundle()
            bundle.putSerializable("PRODUTO", produto)
            pizzaFragment.arguments = bundle
            return pizzaFragment
        }
    }

}
