/*
 * Binds one Sabor row: shows DS_ITEM, sets the click callback, shows or hides the per-flavour
 * price according to itemPorSabor, and alternates the background by position.
 */
package br.com.telsalix.sgbr3.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Sabor
import br.com.telsalix.sgbr3.utils.Mask

class SaboresListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindView(itemPorSabor: Boolean, sabor: Sabor, onclicklistener: (Sabor) -> Unit, position: Int) {
        itemView.findViewById<TextView>(R.id.text_sabor).text = sabor.DS_ITEM
        itemView.setOnClickListener { _ ->  onclicklistener(sabor)}

        // With itemPorSabor true the price is filled and made visible again, which matters when a
        // recycled row was hidden earlier.
        if (itemPorSabor) {
            itemView.findViewById<TextView>(R.id.text_vl_item_sabor).text = Mask.currency(sabor.VL_ITEM_SABOR)
            itemView.findViewById<TextView>(R.id.text_vl_item_sabor).visibility = View.VISIBLE
        } else {
            // GONE frees the price view's space in the row as well as hiding it; its old text is
            // left as is.
            itemView.findViewById<TextView>(R.id.text_vl_item_sabor).visibility = View.GONE
        }

        // Even positions get the parsed colour and odd ones white; both are set explicitly so a
        // recycled row drops its previous background.
        if (position % 2 == 1) {
            itemView.setBackgroundColor(Color.WHITE)
        } else {
            itemView.setBackgroundColor(Color.parseColor("#FFE7D7"))
        }
    }
}
