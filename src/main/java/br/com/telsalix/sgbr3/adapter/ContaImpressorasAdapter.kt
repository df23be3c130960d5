/*
 * Lists the printers of a bill: it inflates list_item_conta_impressora rows and binds each
 * ContaImpressora with its position and the tap callback through ContaImpressorasListViewHolder.
 */
package br.com.telsalix.sgbr3.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.ContaImpressora

class ContaImpressorasAdapter(
    val conta_impressoras: ArrayList<ContaImpressora>,
    val onclickListener: (ContaImpressora) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_conta_impressora, parent, false)

        return ContaImpressorasListViewHolder(view)
    }

    /**
     * Read live from the list, so the count follows any change once the adapter is notified.
     */
    override fun getItemCount() = conta_impressoras.size

    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val itemViewHolder = viewHolder as ContaImpressorasListViewHolder
        val conta_impressora = conta_impressoras[position]
        // The position is passed so the holder can alternate row colors; the cast is valid because
        // only ContaImpressorasListViewHolder is created.
        itemViewHolder.bindView(conta_impressora, position, onclickListener)
    }

}
