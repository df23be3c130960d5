/*
 * Shows a list of Pessoa entries in a RecyclerView, inflating each row from list_item_pessoa into
 * a PessoasListViewHolder. On bind, the entry at the row's position and the click callback go to
 * that holder's bindView.
 */
package br.com.telsalix.sgbr3.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Pessoa

import java.util.ArrayList

class PessoasAdapter(
    val pessoas: ArrayList<Pessoa>,
    val onclicklistener: (Pessoa) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rowView: View = inflater.inflate(R.layout.list_item_pessoa, parent, false)
        return PessoasListViewHolder(rowView)
    }

    override fun getItemCount(): Int = pessoas.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Index access throws if position is outside the list, so the list must not shrink without
        // the adapter being told.
        val pessoa: Pessoa = pessoas[position]
        (holder as PessoasListViewHolder).bindView(pessoa, onclicklistener, position)
    }

}
