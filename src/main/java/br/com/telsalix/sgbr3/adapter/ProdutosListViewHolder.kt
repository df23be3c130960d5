/*
 * Binds one Produto row: code and description, a price or "*" marker, and promotion styling
 * decided by a PromotionHandler built from the product. Because holders are recycled, bindView
 * first resets the price view's strike-through, colour and promo text, and only then applies the
 * promotion look. The click callback and alternating background are set on every bind.
 */
package br.com.telsalix.sgbr3.adapter

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Produto
import br.com.telsalix.sgbr3.utils.Mask
import br.com.telsalix.sgbr3.utils.PromotionHandler

class ProdutosListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Captured once when the holder is built, before any bind greys the price, so later binds can
     * restore the layout's own colours.
     */
    private val defaultPriceColors = itemView.findViewById<TextView>(R.id.text_vl_item).textColors
    /**
     * Changes only the strike-through bit, leaving the view's other paint flags as they are: OR
     * sets it, AND with its inverse clears it.
     */
    fun TextView.showStrikeThrough(show: Boolean) {
        paintFlags = if (show) {
            paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
    }

    fun bindView(produtos: Produto, onclicklistener: (Produto) -> Unit, position: Int) {
        val handler = PromotionHandler(produtos)

        itemView.findViewById<TextView>(R.id.text_ds_item).text = "${produtos.CD_ITEM} - ${produtos.DS_ITEM}"
        // Products whose IN_GERAR_ITEM_SABOR is exactly "S" show "*" in place of VL_VENDA; any
        // other value, null included, shows the masked price.
        if(produtos.IN_GERAR_ITEM_SABOR == "S"){
            itemView.findViewById<TextView>(R.id.text_vl_item).text = "*"
        } else {
            itemView.findViewById<TextView>(R.id.text_vl_item).text = Mask.currency(produtos.VL_VENDA)
        }

        // Reset before the promotion check, since a reused row may still carry another product's
        // promo styling.
        itemView.findViewById<TextView>(R.id.text_vl_item).showStrikeThrough(false)
        itemView.findViewById<TextView>(R.id.text_vl_item).setTextColor(defaultPriceColors)
        itemView.findViewById<TextView>(R.id.text_vl_item_promo).text = ""
        // A promotion strikes through and greys the normal price; the promo price appears only if
        // isActivePromotion also holds, otherwise the promo view stays empty.
        if (handler.isPromotion()) {
            itemView.findViewById<TextView>(R.id.text_vl_item).showStrikeThrough(true)
            itemView.findViewById<TextView>(R.id.text_vl_item).setTextColor(Color.parseColor("#7E7E7E"))
            if (handler.isActivePromotion()) {
                itemView.findViewById<TextView>(R.id.text_vl_item_promo).text = Mask.currency(handler.calcPrice())
                itemView.findViewById<TextView>(R.id.text_vl_item_promo).setTypeface(null, Typeface.BOLD)
            }
        }

        itemView.setOnClickListener { _ -> onclicklistener(produtos) }
        // Position 0 gets the parsed colour, position 1 white, alternating down the list.
        if (position % 2 == 1) {
            itemView.setBackgroundColor(Color.WHITE)
        } else {
            itemView.setBackgroundColor(Color.parseColor("#FFE7D7"))
        }
    }
}
