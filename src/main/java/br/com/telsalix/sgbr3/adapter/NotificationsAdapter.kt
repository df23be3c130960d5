/*
 * Fills RecyclerView rows from the caller's notifications list. onCreateViewHolder inflates a row,
 * and onBindViewHolder hands the item at each position, the click callback and the position to
 * NotificationsListViewHolder.bindView, which sets the texts, the click handler and a striped
 * background. The adapter keeps the list it was given, so getItemCount and every bind read its
 * current contents.
 */
package br.com.telsalix.sgbr3.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Notification

/**
 * One list_item_notification row per waiter call; a click passes that Notification to
 * onclicklistener.
 */
class NotificationsAdapter(val notifications: ArrayList<Notification>,
                           val onclicklistener: (Notification) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // applies the layout's params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_notification, parent, false)
        return NotificationsListViewHolder(view)
    }

    override fun getItemCount() = notifications.size

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as NotificationsListViewHolder).bindView(notifications[position], onclicklistener, position)
    }
}

class NotificationsListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Rows are recycled, so every bind sets the texts, the listener and the background again
     * rather than keeping the previous item's values.
     */
    fun bindView(notification: Notification, onclicklistener: (Notification) -> Unit, position: Int) {
        itemView.findViewById<TextView>(R.id.text_local_notification).text =
            "Conta: ${notification.NR_CONTA}  Local: ${notification.DS_LOCAL}"
        itemView.findViewById<TextView>(R.id.text_dt_notification).text = notification.DT_CHAMADO
        itemView.setOnClickListener { _ -> onclicklistener(notification) }
        // Stripes by bind position: positions 0 and 2 get #FFE7D7, and positions 1 and 3 get
        // white.
        if (position % 2 == 1) {
            itemView.setBackgroundColor(Color.WHITE)
        } else {
            itemView.setBackgroundColor(Color.parseColor("#FFE7D7"))
        }
    }
}
