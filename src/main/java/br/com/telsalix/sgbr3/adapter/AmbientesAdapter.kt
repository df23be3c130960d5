/*
 * Feeds a RecyclerView with list_item_ambiente rows, one per Ambientes entry, and hands each entry
 * plus the click callback to AmbientesListViewHolder.
 */
package br.com.telsalix.sgbr3.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Ambientes

class AmbientesAdapter(val ambientes: ArrayList<Ambientes>,
                       val onclicklistener: (Ambientes) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_ambiente, parent, false)

        return AmbientesListViewHolder(view)
    }

    /**
     * Read from the list on every call, so changes to the list show only after the adapter is
     * notified.
     */
    override fun getItemCount() = ambientes.size

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // The cast holds because onCreateViewHolder creates only AmbientesListViewHolder.
        val itemViewHolder = viewHolder as AmbientesListViewHolder
        val ambiente = ambientes[position]
        itemViewHolder.bindView(ambiente, onclicklistener)
    }

}
