/*
 * Exercises BaseActivity helpers against the shared state on MainController. These cover setInCart
 * grouping items into accounts and the serialised cart built from them, setParameters reading a
 * login answer, the favourite and department checks, a complement stored in the local database,
 * and clearContas. setUp swaps in a fresh ApplicationModel and a null cart before building the
 * activity, so in-memory state from one test does not reach the next. setInCart files each item
 * under whatever account global_nr_conta, global_ds_local and global_id_cliente hold at the moment
 * of the call.
 */
package br.com.telsalix.sgbr3.activity

import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.ApplicationModel
import br.com.telsalix.sgbr3.model.Complementos
import br.com.telsalix.sgbr3.model.Grupo
import br.com.telsalix.sgbr3.model.Parametros
import br.com.telsalix.sgbr3.model.Produto
import br.com.telsalix.sgbr3.model.Sabor
import br.com.telsalix.sgbr3.model.TerminalParameters
import br.com.telsalix.sgbr3.service.DatabaseHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    private lateinit var activity: BaseActivity
    /**
     * A getter rather than a stored val, because setUp replaces global_application after the test
     * instance is built. A val would keep the old model.
     */
    private val app get() = MainController.global_application

    @Before
    fun setUp() {
        MainController.global_application = ApplicationModel()
        MainController.global_carrinho = null
        // create() runs only onCreate, with no start or resume. That is enough for helpers that
        // need the activity as a Context.
        activity = Robolectric.buildActivity(BaseActivity::class.java).create().get()
    }

    /**
     * Passing 0 and "" describes an account with no place and no client.
     */
    private fun openConta(nr: Int, local: String, cliente: Int) {
        app.global_nr_conta = nr
        app.global_ds_local = local
        app.global_id_cliente = cliente
    }

    @Test
    fun setInCartKeepsComplementsAndFlavoursUnderTheCurrentAccount() {
        val pizza = Produto(ID_DM004 = 40, CD_ITEM = 400, DS_ITEM = "Pizza", VL_VENDA = 50f).apply {
            complementos = arrayListOf(Complementos(ID_DM026 = 1, DS_ITEM = "Borda", VL_VENDA = 5f, qtd = 2))
            sabores = arrayListOf(
                Sabor(ID_DM089 = 7, DS_ITEM = "Calabresa", is_checked = true, qtProporcao = .5f, dsProporcao = "1/2"),
                Sabor(ID_DM089 = 8, DS_ITEM = "Queijo", is_checked = true, qtProporcao = .5f, dsProporcao = "1/2")
            )
        }
        openConta(12, "Mesa 3", 7)
        // The first two calls share account 12, so they form one account with two items. Changing
        // the account before the third call opens a second account.
        activity.setInCart(pizza, 2f)
        activity.setInCart(Produto(ID_DM004 = 41, CD_ITEM = 401, DS_ITEM = "Suco", VL_VENDA = 8f), 1f)
        openConta(15, "", 0)
        activity.setInCart(Produto(ID_DM004 = 42, CD_ITEM = 402, DS_ITEM = "Agua", VL_VENDA = 4f), 3f)

        val contas = MainController.global_carrinho!!.contas!!
        // Accounts keep the order they were opened: 12, then 15. Item quantities are 2 and 1 under
        // 12, and 3 under 15.
        assertEquals(listOf(12, 15), contas.map { it.nrConta })
        assertEquals(listOf("Mesa 3", ""), contas.map { it.nrLocal })
        assertEquals(listOf(7, 0), contas.map { it.idCliente })
        assertEquals(listOf(2f, 1f), contas[0].itens!!.map { it.qtdItem })
        assertEquals(listOf(3f), contas[1].itens!!.map { it.qtdItem })

        // What the order sends: the account, then each item with its complements and flavours.
        val conta = MainController.serializeCarrinho().getJSONArray("contas").getJSONObject(0)
        assertEquals(12, conta.getInt("NrConta"))
        assertEquals("Mesa 3", conta.getString("NrLocal"))
        assertEquals(7, conta.getInt("IdCliente"))
        val item = conta.getJSONArray("itens").getJSONObject(0)
        assertEquals(2.0, item.getDouble("qt_venda_item"), 0.0)
        // The complement's qtd of 2 appears in parentheses before its name in the text sent.
        assertEquals("(2) Borda", item.getJSONArray("complementos").getJSONObject(0).getString("ds_item"))
        assertEquals(2, item.getJSONArray("sabores").length())
        assertEquals("1/2", item.getJSONArray("sabores").getJSONObject(1).getString("ds_proporcao"))

        // In event mode the account number is the attendant's id and the time, past an Int for id 2148.
        app.global_terminal_parameters = TerminalParameters(IN_TIPO_OPERACAO = "E")
        app.global_atendente_id = "2148"
        val evento = MainController.serializeCarrinho().getJSONArray("contas").getJSONObject(0)
        assertTrue(evento.getLong("NrConta") / 1_000_000 == 2148L && evento.getJSONArray("itens").getJSONObject(0).getLong("NrConta") / 1_000_000 == 2148L)
        // Leaves event mode so the rest of the test runs with no terminal parameters.
        app.global_terminal_parameters = null

        // The cart is saved as it changes and comes back whole from the preferences.
        MainController.global_carrinho = null
        // The in-memory cart was dropped first, so what follows can only pass if makeDataCarrinho
        // rebuilds everything, flavours included, from the stored "carrinho" JSON.
        MainController.makeDataCarrinho(activity, MainController.getApplicationJson(activity, "carrinho"))
        val restored = MainController.global_carrinho!!.contas!!
        assertEquals("Calabresa", restored[0].itens!![0].sabores!![0].DS_ITEM)
        assertEquals(3f, restored[1].itens!![0].qtdItem)
    }

    @Test
    fun setParametersFillsGlobalParametrosFromTheLoginAnswer() {
        val json = JSONObject()
            .put("IN_FAVORITO_TOUCH", "S")
            .put("IN_DEPTO_NO_APP", "N")
            .put("IN_QTD_CLICK", "S")
            .put("QTD_ALL_COMP", 12000)
            .put("IN_TIPO_CODIGO_BARRA", "P")

        // Returns true once the answer has been read into global_parametros.
        assertTrue(activity.setParameters(json))

        val p = app.global_parametros!!
        assertEquals("S", p.IN_FAVORITO_TOUCH)
        assertEquals("N", p.IN_DEPTO_NO_APP)
        assertEquals("S", p.IN_QTD_CLICK)
        assertEquals(12000, p.QTD_ALL_COMP)
        assertEquals("P", p.IN_TIPO_CODIGO_BARRA)
        // IN_UTILIZA_FRACAO was absent from the answer, so it ends up as an empty string, not
        // null.
        assertEquals("", p.IN_UTILIZA_FRACAO)
    }

    @Test
    fun hasFavoritosAndHasDepartamentoFollowTheCatalogue() {
        app.global_parametros = Parametros(IN_DEPTO_NO_APP = "S")
        app.global_produtos = arrayListOf(Produto(DS_ITEM = "Suco", IN_FAVORITO = "N"))
        app.global_departamentos = arrayListOf()
        assertFalse(activity.hasFavoritos())
        // Both are false: the only product is not a favourite and there are no departments.
        // hasDepartamento also rewrites IN_DEPTO_NO_APP, as the next assert shows.
        assertFalse(activity.hasDepartamento())
        // Without departments the app skips their screen.
        assertEquals("N", app.global_parametros!!.IN_DEPTO_NO_APP)

        // Set back by hand because the check above overwrote it with "N".
        app.global_parametros!!.IN_DEPTO_NO_APP = "S"
        app.global_produtos!!.add(Produto(DS_ITEM = "Cerveja", IN_FAVORITO = "S"))
        app.global_departamentos = arrayListOf(Grupo(0, 0, "Bebidas", "#FF0000", "", 0, 3, true))
        assertTrue(activity.hasFavoritos())
        assertTrue(activity.hasDepartamento())
        assertEquals("S", app.global_parametros!!.IN_DEPTO_NO_APP)

        // Before the fragments load the catalogue, the saved one answers.
        app.global_produtos = null
        // This JSON holds the only favourite now, so the true result below can come only from the
        // stored "produtos" entry.
        MainController.setApplicationJson(activity, "[{\"ID_DM004\":1,\"DS_ITEM\":\"Cerveja\",\"IN_FAVORITO\":\"S\"}]", "produtos")
        assertTrue(activity.hasFavoritos())
    }

    @Test
    fun aComplementStoredInTheDatabaseComesBackByItsProduct() {
        val db = DatabaseHandler(activity)
        assertTrue(db.addComplemento(Complementos(ID_DM026 = 1, DS_ITEM = "BACON", ID_DM004 = 101, VL_VENDA = 4f)))
        // getComplemento looks up by the product id ID_DM004 (101), not by the complement's own
        // id.
        assertEquals(listOf("BACON" to 4f), db.getComplemento(101).map { it.DS_ITEM to it.VL_VENDA })
    }

    @Test
    fun clearContasClosesTheAccountAndEmptiesTheSavedCart() {
        openConta(12, "Mesa 3", 7)
        // global_cd_pessoa is set as well, so the test can show clearContas resetting it.
        app.global_cd_pessoa = 7
        activity.setInCart(Produto(ID_DM004 = 41, DS_ITEM = "Suco", VL_VENDA = 8f), 1f)

        activity.clearContas()

        assertEquals(0, app.global_nr_conta)
        assertEquals("", app.global_ds_local)
        assertEquals(0, app.global_id_cliente)
        assertEquals(0, app.global_cd_pessoa)
        assertEquals(0, app.global_current_conta!!.NR_CONTA)
        // The cart object stays, with a null accounts list, and the saved cart becomes the empty
        // JSON object "{}".
        assertNull(MainController.global_carrinho!!.contas)
        assertEquals("{}", MainController.getApplicationJson(activity, "carrinho"))
    }
}
