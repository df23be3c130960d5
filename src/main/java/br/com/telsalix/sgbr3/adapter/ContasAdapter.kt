package br.com.telsalix.sgbr3.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Conta
import br.com.telsalix.sgbr3.utils.Mask

/**
 * One list_item_conta row per open account; a click passes that Conta to onclicklistener.
 */
class ContasAdapter(val contas: ArrayList<Conta>,
                    val onclicklistener: (Conta) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_conta, parent, false)
        return ContasListViewHolder(view)
    }

    override fun getItemCount() = contas.size

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContasListViewHolder).bindView(contas[position], onclicklistener, position)
    }
}

class ContasListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindView(conta: Conta, onclicklistener: (Conta) -> Unit, position: Int) {
        itemView.findViewById<TextView>(R.id.text_nr_conta).text = "Conta: ${conta.NR_CONTA}"
        itemView.findViewById<TextView>(R.id.text_ds_local_conta).text =
            if (conta.DS_LOCAL != "") "Local: ${conta.DS_LOCAL}" else ""
        itemView.findViewById<TextView>(R.id.text_nm_razao_social_conta).text = conta.NM_RAZAO_SOCIAL
        itemView.findViewById<TextView>(R.id.text_vl_conta).text =
            if (conta.VL_VENDA.isNaN()) "" else Mask.currency(conta.VL_VENDA)
        itemView.setOnClickListener { _ -> onclicklistener(conta) }
        if (position % 2 == 1) {
            itemView.setBackgroundColor(Color.WHITE)
        } else {
            itemView.setBackgroundColor(Color.parseColor("#FFE7D7"))
        }
    }
}
