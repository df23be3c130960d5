/*
 * Shows the department groups held in the application's global data as a list, and opens the
 * categories screen for the group the user taps. Each time a list is built, getGrupos supplies its
 * data and a new GruposAdapter is bound to the recycler view, with taps routed to onClickGrupo.
 */
package br.com.telsalix.sgbr3.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import br.com.telsalix.sgbr3.R
import br.com.telsalix.sgbr3.activity.MainActivity
import br.com.telsalix.sgbr3.adapter.GruposAdapter
import br.com.telsalix.sgbr3.application.MainController
import br.com.telsalix.sgbr3.model.Grupo

class DepartamentoFragment : BaseCategoryFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Throws if the host activity is not a MainActivity; onClickGrupo relies on this field
        // being set here, before any tap can happen.
        self_context = activity as MainActivity

        main_view = inflater.inflate(R.layout.fragment_category, container, false)

        Log.e("Departamento Fragment","28")

        return main_view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A new adapter is built from getGrupos, so the list reflects the global departments at
        // this moment.
        requireView().findViewById<RecyclerView>(R.id.recyclerview_categorias).adapter =  GruposAdapter(getGrupos()) {
            onClickGrupo(it)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The list is rebuilt on a configuration change only while displayChangedFrag is true;
        // otherwise the existing adapter is kept.
        if (displayChangedFrag) {
            requireView().findViewById<RecyclerView>(R.id.recyclerview_categorias).adapter =  GruposAdapter(getGrupos()) {
                onClickGrupo(it)
            }
        }
    }

    override fun onClickGrupo(grupo: Grupo) {
        self_context.goCategoriasFragment(grupo.ID_DM169)
    }

    override fun getGrupos(): ArrayList<Grupo
            > {
        // Returns the same list object MainController holds, not a copy; a null or empty global
        // list yields a fresh empty list, so the adapter never receives null.
        if (MainController.global_application.global_departamentos != null &&
                MainController.global_application.global_departamentos!!.size > 0) {

            return MainController.global_application.global_departamentos!!
        }

        return ArrayList()
    }

}
