/*
 * Shows a list of Produto entries in a RecyclerView, each row inflated from list_item_produto into
 * a ProdutosListViewHolder. Binding passes the Produto at the row's position and the click
 * callback to that holder.
 */
package br.com.telsalix.sgbr3.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Produto

import java.util.ArrayList

class ProdutosAdapter(
    var produtos: ArrayList<Produto>,
    val onclicklistener: (Produto) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rowView: View = inflater.inflate(R.layout.list_item_produto, parent, false)
        return ProdutosListViewHolder(rowView)
    }

    override fun getItemCount(): Int = produtos.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val produto: Produto = produtos[position]
        (holder as ProdutosListViewHolder).bindView(produto, onclicklistener, position)
    }

}
