package br.com.telsalix.sgbr3.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.model.Empresas

/**
 * One list_item_empresa tile per company; a click passes that Empresas to onclicklistener.
 */
class EmpresasAdapter(val empresas: ArrayList<Empresas>,
                      val onclicklistener: (Empresas) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_empresa, parent, false)
        return EmpresasListViewHolder(view)
    }

    override fun getItemCount() = empresas.size

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as EmpresasListViewHolder).bindView(empresas[position], onclicklistener)
    }
}

class EmpresasListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bindView(empresa: Empresas, onclicklistener: (Empresas) -> Unit) {
        itemView.findViewById<TextView>(R.id.text_nm_fantasia).text = empresa.NM_FANTASIA
        itemView.setOnClickListener { onclicklistener.invoke(empresa) }
    }
}
