/*
 * Opens the product screen for a four-flavour pizza and sets how the flavours share the pizza
 * through the flavour data shared in ApplicationModel.global_sabor_data. Each round writes the
 * card's count, the 3b flag and four flavours straight into that shared object, then taps finish
 * and reads the shares back. It then pops the back stack so the next round starts again. The main
 * looper is idled after each step so that posted work has run before anything is read.
 */
package br.com.telsalix.sgbr3.fragment

import android.content.Intent
import android.os.Looper
import android.view.View
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.activity.ProdutosActivity
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.ApplicationModel
import br.com.telsalix.sgbr3.model.Parametros
import br.com.telsalix.sgbr3.model.Produto
import br.com.telsalix.sgbr3.model.Sabor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Serializable

@RunWith(RobolectricTestRunner::class)
class PizzaFragmentTest {

    @Test
    fun theThreeBCardSplitsHalfAndTwoQuartersOtherwiseTheFlavoursShareEqually() {
        val app = ApplicationModel()
        MainController.global_application = app
        app.global_parametros = Parametros()
        // QT_SABOR = 4 matches the four flavour slots that the helper overwrites.
        val pizza = Produto(ID_DM003 = 2, ID_DM004 = 201, CD_ITEM = 201, DS_ITEM = "Pizza", QT_SABOR = 4, IN_GERAR_ITEM_SABOR = "S")
        app.global_produtos = arrayListOf(pizza)
        app.global_sabores = arrayListOf(Sabor(ID_DM004 = 201, DS_ITEM = "Calabresa", VL_ITEM_SABOR = 60f))
        val intent = Intent(RuntimeEnvironment.getApplication(), ProdutosActivity::class.java)
            .putExtra("ID_DM003", 2).putExtra("produto", pizza as Serializable)
        // The activity opens with the pizza passed as a Serializable extra, the same way the
        // product list would open it.
        val activity = Robolectric.buildActivity(ProdutosActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The shared flavour data exists only once the activity is set up and the looper idled.
        // The !! fails the test otherwise.
        val dados = app.global_sabor_data!!

        /** Chooses the card (count, 3b or not), checks the first flavours and finishes the pizza. */
        fun montar(qtd: Int, especial: Boolean, marcados: Int): List<Pair<String, Float>> {
            dados.qtdSaborSelecionado = qtd
            dados.proporcaoEspecial = especial
            // Only the first marcados slots are checked, and the rest of the four stay unchecked.
            for (i in 0 until 4) dados.sabores!![i] = Sabor(DS_ITEM = "S$i", is_checked = i < marcados)
            activity.findViewById<View>(R.id.buttonFinalizarPizza).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Only the checked flavours are compared, each as its label and its stored fraction.
            val partes = dados.sabores!!.take(marcados).map { it.dsProporcao to it.qtProporcao }
            // Popping immediately and idling again returns the screen to a state where finish can
            // be tapped once more.
            activity.supportFragmentManager.popBackStackImmediate()
            shadowOf(Looper.getMainLooper()).idle()
            return partes
        }

        // On the 3b card with three flavours, the first gets 2/4 and the other two get 1/4 each,
        // so the shares sum to 1.
        assertEquals(listOf("2/4" to .5f, "1/4" to .25f, "1/4" to .25f), montar(3, true, 3))
        // Without the 3b flag, each of the three gets 1/3. Stored as 0.333, the shares sum to
        // 0.999, not 1.
        assertEquals(listOf("1/3" to .333f, "1/3" to .333f, "1/3" to .333f), montar(3, false, 3))
        // the 3b card with only two flavours falls back to halves
        assertEquals(listOf("1/2" to .5f, "1/2" to .5f), montar(3, true, 2))
        // The fallback to halves also clears the 3b flag on the shared data.
        assertFalse(dados.proporcaoEspecial)
    }
}
