/*
 * Binds one PaymentMade row in two lines, DS_FORMA_PAGAMENTO and VL_RECEBIDO passed through
 * Mask.currency, sets the click callback and stripes the row background by position.
 */
package br.com.telsalix.sgbr3.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.PaymentMade
import br.com.telsalix.sgbr3.utils.Mask

class PaymentsMadeListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindView(paymentMade: PaymentMade, onclicklistener: (PaymentMade) -> Unit, position: Int) {
        val ds_FORMA_PAGAMENTO: String? = paymentMade.DS_FORMA_PAGAMENTO
        val vl_RECEBIDO = paymentMade.VL_RECEBIDO

        itemView.findViewById<TextView>(R.id.text_payment_made_line1).text = ds_FORMA_PAGAMENTO
        // The raw VL_RECEBIDO is never shown; only the string returned by Mask.currency is.
        itemView.findViewById<TextView>(R.id.text_payment_made_line2).text = Mask.currency(vl_RECEBIDO)
        itemView.setOnClickListener { _ -> onclicklistener.invoke(paymentMade) }
        // Both branches set a colour because a recycled row keeps its last background: position 0
        // gets the parsed colour, position 1 gets white, and so on alternately.
        if (position % 2 == 1) {
            itemView.setBackgroundColor(Color.WHITE)
        } else {
            itemView.setBackgroundColor(Color.parseColor("#FFE7D7"))
        }
    }
}
