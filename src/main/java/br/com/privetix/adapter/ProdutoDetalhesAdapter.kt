/*
 * Turns a list of Complementos into RecyclerView rows, inflating list_item_complemento for each
 * position. Each item is handed to ComplementosViewHolderView together with its position and both
 * click callbacks. The adapter reads the same ArrayList it was given, so changes to that list
 * appear only after the usual notify calls.
 */
package br.com.privetix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Complementos

class ProdutoDetalhesAdapter (val complementos : ArrayList<Complementos> , val context: Context, val clickListener: (Complementos, Int, Boolean) -> Unit, val clickListenerButton: (Complementos, Int, Boolean) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var GRAY = 0
        private set
    val WHITE = 1
    val BUTTONS = 2
    val REMOVE = 3

    /**
     * viewType is ignored because getItemViewType is not overridden; one layout serves both the
     * quantity and checkbox modes, and the holder toggles visibility between them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComplementosViewHolderView {

        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_complemento, parent, false)
        return ComplementosViewHolderView(inflatedView)
    }

    override fun getItemCount() = complementos.size

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        // The cast holds because onCreateViewHolder only ever creates this holder type.
        val view = viewHolder as ComplementosViewHolderView
        val itemsViewModel = complementos[position]
        // The position is passed as row, so callbacks receive the index the item had when it was
        // bound.
        view.bindView(itemsViewModel, position,clickListener,clickListenerButton)
    }
}
