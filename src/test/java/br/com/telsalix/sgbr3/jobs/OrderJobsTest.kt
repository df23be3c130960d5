/*
 * End-to-end Robolectric tests of taking an order: browsing departments, groups and products,
 * searching by text, code or weight barcode, building the cart with complements, notes and pizza
 * flavours, and sending it. The top-level extensions give ScreenDriver a dump of the texts on the
 * visible screen and any open dialog, a type-and-Enter step, account opening and a view search,
 * and give ServerStandIn a raw HTTP call shaped like the app's REST calls. Every test starts from
 * comConta, which reaches the main screen and opens account 12 at MESA 1 so products can be added.
 * The assertions compare texts() output and the order items the server returns.
 */
package br.com.telsalix.sgbr3.jobs

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.ScreenDriver
import br.com.telsalix.sgbr3.StartHost
import br.com.telsalix.sgbr3.activity.CarrinhoActivity
import br.com.telsalix.sgbr3.activity.ProdutosActivity
import br.com.telsalix.sgbr3.utils.Mask
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.ServerStandIn
import java.net.HttpURLConnection
import java.net.URL

/** The texts shown on the current screen and its open dialog. */
internal fun ScreenDriver.texts(): List<String> {
    val out = ArrayList<String>()
    // Depth-first walk that stops at any view not shown, so the children of a hidden layout are
    // skipped too; EditText and Button extend TextView, so typed field contents and button
    // captions are collected as well.
    fun walk(v: View) {
        if (!v.isShown) return
        if (v is TextView) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(current.window.decorView)
    // Only a dialog still showing is walked, after the activity's own views; a dismissed latest
    // dialog adds nothing.
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { walk(it) }
    return out
}

/** Types into the shown field with this id and presses Enter on it. */
internal fun ScreenDriver.enter(id: Int, text: String) {
    // The id is turned back into its resource name because ScreenDriver commands name views by
    // entry name, so R.id.text_busca_item becomes text_busca_item.
    val name = RuntimeEnvironment.getApplication().resources.getResourceEntryName(id)
    for (line in listOf("type $name $text", "enter $name", "wait 1500")) act(line)
}

/** Opens an account on the main screen, as MainFragment does when the waiter types number and local. */
internal fun ScreenDriver.abrirConta(nr: String, local: String) {
    act("type nr_conta $nr")
    act("type ds_local $local")
    act("click buttonAbrirConta")
    act("wait 2000")
}

/** The first view under root that passes the test. */
internal fun ScreenDriver.find(v: View, test: (View) -> Boolean): View? = when {
    // Pre-order: the view itself is tested before its children, and the first match in child order
    // wins; null when nothing in the tree passes.
    test(v) -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), test) }
    else -> null
}

/** A method of the server stand-in, called as another terminal calls it: GET, or POST with a body; the answer's text. */
internal fun ServerStandIn.call(metodo: String, corpo: String? = null): String {
    // The path is the REST prefix plus metodo exactly as given, so callers pass already encoded
    // segments such as %22fprg_FinalizarPedido%22 and their own trailing slash.
    val c = URL("http://127.0.0.1:${port()}/datasnap/rest/Tdm_ServerMethods/$metodo").openConnection() as HttpURLConnection
    // A body turns the request into a POST; without one HttpURLConnection sends its default GET.
    if (corpo != null) {
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(corpo.toByteArray()) }
    }
    // Reading inputStream throws an IOException when the server answers with an HTTP error status,
    // so a failing server method fails the test at this point.
    return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
}

