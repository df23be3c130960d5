/*
 * Shows a list of Payment entries in a RecyclerView, inflating each row from
 * list_item_meio_pagamento into a PaymentsListViewHolder. onBindViewHolder then hands that holder
 * the Payment at the row's position together with the click callback.
 */
package br.com.telsalix.sgbr3.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Payment

import java.util.ArrayList

class PaymentsListAdapter(
    val payments: ArrayList<Payment>,
    val onclickListener: (Payment) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The parent is passed only for layout parameters; with attachToRoot false the
        // RecyclerView adds the row itself.
        val rowView: View = inflater.inflate(R.layout.list_item_meio_pagamento, parent, false)
        return PaymentsListViewHolder(rowView)
    }

    override fun getItemCount(): Int = payments.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val payment: Payment = payments.get(position)
        (holder as PaymentsListViewHolder).bindView(payment, onclickListener, position)
    }

}
