/*
 * Shows a list of Sabor entries in a RecyclerView, inflating each row from list_item_sabor into a
 * SaboresListViewHolder. The itemPorSabor flag given at construction goes to every row's bindView
 * along with the Sabor at that position and the click callback.
 */
package br.com.telsalix.sgbr3.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Sabor

import java.util.ArrayList

class SaboresAdapter(
    val itemPorSabor: Boolean,
    val sabores: ArrayList<Sabor>,
    val onclicklistener: (Sabor) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rowView: View = inflater.inflate(R.layout.list_item_sabor, parent, false)
        return SaboresListViewHolder(rowView)
    }

    override fun getItemCount(): Int = sabores.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val sabor: Sabor = sabores[position]
        (holder as SaboresListViewHolder).bindView(itemPorSabor, sabor, onclicklistener, position)
    }

}
