/*
 * Binds one Complementos item into a list row that shows either a quantity stepper (remove and add
 * buttons plus a count) or a checkbox. The choice is made per bind from the item's
 * IN_SOLICITA_QUANTIDADE flag and the global IN_QTD_CLICK parameter. The row only reports clicks
 * through the supplied callbacks and never changes the item, so the caller must update the model
 * and rebind for the count or check state to change.
 */
package br.com.privetix.adapter

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Complementos

class ComplementosViewHolderView (itemView: View) : RecyclerView.ViewHolder(itemView) {


    fun bindView(complemento: Complementos, row: Int, clickListener: (Complementos, Int, Boolean) -> Unit, clickListenerButton: (Complementos, Int, Boolean) -> Unit) {

        // Either flag equal to "S" selects quantity mode. global_parametros is force-unwrapped, so
        // it must be set before any bind or this throws a NullPointerException.
        if(complemento.IN_SOLICITA_QUANTIDADE == "S" || MainController.global_application.global_parametros!!.IN_QTD_CLICK == "S") {

            itemView.findViewById<ConstraintLayout>(R.id.quantidade_list_complementos).visibility = ConstraintLayout.VISIBLE
            itemView.findViewById<ConstraintLayout>(R.id.checkbox_list_complementos).visibility = ConstraintLayout.GONE

            itemView.findViewById<TextView>(R.id.complemento).text = complemento.DS_ITEM
            // The third callback argument gives the direction: true for remove, false for add.
            itemView.findViewById<Button>(R.id.remove).setOnClickListener {
                clickListenerButton(complemento,row,true)
            }

            itemView.findViewById<Button>(R.id.add).setOnClickListener {
                clickListenerButton(complemento,row,false)
            }

            // The count is read from qtd only at bind time, so it stays stale until the row is
            // bound again.
            itemView.findViewById<TextView>(R.id.qtd).text = complemento.qtd.toString()
        }else {
            // Mostrar CheckBox
            itemView.findViewById<ConstraintLayout>(R.id.checkbox_list_complementos).visibility = ConstraintLayout.VISIBLE
            itemView.findViewById<ConstraintLayout>(R.id.quantidade_list_complementos).visibility = ConstraintLayout.GONE

            itemView.findViewById<CheckBox>(R.id.complemento_checkbox).text = complemento.DS_ITEM

            // Reset to unchecked first because a recycled row still holds the previous item's
            // check state.
            itemView.findViewById<CheckBox>(R.id.complemento_checkbox).isChecked = false
            if(complemento.IS_CHECK){
                itemView.findViewById<CheckBox>(R.id.complemento_checkbox).isChecked = true
            }
            // The CheckBox toggles itself on click, but IS_CHECK is left for the listener to
            // update; the flag passed here is always false.
            itemView.findViewById<CheckBox>(R.id.complemento_checkbox).setOnClickListener {
                clickListener(complemento,row,false)
            }
        }
    }


}
