/*
 * Adapts a Carrinho to a sticky-header list where each entry of carrinho.contas becomes one
 * section. Each section has a header with the account and place (or an event label), one row per
 * Produto in that account's itens, and a footer with the account's total. Item rows are rebuilt on
 * every bind: first the product line, then any flavours with their complements, then the product's
 * own complements, each inflated as a child of the row's complements layout. Remove buttons report
 * their position through onClickListener as (section, item, complement, flavour, flavour
 * complement), with -1 in unused slots. Binding a footer also recomputes the whole cart's total
 * through sumConta and writes it, with or without the service charge, into MainController's global
 * application state.
 */
package br.com.telsalix.sgbr3.adapter

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Carrinho
import br.com.telsalix.sgbr3.model.Complementos
import br.com.telsalix.sgbr3.model.ContasCarrinho
import br.com.telsalix.sgbr3.model.Produto
import br.com.telsalix.sgbr3.utils.Mask
import br.com.telsalix.sgbr3.utils.NumberUtils
import br.com.telsalix.sgbr3.utils.PromotionHandler

import org.zakariya.stickyheaders.SectioningAdapter

/**
 * carrinho is read afresh on every count and bind, so after its contas or itens change the adapter
 * must be notified for the list to match.
 */
class CarrinhoAdapter(var carrinho: Carrinho,
                      var onClickListener: (Int,Int,Int,Int,Int) -> Unit) : SectioningAdapter() {

    companion object {
        internal val TAG = "CarrinhoAdapter"
        internal val USER_HEADER_TYPE_0 = 0
        internal val USER_HEADER_TYPE_1 = 1
        internal val USER_ITEM_TYPE_0 = 0
        internal val USER_ITEM_TYPE_1 = 1
        internal val USER_FOOTER_TYPE_0 = 0
        internal val USER_FOOTER_TYPE_1 = 1
    }

    val viewPool: RecyclerView.RecycledViewPool

    init {
        viewPool = RecyclerView.RecycledViewPool()
    }


    inner class Section(
        var type: Int,
        var conta: String,
        var local: String
    ) {
        var items = ArrayList<Item>()
        var footer: Footer? = null
    }

    inner class Item(var type: Int, var produto: Produto)

    inner class Footer(var type: Int, var title: String)

    override fun getNumberOfSections(): Int {
        /**
         * A null contas yields zero sections, so the list shows nothing instead of failing.
         */
        return (if (this.carrinho.contas != null) this.carrinho.contas!!.size else 0 );
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        val conta: ContasCarrinho

        // Only contas itself is checked, so every account's itens must be non-null or the !! below
        // throws.
        if(this.carrinho.contas != null && this.carrinho.contas!!.size > 0){
            conta = this.carrinho.contas!![sectionIndex];

            return conta.itens!!.size
        }

        return 0
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return true
    }

    override fun doesSectionHaveFooter(sectionIndex: Int): Boolean {
        return true
    }

    /**
     * Every header, item and footer reports user type 0, so each onCreate method below ignores its
     * type argument and always inflates one layout.
     */
    override fun getSectionHeaderUserType(sectionIndex: Int): Int {
        return 0
    }

    override fun getSectionItemUserType(sectionIndex: Int, itemIndex: Int): Int {
        return 0
    }

    override fun getSectionFooterUserType(sectionIndex: Int): Int {
        return 0
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, itemUserType: Int): ItemViewHolder {
        val inflater = LayoutInflater.from(parent!!.context)
        // attachToRoot is false because RecyclerView attaches the holder's view itself; the same
        // holds for the header and footer layouts.
        val view = inflater.inflate(R.layout.list_carrinho_item_multi_0, parent, false)
        return ItemViewHolder0(view)
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?, headerUserType: Int): HeaderViewHolder {
        val inflater = LayoutInflater.from(parent!!.context)
        val view = inflater.inflate(
            R.layout.list_carrinho_item_multi_header_0, parent,
            false
        )
        return HeaderViewHolder0(view)
    }

    override fun onCreateFooterViewHolder(parent: ViewGroup?, footerUserType: Int): FooterViewHolder {
        val inflater = LayoutInflater.from(parent!!.context)
        val view = inflater.inflate(
            R.layout.list_carrinho_item_multi_footer_0, parent,
            false
        )
        return FooterViewHolder0(view)
    }

    // Render the item cell inside of a SectioningAdapter
    override fun onBindItemViewHolder(viewHolder: SectioningAdapter.ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemUserType: Int) {

        if (this.carrinho.contas != null && this.carrinho.contas!!.size > 0) {

            val conta = this.carrinho.contas!![sectionIndex]
            val item: Produto = conta.itens!![itemIndex]

            val promotionHandler = PromotionHandler(item)

            // The cast holds because onCreateItemViewHolder only ever creates ItemViewHolder0.
            val ivh = (viewHolder as ItemViewHolder0?)

            ivh!!.textViewIdProduto.text = (conta.itens!![itemIndex]).CD_ITEM.toString()
            // Starts hidden and is made visible below only when the product has flavours or
            // complements, so a recycled row never keeps a stale block showing.
            ivh.linearLayoutComplementosCarrinho.visibility = View.GONE;

            ivh.imageButtonRemoveItemCart.setOnClickListener {
                // -1 in the last three slots marks the whole product for removal rather than one
                // of its complements.
                onClickListener(sectionIndex, itemIndex, -1, -1, -1)
            }

            ivh.textViewDsProduto.text = (conta.itens!![itemIndex]).DS_ITEM;
            // When IN_GERAR_ITEM_SABOR is "S" the price comes from the flavours, each showing its
            // own value, so the product line shows only an asterisk.
            if (conta.itens!![itemIndex].IN_GERAR_ITEM_SABOR == "S") {
                ivh.textViewVlProduto.text = "*"
            } else {
                ivh.textViewVlProduto.text =
                    Mask.currency((conta.itens!![itemIndex]).VL_VENDA * conta.itens!![itemIndex].qtdItem)

                // The promotional unit price replaces VL_VENDA, e.g. a calcPrice of 8.00 with
                // qtdItem 2 shows 16.00.
                if (promotionHandler.isPromotion()) {
                    ivh.textViewVlProduto.text =
                        Mask.currency(promotionHandler.calcPrice() * conta.itens!![itemIndex].qtdItem)
                }
            }

            ivh.textViewQtProduto.text = "${(conta.itens!![itemIndex]).qtdItem}x"

            // CLEAR qt float to int cast
            val qt_int: Int = conta.itens!![itemIndex].qtdItem.toInt()
            // qtdItem is compared with its truncated value, so 2.0 is shown as "2x" while 1.5
            // keeps "1.5x".
            if (qt_int.toFloat() == conta.itens!![itemIndex].qtdItem) {
                ivh.textViewQtProduto.text = "${qt_int}x"
            }

            // CLEAR previous set from viewHolder
            val current_context = ivh.linearLayoutComplementosCarrinho.context
            // Holders are recycled, so children added for a previous product must be removed
            // before this product's rows are appended.
            if (ivh.linearLayoutComplementosCarrinho.childCount > 0) {
                ivh.linearLayoutComplementosCarrinho.removeAllViews()
            }
            // MONTA OS ITENS PARA PACOTE DE PRODUTO
            if (conta.itens!![itemIndex].sabores != null && conta.itens!![itemIndex].sabores!!.size > 0) {
                // MONTA A LISTA PARA EXIBICAO
                for ((psIndex, psItem) in conta.itens!![itemIndex].sabores!!.withIndex()) {
                    // Flavour rows reuse the complement row layout with the quantity cell blank
                    // and the remove button hidden, so a flavour cannot be removed on its own from
                    // this row.
                    val viewProdutoSabor = LayoutInflater.from(current_context)
                        .inflate(
                            R.layout.list_carrinho_item_complemento,
                            ivh.linearLayoutComplementosCarrinho,
                            false
                        )
                    viewProdutoSabor.findViewById<TextView>(R.id.textViewQtComplemento).text =
                        ""
                    viewProdutoSabor.findViewById<TextView>(R.id.textViewDsComplemento).text =
                        "(${psItem.dsProporcao})x ${psItem.DS_ITEM}"

                    // SET BOLD FOR STYLE
                    viewProdutoSabor.findViewById<TextView>(R.id.textViewDsComplemento).setTypeface(
                        viewProdutoSabor.findViewById<TextView>(R.id.textViewDsComplemento).typeface,
                        Typeface.BOLD
                    )

                    // HIDE REMOVE BUTTON
                    viewProdutoSabor.findViewById<ImageButton>(R.id.imageButtonRemoveItemComplemento).visibility = View.GONE

                    Log.d("MontarItem_sabor", psItem.toString())

                    // EXIBE VALOR
                    if (conta.itens!![itemIndex].IN_GERAR_ITEM_SABOR == "S") {
                        viewProdutoSabor.findViewById<TextView>(R.id.textViewVlComplemento).text =
                            Mask.currency(psItem.VL_ITEM_SABOR * psItem.qtProporcao.toFloat())
                        viewProdutoSabor.findViewById<TextView>(R.id.textViewVlComplemento).visibility =
                            View.VISIBLE
                    } else {
                        // HIDE VALOR ITEM AUSENTE NO ITEM
                        viewProdutoSabor.findViewById<TextView>(R.id.textViewVlComplemento).visibility =
                            View.GONE
                    }


                    ivh.linearLayoutComplementosCarrinho.addView(viewProdutoSabor)

                    // Passed as makeSaborComp's left padding, so a flavour's complements are
                    // indented 20 against the default 5 used for the product's own complements.
                    val paddingRight = 20

                    // MONTA OS COMPLEMENTOS DO SABOR
                    if (psItem.complementos != null && psItem.complementos!!.size > 0) {
                        // sortedBy on the Boolean puts false first, so additions are listed before
                        // removals. The sort keeps the original order within each group, and each
                        // complement keeps its index in the flavour's own list.
                        makeSaborComp(
                            psItem.complementos!!.withIndex().sortedBy { it.value.in_remover }, ivh, current_context,
                            sectionIndex, itemIndex, psIndex, paddingRight
                        )
                    }
                } // FIM COMP DE SABOR

                // make visible complement
                ivh.linearLayoutComplementosCarrinho.visibility = View.VISIBLE
            }

            // MONTA OS COMPLEMENTOS DO ITEM
            if (conta.itens!![itemIndex].complementos != null && conta.itens!![itemIndex].complementos!!.size > 0) {

                // No saborIndex is passed, so it stays -1 and each remove button reports its
                // complement in the compIndex slot.
                makeSaborComp(
                    conta.itens!![itemIndex].complementos!!.withIndex().sortedBy { it.value.in_remover }, ivh, current_context,
                    sectionIndex, itemIndex
                )

                // make visibile complemento
                ivh.linearLayoutComplementosCarrinho.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Appends one row per complement in the order of the given list: a sign and quantity prefix,
     * the name, an optional value and a remove button. A saborIndex of -1 means the complements
     * belong to the product itself.
     */
    private fun makeSaborComp(
        sortedListComplementos: List<IndexedValue<Complementos>>,
        ivh: ItemViewHolder0,
        current_context: Context,
        sectionIndex: Int,
        itemIndex: Int,
        saborIndex: Int = -1,
        left: Int = 5
    ) {

        for ((i, it) in sortedListComplementos) {

            // SHOW ADD/REMOVE COMPLEMENT
            var textComplement = " - "

            // Prefix by case: qtd 3 on an addition gives " + 3x ", qtd 3 on a removal " - 3x ",
            // qtd 0 on an addition " + ", and qtd 0 on a removal keeps " - ".
            if (it.qtd > 0) {
                textComplement = " + ${it.qtd}x "
                if (it.in_remover) textComplement = " - ${it.qtd}x "

            } else if (!it.in_remover) {
                textComplement = " + "
            }

            val viewComplemento = LayoutInflater.from(current_context)
                .inflate(
                    R.layout.list_carrinho_item_complemento,
                    ivh.linearLayoutComplementosCarrinho,
                    false
                )
            viewComplemento.findViewById<TextView>(R.id.textViewQtComplemento).text = textComplement
            // ADD SPACE BETWEEN QT
            viewComplemento.findViewById<TextView>(R.id.textViewQtComplemento).setPadding(left, 5, 5, 5)

            viewComplemento.findViewById<TextView>(R.id.textViewDsComplemento).text = it.DS_ITEM

            // i is the complement's index in the item's (or flavour's) own complementos list, the
            // one CarrinhoActivity removes from, not its row in the sorted list.
            viewComplemento.findViewById<ImageButton>(R.id.imageButtonRemoveItemComplemento)
                .setOnClickListener {
                    // sectionIndex, itemIndex, compIndex, saborIndex, idx
                    if (saborIndex > -1) onClickListener(
                        sectionIndex, itemIndex, -1, saborIndex, i
                    ) else onClickListener(sectionIndex, itemIndex, i, -1, -1)
                }

            // EXIBE VALOR
            viewComplemento.findViewById<TextView>(R.id.textViewVlComplemento).visibility =
                View.GONE
            // A value appears only for a positive VL_VENDA, multiplied by qtd but counted at least
            // once: 2.50 with qtd 0 shows 2.50, and with qtd 3 shows 7.50. This is per unit of the
            // product, and sumConta multiplies it again by qtdItem.
            if (it.VL_VENDA > 0) {
                viewComplemento.findViewById<TextView>(R.id.textViewVlComplemento).text =
                    Mask.currency(it.VL_VENDA * maxOf(it.qtd.toFloat(), 1f))
                viewComplemento.findViewById<TextView>(R.id.textViewVlComplemento).visibility =
                    View.VISIBLE
            }


            ivh.linearLayoutComplementosCarrinho.addView(viewComplemento)

        }
    }

    override fun onBindHeaderViewHolder(holder: SectioningAdapter.HeaderViewHolder?, sectionIndex: Int, headerUserType: Int) {

        if (this.carrinho.contas != null && this.carrinho.contas!!.size > 0) {
            val conta = this.carrinho.contas!![sectionIndex]

            val hvh = (holder as HeaderViewHolder0?)

            // Operation type "E" labels every section as an event and blanks the place; otherwise
            // the account number and place are shown, with leading spaces as indentation.
            if (MainController.global_application.global_terminal_parameters?.IN_TIPO_OPERACAO == "E"){
                hvh!!.textView.text = "  EVENTO"
                hvh.textViewDSLocal.text = ""
            } else {
                hvh!!.textView.text = "  Conta: " + (conta?.nrConta)
                hvh.textViewDSLocal.text = "  Local: " + (conta?.nrLocal)
            }
        }
    }

    /**
     * Any footer bind, including one caused by scrolling, resets flagPaymentTip to false and
     * rewrites the global totals, while the footer itself shows only this account's total without
     * the service charge.
     */
    override fun onBindFooterViewHolder(holder: SectioningAdapter.FooterViewHolder?, sectionIndex: Int, footerUserType: Int) {
        var total_conta: Float = 0f;
        if (this.carrinho.contas != null && this.carrinho.contas!!.size > 0) {
            Log.e("onBindFooterViewHolder", "onBindFooterViewHolder");

            // This account's itens must be non-null, or the cast and !! throw.
            val list: MutableList<Produto> =
                (this.carrinho.contas!![sectionIndex].itens as MutableList<Produto>?)!!
            Log.e("onBindFooterViewHolder", list.toString());

            total_conta = sumConta(list)

            Log.e("onBindFooterViewHolder", total_conta.toString());

            // These globals hold the total of every account in the cart, whichever footer is bound.
            val total_carrinho: Float = this.carrinho.contas!!.map { sumConta(it.itens!!) }.sum()

            MainController.global_application.global_vl_conta_original = total_carrinho
            Log.e("onBindFooterViewHolder ori", MainController.global_application.global_vl_conta_original.toString());

            // RESET TIP PAYMENT FLAG TO NOT PAYMENT
            MainController.global_application.flagPaymentTip = false

            // global_empresa must be set before any footer is bound, or !! throws.
            MainController.global_application.global_empresa!!.let { empresa ->
                if (empresa.IN_TAXA_SERVICO == "S") {
                    // With IN_TAXA_SERVICO "S" a cart total of 50.00 becomes 55.00, while
                    // global_vl_conta_original keeps 50.00 without the charge.
                    MainController.global_application.global_vl_conta = NumberUtils.roundToTwoDecimals(total_carrinho + (total_carrinho * 0.1f));
                    Log.e(
                        "onBindFooterViewHolder",
                        "TAXA DE SERVICO"
                    );
                } else {
                    Log.e("onBindFooterViewHolder", "SEM TAXA DE SERVICO");
                    Log.e("onBindFooterViewHolder", total_carrinho.toString());
                    MainController.global_application.global_vl_conta = total_carrinho;
                }
            }

            val hvh = (holder as FooterViewHolder0?)
            // Uses total_conta, this account only, e.g. 30.00 in a cart whose accounts together
            // total 50.00.
            hvh!!.textView.text = "TOTAL da Conta: ${Mask.currency(total_conta)}";

        }
    }

    /**
     * Per product, adds sumItem to qtdItem times the complements and flavours of one unit. For
     * example, VL_VENDA 10.00, qtdItem 2 and one complement of 1.50 with qtd 0 give 20.00 + 2 ×
     * 1.50 = 23.00.
     */
    private fun sumConta(itens: List<Produto>): Float {
        return itens.map {
            (sumItem(it) +
                    (it.qtdItem * sumComplementos(it)) +
                    (it.qtdItem * sumSabores(it))
                    )
        }.sum()
    }

    // SUM ITEM
    fun sumItem(item: Produto): Float {
        // Flavour-priced products (IN_GERAR_ITEM_SABOR "S") contribute 0 here, since sumSabores
        // counts their flavour prices instead.
        val promotionHandler = PromotionHandler(item)
        var sumItem:Float = 0f
        if (item.IN_GERAR_ITEM_SABOR != "S") {
            sumItem = if (promotionHandler.isPromotion()) {
                (item.qtdItem * promotionHandler.calcPrice())
            } else {
                (item.VL_VENDA * item.qtdItem).toFloat()
            }
        }
        Log.e("sumItem", sumItem.toString());
        return sumItem
    }

    // SUM COMPLEMENTO
    fun sumComplementos(item: Produto): Float {
        Log.e("sumComplementos", "sumComplementos");
        if (item.complementos != null && item.complementos!!.size > 0) {
            // in_remover is not consulted, so every complement counts its VL_VENDA at least once,
            // even when qtd is 0 or negative.
            val sumComplemento: Float =
                item.complementos!!.map { it.VL_VENDA * maxOf(it.qtd.toFloat(), 1f) }
                    .sum()


            Log.e("sumComplementos", sumComplemento.toString());
            return sumComplemento
        }

        // RETURN ZERO IF THERE IS'NT ANY COMPLEMENT
        return 0f
    }

    // SUM SABORES
    fun sumSabores(item: Produto): Float {
        Log.e("sumSabores", "sumSabores");
        var sumSabores:Float = 0f;
        if (item.sabores != null && item.sabores!!.size > 0) {
            item.sabores!!.forEach {
                // The flavour's own price counts only for flavour-priced products, but its
                // complements are added in every case.
                if (item.IN_GERAR_ITEM_SABOR == "S"){
                    sumSabores += it.qtProporcao.toFloat() * it.VL_ITEM_SABOR
                }
                // A throwaway Produto carrying just this flavour's complementos lets
                // sumComplementos be reused, and a null list adds 0.
                val produto: Produto = Produto()
                produto.complementos = it.complementos
                sumSabores += sumComplementos(produto)
            }
            Log.e("sumSabores", sumSabores.toString());
        }
        return sumSabores
    }


    /**
     * Looks up the row's views once per created holder, so each bind only sets their contents.
     */
    inner class ItemViewHolder0(itemView: View) : SectioningAdapter.ItemViewHolder(itemView) {
        internal var textViewIdProduto: TextView = itemView.findViewById<View>(R.id.textViewIdProduto) as TextView
        internal var textViewDsProduto: TextView = itemView.findViewById<View>(R.id.textViewDsProduto) as TextView
        internal var textViewVlProduto: TextView = itemView.findViewById<View>(R.id.textViewVlProduto) as TextView
        internal var textViewQtProduto: TextView = itemView.findViewById<View>(R.id.textViewQtProduto) as TextView
        internal var linearLayoutComplementosCarrinho: LinearLayout = itemView.findViewById<View>(R.id.linearLayoutComplementosCarrinho) as LinearLayout
        internal var imageButtonRemoveItemCart: ImageButton = itemView.findViewById<View>(R.id.imageButtonRemoveItemCart) as ImageButton
    }


    inner class HeaderViewHolder0(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
        /**
         * Shows the account number, or the event label when operation type is "E".
         */
        internal var textView: TextView = itemView.findViewById<View>(R.id.textViewNrConta) as TextView
        internal var textViewDSLocal: TextView = itemView.findViewById<View>(R.id.textViewDSLocal) as TextView
    }

    inner class FooterViewHolder0(itemView: View) : SectioningAdapter.FooterViewHolder(itemView) {
        internal var textView: TextView = itemView.findViewById<View>(R.id.textViewFooter) as TextView
    }

}