/** A method of the server stand-in, called as the app calls it. */
internal fun ServerStandIn.get(metodo: String): JSONArray = JSONObject(call(metodo)).getJSONArray("result")

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class OrderJobsTest {
    private val server: ServerStandIn = StartHost.start()

    @After
    fun stop() = server.stop()

    private fun comConta(): ScreenDriver = StartHost.toMain(server).apply { abrirConta("12", "MESA 1") }

    // A product is matched by its whole label or by the part after " - ", so mostra("X-BURGUER")
    // accepts the "101 - X-BURGUER" row.
    private fun ScreenDriver.mostra(texto: String) = texts().any { it == texto || it.endsWith(" - $texto") }

    /** Adds two X-BURGUER with one BACON, SEM CEBOLA and a note, and opens the cart. */
    private fun hamburguerNoCarrinho(driver: ScreenDriver) {
        driver.act("clicktext 101 - X-BURGUER")
        driver.act("wait 1000")
        // The plus button raises the quantity to two before the complements are chosen, so each
        // complement's price is counted once for every unit.
        driver.act("click cardview_button_plus")
        driver.act("click add")
        driver.act("clicktext SEM CEBOLA")
        driver.act("type text_obs_complementos bem passado")
        driver.act("click imagebutton_to_cart")
        driver.act("wait 1000")
    }

    @Test
    fun browseDepartmentsGroupsAndProducts() {
        val driver = comConta()
        // The department list opens from the navigation_categorias menu entry; clicking a
        // department narrows the groups on the same screen, and only a group click opens
        // ProdutosActivity.
        driver.act("menu navigation_categorias")
        assertTrue(driver.texts().containsAll(listOf("COZINHA", "BAR")))
        driver.act("clicktext BAR")
        assertTrue(driver.texts().contains("BEBIDAS"))
        assertFalse(driver.texts().contains("LANCHES"))
        driver.act("clicktext BEBIDAS")
        driver.act("wait 1000")
        assertTrue(driver.current is ProdutosActivity)
        // CHOPP is sold only in the VARANDA, not in the SALAO this waiter chose.
        assertTrue(driver.mostra("REFRIGERANTE LATA"))
        assertFalse(driver.mostra("CHOPP"))
    }

    @Test
    fun favouritesAndTextOrCodeSearch() {
        val driver = comConta()
        assertTrue(driver.mostra("X-BURGUER") && driver.mostra("REFRIGERANTE LATA"))
        assertFalse(driver.mostra("BATATA FRITA"))
        // The favourites filter ignores case: lower-case bat finds BATATA FRITA, which the
        // unfiltered list did not show, and hides X-BURGUER.
        driver.act("type text_search_itemFavorito bat")
        assertTrue(driver.mostra("BATATA FRITA"))
        assertFalse(driver.mostra("X-BURGUER"))

        driver.act("menu navigation_categorias")
        // A product code typed into text_busca_item and confirmed with Enter opens
        // ProdutosActivity on that product directly.
        driver.enter(R.id.text_busca_item, "301")
        assertTrue(driver.current is ProdutosActivity)
        assertTrue(driver.texts().toString(), driver.texts().contains("REFRIGERANTE LATA"))
    }

    @Test
    fun findAProductByWeightBarcode() {
        val driver = comConta()
        driver.act("menu navigation_categorias")
        // EAN-13 with the product's code 2000103 and 1,250 kg.
        driver.enter(R.id.text_busca_item, "2000103012505")
        assertTrue(driver.current is ProdutosActivity)
        assertTrue(driver.texts().contains("PICANHA KG"))
        // The weight read from the barcode fills the quantity field, written with a dot and three
        // decimals.
        assertEquals("1.250", driver.current.findViewById<EditText>(R.id.text_qtd_item_detalhes).text.toString())
    }

    @Test
    fun addAProductWithQuantityComplementsAndNotes() {
        val driver = comConta()
        hamburguerNoCarrinho(driver)
        assertTrue(driver.current is CarrinhoActivity)
        val texts = driver.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("X-BURGUER", "BACON", "SEM CEBOLA", "bem passado")))
        // 2 x (25,00 + 4,00)
        assertTrue(texts.toString(), texts.contains("TOTAL da Conta: " + Mask.currency(58f)))
    }

    @Test
    fun reviewTheCartAndRemoveAComplementThenTheItem() {
        val driver = comConta()
        hamburguerNoCarrinho(driver)
        // The first remove-complement button on screen belongs to BACON, so removing it leaves 2 x
        // 25,00 = 50,00.
        driver.act("click imageButtonRemoveItemComplemento")
        driver.act("dialog OK")
        assertFalse(driver.texts().contains("BACON"))
        assertTrue(driver.texts().contains("TOTAL da Conta: " + Mask.currency(50f)))
        driver.act("click imageButtonRemoveItemCart")
        driver.act("dialog OK")
        assertFalse(driver.texts().contains("X-BURGUER"))
        // With the only item gone, the cart's empty-state view text_not_carrinho becomes visible.
        assertTrue(driver.current.findViewById<View>(R.id.text_not_carrinho).isShown)
    }

    @Test
    fun sendTheOrderLessTheComplementRemoved() {
        val driver = comConta()
        hamburguerNoCarrinho(driver)
        // the note's row comes before SEM CEBOLA's, which is before it in the item's own list: the row removes the note
        val nota = driver.find(driver.current.window.decorView) { it is TextView && it.text.toString() == "bem passado" }!!
        (nota.parent as View).findViewById<View>(R.id.imageButtonRemoveItemComplemento).performClick()
        driver.act("dialog OK")
        driver.act("click buttonFinalizarPedido")
        driver.act("wait 1500")
        assertTrue(driver.texts().contains("Pedido enviado com sucesso"))
        // The order is read back as the app reads it; the total stays 58,00 because the removed
        // note carried no price, and DS_COMPLEMENTO lists what remains.
        val itens = server.get("fprg_ConferenciaItensJSON/1/1/0/").getJSONArray(0)
        assertEquals(1, itens.length())
        assertEquals("X-BURGUER", itens.getJSONObject(0).getString("DS_ITEM"))
        assertEquals(2.0, itens.getJSONObject(0).getDouble("QT_VENDA_ITEM"), 0.0)
        assertEquals(58.0, itens.getJSONObject(0).getDouble("VL_VENDA_ITEM_TOTAL"), 0.001)
        assertEquals("(1) BACON; SEM CEBOLA", itens.getJSONObject(0).getString("DS_COMPLEMENTO"))
    }

    @Test
    fun buildAPizzaWithTwoFlavours() {
        val driver = comConta()
        driver.act("menu navigation_categorias")
        driver.enter(R.id.text_busca_item, "201")
        driver.act("wait 1000")
        // The option 2 is chosen before two flavour slots, Sabor 1: and Sabor 2:, are filled; each
        // flavour is confirmed with imagebutton_to_cart, buttonFinalizarPizza closes the pizza,
        // and a last imagebutton_to_cart puts it in the cart.
        driver.act("clicktext 2")
        driver.act("clicktext Sabor 1:")
        driver.act("clicktext CALABRESA")
        driver.act("click imagebutton_to_cart")
        driver.act("clicktext Sabor 2:")
        driver.act("type text_search_sabor MARG")
        driver.act("clicktext MARGUERITA")
        driver.act("click imagebutton_to_cart")
        driver.act("click buttonFinalizarPizza")
        driver.act("click imagebutton_to_cart")
        driver.act("wait 1000")
        assertTrue(driver.current is CarrinhoActivity)
        val texts = driver.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("(1/2)x CALABRESA", "(1/2)x MARGUERITA")))
        // half of 60,00 and half of 64,00
        assertTrue(texts.toString(), texts.contains("TOTAL da Conta: " + Mask.currency(62f)))
    }
}
