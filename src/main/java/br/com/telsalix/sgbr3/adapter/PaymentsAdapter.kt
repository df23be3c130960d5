/*
 * Shows a list of PaymentMade entries in a RecyclerView. Each row is inflated from
 * list_item_payment_made, wrapped in a PaymentsMadeListViewHolder and filled by that holder's
 * bindView with the entry at its position and the shared click callback.
 */
package br.com.telsalix.sgbr3.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.PaymentMade

import java.util.ArrayList

class PaymentsAdapter(
    val payments: ArrayList<PaymentMade>,
    val onclickListener: (PaymentMade) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rowView: View = inflater.inflate(R.layout.list_item_payment_made, parent, false)
        return PaymentsMadeListViewHolder(rowView)
    }

    override fun getItemCount(): Int = payments.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val payment: PaymentMade = payments.get(position)
        (holder as PaymentsMadeListViewHolder).bindView(payment, onclickListener, position)
    }

}
