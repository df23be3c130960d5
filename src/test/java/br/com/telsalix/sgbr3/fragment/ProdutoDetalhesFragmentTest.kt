/*
 * Drives the product detail screen inside ProdutosActivity, opened the way a code search opens it.
 * It checks how the screen derives the item quantity, keeps complement counts and guards the cart
 * with sale limits. setUp installs a fresh ApplicationModel and clears the global cart. It also
 * sets the parameters (barcode rule P, free complements on) and a company sale limit of 40,00.
 * abrir then registers a single product and starts the activity with it. Results are read from the
 * quantity field, the complements list, the latest dialog and MainController.global_carrinho.
 */
package br.com.telsalix.sgbr3.fragment

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.activity.ProdutosActivity
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.ApplicationModel
import br.com.telsalix.sgbr3.model.Complementos
import br.com.telsalix.sgbr3.model.Empresas
import br.com.telsalix.sgbr3.model.Parametros
import br.com.telsalix.sgbr3.model.Produto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class ProdutoDetalhesFragmentTest {
    /**
     * There is one model per test instance. setUp hands it to MainController so the activity reads
     * it.
     */
    private val app = ApplicationModel()

    @Before
    fun setUp() {
        MainController.global_application = app
        // The cart is cleared so that a null cart later shows nothing was added.
        MainController.global_carrinho = null
        app.global_parametros = Parametros(IN_TIPO_CODIGO_BARRA = "P", IN_UTILIZA_COMP_LIVRE = "S", IN_ACUMULA_PEDIDO_IMPRESSAO = "N")
        app.global_empresa = Empresas(1, "Bom Prato", VL_MAXIMO_VENDA_ITEM = 40f)
    }

    /** The product's screen as the code search opens it: the product and the value read from its barcode. */
    private fun abrir(produto: Produto, codeValue: Int = 0): ProdutosActivity {
        // The product list is replaced on each call, so only the given product is known to the new
        // activity.
        app.global_produtos = arrayListOf(produto)
        val intent = Intent(RuntimeEnvironment.getApplication(), ProdutosActivity::class.java)
            .putExtra("ID_DM003", produto.ID_DM003).putExtra("produto", produto as Serializable).putExtra("codeValue", codeValue)
        val activity = Robolectric.buildActivity(ProdutosActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Returns the quantity exactly as the field shows it.
     */
    private fun quantidade(a: ProdutosActivity) = a.findViewById<EditText>(R.id.text_qtd_item_detalhes).text.toString()

    @Test
    fun aWeightOrPriceBarcodeGivesTheQuantity() {
        // The barcode prefix 2000103 carries a value. With type Q, the value 1250 is read as
        // grams, giving 1.250. With a blank type, the company's rule P applies instead: 1500 cents
        // is 15,00, and 15,00 / 10,00 = 1.500.
        val peso = Produto(ID_DM003 = 1, ID_DM004 = 103, CD_ITEM = 103, DS_ITEM = "Picanha", VL_VENDA = 80f,
            CD_BARRA = "2000103", IN_TIPO_CODIGO_BARRA = "Q")
        // weight in grams
        assertEquals("1.250", quantidade(abrir(peso, 1250)))
        // the company's rule (P): the value in cents over the price
        assertEquals("1.500", quantidade(abrir(peso.copy(VL_VENDA = 10f, IN_TIPO_CODIGO_BARRA = ""), 1500)))
        // an ordinary barcode carries no value
        assertEquals("1", quantidade(abrir(peso.copy(CD_BARRA = "7890000000101"), 1250)))
    }

    @Test
    fun complementQuantitiesStayAtZeroOrMoreAndTheItemLimitKeepsItOutOfTheCart() {
        // This is one complement of product 101 that asks for a quantity, so its row has add and
        // remove buttons.
        app.global_complementos = arrayListOf(
            Complementos(ID_DM026 = 1, DS_ITEM = "BACON", ID_DM004 = 101, IN_SOLICITA_QUANTIDADE = "S", VL_VENDA = 4f))
        val a = abrir(Produto(ID_DM003 = 1, ID_DM004 = 101, CD_ITEM = 101, DS_ITEM = "X-BURGUER", VL_VENDA = 25f, VL_LIMITE_VENDA = 30f))
        val lista = a.findViewById<RecyclerView>(R.id.recyclerview_complementos)
        // Measures and lays out the list at a fixed size so the first row's holder exists. It is
        // called again after each click, since the row may have been rebound.
        fun linha(): View {
            lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            lista.layout(0, 0, 720, 1280)
            return lista.findViewHolderForAdapterPosition(0)!!.itemView
        }
        fun clique(id: Int) {
            linha().findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Removing at 0 leaves the count at 0, so a complement count never goes below zero.
        clique(R.id.remove)
        assertEquals("0", linha().findViewById<TextView>(R.id.qtd).text)
        clique(R.id.add)
        clique(R.id.add)
        // 0 + 1 + 1 − 1 = 1.
        clique(R.id.remove)
        assertEquals("1", linha().findViewById<TextView>(R.id.qtd).text)

        // two at 25,00 pass the product's limit of 30,00 (it comes before the company's 40,00)
        a.findViewById<View>(R.id.cardview_button_plus).performClick()
        // Two units at 25,00 make 50,00, which is over the product's 30,00. The cart stays null
        // and a dialog is showing.
        a.findViewById<View>(R.id.imagebutton_to_cart).performClick()
        assertNull(MainController.global_carrinho)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // Back to one unit at 25,00, which is within 30,00. The item enters the cart with quantity
        // 1 and BACON counted once.
        a.findViewById<View>(R.id.cardview_button_minus).performClick()
        a.findViewById<View>(R.id.imagebutton_to_cart).performClick()
        val item = MainController.global_carrinho!!.contas!![0].itens!![0]
        assertEquals(1f, item.qtdItem)
        assertEquals(listOf("BACON" to 1), item.complementos!!.map { it.DS_ITEM to it.qtd })
    }

    @Test
    fun aPromotionOnItsLastDayIsSoldAtItsPriceWithinTheLimitAndACommaQuantity() {
        // Today's date, in the dd/MM/yyyy form the promotion period uses, so the promotion ends
        // today at 00:00.
        val hoje = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        val a = abrir(Produto(ID_DM003 = 1, ID_DM004 = 102, CD_ITEM = 102, DS_ITEM = "CHOPP", VL_VENDA = 25f, VL_LIMITE_VENDA = 30f,
            ID_DM206 = 5, VL_UNITARIO_PROMOCAO = 10f, DT_PERIODO_DE = "01/01/2020 00:00", DT_PERIODO_ATE = "$hoje 00:00"))
        // The cart button is visible although today's 00:00 has already passed, so the last day of
        // the period still counts.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.imagebutton_to_cart).visibility)
        // 1,5 at the promotional 10,00 is 15,00, within the product's limit of 30,00
        a.findViewById<EditText>(R.id.text_qtd_item_detalhes).setText("1,5")
        a.findViewById<View>(R.id.imagebutton_to_cart).performClick()
        // The comma in "1,5" is read as a decimal separator, giving 1.5.
        assertEquals(1.5f, MainController.global_carrinho!!.contas!![0].itens!![0].qtdItem)
    }
}
