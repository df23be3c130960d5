/*
 * Shows one product's details and turns the user's choices into a cart item or into complements of
 * a flavor. The factories store the product plus either a barcode value or a flavor and its
 * position. onCreate reads them, onResume fills listComplementos from the global complements or
 * from the web service, and onActivityCreated shows the price, promotion text and starting
 * quantity and wires the buttons. Adapter callbacks change IS_CHECK and qtd on listComplementos
 * items. Adding copies the checked or counted items, plus each ';'-separated observation, into a
 * copy of the product for the activity's cart, or into a copy of the flavor written back to the
 * global flavor list.
 */
package br.com.telsalix.sgbr3.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.speech.RecognizerIntent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.activity.ProdutosActivity
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Complementos
import br.com.telsalix.sgbr3.model.Produto
import br.com.telsalix.sgbr3.model.Sabor
import br.com.telsalix.sgbr3.service.ServerProducts
import br.com.telsalix.sgbr3.utils.AndroidUtils
import br.com.telsalix.sgbr3.utils.Mask
import br.com.telsalix.sgbr3.utils.PromotionHandler
import br.com.privetix.adapter.ProdutoDetalhesAdapter

import java.math.RoundingMode
import java.util.Locale

import kotlin.jvm.JvmStatic

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.json.JSONObject

private const val HAS_SABOR = "HAS_SABOR"

class ProdutoDetalhesFragment : BaseFragment() {

