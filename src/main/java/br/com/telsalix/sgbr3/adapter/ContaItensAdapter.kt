/*
 * Lists the items of a bill: it inflates list_item_conta_item rows and binds each ContaItens entry
 * with its position through ContaItensListViewHolder; rows have no click callback.
 */
package br.com.telsalix.sgbr3.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.ContaItens

class ContaItensAdapter(
    val conta_itens: ArrayList<ContaItens>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_conta_item, parent, false)

        return ContaItensListViewHolder(view)
    }

    /**
     * Taken from the list at each call, so the row count follows it after the adapter is notified.
     */
    override fun getItemCount() = conta_itens.size

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // Safe cast because onCreateViewHolder only creates ContaItensListViewHolder; the position
        // is handed over along with the item.
        val itemViewHolder = viewHolder as ContaItensListViewHolder
        val conta_item = conta_itens[position]
        itemViewHolder.bindView(conta_item, position)
    }

}
