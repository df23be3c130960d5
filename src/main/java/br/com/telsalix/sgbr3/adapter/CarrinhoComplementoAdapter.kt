/*
 * Lists a cart item's complements read-only: it inflates list_carrinho_item_complemento rows and
 * lets ComplementosCarrinhoListViewHolder fill each one from a Complementos entry.
 */
package br.com.telsalix.sgbr3.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Complementos

/**
 * Typed to ComplementosCarrinhoListViewHolder, so binding needs no cast, and there is no click
 * callback.
 */
class CarrinhoComplementoAdapter(
    val complementos: List<Complementos>) :
        RecyclerView.Adapter<ComplementosCarrinhoListViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ComplementosCarrinhoListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_carrinho_item_complemento, parent, false)

        return ComplementosCarrinhoListViewHolder(view)
    }

    override fun getItemCount() = complementos.size

    override fun onBindViewHolder(
        viewHolder: ComplementosCarrinhoListViewHolder,
        position: Int
    ) {
        val complemento = complementos[position]
        viewHolder.bindView(complemento)
    }

}