    /**
     * Read from the "PRODUTO" argument; the view code dereferences it with !!, so both factories
     * must supply it.
     */
    internal var produto: Produto? = null
    /**
     * Non-null only when the flavor factory was used, and that switches the screen to flavor mode:
     * the cart buttons and quantity are hidden, and adding writes into the flavor.
     */
    private var sabor: Sabor? = null
    internal var mainContext: ProdutosActivity? = null
    /**
     * Quantity text set from the barcode value on opening and updated by the +/- buttons;
     * addToCart reads the field on screen instead.
     */
    private var qtdProduto: String = "1"
    /**
     * Treated as 1-based when the flavor is written back: position 1 replaces index 0 of the
     * global flavor list.
     */
    private var posSabor: Int = -1
    private var mainView: View? = null
    /**
     * Rebuilt by addComplementosToList; the adapter callbacks mutate its items, and both add paths
     * read them at click time.
     */
    private var listComplementos: ArrayList<Complementos>? = null
    /**
     * Value embedded in a weight or price barcode; 0 means none was given.
     */
    private var codValue: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be ProdutosActivity; the cast throws otherwise.
        mainContext = this.context as ProdutosActivity
        val bundle = arguments
        if (bundle != null) {
            produto = bundle.getSerializable("PRODUTO") as Produto
            // Bundle.getInt returns 0 for a missing key, so a product opened without a flavor ends
            // with posSabor 0 and a flavor opened this way ends with codValue 0.
            if(bundle.getSerializable("SABOR") != null)
                sabor = bundle.getSerializable("SABOR") as Sabor
            posSabor = bundle.getInt("POSICAO_SABOR")
            codValue = bundle.getInt("COD_BARRA")
        }
    }

    override fun onResume() {
        super.onResume()
        mainContext!!.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mainContext!!.supportActionBar?.setTitle("Produtos")
        when {
            // Se o parametro possui mais de 10000 complementos e o vetor global de complementos
            // não está carregado, o aplicativo vai obter os complementos do Web Service.
            // Caso contrário, usa os complementos globais.
            MainController.global_application.global_parametros != null -> {
                // On success, getComplementosWebServer stores the server result and calls
                // addComplementosToList itself, so each branch builds the list.
                if (MainController.global_application.global_parametros!!.QTD_ALL_COMP > 10_000 && MainController.global_application.global_complementos == null)
                    getComplementosWebServer()
                else
                    addComplementosToList()
            }
            else -> addComplementosToList()
        }
    }

    /**
     * Sets or clears bit 0x10 of paintFlags, leaving the other flags as they are.
     */
    private fun TextView.showStrikeThrough(show: Boolean) {
        paintFlags = if (show) paintFlags or 0x10
        else paintFlags and 0x10.inv()

    }

    override fun onSaveInstanceState(outState: Bundle) {

        // Only flavor mode is remembered; on restore it sends the activity to getMontedSabores.
        if (sabor != null)
            outState.putBoolean("HAS_SABOR", true)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            savedInstanceState.getBoolean("HAS_SABOR")
            if (savedInstanceState.getBoolean("HAS_SABOR"))
                getMontedSabores(mainContext!!)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainView = inflater.inflate(R.layout.fragment_produto_detalhes, container, false)
        return mainView!!
    }

    /**
     * Request code 1 is the one onActivityResult checks; only one result is asked for, in the
     * device's default locale.
     */
    private fun makeSpeek() {
        val i  = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Ouvindo...")
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
        startActivityForResult(i, 1)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // prodValorVenda starts as the normal price and is replaced by the promotional price
        // below; the barcode quantity and the subtotal limit check both use it.
        val promotionHandler = PromotionHandler(produto = produto!!)
        val prodVldPromo = promotionHandler.isPromotion()
        val prodDSItem = produto!!.DS_ITEM
        val descricaoProduto = produto!!.DS_DESCRICAO_PRODUTO
        var prodValorVenda = produto!!.VL_VENDA

        mainView!!.findViewById<TextView>(R.id.text_ds_item_detalhes).text = prodDSItem
        mainView!!.findViewById<TextView>(R.id.text_ds_item_descricao).text = descricaoProduto

        requireView().findViewById<ImageButton>(R.id.btn_add_complementos).setOnClickListener {
            makeSpeek()
        }

        // com um terminal definido, esconde o botão de complementos por voz
        if (MainController.global_application.global_terminal_id_071 != 0) {
            requireView().findViewById<ImageButton>(R.id.btn_add_complementos).visibility = View.GONE
        }

        val textPrice = mainView!!.findViewById<TextView>(R.id.text_vl_produto)
        textPrice.text = (Mask.currency(produto!!.VL_VENDA))
        // A product that generates flavor items shows "*" until a flavor is chosen.
        if (produto!!.IN_GERAR_ITEM_SABOR == "S" && sabor == null)
            textPrice.text = "*"

        if(prodVldPromo) {
            var textDateDescription = "Promoção\n"
            if(produto!!.DT_PERIODO_DE != "" && produto!!.DT_PERIODO_ATE != ""){
                // Keeps only the text before the first space, dropping any time part.
                val dtPromoDe = produto!!.DT_PERIODO_DE.split(" ")[0]
                val dtPromoAte = produto!!.DT_PERIODO_ATE.split(" ")[0]
                textDateDescription = "Promoção\nData: $dtPromoDe - $dtPromoAte"
            }

            if((produto!!.HR_VALIDADE1_DE != "" && produto!!.HR_VALIDADE1_ATE != "") ||
                (produto!!.HR_VALIDADE2_DE != "" && produto!!.HR_VALIDADE2_ATE != "")) {
                var dataText = "Horário: "

                if (produto!!.HR_VALIDADE1_DE != "" && produto!!.HR_VALIDADE1_ATE != "")
                    // dropLast(3) trims the last three characters, so "18:30:00" shows as "18:30".
                    dataText += "${produto!!.HR_VALIDADE1_DE.dropLast(3)} - ${produto!!.HR_VALIDADE1_ATE.dropLast(3)}"

                if (produto!!.HR_VALIDADE2_DE != "" && produto!!.HR_VALIDADE2_ATE != "")
                    dataText += "\t ${produto!!.HR_VALIDADE2_DE.dropLast(3)} - ${produto!!.HR_VALIDADE2_ATE.dropLast(3)}"

                textDateDescription += "\n${dataText}"
            }

            // adicionando o texto de qtde minima e maxima, disponibilidade restante
            textDateDescription += "\n"
            if(produto!!.QT_MINIMA > 0)
                textDateDescription += "Qtde. mínima: ${produto!!.QT_MINIMA} "

            if(produto!!.QT_MAXIMA > 0)
                textDateDescription += "Qtde. máxima: ${produto!!.QT_MAXIMA} "

            if(produto!!.QT_DISPONIVEL > 0)
                // Shows what remains, e.g. 50 available minus 12 consumed shows 38; the line is
                // skipped when QT_DISPONIVEL is 0.
                textDateDescription += "\nQtde. disponível: ${produto!!.QT_DISPONIVEL - produto!!.QT_CONSUMO}"

            mainView!!.findViewById<TextView>(R.id.text_ds_item_descricao_promo).text = textDateDescription

            requireView().findViewById<TextView>(R.id.text_vl_produto).showStrikeThrough(true)
            requireView().findViewById<TextView>(R.id.text_vl_produto).setTextColor(Color.parseColor("#7E7E7E"))
            requireView().findViewById<TextView>(R.id.text_vl_produto_promo).visibility = View.VISIBLE
            // From here on the promotional price is the one charged, and it is the one
            // limit-checked.
            prodValorVenda = promotionHandler.calcPrice()
            mainView!!.findViewById<TextView>(R.id.text_vl_produto_promo).text =
                    Mask.currency(promotionHandler.calcPrice())

            // não disponibiliza o botão para montar o pedido se a promoção não estiver
            // ativa no processo
            if(!promotionHandler.isActivePromotion())
                requireView().findViewById<ImageButton>(R.id.imagebutton_to_cart).visibility = View.INVISIBLE
        }

        val inTipoCodBarra: String
        // A barcode type set on the product overrides the global parameter; only an empty product
        // value falls back.
        inTipoCodBarra = if (produto!!.IN_TIPO_CODIGO_BARRA != "") {
            produto!!.IN_TIPO_CODIGO_BARRA
        } else {
            MainController.global_application.global_parametros!!.IN_TIPO_CODIGO_BARRA
        }

        // se a quantidade / valor for definido por codigo de barras, este codigo deverá passar peso, ou valor
        // liquido logo na abertura do produto detalhe.
        qtdProduto = if(produto!!.CD_BARRA.length == 7 && produto!!.CD_BARRA[0].digitToInt() == 2) {
            if (inTipoCodBarra == "Q" && codValue > 0) {
                val value = codValue.toFloat() / 1_000
                value.toString().toBigDecimal().setScale(3, RoundingMode.HALF_EVEN).toString()
            } else {
                val value = codValue.toFloat() / 100
                if(value > 0)
                    (value / prodValorVenda).toString().toBigDecimal().setScale(3, RoundingMode.HALF_EVEN).toString()
                else "1"
            }
        } else "1"

        mainView!!.findViewById<TextView>(R.id.text_qtd_item_detalhes).text = qtdProduto
        mainView!!.findViewById<TextView>(R.id.text_id_produto_detalhes).text = produto!!.CD_ITEM.toString()

        mainView!!.findViewById<CardView>(R.id.cardview_button_plus).setOnClickListener {
            Log.e("ADD", "+++++")
            setQtdItem()
        }
        mainView!!.findViewById<CardView>(R.id.cardview_button_minus).setOnClickListener {
            remQtdItem()
        }

        // Verificando a configuração de tipo de montagem de observações para exibir os
        // recursos possiveis, como a area de complementos.
        // só disponibiliza caso o parâmetro estiver com valor diferente de "N"
        if (MainController.global_application.global_parametros!!.IN_UTILIZA_COMP_LIVRE.uppercase(Locale.getDefault()) != "N") {
            requireView().findViewById<LinearLayout>(R.id.areaComplementos).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.text_complementos).visibility = View.VISIBLE
        }

        // acumula pedido ?
        if (MainController.global_application.global_parametros!!.IN_ACUMULA_PEDIDO_IMPRESSAO.uppercase(Locale.getDefault()) != "N")
            requireView().findViewById<ImageButton>(R.id.imagebutton_new_account).visibility = View.VISIBLE

        /**
         *  Eventos dos botões para adicionar itens no carrinho
         *  e ir para o carriho
         */
        mainContext!!.findViewById<ImageButton>(R.id.imagebutton_add_cart_return).setOnClickListener{
            addToCart()
            /**
             * variavel global auxiliar para saber qual botão o usuario selecionou
             * isso é utilizado para direcionar para uma tela correspondente ao finalizar o processo
             * de inclusão de um novo item no pedido.
             */
            MainController.global_application.global_in_bottom_bar = "categorias"

            /**
             * se a variavel global para voltar a tela de favoritos estiver ativada "S" e ainda
             * existirem favoritos, será definido a variavel para o aplicativo saber para qual tela direcionar
             * ao finalizar o processo de inclusão de um novo item no pedido.
             */
            if (MainController.global_application.global_parametros != null
                && MainController.global_application.global_parametros!!.IN_FAVORITO_TOUCH == "S"
                && mainContext!!.hasFavoritos()
            ) {
                MainController.global_application.global_in_bottom_bar = "favoritos"
            }
            // depois de salvar o item no carrinho fecha a tela
            mainContext!!.finish()

        }

        mainContext!!.findViewById<ImageButton>(R.id.imagebutton_add_cart_home).setOnClickListener {
            addToCart()
            /**
             * variavel global auxiliar para saber qual botão o usuario selecionou
             * isso é utilizado para direcionar para uma tela correspondente ao finalizar o processo
             * de inclusão de um novo item no pedido.
             */
            MainController.global_application.global_in_bottom_bar = "home"

            // depois de salvar o item no carrinho fecha a tela
            mainContext!!.finish()
        }

        // se for um fragment relacionado a sabores, esconde os botões do carrinho e os
        // campos de quantidade; o valor de venda só fica visível quando o produto
        // gera item de sabor.
        if (sabor != null) {
            mainContext!!.findViewById<ImageButton>(R.id.imagebutton_add_cart_return).visibility = View.GONE
            mainContext!!.findViewById<ImageButton>(R.id.imagebutton_add_cart_home).visibility = View.GONE
            if(produto!!.IN_GERAR_ITEM_SABOR != "S")
                textPrice.visibility = View.GONE

            requireView().findViewById<EditText>(R.id.text_qtd_item_detalhes).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.cardview_button_plus).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.cardview_button_minus).visibility = View.GONE
        }

        /**
         * Com sabor, grava os complementos no sabor e volta para a tela anterior.
         * Sem sabor, valida o valor máximo do item e adiciona o item no carrinho.
         */
        val adicionarAoPedido = View.OnClickListener {
            if (sabor != null) {
                sabor!!.is_checked = true
                val saborUpdated = addCompToSabor()
                // The updated copy replaces the flavor at posSabor - 1 in the global list, and
                // going back returns to the flavor screen.
                MainController.global_application.global_sabor_data!!.sabores!![posSabor - 1] = saborUpdated
                mainContext!!.onBackPressed()
            } else {
                // The subtotal uses the price the cart charges, the promotional one for a
                // promotion. For example, 3 × 12.50 = 37.50. The quantity takes a comma as the
                // +/- buttons do, and an empty one counts as 1.
                val vSubTotal = qtdDigitada() * prodValorVenda
                val vlLimite = produto?.VL_LIMITE_VENDA!!
                val vlLimiteEmpresa = MainController.global_application.global_empresa!!.VL_MAXIMO_VENDA_ITEM
                val utils = AndroidUtils()
                // The item's own limit takes precedence: the company limit is checked only when
                // VL_LIMITE_VENDA is 0 or less. With an item limit of 30.00, 37.50 raises the
                // alert; with no item limit and a company limit of 50.00, it is added.
                when {

                    vlLimite > 0.0 -> {
                        if (vSubTotal > vlLimite)
                            utils.alertDialog(
                                    requireContext(),
                                    "Alerta",
                                    "Valor total do item: ${Mask.currency(vSubTotal)}" +
                                            "\n\nItem ultrapassou o valor máximo de\n${Mask.currency(vlLimite)}",
                                            "")
                        else
                            addItem(this)
                    }
                    vlLimiteEmpresa > 0.0 -> {
                        if (vSubTotal > vlLimiteEmpresa)
                            utils.alertDialog(
                                    requireContext(),
                                    "Alerta",
                                    "Valor total do item: ${Mask.currency(vSubTotal)}" +
                                    "\n\nItem ultrapassou o valor máximo de\n${Mask.currency(vlLimiteEmpresa)}",
                                    "")
                        else
                            addItem(this)
                    }
                    else -> addItem(this)
                }

            }
        }
        // Both buttons share the same flavor-or-cart handling.
        mainContext!!.findViewById<ImageButton>(R.id.imagebutton_new_account).setOnClickListener(adicionarAoPedido)
        requireView().findViewById<ImageButton>(R.id.imagebutton_to_cart).setOnClickListener(adicionarAoPedido)
    }

    /**
     * Adiciona o produto selecionado no carrinho de compras, abre o carrinho
     * e fecha a tela
     */
    private fun addItem(fragment: ProdutoDetalhesFragment) {
        // Adding must come before goToCart so the cart already holds the item, and finish runs
        // last.
        fragment.addToCart() // adicionando o item no carrinho
        fragment.mainContext!!.goToCart()
        fragment.mainContext!!.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the first recognized phrase is used. It is appended to the existing observations
        // after a ';', runs of whitespace collapse to one space, and " e " becomes ';', so "queijo
        // e tomate" later splits into two complements.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            val thingsYouSaid = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            val perComplementos = requireView().findViewById<EditText>(R.id.text_obs_complementos).text.toString()
            var text = thingsYouSaid!![0]
            text = if (perComplementos.trim().isNotEmpty()) "$perComplementos;$text" else text
            text = "\\s+".toRegex().replace(text, " ")
            text = text.replace(" e ", ";")

            requireView().findViewById<EditText>(R.id.text_obs_complementos).setText(text)
        }

    }

    /**
     * Works on a copy of the flavor. Complements are set only when at least one was counted,
     * checked or typed; otherwise the copy keeps the flavor's own complements.
     */
    private fun addCompToSabor() : Sabor {
        val sabor_ = sabor!!.copy()
        // adicionar somente os complementos com quantidade ou marcados
        var filteredComplementos = arrayListOf<Complementos>()
        if (listComplementos != null && listComplementos!!.size > 0) {
            // Keeps items with a quantity above 0 or checked and copies each before marking it for
            // removal.
            filteredComplementos = ArrayList(listComplementos!!.filter { it.qtd > 0 || it.IS_CHECK }.map { it.copy() })
            filteredComplementos.forEach {
                it.in_remover = false
                if (isRemoveComplemento(it.DS_ITEM))
                    it.in_remover = true
            }
        }

        if (requireView().findViewById<EditText>(R.id.text_obs_complementos).text.isNotEmpty()) {
            // Each ';'-separated piece becomes its own complement; pieces that trim to empty, as
            // in "a;;b", are skipped.
            val observacoesProdutoSplit = requireView().findViewById<EditText>(R.id.text_obs_complementos).text.toString().split(";")
            if (observacoesProdutoSplit.isNotEmpty()) {
                for (ob in observacoesProdutoSplit) {
                    val comps = Complementos()
                    comps.DS_ITEM = ob.trim()
                    if (comps.DS_ITEM.isNotEmpty()) {
                        comps.in_remover = false
                        if (isRemoveComplemento(comps.DS_ITEM))
                            comps.in_remover = true
                        filteredComplementos.add(comps)
                    }
                }
            }
        }
        if (filteredComplementos.isNotEmpty())
            sabor_.complementos = filteredComplementos

        return sabor_
    }

    /** The quantity typed: a comma reads as the +/- buttons read it, and an empty field counts as 1. */
    private fun qtdDigitada() =
        requireView().findViewById<EditText>(R.id.text_qtd_item_detalhes).text.toString().replace(",", ".").toFloatOrNull() ?: 1F

    /**
     * Adicionar o produto no carrinho de compras
     */
    private fun addToCart() {
        // Reads the quantity from the field at click time; the qtdProduto field plays no part
        // here.
        val qtdProdutos = qtdDigitada()
        // Complements are attached to a copy, so the product held by this fragment keeps its own
        // list.
        val prodSelected = this.produto!!.copy()

        // adicionar somente os complementos com quantidade ou marcados
        var filteredComplementos = arrayListOf<Complementos>()
        if (listComplementos != null && listComplementos!!.size > 0) {
            // get complementos + copy
            filteredComplementos = ArrayList(listComplementos!!.filter { it.qtd > 0 || it.IS_CHECK }.map { it.copy() })
            // marca os complementos de remoção
            filteredComplementos.forEach {
                it.in_remover = false
                if (isRemoveComplemento(it.DS_ITEM))
                    it.in_remover = true
            }
        }

        if (requireView().findViewById<EditText>(R.id.text_obs_complementos).text.isNotEmpty()) {
            val observacoesProdutoSplit = requireView().findViewById<EditText>(R.id.text_obs_complementos).text.toString().split(";")
            if (observacoesProdutoSplit.isNotEmpty()) {
                for (ob in observacoesProdutoSplit) {
                    val comps = Complementos()
                    comps.DS_ITEM = ob.trim()
                    if (comps.DS_ITEM.isNotEmpty()) {
                        // verificando se o  complemento adicionado é um complemento para remoção
                        // ou não
                        comps.in_remover = false
                        if (isRemoveComplemento(comps.DS_ITEM))
                            comps.in_remover = true
                        filteredComplementos.add(comps)
                    }
                }
            }
        }
        if (filteredComplementos.isNotEmpty())
            prodSelected.complementos = filteredComplementos

        // A quantity of 0 or less adds nothing to the cart.
        if (qtdProdutos > 0) {
            mainContext!!.setInCart(produto = prodSelected, quantity = qtdProdutos)
        }
    }

    /**
     * Verificando quando a descrição do item possui palavra que caracterize
     * um complemento para remoção de ingrediente
     */
    private fun isRemoveComplemento(dsItem: String): Boolean {
        // True when the lowercased text contains "retira" or "remove" anywhere, or when the first
        // space-separated word is "sem": "Retirar tomate" and "sem cebola" match, while "cebola
        // sem" does not.
        var inRemover = false
        if(dsItem.lowercase(Locale.getDefault()).contains("retira|remove".toRegex()))
            inRemover = true
        else {
            val nomeSplit = dsItem.split(" ")
            if (nomeSplit.isNotEmpty()) {
                when (nomeSplit[0].lowercase(Locale.getDefault())) {
                    "sem" -> inRemover = true
                }
            }
        }
        return inRemover
    }

    /**
     * Adicionar +1 a quantidade do item
     */
    private fun setQtdItem() {
        // An empty field becomes 1 and any other value goes up by 1. The result keeps its fraction
        // only when the typed text had a dot and IN_UTILIZA_FRACAO is "S": "2.5" becomes "3.5",
        // and becomes "3" when fractions are off.
        val edittextvalue = requireView().findViewById<EditText>(R.id.text_qtd_item_detalhes).text.toString()
        var qtd: Float
        if(edittextvalue.trim() == "") {
            qtd = 1F
            qtdProduto = 1F.toInt().toString()
        } else {
            qtd = 1 + edittextvalue.replace(",", ".").toFloat()
            qtdProduto = qtd.toString()
        }

        // verificar se utiliza fração
        if(edittextvalue.contains(".") && MainController.global_application.global_parametros!!.IN_UTILIZA_FRACAO == "S")
            requireView().findViewById<EditText>(R.id.text_qtd_item_detalhes).setText(qtd.toString())
        else
            requireView().findViewById<EditText>(R.id.text_qtd_item_detalhes).setText(qtd.toInt().toString())
    }

    /**
     * Subtrair 1 da quantidade do item
     */
    private fun remQtdItem() {
        // Subtracts 1 only from values above 1, so "1" stays "1" and "3" becomes "2". With
        // fractions, "1.5" becomes "0.5". Without them, a result under 1 is raised to 1 before
        // truncating.
        val edittextvalue = requireView().findViewById<EditText>(R.id.text_qtd_item_detalhes).text.toString()
        var qtd: Float
        if(edittextvalue.trim() == "") {
            qtdProduto = 1F.toInt().toString()
            qtd = 1F
        }
        else {
            qtd = edittextvalue.replace(",", ".").toFloat()
            if (qtd > 1) qtd -= 1
            qtdProduto = qtd.toString()
        }

        // verificar se utiliza fração
        if(edittextvalue.contains(".") && MainController.global_application.global_parametros!!.IN_UTILIZA_FRACAO == "S")
            requireView().findViewById<EditText>(R.id.text_qtd_item_detalhes).setText(qtd.toString())
        else {
            if (qtd < 1)
                qtd = 1F
            requireView().findViewById<EditText>(R.id.text_qtd_item_detalhes).setText(qtd.toInt().toString())
        }
    }

    /**
     * One factory opens a plain product with its barcode value; the other opens it for a flavor at
     * a position that is treated as 1-based.
     */
    companion object {
        @JvmStatic
        fun newInstance(produto: Produto, dadosCodBarra: Int) =
            ProdutoDetalhesFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("PRODUTO", produto)
                    putInt("COD_BARRA", dadosCodBarra)
                }
            }

        @JvmStatic
        fun newInstance(produto: Produto, sabor: Sabor, posSabor: Int) =
            ProdutoDetalhesFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("PRODUTO", produto)
                    putSerializable("SABOR", sabor)
                    putInt("POSICAO_SABOR", posSabor)
                }
            }
    }

    /**
     * With at most 10,000 complements and a loaded global list, it returns copies of the entries
     * whose ID_DM004 matches the product. With more than that, any non-empty global list is
     * returned whole, unfiltered and uncopied, so adapter changes write into the global items. It
     * returns an empty list when parameters are missing.
     */
    private fun getComplementosProduto(): ArrayList<Complementos> {
        if (MainController.global_application.global_parametros != null) {
            if (MainController.global_application.global_parametros!!.QTD_ALL_COMP <= 10_000
                && MainController.global_application.global_complementos != null
                && MainController.global_application.global_complementos!!.size > 0
            ) {
                return ArrayList(MainController.global_application.global_complementos!!.filter {
                    it.ID_DM004 == produto!!.ID_DM004}
                    .map { it.copy() })
            }
            MainController.global_application.global_complementos?.let {
                if (it.size > 0) {
                    return MainController.global_application.global_complementos!!
                }
            }
        }
        return ArrayList()
    }

    /**
     * Runs only for a product with an ID_DM004 above 0. The request is launched on GlobalScope, so
     * the method returns without waiting and the work is not tied to this fragment. The reply is
     * handled on the main thread: the first array under "result" goes to setComplementos and the
     * list is rebuilt, while a failed request or a parse error shows an alert instead.
     */
    @Suppress("DuplicatedCode")
    private fun getComplementosWebServer() {
        if(produto != null && produto!!.ID_DM004 > 0) {
            val products = ServerProducts()
            runBlocking {
                GlobalScope.launch {
                    val response = products.getComplementosByProdutoId(produto!!.ID_DM004)
                    GlobalScope.launch(Dispatchers.Main) {
                        var msgError = ""
                        if(response.result) {
                            try {
                                val jsonBody = JSONObject(response.body)
                                val arrayResult = jsonBody.getJSONArray("result").getJSONArray(0)
                                mainContext?.let { products.setComplementos(arrayResult, it) }
                                addComplementosToList()
                            } catch (e: Exception) {
                                msgError = "Algo deu Errado: ${e.message}"
                            }
                        } else
                            msgError = "Algo deu Errado: Ao obter os complementos"

                        if (msgError.isNotEmpty())
                            GlobalScope.launch(Dispatchers.Main) {
                                AndroidUtils().alertDialog(mainContext!!,"Erro Complementos", msgError, "")
                            }
                    }
                }
            }
        }
    }

    /**
     * Replaces the list and the adapter on each call, including on every resume; the header is
     * shown when there are complements and is left as it was when there are none.
     */
    internal fun addComplementosToList() {
        listComplementos = arrayListOf()
        listComplementos = getComplementosProduto()
        // listagem dos complementos
        val recyclerview = mainView!!.findViewById<RecyclerView>(R.id.recyclerview_complementos)
        recyclerview.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
        recyclerview.addItemDecoration(
            DividerItemDecoration(
                context,
                androidx.recyclerview.widget.LinearLayoutManager.VERTICAL
            )
        )

        recyclerview.adapter = ProdutoDetalhesAdapter(
            listComplementos!!,
            mainContext!!,
            { v,  row, remove -> onClickItem(row, remove) },
            { v,  row, subtract -> onClickAddRemove(row, subtract) }
        )

        if (listComplementos!!.size > 0)
            requireView().findViewById<TextView>(R.id.text_complementos).visibility = View.VISIBLE
    }

    private fun onClickItem(row: Int, remove: Boolean = false)  {
        // Toggles the check mark on the item's shared object, which addToCart and addCompToSabor
        // read later; the remove flag is not used.
        listComplementos!![row].IS_CHECK = !listComplementos!![row].IS_CHECK
        val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerview_complementos).adapter
        adapter!!.notifyItemChanged(row)
    }

    private fun onClickAddRemove(row: Int, subtract: Boolean = false)  {
        if(subtract) {
            // Quantity never goes below 0: subtracting from 0 leaves 0.
            if((listComplementos!![row].qtd - 1) >= 0)
                listComplementos!![row].qtd -= 1
        }
        else
            listComplementos!![row].qtd += 1
        val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerview_complementos).adapter
        adapter!!.notifyItemChanged(row)
    }

}
