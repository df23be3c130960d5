/*
 * Binds one Pessoa row: shows its code and name, wires the click callback and alternates the
 * background colour by position.
 */
package br.com.telsalix.sgbr3.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Pessoa

class PessoasListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindView(pessoa: Pessoa, onclicklistener: (Pessoa) -> Unit, position: Int) {
        // For CD_PESSOA 12 and NM_RAZAO_SOCIAL "X" the row reads "12 - X".
        itemView.findViewById<TextView>(R.id.text_nm_razao_social).text = "${pessoa.CD_PESSOA} - ${pessoa.NM_RAZAO_SOCIAL}"
        itemView.setOnClickListener { _ -> onclicklistener(pessoa) }
        // Even positions get the parsed colour and odd ones white, each set explicitly so recycled
        // rows do not keep a stale colour.
        if (position % 2 == 1) {
            itemView.setBackgroundColor(Color.WHITE)
        } else {
            itemView.setBackgroundColor(Color.parseColor("#FFE7D7"))
        }
    }
}
