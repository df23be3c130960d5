/*
 * Builds a cart in memory and binds the cart adapter's footer to check the total it draws and the
 * two account totals it writes into the global ApplicationModel. The footer is bound again after
 * each change to the company's service-charge flag and to the cart's accounts. Each assertion
 * therefore reads the values left by the latest bind.
 */
package br.com.telsalix.sgbr3.adapter

import android.widget.FrameLayout
import android.widget.TextView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.ApplicationModel
import br.com.telsalix.sgbr3.model.Carrinho
import br.com.telsalix.sgbr3.model.Complementos
import br.com.telsalix.sgbr3.model.ContasCarrinho
import br.com.telsalix.sgbr3.model.Empresas
import br.com.telsalix.sgbr3.model.Produto
import br.com.telsalix.sgbr3.model.Sabor
import br.com.telsalix.sgbr3.utils.Mask
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Android context that the footer needs to inflate its layout.
 */
@RunWith(RobolectricTestRunner::class)
class CarrinhoAdapterTest {

    /**
     * One test covers three binds, each on the same holder and the same position 0.
     */
    @Test
    fun footerTotalsItemsComplementsAndFlavoursAndTheServiceChargeAddsTenPercent() {
        val lanche = Produto(ID_DM004 = 1, DS_ITEM = "Lanche", VL_VENDA = 10f).apply {
            // The quantity of 2 multiplies the product's price together with its complements.
            qtdItem = 2f
            // a complement without quantity counts once; one with quantity 3 counts three times
            complementos = arrayListOf(Complementos(DS_ITEM = "Molho", VL_VENDA = 1.5f), Complementos(DS_ITEM = "Bacon", VL_VENDA = 2f, qtd = 3))
        }
        // The 99,00 never reaches the expected total. The flavours price this pizza instead: 60/2
        // + 64/2 + 8 = 70,00. Added to the 35,00 of the lanche, that gives 105,00.
        val pizza = Produto(ID_DM004 = 2, DS_ITEM = "Pizza", VL_VENDA = 99f, IN_GERAR_ITEM_SABOR = "S").apply {
            qtdItem = 1f
            // Both flavours are checked and each carries a share of 0.5. Only the first flavour
            // has a complement.
            sabores = arrayListOf(
                Sabor(DS_ITEM = "Calabresa", VL_ITEM_SABOR = 60f, qtProporcao = .5f, is_checked = true,
                    complementos = arrayListOf(Complementos(DS_ITEM = "Borda", VL_VENDA = 8f))),
                Sabor(DS_ITEM = "Marguerita", VL_ITEM_SABOR = 64f, qtProporcao = .5f, is_checked = true))
        }
        // The cart has one account holding both products. A second account is added near the end
        // of the test.
        val carrinho = Carrinho(contas = arrayListOf(ContasCarrinho("Mesa 1", 0, 12, arrayListOf(lanche, pizza))))
        // The click callback takes five arguments, which this test ignores.
        val adapter = CarrinhoAdapter(carrinho) { _, _, _, _, _ -> }
        // A bare FrameLayout is enough as the parent to inflate the footer view.
        val holder = adapter.onCreateFooterViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        val app = ApplicationModel()
        // This model is set before any bind because the footer writes its totals into it.
        MainController.global_application = app

        // 2 x (10 + 1,50 + 3 x 2) + (half of 60 + half of 64 + 8): the pizza's own price gives way to its flavours
        app.global_empresa = Empresas(1, "Bom Prato", IN_TAXA_SERVICO = "S")
        // With IN_TAXA_SERVICO "S", the original total stays 105 and the account total becomes 105
        // × 1.1 = 115.5.
        adapter.onBindFooterViewHolder(holder, 0, 0)
        assertEquals("TOTAL da Conta: " + Mask.currency(105f), holder.itemView.findViewById<TextView>(R.id.textViewFooter).text)
        assertEquals(105f, app.global_vl_conta_original)
        assertEquals(115.5f, app.global_vl_conta)

        app.global_empresa = Empresas(1, "Bom Prato", IN_TAXA_SERVICO = "N")
        // Binding again with the flag "N" drops the service charge.
        adapter.onBindFooterViewHolder(holder, 0, 0)
        // The account total falls back to the original 105.
        assertEquals(105f, app.global_vl_conta)

        // a cart with a second account is paid whole, whichever account's footer was drawn
        carrinho.contas!!.add(ContasCarrinho("Mesa 2", 0, 15, arrayListOf(Produto(ID_DM004 = 3, DS_ITEM = "Suco", VL_VENDA = 5f).apply { qtdItem = 1f })))
        // Position 0 is bound again, but the total now counts the second account's 5,00: 105 + 5 =
        // 110. The charge is still off.
        adapter.onBindFooterViewHolder(holder, 0, 0)
        assertEquals(110f, app.global_vl_conta)
    }
}
