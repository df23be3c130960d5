/*
 * Inflates each layout in a table of layout to expected view ids and classes, and fails with a
 * message naming the layout and the view when a view is missing or has another class. A second
 * test checks shape beyond ids: the first child of one layout, layout transitions on two
 * containers, six drawables looked up by name, and the first item of a menu. Both tests take their
 * Context, Resources and themed inflation from the one inflater field. Each layout is inflated on
 * its own, so one layout's result never feeds another's.
 */
package br.com.telsalix.sgbr3

import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Each layout the code inflates holds the views the code looks up in it, of the types it casts them to.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LayoutsTest {

    /**
     * Keyed by layout resource id. Each value lists (view id, expected class) pairs that the
     * inflated layout must contain. The same view id may sit under several layouts, such as
     * imagebutton_new_account, because each lookup searches only one inflated tree. Some lists are
     * joined with +. For example, activity_pagar_parcial combines five named views with ten digit
     * buttons mapped to Button, giving fifteen pairs, and activity_pagar_senha gives six plus ten,
     * sixteen.
     */
    private val layouts: Map<Int, List<Pair<Int, Class<out View>>>> = mapOf(
        R.layout.activity_login to listOf(
            R.id.text_ds_senha to EditText::class.java, R.id.button2 to Button::class.java,
            R.id.imageView2 to AppCompatImageView::class.java, R.id.txt_version to TextView::class.java,
            R.id.txt_imei_login to TextView::class.java
        ),
        R.layout.activity_config to listOf(
            R.id.text_ip_config to EditText::class.java, R.id.text_port_config to EditText::class.java,
            R.id.constConfigAguarde to ConstraintLayout::class.java, R.id.constConfig to ConstraintLayout::class.java,
            R.id.imageView2 to AppCompatImageView::class.java
        ),
        R.layout.activity_empresa to listOf(R.id.recyclerview_empresas to RecyclerView::class.java),
        R.layout.activity_ambientes to listOf(R.id.recyclerview_ambientes to RecyclerView::class.java),
        R.layout.activity_main to listOf(
            R.id.nav_view to BottomNavigationView::class.java, R.id.container to FrameLayout::class.java
        ),
        R.layout.fragment_main to listOf(
            R.id.nr_conta to EditText::class.java, R.id.ds_local to EditText::class.java,
            R.id.btn_type_campo to Button::class.java, R.id.imgbuttonRead1 to ImageButton::class.java,
            R.id.imgbuttonPessoas to ImageButton::class.java, R.id.imgbuttonContas to ImageButton::class.java,
            R.id.buttonConferencia to Button::class.java, R.id.buttonNotification to Button::class.java,
            R.id.buttonAbrirConta to Button::class.java, R.id.buttonStartOrder to Button::class.java,
            R.id.buttonStartPrint to Button::class.java, R.id.buttonStartPrintDefault to Button::class.java,
            R.id.buttonStartReport to Button::class.java, R.id.buttonStartReportEvent to Button::class.java,
            R.id.linear_evento to LinearLayout::class.java, R.id.linear_bt_conf_not to LinearLayout::class.java,
            R.id.floatingActionButtonCarrinho to FloatingActionButton::class.java
        ),
        R.layout.fragment_category to listOf(
            R.id.imgbuttonRead2 to ImageButton::class.java, R.id.text_busca_item to EditText::class.java,
            R.id.recyclerview_categorias to RecyclerView::class.java
        ),
        R.layout.fragment_favoritos to listOf(
            R.id.btn_type_campo_produto to Button::class.java, R.id.text_search_itemFavorito to EditText::class.java,
            R.id.text_not_produtos to TextView::class.java, R.id.recyclerview_favoritos to RecyclerView::class.java
        ),
        R.layout.activity_produtos to listOf(R.id.container_produtos to ViewGroup::class.java),
        R.layout.fragment_produtos to listOf(
            R.id.text_search_item to EditText::class.java, R.id.btn_type_campo_produto to Button::class.java,
            R.id.text_not_produtos to TextView::class.java, R.id.recyclerview_produtos to RecyclerView::class.java
        ),
        R.layout.fragment_produto_detalhes to listOf(
            R.id.text_ds_item_detalhes to TextView::class.java, R.id.text_ds_item_descricao to TextView::class.java,
            R.id.text_ds_item_descricao_promo to TextView::class.java, R.id.text_vl_produto to TextView::class.java,
            R.id.text_vl_produto_promo to TextView::class.java, R.id.text_id_produto_detalhes to TextView::class.java,
            R.id.text_complementos to TextView::class.java, R.id.text_qtd_item_detalhes to EditText::class.java,
            R.id.text_obs_complementos to EditText::class.java, R.id.areaComplementos to LinearLayout::class.java,
            R.id.btn_add_complementos to ImageButton::class.java, R.id.cardview_button_plus to CardView::class.java,
            R.id.cardview_button_minus to CardView::class.java, R.id.imagebutton_to_cart to ImageButton::class.java,
            R.id.imagebutton_add_cart_return to ImageButton::class.java,
            R.id.imagebutton_add_cart_home to ImageButton::class.java,
            R.id.imagebutton_new_account to ImageButton::class.java,
            R.id.recyclerview_complementos to RecyclerView::class.java
        ),
        R.layout.activity_produto_detalhes to listOf(
            R.id.text_ds_item_detalhes to TextView::class.java, R.id.text_vl_venda_detalhes to TextView::class.java,
            R.id.text_id_produto_detalhes to TextView::class.java, R.id.text_complementos to TextView::class.java,
            R.id.text_qtd_item_detalhes to EditText::class.java, R.id.text_obs_complementos to EditText::class.java,
            R.id.recyclerview_complementos to RecyclerView::class.java,
            R.id.imagebutton_new_account to ImageButton::class.java,
            R.id.imagebutton_add_cart_return to ImageButton::class.java
        ),
        R.layout.fragment_pizza to listOf(
            R.id.linear_itens_sabores to LinearLayout::class.java, R.id.frame_pizza to FrameLayout::class.java,
            R.id.linear_pizza_qtd_sabor to LinearLayout::class.java,
            R.id.linear_pizza_sabor_buttons to LinearLayout::class.java,
            R.id.recyclerview_sabores to RecyclerView::class.java, R.id.text_search_sabor to EditText::class.java,
            R.id.text_not_sabor to TextView::class.java, R.id.buttonFinalizarPizza to Button::class.java
        ),
        R.layout.fragment_pizza_qtd_sabor to listOf(
            R.id.cardSelectPizza to CardView::class.java, R.id.textViewPizzaQtdSelect to TextView::class.java,
            R.id.imageButtonPz to ImageView::class.java
        ),
        R.layout.fragment_pizza_selec_sabor to listOf(R.id.buttonSelectSabor to Button::class.java),
        R.layout.activity_carrinho to listOf(
            R.id.recyclerViewCarrinho to RecyclerView::class.java, R.id.text_not_carrinho to TextView::class.java,
            R.id.buttonFinalizarPedido to Button::class.java
        ),
        R.layout.list_carrinho_item_multi_0 to listOf(
            R.id.textViewIdProduto to TextView::class.java, R.id.textViewDsProduto to TextView::class.java,
            R.id.textViewVlProduto to TextView::class.java, R.id.textViewQtProduto to TextView::class.java,
            R.id.linearLayoutComplementosCarrinho to LinearLayout::class.java,
            R.id.imageButtonRemoveItemCart to ImageButton::class.java
        ),
        R.layout.list_carrinho_item_multi_header_0 to listOf(
            R.id.textViewNrConta to TextView::class.java, R.id.textViewDSLocal to TextView::class.java
        ),
        R.layout.list_carrinho_item_multi_footer_0 to listOf(R.id.textViewFooter to TextView::class.java),
        R.layout.list_carrinho_item_complemento to listOf(
            R.id.textViewQtComplemento to TextView::class.java, R.id.textViewDsComplemento to TextView::class.java,
            R.id.textViewVlComplemento to TextView::class.java,
            R.id.imageButtonRemoveItemComplemento to ImageButton::class.java
        ),
        R.layout.activity_contas to listOf(
            R.id.btn_type_campo_conta to Button::class.java, R.id.radiobutton_nr_conta to RadioButton::class.java,
            R.id.radiobutton_ds_local to RadioButton::class.java, R.id.text_search_conta to EditText::class.java,
            R.id.text_not_contas to TextView::class.java, R.id.recyclerview_contas to RecyclerView::class.java
        ),
        R.layout.activity_pessoas to listOf(
            R.id.btn_type_campo_pessoa to Button::class.java, R.id.radiobutton_cd_pessoa to RadioButton::class.java,
            R.id.radiobutton_nm_pessoa to RadioButton::class.java, R.id.text_search_pessoa to EditText::class.java,
            R.id.text_not_pessoas to TextView::class.java, R.id.recyclerview_pessoas to RecyclerView::class.java
        ),
        R.layout.activity_conferencia to listOf(
            R.id.text_search_conferencia to EditText::class.java,
            R.id.btn_type_campo_conferencia to Button::class.java,
            R.id.radiobutton_nr_conta to RadioButton::class.java, R.id.radiobutton_ds_local to RadioButton::class.java,
            R.id.linear_container_lista_conferencia to LinearLayout::class.java,
            R.id.text_not_conferencia to TextView::class.java, R.id.recyclerview_conferencia to RecyclerView::class.java
        ),
        R.layout.activity_conta_detalhes to listOf(
            R.id.linear_container_conta_detalhes to LinearLayout::class.java,
            R.id.recyclerview_conta_itens to RecyclerView::class.java, R.id.btn_fechar_conta to Button::class.java,
            R.id.text_payment_value to TextView::class.java, R.id.text_payment_value_tip to TextView::class.java,
            R.id.text_payment_value_total to TextView::class.java
        ),
        R.layout.activity_conta_impressoras to listOf(R.id.recyclerview_contas_impressora to RecyclerView::class.java),
        R.layout.activity_notifications to listOf(R.id.recyclerview_notify to RecyclerView::class.java),
        R.layout.activity_terminal_report to listOf(
            R.id.imageCalendarStart to ImageView::class.java, R.id.imageClockStart to ImageView::class.java,
            R.id.imageCalendarEnd to ImageView::class.java, R.id.imageClockEnd to ImageView::class.java,
            R.id.textStartDate to TextView::class.java, R.id.textStartTime to TextView::class.java,
            R.id.textEndDate to TextView::class.java, R.id.textEndTime to TextView::class.java,
            R.id.buttonStartPrintReport to Button::class.java
        ),
        R.layout.dialog_time_picker_with_seconds to listOf(
            R.id.numberPickerHours to NumberPicker::class.java, R.id.numberPickerMinutes to NumberPicker::class.java,
            R.id.numberPickerSeconds to NumberPicker::class.java, R.id.btnSetTime to Button::class.java,
            R.id.btnCancel to Button::class.java
        ),
        R.layout.activity_grid_layout to listOf(R.id.recyclerViewMovies to RecyclerView::class.java),
        R.layout.activity_pagamento to listOf(
            R.id.linear_split_payment to LinearLayout::class.java, R.id.text_info_pay_customer to TextView::class.java,
            R.id.text_payment to TextView::class.java, R.id.text_payment_tip_info to TextView::class.java,
            R.id.text_payment_tip to TextView::class.java, R.id.text_payment_details to TextView::class.java,
            R.id.switch_split_payment to Switch::class.java, R.id.linear_payment to LinearLayout::class.java,
            R.id.waiting_payment to ConstraintLayout::class.java,
            R.id.recyclerview_pagamentos_pos to RecyclerView::class.java
        ),
        R.layout.activity_cash_payment to listOf(
            R.id.textPaymentValue to TextView::class.java, R.id.textChange to TextView::class.java,
            R.id.editTextPayCash to EditText::class.java, R.id.editTextPayReceivedCash to EditText::class.java,
            R.id.btnSendCashPayment to Button::class.java
        ),
        R.layout.activity_payment to listOf(
            R.id.textInsertPaymentValue to TextView::class.java, R.id.textViewInsertPayment to TextView::class.java,
            R.id.editTexInsertPay to EditText::class.java, R.id.btnSendInsertPayment to Button::class.java
        ),
        R.layout.activity_payment_pagbank to cardIds(),
        R.layout.activity_payment_stone to cardIds(),
        R.layout.activity_payment_cielo to cardIds(),
        R.layout.activity_payment_sicredi to listOf(
            R.id.text_cancel_payment_si to TextView::class.java, R.id.text_status_sicredi to TextView::class.java,
            R.id.text_mode_sicredi to TextView::class.java
        ),
        R.layout.activity_pagar_parcial to listOf(
            R.id.text_residual_payment_parcial to TextView::class.java, R.id.text_payment_parcial to TextView::class.java,
            R.id.btn_cancelar_pagar to Button::class.java, R.id.btn_confirma_pagar_parcial to Button::class.java,
            R.id.button_backspace_parcial to Button::class.java
        ) + listOf(
            R.id.button0_parcial, R.id.button1_parcial, R.id.button2_parcial, R.id.button3_parcial, R.id.button4_parcial,
            R.id.button5_parcial, R.id.button6_parcial, R.id.button7_parcial, R.id.button8_parcial, R.id.button9_parcial
        ).map { it to Button::class.java },
        R.layout.activity_payments to listOf(R.id.recyclerview_payments to RecyclerView::class.java),
        R.layout.activity_pagar_senha to listOf(
            R.id.text_valor_cartao to TextView::class.java, R.id.text_valor_teclado_senha to TextView::class.java,
            R.id.text_teclado_senha to TextView::class.java, R.id.text_modo_cartao to TextView::class.java,
            R.id.button_confirma_teclado_senha to Button::class.java,
            R.id.buttonDelete_teclado_senha to Button::class.java
        ) + listOf(
            R.id.button0_teclado_senha, R.id.button1_teclado_senha, R.id.button2_teclado_senha,
            R.id.button3_teclado_senha, R.id.button4_teclado_senha, R.id.button5_teclado_senha,
            R.id.button6_teclado_senha, R.id.button7_teclado_senha, R.id.button8_teclado_senha,
            R.id.button9_teclado_senha
        ).map { it to Button::class.java },
        R.layout.list_item_ambiente to listOf(R.id.text_ds_ambiente to TextView::class.java),
        R.layout.list_item_conta_impressora to listOf(R.id.text_ds_impressora to TextView::class.java),
        R.layout.list_item_pessoa to listOf(R.id.text_nm_razao_social to TextView::class.java),
        R.layout.list_item_produto to listOf(
            R.id.text_ds_item to TextView::class.java, R.id.text_vl_item to TextView::class.java,
            R.id.text_vl_item_promo to TextView::class.java
        ),
        R.layout.list_item_sabor to listOf(
            R.id.text_sabor to TextView::class.java, R.id.text_vl_item_sabor to TextView::class.java
        ),
        R.layout.list_item_complemento to listOf(
            R.id.quantidade_list_complementos to ConstraintLayout::class.java,
            R.id.checkbox_list_complementos to ConstraintLayout::class.java, R.id.complemento to TextView::class.java,
            R.id.remove to Button::class.java, R.id.add to Button::class.java, R.id.qtd to TextView::class.java,
            R.id.complemento_checkbox to CheckBox::class.java
        ),
        R.layout.list_item_meio_pagamento to listOf(R.id.text_payment_method to TextView::class.java),
        R.layout.list_item_payment_made to listOf(
            R.id.text_payment_made_line1 to TextView::class.java, R.id.text_payment_made_line2 to TextView::class.java
        ),
        com.example.parsaniahardik.kotlin_scanxing.R.layout.activity_main to listOf(
            R.id.tvresult to TextView::class.java, R.id.btn to Button::class.java
        )
    )

    /**
     * Holds the shared expectation for the three card-payment layouts: four TextViews each. As a
     * function, it builds a new list for every call. It is called while the layouts initializer
     * runs, before inflater is set, which works because it reads only R fields.
     */
    private fun cardIds() = listOf(
        R.id.text_cancel_payment_st to TextView::class.java, R.id.text_valor_estorno to TextView::class.java,
        R.id.text_modo_cartao to TextView::class.java, R.id.text_status_cartao to TextView::class.java
    )

    /**
     * Wrapping the application in AppTheme lets theme attributes used by the layouts resolve
     * during inflation.
     */
    private val inflater = LayoutInflater.from(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
    )

    /**
     * Every layout and view comes from the table above. Adding a layout the code inflates means
     * adding its ids here.
     */
    @Test
    fun eachLayoutHoldsTheViewsTheCodeFindsInIt() {
        // The first failing view throws and ends the test, so a run reports one problem at a time.
        for ((layout, views) in layouts) {
            // The entry name, such as "fragment_main", is used only to make the failure messages
            // readable.
            val name = inflater.context.resources.getResourceEntryName(layout)
            // The unattached FrameLayout parent lets the root's layout_* attributes become layout
            // params. Because attachToRoot is false, the call returns the layout's own root, not
            // that parent.
            val root = inflater.inflate(layout, FrameLayout(inflater.context), false)
            for ((id, type) in views) {
                // findViewById checks the root itself as well as all its descendants, so an id
                // placed on the root also passes.
                val view = root.findViewById<View>(id)
                // This check must come before the type check. The next message reads
                // view.javaClass while it is being built, before assertTrue runs. A null view
                // would therefore throw NullPointerException instead of giving this readable
                // failure.
                assertNotNull("$name has no ${root.resources.getResourceEntryName(id)}", view)
                // isInstance accepts the expected class or any subclass. For example, ViewGroup
                // for container_produtos passes for any container, and RecyclerView passes for a
                // subclass of it.
                assertTrue(
                    "$name: ${root.resources.getResourceEntryName(id)} is ${view.javaClass.name}, not ${type.name}",
                    type.isInstance(view)
                )
            }
        }
    }

    /**
     * Covers what id checks cannot: child order, layout transitions, drawables named only at run
     * time, and menu item order.
     */
    @Test
    fun structureTheCodeReliesOn() {
        // PizzaFragment.selectSabor colours getChildAt(0) of each inflated count layout
        val count = inflater.inflate(R.layout.fragment_pizza_qtd_sabor, null) as LinearLayout
        // The root is cast to LinearLayout, so a different root class fails here with
        // ClassCastException. The card must be child 0 because it is reached by position, not by
        // id.
        assertEquals(R.id.cardSelectPizza, count.getChildAt(0).id)
        // onActivityCreated calls layoutTransition.enableTransitionType on both
        val pizza = inflater.inflate(R.layout.fragment_pizza, null)
        // layoutTransition is non-null only when one is set, for example by animateLayoutChanges
        // in the layout XML. This ties the XML to the code that calls methods on it.
        assertNotNull(pizza.findViewById<LinearLayout>(R.id.linear_itens_sabores).layoutTransition)
        // The same requirement applies to the frame as to the linear container.
        assertNotNull(pizza.findViewById<FrameLayout>(R.id.frame_pizza).layoutTransition)
        // the pizza images PizzaFragment looks up by name
        for (n in listOf("1", "2", "3", "3b", "4", "plus")) {
            // getIdentifier uses the fully qualified "package:drawable/name" form, which is why
            // type and package may be passed as null.
            val ctx = inflater.context
            // getIdentifier returns 0 when no drawable has that name. Names built at run time,
            // such as pizza_3b, get no compile-time R check, so this lookup is what catches a
            // renamed or removed image.
            assertTrue("pizza_$n", ctx.resources.getIdentifier(ctx.packageName + ":drawable/pizza_" + n, null, null) != 0)
        }
        // ContaDetalhesActivity shows the PIX item as menu.getItem(0)
        val menu = PopupMenu(inflater.context, View(inflater.context)).menu
        // PopupMenu only provides a ready Menu object to inflate into. Its anchor view is never
        // attached or shown.
        MenuInflater(inflater.context).inflate(R.menu.menu_print_conferencia, menu)
        // getItem(0) is the first item in menu order, so reordering items in the menu file changes
        // which entry the code picks.
        assertEquals(R.id.pix_conferencia, menu.getItem(0).itemId)
    }
}
