package br.com.telsalix.sgbr3.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Grupo

/**
 * One list_item_grupo tile per group or department, painted in its DS_COR; a click passes that
 * Grupo to onclicklistener.
 */
class GruposAdapter(val grupos: ArrayList<Grupo>,
                    val onclicklistener: (Grupo) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_grupo, parent, false)
        return GruposListViewHolder(view)
    }

    override fun getItemCount() = grupos.size

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as GruposListViewHolder).bindView(grupos[position], onclicklistener)
    }
}

class GruposListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val corPadrao = itemView.findViewById<CardView>(R.id.card_grupo).cardBackgroundColor

    fun bindView(grupo: Grupo, onclicklistener: (Grupo) -> Unit) {
        itemView.findViewById<TextView>(R.id.text_ds_grupo).text = grupo.DS_GRUPO
        // A colour the server sends in a form Color cannot read keeps the layout's colour.
        try {
            itemView.findViewById<CardView>(R.id.card_grupo).setCardBackgroundColor(Color.parseColor(grupo.DS_COR))
        } catch (e: IllegalArgumentException) {
            itemView.findViewById<CardView>(R.id.card_grupo).setCardBackgroundColor(corPadrao)
        }
        itemView.setOnClickListener { onclicklistener.invoke(grupo) }
    }
}
