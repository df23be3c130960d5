/*
 * Binds one printer row: the label "Impressora em: " plus DS_IMPRESSORA, a tap callback carrying
 * that printer, and a background color that alternates by position.
 */
package br.com.telsalix.sgbr3.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.ContaImpressora

class ContaImpressorasListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindView(impressora: ContaImpressora,
                 position: Int,
                 onclickListener: (ContaImpressora) -> Unit) {
        itemView.findViewById<TextView>(R.id.text_ds_impressora).text = "Impressora em: " + impressora.DS_IMPRESSORA

        itemView.setOnClickListener {
            onclickListener.invoke(impressora)
        }

        // Odd positions are white and even ones use the other color, so the first row (0) is not
        // white. Both branches set a color, so recycled rows never keep a stale background.
        if (position % 2 == 1) {
            itemView.setBackgroundColor(Color.parseColor("#FFFFFF"))
        } else {
            itemView.setBackgroundColor(Color.parseColor("#FFE7D7"))
        }
    }

}
