package br.com.telsalix.sgbr3.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.ContaItens
import br.com.telsalix.sgbr3.utils.Mask

/**
 * One consumed item of the account: quantity, description with its complements, total, and one
 * line per attendant that ordered it.
 */
class ContaItensListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindView(contaItem: ContaItens, position: Int) {
        itemView.findViewById<TextView>(R.id.text_qt_conta_item).text = "${contaItem.QT_VENDA_ITEM}x"
        itemView.findViewById<TextView>(R.id.text_ds_conta_item).text =
            if (contaItem.DS_COMPLEMENTO != "") "${contaItem.DS_ITEM}\n${contaItem.DS_COMPLEMENTO}" else contaItem.DS_ITEM
        itemView.findViewById<TextView>(R.id.text_vl_conta_item).text = Mask.currency(contaItem.VL_VENDA_ITEM_TOTAL)
        itemView.findViewById<TextView>(R.id.text_atendentes_conta_item).text =
            contaItem.atendentesConta.joinToString("\n") {
                "${it.HR_PEDIDO} ${it.NM_ATENDENTE} (${it.QT_VENDA_ITEM}x)"
            }
        if (position % 2 == 1) {
            itemView.setBackgroundColor(Color.WHITE)
        } else {
            itemView.setBackgroundColor(Color.parseColor("#FFE7D7"))
        }
    }
}
