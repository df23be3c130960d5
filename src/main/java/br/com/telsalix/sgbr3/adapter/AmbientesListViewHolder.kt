/*
 * Shows one Ambientes entry's DS_AMBIENTE text and reports a tap on the row with that entry.
 */
package br.com.telsalix.sgbr3.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Ambientes

class AmbientesListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindView(ambientes: Ambientes,
                 onclicklistener: (Ambientes) -> Unit) {
        val textViewDsAmbiente = itemView.findViewById(R.id.text_ds_ambiente) as TextView

        textViewDsAmbiente.text = ambientes.DS_AMBIENTE.toString()

        // The listener is replaced on every bind, so a recycled row reports its current entry, not
        // the one it showed before.
        itemView.setOnClickListener {
            onclicklistener.invoke(ambientes)
        }

    }

}
