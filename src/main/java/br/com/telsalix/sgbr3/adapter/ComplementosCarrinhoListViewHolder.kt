/*
 * Fills one cart complement row: a sign with an optional quantity, the complement description, and
 * a price that shows only when it is positive.
 */
package br.com.telsalix.sgbr3.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Complementos
import br.com.telsalix.sgbr3.utils.Mask

class ComplementosCarrinhoListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindView(complementos: Complementos) {
        // in_remover chooses " - " over " + ", and a positive qtd adds the count. For example, qtd
        // 2 and not removing gives " + 2x ", while qtd 0 and removing gives " - ".
        itemView.findViewById<TextView>(R.id.textViewQtComplemento).text = when {
            complementos.qtd > 0 -> {
                when {
                    complementos.in_remover ->
                        " - " + complementos.qtd.toString() + "x "
                    else -> {
                        " + " + complementos.qtd.toString() + "x "
                    }
                }
            }
            else -> {
                when {
                    complementos.in_remover ->
                        " - "
                    else -> {
                        " + "
                    }
                }
            }
        }
        itemView.findViewById<TextView>(R.id.textViewDsComplemento).text = complementos.DS_ITEM
        // Hidden first so that a recycled row does not keep the previous complement's price; it is
        // shown again only when VL_VENDA is above 0, formatted by Mask.currency.
        itemView.findViewById<TextView>(R.id.textViewVlComplemento).visibility = android.view.View.GONE
        if (complementos.VL_VENDA > 0) {
            itemView.findViewById<TextView>(R.id.textViewVlComplemento).text = Mask.currency(complementos.VL_VENDA)
            itemView.findViewById<TextView>(R.id.textViewVlComplemento).visibility = android.view.View.VISIBLE
        }
    }

}
