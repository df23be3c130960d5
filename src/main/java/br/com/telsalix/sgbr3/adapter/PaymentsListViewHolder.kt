/*
 * Binds one Payment row: its desc goes into the row's text view, and a click on the row hands that
 * Payment to the callback.
 */
package br.com.telsalix.sgbr3.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Payment

class PaymentsListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bindView(payment: Payment, onclicklistener: (Payment) -> Unit, position: Int) {
        val desc = payment.desc
        itemView.findViewById<TextView>(R.id.text_payment_method).text = desc
        // Set again on every bind so a recycled row reports the payment it currently shows.
        itemView.setOnClickListener { _ -> onclicklistener.invoke(payment) }
    }
}
